/*
 * Maps message keys to English text. Keys 5, 7 and 8 share one pattern, whose {0} is filled with
 * an argument when formatted. Key 1 takes no argument.
 */
package wt.workflow.robots;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.robots package, by the keys its classes use.
 */
@RBUUID("wt.workflow.robots.robotsResource")
public class robotsResource extends WTListResourceBundle {

	@RBEntry("An error occurred.")
	public static final String KEY_1 = "1";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_5 = "5";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_7 = "7";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_8 = "8";
}
