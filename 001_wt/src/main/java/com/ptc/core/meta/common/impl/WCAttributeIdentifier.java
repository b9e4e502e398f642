package com.ptc.core.meta.common.impl;

import java.io.Serializable;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;

/**
 * Identifies one value of an attribute in a type instance: the attribute and the value's index.
 */
public class WCAttributeIdentifier implements AttributeIdentifier, Serializable {
    private static final long serialVersionUID = 1;

    private final AttributeTypeIdentifier definition;
    private final int index;

    public WCAttributeIdentifier(AttributeTypeIdentifier definition, int index) {
        this.definition = definition;
        this.index = index;
    }

    public Object getDefinitionIdentifier() {
        return definition;
    }

    public int getIndex() {
        return index;
    }

    /** The attribute's context (its type, or the association it is read through) and the index. */
    public String getInstanceDataExternalForm() {
        String external = String.valueOf(definition);
        // Drops the attribute name: "WCTYPE|A~name" at index 2 gives "WCTYPE|A[2]", so values read
        // through one association share it; no '~' leaves only "[2]".
        return external.substring(0, Math.max(external.lastIndexOf('~'), 0)) + "[" + index + "]";
    }

    public boolean equals(Object o) {
        return o instanceof WCAttributeIdentifier && definition.equals(((WCAttributeIdentifier) o).definition)
                && index == ((WCAttributeIdentifier) o).index;
    }

    public int hashCode() {
        // Uses the definition and the index, the same fields as equals.
        return definition.hashCode() * 31 + index;
    }

    public String toString() {
        return definition + "[" + index + "]";
    }
}
