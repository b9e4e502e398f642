/*
 * Resource bundle that maps message keys to text with positional placeholders {0}, {1} that are
 * filled from the caller's arguments. Callers pass the bundle's class name together with one of
 * these key constants. Most keys are short numbers, but the last few use the constant's own name
 * as the key.
 */
package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The messages of the part package. The keys are those that the files of the part package and its
 * users pass with "wt.part.partResource".
 */
@RBUUID("wt.part.partResource")
public class partResource extends WTListResourceBundle {

	/**
	 * {0} is the name of the argument that is missing.
	 */
	@RBEntry("The argument \"{0}\" must not be null.")
	public static final String NULL_ARGUMENT = "0";

	/**
	 * {0} is the property whose value has not been stored yet.
	 */
	@RBEntry("The value of {0} must be a stored object.")
	public static final String NOT_PERSISTENT_PROPERTY = "1";

	@RBEntry("The effectivity configuration specification could not be built.")
	public static final String EFFECTIVITY_SPEC_FAILED = "15";

	/**
	 * This message has no placeholders, so any arguments passed with it are not shown.
	 */
	@RBEntry("A part master must have a name.")
	public static final String MASTER_NAME_REQUIRED = "19";

	/**
	 * {0} names the object the current user may not modify.
	 */
	@RBEntry("You are not allowed to modify {0}.")
	public static final String MODIFY_NOT_AUTHORIZED = "24";

	/**
	 * {0} is the method and {1} the argument that is missing.
	 */
	@RBEntry("{0}: the argument \"{1}\" must not be null.")
	public static final String NULL_METHOD_ARGUMENT = "32";

	/**
	 * The three occurrence titles each take two arguments, {0} and {1}, in the same order, so
	 * callers can format them alike.
	 */
	@RBEntry("Occurrence {0} of {1}")
	public static final String USES_OCCURRENCE_TITLE = "85";

	@RBEntry("Path occurrence {0} of {1}")
	public static final String PATH_OCCURRENCE_TITLE = "86";

	@RBEntry("Combined path occurrence {0} of {1}")
	public static final String COMBINED_PATH_OCCURRENCE_TITLE = "87";

	@RBEntry("Name")
	public static final String OCCURRENCE_NAME_LABEL = "88";

	/**
	 * This text and the two that follow are the wording used for an occurrence that has no name,
	 * one for each kind of occurrence.
	 */
	@RBEntry("unnamed occurrence")
	public static final String UNNAMED_USES_OCCURRENCE = "91";

	@RBEntry("unnamed path occurrence")
	public static final String UNNAMED_PATH_OCCURRENCE = "92";

	@RBEntry("unnamed combined path occurrence")
	public static final String UNNAMED_COMBINED_PATH_OCCURRENCE = "93";

	@RBEntry("Occurrence data")
	public static final String OCCURRENCE_DATA_LABEL = "94";

	/**
	 * It takes the same two arguments as USES_OCCURRENCE_TITLE.
	 */
	@RBEntry("Occurrence {0} of {1} has no data.")
	public static final String OCCURRENCE_WITHOUT_DATA = "95";

	@RBEntry("All Instances")
	public static final String ALL_INSTANCES_LABEL = "113";

	/**
	 * {0} names the part that has to be stored first.
	 */
	@RBEntry("{0} must be stored before its line numbers can be used.")
	public static final String PART_NOT_PERSISTENT = "115";

	/**
	 * {0} is the number of path occurrence data found.
	 */
	@RBEntry("Exactly one path occurrence data was expected; {0} were found.")
	public static final String PATH_OCCURRENCE_DATA_COUNT = "127";

	@RBEntry("A part cannot be an alternate or a substitute of itself.")
	public static final String REPLACEMENT_OF_ITSELF = "152";

	/**
	 * A set of usages in which some have line numbers and some have none breaks this rule; all
	 * with numbers or all without both satisfy it.
	 */
	@RBEntry("The usages of {0} must either all have line numbers or all have none.")
	public static final String MIXED_LINE_NUMBERS = "170";

	@RBEntry("A preference of user {0} cannot be loaded.")
	public static final String USER_PREFERENCE_NOT_LOADED = "201";

	@RBEntry("The line number cannot be changed once it is in use.")
	public static final String LINE_NUMBER_IN_USE = "213";

	@RBEntry("The part to replace was not found in the assembly.")
	public static final String REPLACED_PART_NOT_FOUND = "214";

	@RBEntry("{0} has no occurrences.")
	public static final String NO_OCCURRENCES = "217";

	@RBEntry("The trace code cannot be changed while effectivities are pending.")
	public static final String PENDING_EFFECTIVITIES = "231";

	@RBEntry("The trace code of the primary end item of a product cannot be changed.")
	public static final String PRIMARY_END_ITEM = "232";

	@RBEntry("Parts of a project cannot be linked this way.")
	public static final String PROJECT_PARTS_NOT_LINKED = "235";

	/**
	 * {0} is a single argument, so the caller passes the list of containers already formatted.
	 */
	@RBEntry("The parts to link are in containers that cannot be linked: {0}")
	public static final String INVALID_ROLE_CONTAINERS = "236";

	@RBEntry("{0} has already been built from its source.")
	public static final String ALREADY_BUILT = "265";

	@RBEntry("The occurrence {0} is built and cannot be severed from its source.")
	public static final String BUILT_OCCURRENCE = "267";

	@RBEntry("A built occurrence cannot be severed from its source.")
	public static final String BUILT_USES_OCCURRENCE = "268";

	@RBEntry("Parts cannot be used here without the product data management module.")
	public static final String PARTS_NOT_INSTALLED = "271";

	/**
	 * The numeric keys are neither contiguous nor in order (key 11 comes after 273), so a new key
	 * has to be checked against every existing value, not only the last one.
	 */
	@RBEntry("A part path occurrence cannot be changed this way.")
	public static final String PATH_OCCURRENCE_CHANGE = "273";

	/**
	 * {0} is the key of the report template that is not known.
	 */
	@RBEntry("No report template is known for \"{0}\".")
	public static final String UNKNOWN_REPORT_TEMPLATE = "11";

	/**
	 * {0} is the list of reference designators used twice.
	 */
	@RBEntry("These reference designators are not unique: {0}")
	public static final String REF_DESIG_NOT_UNIQUE = "REF_DESIG_NOT_UNIQUE";

	/**
	 * This has the same text as REF_DESIG_NOT_UNIQUE under a different key; each key resolves on
	 * its own, so changing one text leaves the other unchanged.
	 */
	@RBEntry("These reference designators are not unique: {0}")
	public static final String REFERENCE_DESIGNATORS_NOT_UNIQUE = "REFERENCE_DESIGNATORS_NOT_UNIQUE";

	/**
	 * {0} is the find number used more than once, and {1} names whose structure holds it.
	 */
	@RBEntry("The find number \"{0}\" is used more than once in the structure of {1}.")
	public static final String FIND_NUMBER_NOT_UNIQUE = "FIND_NUMBER_NOT_UNIQUE";
}
