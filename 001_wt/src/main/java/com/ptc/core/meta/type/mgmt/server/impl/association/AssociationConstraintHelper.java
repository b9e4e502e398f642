package com.ptc.core.meta.type.mgmt.server.impl.association;

import com.ptc.core.meta.common.TypeIdentifier;
import wt.services.ServiceFactory;
import wt.type.TypedUtility;

/**
 * Gives access to the association constraint service and converts type names to identifiers.
 */
public class AssociationConstraintHelper {

    /**
     * Looked up once when the class loads and shared by every caller.
     */
    public static final AssociationConstraintService service = ServiceFactory.getService(AssociationConstraintService.class);

    /** The type identifier of the named class or type. */
    public static TypeIdentifier getTypeIdentifier(String typeName) {
        return TypedUtility.getTypeIdentifier(typeName);
    }

    /** The identifier of the modeled class that the type is, or is a subtype of. */
    public static TypeIdentifier getBaseTypeIdentifier(TypeIdentifier type) {
        // Round trips through the class name, so a soft subtype maps to its modeled class and a
        // modeled class maps to itself.
        return TypedUtility.getTypeIdentifier(TypedUtility.getClassname(type));
    }
}
