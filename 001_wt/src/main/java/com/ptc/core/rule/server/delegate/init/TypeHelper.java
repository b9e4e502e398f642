package com.ptc.core.rule.server.delegate.init;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.common.impl.WCTypeInstance;

import wt.type.TypedUtility;

/**
 * Resolves the type and attribute names that initialization rules give.
 */
public class TypeHelper {

    /** The type of the name (a class name, "class|subtype" or the external form). */
    public static TypeIdentifier getTypeId(String typeName) {
        // The name is passed on unchanged; what forms resolve is decided by TypedUtility.
        return TypedUtility.getTypeIdentifier(typeName);
    }

    /** The attribute of the name in the type of the instance. */
    public static AttributeTypeIdentifier getATI(TypeInstance instance, String attributeName) {
        // The instance must be a WCTypeInstance, or the cast fails.
        return TypedUtility.getAttributeTypeIdentifier(attributeName, ((WCTypeInstance) instance).getTypeIdentifier());
    }
}
