package com.ptc.core.foundation.type.server.impl;

import java.util.HashSet;

import com.ptc.core.meta.common.AttributeTypeIdentifierSet;

/**
 * The soft (type-defined) attributes of a type, named by its external form ("WCTYPE|" and the
 * class name). The type definitions that add soft attributes are not kept here: a type has none.
 */
public class SoftAttributesHelper {

    public static boolean hasSoftSchemaAttributes(String type) {
        // Always false, since every type gets an empty set.
        return !getSoftSchemaAttributesSet(type).isEmpty();
    }

    public static AttributeTypeIdentifierSet getSoftSchemaAttributesSet(String type) {
        // A new empty set on each call, so a caller may fill it without affecting other callers.
        return new IdentifierSet();
    }

    private static class IdentifierSet extends HashSet implements AttributeTypeIdentifierSet {
        static final long serialVersionUID = 1;
    }
}
