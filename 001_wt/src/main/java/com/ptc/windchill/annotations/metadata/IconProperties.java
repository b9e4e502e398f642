package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Icons shown for objects of a generated class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IconProperties {
    /**
     * An empty string means no icon is given.
     */
    String standardIcon() default "";
    String openIcon() default "";
}
