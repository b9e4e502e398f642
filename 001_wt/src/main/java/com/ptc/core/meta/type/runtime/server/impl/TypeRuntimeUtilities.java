package com.ptc.core.meta.type.runtime.server.impl;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;

import wt.type.TypedUtility;
import wt.util.WTException;

/**
 * Run time checks of type identifiers.
 */
public class TypeRuntimeUtilities {

    /**
     * The type itself when it is defined, else its nearest defined super type (a subtype that has
     * no definition stands for its class).
     */
    public static TypeIdentifier getValidTypeIdentifier(TypeIdentifier type) throws WTException {
        // A defined type is returned unchanged. Otherwise the modeled class the type names or
        // descends from is returned.
        if (TypedUtility.getTypeDefinitionReference(type.getTypename()) != null)
            return type;
        return new WCTypeIdentifier(TypedUtility.getClassname(type));
    }
}
