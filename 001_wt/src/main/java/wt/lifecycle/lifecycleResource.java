/*
 * Declares the package's message bundle: each constant is a lookup key, and its RBEntry annotation
 * gives the default text, with {0} filled from the caller's inserts.
 */
package wt.lifecycle;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.lifecycle package, by the keys its classes use.
 */
@RBUUID("wt.lifecycle.lifecycleResource")
public class lifecycleResource extends WTListResourceBundle {

	/**
	 * Keys 71 through 83 share one generic text that shows only the insert passed in.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_71 = "71";

	@RBEntry("Message: {0}")
	public static final String KEY_72 = "72";

	@RBEntry("Message: {0}")
	public static final String KEY_73 = "73";

	@RBEntry("Message: {0}")
	public static final String KEY_74 = "74";

	@RBEntry("Message: {0}")
	public static final String KEY_76 = "76";

	@RBEntry("Message: {0}")
	public static final String KEY_83 = "83";

	/**
	 * Keys 144 to 149 hold plain action labels with no inserts.
	 */
	@RBEntry("Approve")
	public static final String KEY_144 = "144";

	@RBEntry("Do not approve")
	public static final String KEY_145 = "145";

	@RBEntry("Promote")
	public static final String KEY_146 = "146";

	@RBEntry("Deny")
	public static final String KEY_147 = "147";

	@RBEntry("Demote")
	public static final String KEY_148 = "148";

	@RBEntry("Drop")
	public static final String KEY_149 = "149";

	/**
	 * Keys 150 and 151 take the current state as their single insert.
	 */
	@RBEntry("The object is in the last phase of its life cycle (state {0}): it cannot be promoted.")
	public static final String KEY_150 = "150";

	@RBEntry("The object is in the first phase of its life cycle (state {0}): it cannot be demoted.")
	public static final String KEY_151 = "151";
}
