/*
 * Element-free type marker kept at runtime for reflection checks. It is not @Documented, so
 * javadoc omits it.
 */
package wt.util.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RBNameException {
}
