package com.ptc.core.meta.common.impl;

import java.io.Serializable;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;

/**
 * Identifies a persisted object as an instance of its type: the type and the object's reference
 * string ("OR:class:id"; null for a new object that is not persisted yet).
 */
public class WCTypeInstanceIdentifier implements TypeInstanceIdentifier, Serializable {
    private static final long serialVersionUID = 1;

    private final TypeIdentifier type;
    private final String referenceString;

    public WCTypeInstanceIdentifier(TypeIdentifier type, String referenceString) {
        this.type = type;
        this.referenceString = referenceString;
    }

    public TypeIdentifier getDefinitionIdentifier() {
        return type;
    }

    public String getReferenceString() {
        return referenceString;
    }

    /**
     * Equal only when both the type and the reference string match, so two new objects of one
     * type, each with a null reference, are equal. The type must not be null.
     */
    public boolean equals(Object o) {
        return o instanceof WCTypeInstanceIdentifier && type.equals(((WCTypeInstanceIdentifier) o).type)
                && java.util.Objects.equals(referenceString, ((WCTypeInstanceIdentifier) o).referenceString);
    }

    /**
     * Hashes the same two fields that equals compares, so equal identifiers hash alike.
     */
    public int hashCode() {
        return java.util.Objects.hash(type, referenceString);
    }

    public String toString() {
        // A new object, having no reference string, prints "null" after the "~".
        return type.toExternalForm() + "~" + referenceString;
    }
}
