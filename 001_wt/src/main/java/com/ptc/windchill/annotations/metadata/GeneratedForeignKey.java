package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A foreign key association: the foreign key role is held as a reference by this class (my role).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedForeignKey {
    String name() default "";
    /**
     * foreignKeyRole is required; the other elements have defaults.
     */
    ForeignKeyRole foreignKeyRole();
    /**
     * The default my role has an empty name.
     */
    MyRole myRole() default @MyRole(name = "");
    boolean myRoleIsRoleA() default true;
}
