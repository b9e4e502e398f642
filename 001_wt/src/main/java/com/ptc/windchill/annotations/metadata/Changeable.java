package com.ptc.windchill.annotations.metadata;

/**
 * How a generated property may be changed once the object exists; CHANGEABLE is the default.
 */
public enum Changeable {
    /**
     * PropertyConstraints uses CHANGEABLE when none is given.
     */
    CHANGEABLE, FROZEN, VIA_OTHER_MEANS
}
