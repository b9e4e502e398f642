package com.ptc.core.meta.common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats the values of attribute data types for display.
 */
public class DataTypesUtility {

    /**
     * The value in the number format of the locale, rounded to its significant digits when it has
     * a precision.
     */
    public static String toString(FloatingPoint value, Locale locale) {
        double d = value.getValue();
        // A precision of 3 turns 1234.567 into 1230 before formatting; 0 or -1 keeps every digit.
        if (value.getPrecision() > 0)
            d = new BigDecimal(d).round(new MathContext(value.getPrecision())).doubleValue();
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        // Raises the number format's default limit of three fraction digits so small fractions are
        // not cut off.
        format.setMaximumFractionDigits(15);
        return format.format(d);
    }
}
