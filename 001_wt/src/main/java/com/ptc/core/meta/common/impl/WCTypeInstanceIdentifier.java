package com.ptc.core.meta.common.impl;

import java.io.Serializable;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;

/**
 * Identifies a persisted object as an instance of its type: the type and the object's reference
 * string ("OR:class:id").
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

    public boolean equals(Object o) {
        return o instanceof WCTypeInstanceIdentifier && type.equals(((WCTypeInstanceIdentifier) o).type)
                && referenceString.equals(((WCTypeInstanceIdentifier) o).referenceString);
    }

    public int hashCode() {
        return referenceString.hashCode();
    }

    public String toString() {
        return type.toExternalForm() + "~" + referenceString;
    }
}
