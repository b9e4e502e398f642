package com.ptc.windchill.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a serializable class whose serialized form is frozen, so that its instances may be stored
 * as they are (no conversion to an evolvable form).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FrozenSerializable {
}
