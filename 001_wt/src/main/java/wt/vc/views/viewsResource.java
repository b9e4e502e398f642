/*
 * Maps the message keys of the views package to English texts; callers look up by each constant's
 * string value, and a {n} placeholder takes the insert at index n of the caller's array.
 */
package wt.vc.views;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.views package, by the keys its classes use.
 */
@RBUUID("wt.vc.views.viewsResource")
public class viewsResource extends WTListResourceBundle {

	/**
	 * Key 0 names the missing view; key 1 states the same fact without naming it.
	 */
	@RBEntry("There is no view named \"{0}\".")
	public static final String KEY_0 = "0";

	@RBEntry("The view does not exist.")
	public static final String KEY_1 = "1";

	/**
	 * {0} is the view asked for and {1} the view it would have to be a child of.
	 */
	@RBEntry("\"{0}\" is not a child view of \"{1}\"; a new view version can only be made in a child view.")
	public static final String KEY_2 = "2";

	/**
	 * {0} names the association itself, not a view.
	 */
	@RBEntry("The view association {0} cannot be changed: the child is not under that parent, or the parent stays the same.")
	public static final String KEY_4 = "4";

	@RBEntry("The view \"{0}\" cannot be placed there: it would make a cycle in the view tree.")
	public static final String KEY_5 = "5";

	@RBEntry("The view \"{0}\" cannot be inserted: it already has children or a parent.")
	public static final String KEY_7 = "7";

	@RBEntry("The view to insert before is not a child of the view to insert under.")
	public static final String KEY_8 = "8";

	@RBEntry("A stored object cannot be assigned to a view.")
	public static final String KEY_9 = "9";

	@RBEntry("An object that has a predecessor cannot be assigned to a view.")
	public static final String KEY_10 = "10";

	@RBEntry("The object is in no view.")
	public static final String KEY_11 = "11";

	@RBEntry("The object cannot get a new version in that view: the view already has the same or a later revision.")
	public static final String KEY_14 = "14";

	@RBEntry("The object in the view \"{0}\" has no view to make a new view version in.")
	public static final String KEY_15 = "15";

	@RBEntry("The view \"{0}\" is in use and cannot be deleted.")
	public static final String KEY_16 = "16";

	@RBEntry("The view \"{0}\" is in use; it cannot be moved out from under its parent.")
	public static final String KEY_17 = "17";

	@RBEntry("The versions of \"{0}\" do not support a view, so their view cannot be changed.")
	public static final String KEY_21 = "21";

	@RBEntry("The versions of \"{0}\" are in different views, so their view cannot be changed.")
	public static final String KEY_22 = "22";

	/**
	 * With inserts Design and Manufacturing the text reads "Design" is not on the level of
	 * "Manufacturing" or below it in the view tree, each name in double quotes.
	 */
	@RBEntry("\"{0}\" is not on the level of \"{1}\" or below it in the view tree.")
	public static final String KEY_24 = "24";

	@RBEntry("Variations are not enabled.")
	public static final String KEY_26 = "26";

	/**
	 * {0} is the limit and {1} what is limited, so the number goes at index 0.
	 */
	@RBEntry("There can be at most {0} values of {1}.")
	public static final String KEY_28 = "28";

	/**
	 * {0} is the object being moved and {1} the place it would move to.
	 */
	@RBEntry("\"{0}\" cannot be moved to \"{1}\": the two use different revision label modes.")
	public static final String KEY_29 = "29";
}
