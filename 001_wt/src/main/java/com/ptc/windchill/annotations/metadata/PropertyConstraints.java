package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Value constraints of a generated property; an upper or lower limit of 0 means none.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyConstraints {
    boolean required() default false;
    /**
     * 0 means no limit, so a limit of exactly 0 cannot be expressed.
     */
    int upperLimit() default 0;
    int lowerLimit() default 0;
    int fixedArrayLength() default 0;
    Changeable changeable() default Changeable.CHANGEABLE;
    StringCase stringCase() default StringCase.ANY_CASE;
}
