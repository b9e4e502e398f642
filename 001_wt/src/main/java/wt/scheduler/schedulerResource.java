/*
 * Maps the numeric string keys used by wt.scheduler classes, which look them up through their
 * RESOURCE constant, to default English texts. Several keys share the same text.
 */
package wt.scheduler;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.scheduler package, by the keys its classes use.
 */
@RBUUID("wt.scheduler.schedulerResource")
public class schedulerResource extends WTListResourceBundle {

	@RBEntry("Scheduler.")
	public static final String KEY_3 = "3";

	@RBEntry("Scheduler.")
	public static final String KEY_4 = "4";

	@RBEntry("An error occurred.")
	public static final String KEY_6 = "6";

	@RBEntry("An error occurred.")
	public static final String KEY_7 = "7";

	@RBEntry("An error occurred.")
	public static final String KEY_8 = "8";
}
