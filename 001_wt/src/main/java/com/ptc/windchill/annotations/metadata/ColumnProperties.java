package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Column mapping of a generated property; an empty column name means the property name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnProperties {
    /**
     * An empty column name means the column is named after the property.
     */
    String columnName() default "";
    ColumnType columnType() default ColumnType.DEFAULT;
    String defaultValue() default "";
    boolean persistent() default true;
    /**
     * index and unique both default to false, so a column gets neither unless asked.
     */
    boolean index() default false;
    boolean unique() default false;
    OracleTableSize oracleTableSize() default OracleTableSize.SMALL;
}
