package wt.jmx.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The impact of an MBean operation (javax.management.MBeanOperationInfo.INFO, ACTION,
 * ACTION_INFO or UNKNOWN), for the operation's MBean info.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MBeanOperationImpact
{
	/**
	 * One of the MBeanOperationInfo impact constants; runtime retention lets it be read by
	 * reflection.
	 */
	int value();
}
