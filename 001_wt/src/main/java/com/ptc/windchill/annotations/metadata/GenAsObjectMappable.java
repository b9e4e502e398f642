package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a non-persistable value whose properties are mapped into the columns of the
 * persistable that holds it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenAsObjectMappable {
    /**
     * Unlike a persistable, this takes no foreign keys or table properties, since its properties
     * are mapped into the holder's columns.
     */
    Class<?> superClass() default Object.class;
    Class<?>[] interfaces() default {};
    long[] versions() default {};
    GeneratedProperty[] properties() default {};
    /**
     * EXTERNALIZABLE_BASIC unless EVOLVABLE is chosen.
     */
    Serialization serializable() default Serialization.EXTERNALIZABLE_BASIC;
    boolean extendable() default false;
}
