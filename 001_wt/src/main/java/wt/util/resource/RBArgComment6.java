/*
 * Gives a field one mandatory String, visible in source and javadoc only. SOURCE retention strips
 * it from class files.
 */
package wt.util.resource;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
@Documented
public @interface RBArgComment6 {
	String value();
}
