package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A property that is read from a path through other properties (derivedFrom).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DerivedProperty {
    String name();
    /**
     * name and derivedFrom are required; derivedFrom is the path the value is read through.
     */
    String derivedFrom();
    Class<?> type() default Object.class;
    PropertyAccessors[] accessors() default {};
    String getBody() default "";
    String setBody() default "";
    /**
     * PRIVATE unless marked PUBLIC.
     */
    SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;
}
