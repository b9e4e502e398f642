/*
 * A nested annotation for one property: only name and type are required, and accessors,
 * constraints and column settings are given as arrays of nested annotations.
 */
package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A property of a generated class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedProperty {
    String name();
    Class<?> type();
    String initialValue() default "";
    String javaDoc() default "";
    PropertyAccessors[] accessors() default {};
    PropertyConstraints[] constraints() default {};
    ColumnProperties[] columnProperties() default {};
    SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;
    boolean concrete() default true;
}
