package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

/**
 * Identifies an attribute whose value the method server calculates (with an attribute container
 * function) rather than reads. Its external form marks the name with "SCA|".
 */
public class ServerCalculatedAttributeTypeIdentifier extends WCAttributeTypeIdentifier {
    private static final long serialVersionUID = 1;
    public static final String PREFIX = "SCA|";

    public ServerCalculatedAttributeTypeIdentifier(String attributeName, TypeIdentifier context) {
        // The prefix is optional: "SCA|total" and "total" both store the name "total".
        super(attributeName.startsWith(PREFIX) ? attributeName.substring(PREFIX.length()) : attributeName, context);
    }

    public boolean equals(Object o) {
        // Only another server-calculated identifier with the same name and context is equal.
        return o instanceof ServerCalculatedAttributeTypeIdentifier && super.equals(o);
    }

    public int hashCode() {
        return super.hashCode();
    }

    public String toString() {
        // Puts the prefix back, so toExternalForm and toLogicalForm give "SCA|total".
        return getContext().toExternalForm() + "~" + PREFIX + getAttributeName();
    }
}
