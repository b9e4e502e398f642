/*
 * Supplies the default message text of the forum package. Each string constant is a lookup key,
 * and the RBEntry annotation on it gives the text for that key. A "{0}" in the text is filled with
 * the first argument when the message is formatted. Callers refer to the constants, so changing a
 * constant's value breaks every lookup that uses it.
 */
package wt.workflow.forum;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.forum package, by the keys its classes use.
 */
@RBUUID("wt.workflow.forum.forumResource")
public class forumResource extends WTListResourceBundle {

	/**
	 * Texts with "{0}" expect one argument; texts ending in a full stop take none.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_1 = "1";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_5 = "5";

	@RBEntry("Message: {0}")
	public static final String KEY_7 = "7";

	@RBEntry("Message: {0}")
	public static final String KEY_8 = "8";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_9 = "9";

	@RBEntry("An error occurred.")
	public static final String KEY_25 = "25";

	@RBEntry("Message.")
	public static final String KEY_27 = "27";

	@RBEntry("Message: {0}")
	public static final String KEY_48 = "48";

	@RBEntry("Message: {0}")
	public static final String KEY_67 = "67";

	@RBEntry("Message.")
	public static final String KEY_75 = "75";

	@RBEntry("Message.")
	public static final String KEY_99 = "99";

	@RBEntry("Message: {0}")
	public static final String KEY_100 = "100";

	@RBEntry("Message: {0}")
	public static final String KEY_101 = "101";

	@RBEntry("Message: {0}")
	public static final String KEY_102 = "102";

	@RBEntry("Message: {0}")
	public static final String KEY_103 = "103";

	/**
	 * "99_prg" is its own key, separate from "99", even though both map to the same text here.
	 */
	@RBEntry("Message.")
	public static final String KEY_99_PRG = "99_prg";

	/**
	 * Unlike the numbered keys, this key is a symbolic name equal to its constant's name.
	 */
	@RBEntry("Message: {0}")
	public static final String TOPIC_ALREADY_CLOSED = "TOPIC_ALREADY_CLOSED";
}
