package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a persistable whose generated base class (_X) holds the listed properties;
 * read at run time by wt.introspection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenAsPersistable {
    Class<?> superClass() default Object.class;
    Class<?>[] interfaces() default {};
    long[] versions() default {};
    GeneratedProperty[] properties() default {};
    GeneratedForeignKey[] foreignKeys() default {};
    /**
     * Of the generated class annotations shown here, only this one accepts derived properties.
     */
    DerivedProperty[] derivedProperties() default {};
    IconProperties[] iconProperties() default {};
    TableProperties[] tableProperties() default {};
    /**
     * EXTERNALIZABLE_BASIC unless EVOLVABLE is chosen explicitly.
     */
    Serialization serializable() default Serialization.EXTERNALIZABLE_BASIC;
    boolean extendable() default false;
    /**
     * 0 unless set.
     */
    int depthLock() default 0;
}
