package com.ptc.core.lwc.common.view;

import java.io.Serializable;

import com.ptc.core.meta.common.TypeIdentifier;

/**
 * A read-only view of a type definition: the type it defines.
 */
public class TypeDefinitionReadView implements Serializable {
    private static final long serialVersionUID = 1;

    private final TypeIdentifier typeIdentifier;

    public TypeDefinitionReadView(TypeIdentifier typeIdentifier) {
        // A null identifier is accepted here, but getName and toString then throw
        // NullPointerException.
        this.typeIdentifier = typeIdentifier;
    }

    public TypeIdentifier getTypeIdentifier() {
        return typeIdentifier;
    }

    /** The internal name of the type. */
    public String getName() {
        // The name without the "WCTYPE|" prefix, unlike toString.
        return typeIdentifier.getTypename();
    }

    public String toString() {
        return typeIdentifier.toExternalForm();
    }
}
