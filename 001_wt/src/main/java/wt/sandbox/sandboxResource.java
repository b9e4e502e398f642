/*
 * Holds the user-facing messages of the sandbox package as a list resource bundle. Each constant
 * is a lookup key, and the RBEntry annotation above it carries the default text. Most keys are
 * numeric strings with gaps in their sequence, and the constant names mirror the key values. Texts
 * ending in a colon read as headings for a list of objects that follows them. Placeholders such as
 * {0} and {1} are positional inserts filled from the arguments given with the key.
 */
package wt.sandbox;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.sandbox package, by the keys its classes use.
 */
@RBUUID("wt.sandbox.sandboxResource")
public class sandboxResource extends WTListResourceBundle {

	/**
	 * The text covers both sides of a project checkout: the checked-out objects and the working
	 * copies made from them.
	 */
	@RBEntry("These objects are checked out to a project, or are working copies of such a checkout, and cannot be deleted:")
	public static final String KEY_0 = "0";

	@RBEntry("These objects are already checked out to a project:")
	public static final String KEY_12 = "12";

	/**
	 * The value "12_1" shows that keys are plain strings and need not be numbers.
	 */
	@RBEntry("These objects are superseded and cannot be checked out to a project:")
	public static final String KEY_12_1 = "12_1";

	@RBEntry("Another version of these objects is checked out to a project:")
	public static final String KEY_13 = "13";

	@RBEntry("The project of a sandbox baseline cannot be changed.")
	public static final String KEY_14 = "14";

	/**
	 * {0} takes the name of a class.
	 */
	@RBEntry("Objects of the class {0} cannot be checked out to projects.")
	public static final String KEY_15 = "15";

	/**
	 * {0} is an object's identity, shown inside quotes.
	 */
	@RBEntry("\"{0}\" cannot be checked in to a personal cabinet.")
	public static final String KEY_16 = "16";

	@RBEntry("Objects in personal cabinets cannot be checked out to a project:")
	public static final String KEY_17 = "17";

	@RBEntry("The project holds working copies of objects checked out to it; check them in or undo their checkouts first:")
	public static final String KEY_18 = "18";

	/**
	 * The text is a heading for a failure with several causes, each reported below it.
	 */
	@RBEntry("The operation failed for several reasons:")
	public static final String KEY_20 = "20";

	@RBEntry("Only latest iterations can be checked out to a project; these are not:")
	public static final String KEY_21 = "21";

	@RBEntry("These objects are locked and cannot be checked out to a project:")
	public static final String KEY_23 = "23";

	@RBEntry("The checkout to the project of these objects could not be undone:")
	public static final String KEY_24 = "24";

	@RBEntry("The checkout to the project cannot be undone: these are not latest iterations:")
	public static final String KEY_25 = "25";

	@RBEntry("The checkout to the project cannot be undone while these are checked out:")
	public static final String KEY_26 = "26";

	@RBEntry("The checkout to the project cannot be undone: these objects are not checked out to a project:")
	public static final String KEY_27 = "27";

	@RBEntry("Only latest iterations can be checked in from a project; these are not:")
	public static final String KEY_29 = "29";

	@RBEntry("These objects are checked out and cannot be checked in from the project:")
	public static final String KEY_30 = "30";

	@RBEntry("These objects were sent to the project for good and cannot be checked in:")
	public static final String KEY_31 = "31";

	@RBEntry("These objects are not in the project and cannot be checked in from it:")
	public static final String KEY_32 = "32";

	@RBEntry("The originals of these objects are not checked out to a project:")
	public static final String KEY_33 = "33";

	@RBEntry("These objects have no data for their first check-in:")
	public static final String KEY_34 = "34";

	@RBEntry("Only one version of an object can be checked out to a project; several were given of:")
	public static final String KEY_35 = "35";

	/**
	 * Unlike the list headings, this text takes the baseline names inline through {0}.
	 */
	@RBEntry("These objects are members of a sandbox baseline: {0}")
	public static final String KEY_36 = "36";

	@RBEntry("The object and its project copy belong to different organizations.")
	public static final String KEY_37 = "37";

	/**
	 * {1} follows the sentence's period with no space, so any separator or extra sentence must
	 * come inside the insert.
	 */
	@RBEntry("\"{0}\" is checked out to a project.{1}")
	public static final String KEY_38 = "38";

	@RBEntry("You are not allowed to check these objects out to a project:")
	public static final String KEY_39 = "39";

	@RBEntry("You are not allowed to check these objects in from the project:")
	public static final String KEY_40 = "40";

	@RBEntry("You are not allowed to undo the checkout to the project of these objects:")
	public static final String KEY_41 = "41";

	@RBEntry("Objects of these kinds cannot be checked out to or in from a project:")
	public static final String KEY_53 = "53";

	@RBEntry("These objects refer to superseded or abandoned objects and cannot be checked in:")
	public static final String KEY_54 = "54";

	/**
	 * This key is named rather than numbered, and its constant has the same name as its value.
	 */
	@RBEntry("These objects are shared to the project in an out-of-date iteration and cannot be checked out:")
	public static final String CANNOT_CO_OUT_OF_DATE_SHARE = "CANNOT_CO_OUT_OF_DATE_SHARE";

	/**
	 * {0} is a count placed at the start of the sentence, for example 3 objects.
	 */
	@RBEntry("{0} objects cannot be checked in: objects with the same identity exist already.")
	public static final String CHECKIN_UNIQUENESS = "CHECKIN_UNIQUENESS";
}
