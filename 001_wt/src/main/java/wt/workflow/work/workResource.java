/*
 * Resource bundle of message texts keyed by numeric strings, with each constant named after its
 * key, KEY_124 for 124 and so on. Entries containing {0} take one argument when they are
 * formatted, while the rest are used as written.
 */
package wt.workflow.work;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.work package, by the keys its classes use.
 */
@RBUUID("wt.workflow.work.workResource")
public class workResource extends WTListResourceBundle {

	/**
	 * The keys appear in no numeric order, so a new entry needs a key not already used anywhere in
	 * the list.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_0 = "0";

	@RBEntry("Message.")
	public static final String KEY_2 = "2";

	@RBEntry("Message: {0}")
	public static final String KEY_9 = "9";

	@RBEntry("An error occurred.")
	public static final String KEY_12 = "12";

	@RBEntry("Work message.")
	public static final String KEY_33 = "33";

	@RBEntry("Message.")
	public static final String KEY_34 = "34";

	@RBEntry("Message.")
	public static final String KEY_44 = "44";

	@RBEntry("Message.")
	public static final String KEY_45 = "45";

	@RBEntry("Message.")
	public static final String KEY_46 = "46";

	@RBEntry("Message.")
	public static final String KEY_66 = "66";

	@RBEntry("There are no work items.")
	public static final String KEY_77 = "77";

	@RBEntry("Work message.")
	public static final String KEY_101 = "101";

	@RBEntry("Work message: {0}")
	public static final String KEY_102 = "102";

	@RBEntry("Message.")
	public static final String KEY_137 = "137";

	@RBEntry("Message.")
	public static final String KEY_202 = "202";

	@RBEntry("Message.")
	public static final String KEY_206 = "206";

	@RBEntry("Message.")
	public static final String KEY_208 = "208";

	/**
	 * Title key that WfTaskNotificationProcessor returns; for example, an argument of Review
	 * renders as Task: Review.
	 */
	@RBEntry("Task: {0}")
	public static final String KEY_124 = "124";

	@RBEntry("Notification")
	public static final String KEY_125 = "125";

	@RBEntry("The work item {0} is already complete.")
	public static final String KEY_300 = "300";

	@RBEntry("Overdue: {0}")
	public static final String KEY_301 = "301";

	@RBEntry("Task delegated to you: {0}")
	public static final String KEY_302 = "302";

	@RBEntry("The work of {0} can't go to a principal that does not exist.")
	public static final String KEY_303 = "303";
}
