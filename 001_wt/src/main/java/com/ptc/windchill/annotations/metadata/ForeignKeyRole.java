package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The role of a foreign key association whose object is referenced by the class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ForeignKeyRole {
    /**
     * name and type are required; every other element has a default.
     */
    String name();
    Class<?> type();
    Class<?> referenceType() default Object.class;
    PropertyAccessors[] accessors() default {};
    PropertyConstraints[] constraints() default {};
    ColumnProperties[] columnProperties() default {};
    boolean autoNavigate() default false;
    boolean cascade() default false;
    /**
     * autoNavigate, cascade and owner all default to false.
     */
    boolean owner() default false;
    String javaDoc() default "";
    /**
     * PRIVATE unless marked PUBLIC.
     */
    SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;
}
