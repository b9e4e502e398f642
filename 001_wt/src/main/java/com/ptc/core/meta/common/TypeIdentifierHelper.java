package com.ptc.core.meta.common;

import com.ptc.core.meta.common.impl.WCTypeIdentifier;

/**
 * Builds type identifiers from type names.
 */
public class TypeIdentifierHelper {

    /** The identifier of the named type (a class name, "class|subtype", or the external form). */
    public static TypeIdentifier getTypeIdentifier(String typeName) {
        // A new identifier on each call; equal names give equal identifiers, not the same object.
        return new WCTypeIdentifier(typeName);
    }
}
