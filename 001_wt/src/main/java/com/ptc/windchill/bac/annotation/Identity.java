package com.ptc.windchill.bac.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the attributes of a delete record that together identify the deleted object on another
 * system.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Identity {

    /**
     * The attribute names of the delete record whose values together form the identity parameters.
     */
    String[] attributes();
}
