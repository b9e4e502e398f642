package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Table mapping of a generated class; an empty table name means the class's simple name.
 * The composite index and unique values list property paths joined by '+'.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TableProperties {
    /**
     * An empty name means the class's simple name.
     */
    String tableName() default "";
    OracleTableSize oracleTableSize() default OracleTableSize.SMALL;
    /**
     * An empty string means that composite index is not defined. "a+b" is an index on the two
     * property paths a and b.
     */
    String compositeIndex1() default "";
    String compositeIndex2() default "";
    String compositeIndex3() default "";
    String compositeIndex4() default "";
    String compositeIndex5() default "";
    String compositeIndex6() default "";
    String compositeIndex7() default "";
    String compositeIndex8() default "";
    String compositeIndex11() default "";
    String compositeIndex12() default "";
    String compositeIndex16() default "";
    String compositeIndex20() default "";
    /**
     * The unique constraints use the same '+' form, and an empty string means none.
     */
    String compositeUnique1() default "";
    String compositeUnique2() default "";
    String compositeUnique3() default "";
}
