/*
 * A nested annotation used for roleA and roleB of GenAsBinaryLink: name and type are required, and
 * the rest have defaults.
 */
package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A role (A or B) of a generated link.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedRole {
    String name();
    Class<?> type();
    Class<?> referenceType() default Object.class;
    /**
     * A role that gives no cardinality is taken as MANY.
     */
    Cardinality cardinality() default Cardinality.MANY;
    PropertyAccessors[] accessors() default {};
    ColumnProperties[] columnProperties() default {};
    boolean autoNavigate() default false;
    boolean cascade() default false;
    boolean owner() default false;
    String javaDoc() default "";
    SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;
}
