package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an enumerated type backed by a resource bundle.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenAsEnumeratedType {
    Class<?> superClass() default Object.class;
    /**
     * PRIVATE unless marked PUBLIC, as for other generated members.
     */
    SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;
}
