package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Visibility and thrown exceptions of the accessors of a generated property.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyAccessors {
    GetAccess getAccess() default GetAccess.PUBLIC;
    SetAccess setAccess() default SetAccess.PUBLIC;
    Class<?>[] getExceptions() default {};
    /**
     * Setters declare WTPropertyVetoException unless another list is given; getters declare none.
     */
    Class<?>[] setExceptions() default { wt.util.WTPropertyVetoException.class };
}
