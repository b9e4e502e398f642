/*
 * Tags a field with one MessageCategory. Runtime retention keeps it readable through reflection,
 * e.g. field.getAnnotation(RBCategory.class).value().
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
public @interface RBCategory {
	MessageCategory value();
}
