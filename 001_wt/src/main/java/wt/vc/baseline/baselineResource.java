/*
 * Resource bundle of user-facing messages for baselines: each constant is the lookup key, its
 * annotation holds the default text, and the {n} placeholders are filled by the inserts passed
 * with the key, in order.
 */
package wt.vc.baseline;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.baseline package, by the keys its classes use.
 */
@RBUUID("wt.vc.baseline.baselineResource")
public class baselineResource extends WTListResourceBundle {

	@RBEntry("Members of baselines that you are not allowed to read: {0}")
	public static final String KEY_0 = "0";

	/**
	 * In this and the following single-object messages, insert {0} is the quoted name and {1} the
	 * iteration text; 15 is the same pair on its own, for building lists.
	 */
	@RBEntry("\"{0}\" (iteration {1}) is a member of a baseline that protects its members; it cannot be modified.")
	public static final String KEY_3 = "3";

	@RBEntry("\"{0}\" (iteration {1}) was added to the baseline.")
	public static final String KEY_4 = "4";

	@RBEntry("\"{0}\" (iteration {1}) was replaced in the baseline by \"{2}\" (iteration {3}).")
	public static final String KEY_5 = "5";

	@RBEntry("\"{0}\" (iteration {1}) was removed from the baseline.")
	public static final String KEY_6 = "6";

	@RBEntry("\"{0}\" (iteration {1}) is a member of a product configuration; it cannot be modified.")
	public static final String KEY_8 = "8";

	@RBEntry("These objects are members of a baseline that protects its members; they cannot be modified:")
	public static final String KEY_12 = "12";

	@RBEntry("These objects are members of a product configuration; they cannot be modified:")
	public static final String KEY_14 = "14";

	@RBEntry("\"{0}\" (iteration {1})")
	public static final String KEY_15 = "15";

	/**
	 * The inserts are used out of order: {1} is the baseline name and {0} the member list, so
	 * callers pass the list first; 17 follows the same order.
	 */
	@RBEntry("Members of the baseline \"{1}\": {0}")
	public static final String KEY_16 = "16";

	@RBEntry("Members of the managed baseline \"{1}\": {0}")
	public static final String KEY_17 = "17";

	@RBEntry("\"{0}\" is a member of the baselines {1}; deleting it removes it from them.")
	public static final String KEY_18 = "18";

	@RBEntry("These objects are in a project and cannot be added to a baseline:")
	public static final String KEY_19 = "19";

	/**
	 * Shown in place of a list when the baselines are too many to list.
	 */
	@RBEntry("The objects are members of more baselines than can be listed here.")
	public static final String KEY_20 = "20";

	@RBEntry("The baseline is administratively locked; its members cannot be added, replaced or removed.")
	public static final String KEY_21 = "21";
}
