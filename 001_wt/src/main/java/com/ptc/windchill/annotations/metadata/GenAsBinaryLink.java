/*
 * A type annotation kept at run time that describes a link class through nested annotations: its
 * two roles, its own properties and foreign keys, and its icon and table settings.
 */
package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a persistable link between a role A and a role B object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenAsBinaryLink {
    Class<?> superClass() default Object.class;
    Class<?>[] interfaces() default {};
    long[] versions() default {};
    GeneratedProperty[] properties() default {};
    GeneratedForeignKey[] foreignKeys() default {};
    /**
     * roleA and roleB are the only members without a default, so every use of this annotation must
     * give both.
     */
    GeneratedRole[] roleA();
    GeneratedRole[] roleB();
    boolean myRoleIsRoleA() default true;
    IconProperties[] iconProperties() default {};
    TableProperties[] tableProperties() default {};
    Serialization serializable() default Serialization.EXTERNALIZABLE_BASIC;
    boolean extendable() default false;
}
