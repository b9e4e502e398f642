package com.ptc.windchill.annotations.metadata;

/**
 * Multiplicity of a role of a generated association.
 */
public enum Cardinality {
    /**
     * GeneratedRole and MyRole both use MANY when no cardinality is given.
     */
    ONE, ZERO_TO_ONE, ONE_TO_MANY, MANY
}
