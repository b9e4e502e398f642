package com.ptc.core.meta.common;

/**
 * Identifies one instance of a type.
 */
public interface TypeInstanceIdentifier extends Identifier {

    /** The identifier of the type the instance is of. */
    public TypeIdentifier getDefinitionIdentifier();
}
