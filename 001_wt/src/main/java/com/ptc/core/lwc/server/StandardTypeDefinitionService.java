/*
 * Answers requests for a type's definition view. It first checks that the class behind the type
 * can be loaded, then wraps the identifier in a read view. A factory method builds and initializes
 * the service.
 */
package com.ptc.core.lwc.server;

import java.io.Serializable;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.meta.common.TypeIdentifier;

import wt.services.StandardManager;
import wt.type.TypedUtility;
import wt.util.WTException;

/**
 * The standard service of the type definitions: a type is defined when the type system knows its
 * class.
 */
public class StandardTypeDefinitionService extends StandardManager implements TypeDefinitionService, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String CLASSNAME = StandardTypeDefinitionService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardTypeDefinitionService newStandardTypeDefinitionService() throws WTException {
        StandardTypeDefinitionService instance = new StandardTypeDefinitionService();
        // The instance is returned only after initialize has run on it.
        instance.initialize();
        return instance;
    }

    public TypeDefinitionReadView getTypeDefView(TypeIdentifier type) throws WTException {
        if (type == null)
            throw new WTException("No type definition for a null type");
        try {
            // Loading the class is only a check and the class object is thrown away. If the class
            // is absent, the WTException below is raised with the cause kept.
            Class.forName(TypedUtility.getClassname(type));
        }
        catch (ClassNotFoundException e) {
            throw new WTException(e, "No type definition for " + type.toExternalForm());
        }
        return new TypeDefinitionReadView(type);
    }
}
