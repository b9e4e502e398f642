package com.ptc.core.meta.common;

import java.io.Serializable;

/**
 * A floating point value with the number of significant digits it was given with (-1 when the
 * value keeps all its digits).
 */
public class FloatingPoint implements Serializable {
    private static final long serialVersionUID = 1;

    private final double value;
    /**
     * Significant digits, not decimal places; 0 or less means DataTypesUtility keeps every digit.
     */
    private final int precision;

    public FloatingPoint(double value, int precision) {
        this.value = value;
        this.precision = precision;
    }

    public double getValue() {
        return value;
    }

    public int getPrecision() {
        return precision;
    }
}
