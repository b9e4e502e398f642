/*
 * Pairs an attribute name with the type that holds it. Equality, hashing and the string form all
 * use both parts, so the same name in two types gives two distinct identifiers.
 */
package com.ptc.core.meta.common.impl;

import java.io.Serializable;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;

/**
 * Identifies an attribute by its name in the type that holds it.
 */
public class WCAttributeTypeIdentifier implements AttributeTypeIdentifier, Serializable {
    private static final long serialVersionUID = 1;

    private final String attributeName;
    private final TypeIdentifier context;

    public WCAttributeTypeIdentifier(String attributeName, TypeIdentifier context) {
        this.attributeName = attributeName;
        this.context = context;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public TypeIdentifier getContext() {
        return context;
    }

    public boolean equals(Object o) {
        // Name and context must not be null here. The same holds for hashCode and toString, which
        // also dereference both fields.
        return o instanceof WCAttributeTypeIdentifier && attributeName.equals(((WCAttributeTypeIdentifier) o).attributeName)
                && context.equals(((WCAttributeTypeIdentifier) o).context);
    }

    public int hashCode() {
        return attributeName.hashCode() * 31 + context.hashCode();
    }

    public String toString() {
        // For name "number" in a WCTypeIdentifier of "wt.part.WTPart", this gives
        // "WCTYPE|wt.part.WTPart~number".
        return context.toExternalForm() + "~" + attributeName;
    }
}
