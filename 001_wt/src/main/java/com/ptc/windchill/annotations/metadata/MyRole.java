package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The role of the class itself in a foreign key association.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MyRole {
    /**
     * Required, but the default my role of GeneratedForeignKey gives it an empty name.
     */
    String name();
    Cardinality cardinality() default Cardinality.MANY;
    PropertyAccessors[] accessors() default {};
    boolean cascade() default false;
    String javaDoc() default "";
    SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;
}
