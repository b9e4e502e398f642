/*
 * Supplies the message texts that the package's exceptions look up by resource and key. Most keys
 * are decimal strings with gaps between them. The {0}, {1} and {2} in a text are filled from the
 * inserts in that order.
 */
package wt.vc.wip;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.wip package, by the keys its classes use.
 */
@RBUUID("wt.vc.wip.wipResource")
public class wipResource extends WTListResourceBundle {

	/**
	 * Takes no inserts, unlike most keys here, which name the object in {0}.
	 */
	@RBEntry("An object, collection or folder that the work in progress operation needs is missing or empty.")
	public static final String KEY_0 = "0";

	@RBEntry("No original copy of \"{0}\" was found.")
	public static final String KEY_3 = "3";

	@RBEntry("No working copy of \"{0}\" was found.")
	public static final String KEY_4 = "4";

	@RBEntry("\"{0}\" is checked out; only its working copy can be changed.")
	public static final String KEY_5 = "5";

	@RBEntry("\"{0}\" is a working copy; it is changed by check-in or undo of the checkout only.")
	public static final String KEY_9 = "9";

	@RBEntry("You are not allowed to modify \"{0}\".")
	public static final String KEY_14 = "14";

	@RBEntry("\"{0}\" was sent to a project for good and cannot be checked out.")
	public static final String KEY_18 = "18";

	/**
	 * Keys 21 and 22 are the singular and plural forms of one heading that ends in a colon.
	 */
	@RBEntry("This object is checked out and cannot be moved:")
	public static final String KEY_21 = "21";

	@RBEntry("These objects are checked out and cannot be moved:")
	public static final String KEY_22 = "22";

	/**
	 * Takes two inserts: inserts X and Y give "X" (checked out by Y).
	 */
	@RBEntry("\"{0}\" (checked out by {1})")
	public static final String KEY_23 = "23";

	@RBEntry("The work in progress operation has conflicts to resolve.")
	public static final String KEY_25 = "25";

	/**
	 * {0} follows the colon with no space, so any separator before the listed objects has to come
	 * with the insert.
	 */
	@RBEntry("These objects are checked out; undo their checkouts to delete them:{0}")
	public static final String KEY_26 = "26";

	@RBEntry("These objects cannot be checked out:")
	public static final String KEY_30 = "30";

	@RBEntry("\"{0}\" is not the latest iteration.")
	public static final String KEY_31 = "31";

	@RBEntry("\"{0}\" is already checked out.")
	public static final String KEY_32 = "32";

	/**
	 * Keys 35 and 36 pair a list heading with a one-object sentence about objects that are not
	 * checked out.
	 */
	@RBEntry("These objects are not checked out:")
	public static final String KEY_35 = "35";

	@RBEntry("\"{0}\" is not checked out.")
	public static final String KEY_36 = "36";

	@RBEntry("Either all or none of the objects must be in folders.")
	public static final String KEY_40 = "40";

	@RBEntry("The objects are in no folder.")
	public static final String KEY_41 = "41";

	@RBEntry("The objects must all be in one folder.")
	public static final String KEY_42 = "42";

	@RBEntry("\"{0}\" is checked in; check it out to change it.")
	public static final String KEY_47 = "47";

	@RBEntry("The objects were changed by someone else in the meantime; try again.")
	public static final String KEY_48 = "48";

	@RBEntry("You are not allowed to do this on \"{0}\".")
	public static final String KEY_49 = "49";

	/**
	 * Takes three inserts: the rejected state, then the two states offered in its place.
	 */
	@RBEntry("The checkout state {0} is not valid; use {1} or {2}.")
	public static final String KEY_60 = "60";

	@RBEntry("The working copies must all be in one folder.")
	public static final String KEY_61 = "61";

	/**
	 * Takes the object, its current state and the target state, in that order.
	 */
	@RBEntry("\"{0}\" is in the state {1} and cannot be converted to {2}.")
	public static final String KEY_62 = "62";

	@RBEntry("Objects of the class {0} cannot be checked out privately.")
	public static final String KEY_64 = "64";

	/**
	 * The only key here that is a word rather than a number, and its constant carries the same
	 * name as its key.
	 */
	@RBEntry("\"{0}\" was abandoned in a project and cannot be checked out.")
	public static final String CANNOT_CHECKOUT_ABANDONED_OBJECTS = "CANNOT_CHECKOUT_ABANDONED_OBJECTS";
}
