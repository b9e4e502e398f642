/*
 * Field annotation with one required String, retained at runtime. Reflection can read it through
 * getAnnotation(RBPseudoTrans.class).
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
public @interface RBPseudoTrans {
	String value();
}
