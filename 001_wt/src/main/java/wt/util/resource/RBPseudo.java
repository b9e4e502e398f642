/*
 * Attaches a required boolean to a field. Runtime retention means reflection can read it, and each
 * use must state true or false.
 */
package wt.util.resource;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface RBPseudo {
	boolean value();
}
