package com.ptc.windchill.annotations.metadata;

/**
 * How a generated class is serialized.
 */
public enum Serialization {
    /**
     * Generated classes use EXTERNALIZABLE_BASIC unless EVOLVABLE is chosen.
     */
    EXTERNALIZABLE_BASIC, EVOLVABLE
}
