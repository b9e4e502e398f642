/*
 * Maps the message keys of the version control package to their English texts. Each constant's
 * string value is the key that callers pass to look a text up, so changing a value breaks the
 * lookup even when the text stays the same. Numbered keys leave gaps, and some texts repeat under
 * two keys; entries with {0} or {1} take inserts by position from the caller's argument array.
 */
package wt.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc package, by the keys its classes use.
 */
@RBUUID("wt.vc.vcResource")
public class vcResource extends WTListResourceBundle {

	/**
	 * Takes no inserts and names several causes at once, so no detail about the object reaches the
	 * message through it.
	 */
	@RBEntry("An object or collection that the version control operation needs is missing, empty or of the wrong kind.")
	public static final String KEY_0 = "0";

	@RBEntry("The predecessor of the iteration could not be read.")
	public static final String KEY_7 = "7";

	/**
	 * {0} is the count found: with an insert of 3 the text reads "3 iterations were found where
	 * exactly one was expected."
	 */
	@RBEntry("{0} iterations were found where exactly one was expected.")
	public static final String KEY_10 = "10";

	@RBEntry("The new iteration could not be made: only the latest iteration of a branch can be copied.")
	public static final String KEY_11 = "11";

	@RBEntry("The iteration to roll back to is not on the branch of the latest iteration.")
	public static final String KEY_12 = "12";

	@RBEntry("The iteration to roll up to is not the first iteration of the branch.")
	public static final String KEY_13 = "13";

	/**
	 * {0} names the branch; keys 23 and 26 take the branch the same way.
	 */
	@RBEntry("The branch {0} has no latest iteration to add an iteration to.")
	public static final String KEY_14 = "14";

	/**
	 * The escaped quotes put the insert between double quotes in the shown text, as in the other
	 * entries that quote an object.
	 */
	@RBEntry("\"{0}\" is a one-off version; it cannot be revised.")
	public static final String KEY_15 = "15";

	@RBEntry("Asking whether a new version is checked out is not supported.")
	public static final String KEY_16 = "16";

	@RBEntry("The new iteration could not be added to its branch.")
	public static final String KEY_17 = "17";

	/**
	 * Keys 18 and 19 are the two failing outcomes of a lookup of one version per branch: more than
	 * one found, or none.
	 */
	@RBEntry("More than one version was found for the branch {0}.")
	public static final String KEY_18 = "18";

	@RBEntry("No version was found for the branch {0}.")
	public static final String KEY_19 = "19";

	@RBEntry("The iteration has no iteration identifier.")
	public static final String KEY_20 = "20";

	@RBEntry("The iteration belongs to no branch.")
	public static final String KEY_21 = "21";

	@RBEntry("The iteration is already stored; only a new iteration can be added.")
	public static final String KEY_22 = "22";

	@RBEntry("The branch {0} has no iterations to insert an iteration among.")
	public static final String KEY_23 = "23";

	/**
	 * {0} is the iteration the branch already holds.
	 */
	@RBEntry("The branch already has an iteration {0}.")
	public static final String KEY_24 = "24";

	@RBEntry("The iteration {0} could not be inserted into its branch.")
	public static final String KEY_25 = "25";

	@RBEntry("The branch {0} has no latest iteration.")
	public static final String KEY_26 = "26";

	@RBEntry("The version has no control branch.")
	public static final String KEY_31 = "31";

	@RBEntry("\"{0}\" and \"{1}\" are not versions of the same object.")
	public static final String KEY_32 = "32";

	@RBEntry("\"{0}\" and \"{1}\" are on the same branch.")
	public static final String KEY_33 = "33";

	/**
	 * A single placeholder takes all the latest iterations, so the caller passes them as one
	 * insert.
	 */
	@RBEntry("Deleting these iterations deletes latest iterations: {0}")
	public static final String KEY_35 = "35";

	@RBEntry("The first and the latest iteration of a branch cannot be deleted together; delete the version instead.")
	public static final String KEY_37 = "37";

	@RBEntry("The version has no version identifier.")
	public static final String KEY_38 = "38";

	@RBEntry("The iteration belongs to another federated object.")
	public static final String KEY_39 = "39";

	/**
	 * Same text as key 43; each key keeps its own entry so either can be looked up.
	 */
	@RBEntry("\"{0}\" is not the latest iteration of its branch.")
	public static final String KEY_42 = "42";

	@RBEntry("\"{0}\" is not the latest iteration of its branch.")
	public static final String KEY_43 = "43";

	@RBEntry("The version control operation has conflicts to resolve.")
	public static final String KEY_46 = "46";

	@RBEntry("A controlled iteration cannot be deleted.")
	public static final String KEY_47 = "47";

	/**
	 * Two inserts: {0} the iteration and {1} the target domain, in that order in the argument
	 * array.
	 */
	@RBEntry("\"{0}\" is not a latest iteration; it cannot be moved to the domain \"{1}\".")
	public static final String KEY_48 = "48";

	@RBEntry("\"{0}\" is referred to by other objects.")
	public static final String KEY_49 = "49";

	@RBEntry("\"{0}\" is not the latest iteration; only the latest iteration can be revised.")
	public static final String KEY_50 = "50";

	@RBEntry("\"{0}\" is a working copy; it cannot be revised.")
	public static final String KEY_51 = "51";

	@RBEntry("\"{0}\" already has a later revision in its view.")
	public static final String KEY_52 = "52";

	@RBEntry("The objects already have later revisions in their views.")
	public static final String KEY_53 = "53";

	/**
	 * {0} is the revision asked for and {1} the one it would follow; with inserts B and D the text
	 * reads "The revision B cannot follow D."
	 */
	@RBEntry("The revision {0} cannot follow {1}.")
	public static final String KEY_54 = "54";

	/**
	 * {1} appears first in the text but is the second insert: inserts go by index, so the
	 * permission goes at index 1 and the object at index 0.
	 */
	@RBEntry("You need the {1} permission on all versions of \"{0}\".")
	public static final String KEY_55 = "55";

	@RBEntry("The new revision of \"{0}\" has a level other than its current revision.")
	public static final String KEY_56 = "56";

	@RBEntry("\"{0}\" has no branch with its current revision.")
	public static final String KEY_57 = "57";

	@RBEntry("Only objects that are managed in views can get a new branch.")
	public static final String KEY_58 = "58";

	@RBEntry("The series \"{0}\" could not be made.")
	public static final String KEY_59 = "59";

	@RBEntry("The revision {0} already exists.")
	public static final String KEY_60 = "60";

	@RBEntry("\"{0}\" is in a view that its earlier revision is not in.")
	public static final String KEY_61 = "61";

	@RBEntry("The revision {0} is not of the series {1} of its master.")
	public static final String KEY_62 = "62";

	@RBEntry("Only a top level revision can be changed.")
	public static final String KEY_64 = "64";

	@RBEntry("The revision of \"{0}\" cannot be changed to {1}.")
	public static final String KEY_65 = "65";

	@RBEntry("\"{0}\" is checked out; it cannot be revised.")
	public static final String KEY_66 = "66";

	/**
	 * Keys 67 and 70 take the same two inserts, the object and its later revision; 70 adds that
	 * the later revision is checked out to a project.
	 */
	@RBEntry("\"{0}\" cannot be revised: \"{1}\" is its later revision.")
	public static final String KEY_67 = "67";

	/**
	 * {1} is the revision label that already exists or comes out of order.
	 */
	@RBEntry("\"{0}\" cannot be revised to {1}: the revision exists already or comes out of order.")
	public static final String KEY_68 = "68";

	@RBEntry("Only stored objects can be used.")
	public static final String KEY_69 = "69";

	@RBEntry("\"{0}\" cannot be revised: \"{1}\" is its later revision, checked out to a project.")
	public static final String KEY_70 = "70";

	@RBEntry("\"{0}\" cannot be revised in a new view: its series has only one level.")
	public static final String KEY_71 = "71";

	@RBEntry("\"{0}\" is checked out to a project; it cannot be revised.")
	public static final String KEY_72 = "72";

	@RBEntry("\"{0}\" has a checked out iteration on its branch; it cannot be revised.")
	public static final String KEY_73 = "73";

	/**
	 * The INSERT_NODES keys use the field name as their key string, unlike the numbered keys; none
	 * of them takes inserts.
	 */
	@RBEntry("Only iterations that are not stored yet can be inserted.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_ALREADY_PERSISTED_OBJECT = "INSERT_NODES_ILLEGAL_ARGUMENT_ALREADY_PERSISTED_OBJECT";

	@RBEntry("An iteration to insert has no iteration identifier.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_ITERATION_COOKIE = "INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_ITERATION_COOKIE";

	@RBEntry("A version to insert has no version identifier.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_VERSION_COOKIE = "INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_VERSION_COOKIE";

	@RBEntry("Only iterations can be inserted.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_NOT_ITERATED = "INSERT_NODES_ILLEGAL_ARGUMENT_NOT_ITERATED";

	@RBEntry("An iteration to insert has no master.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_NO_MASTER = "INSERT_NODES_ILLEGAL_ARGUMENT_NO_MASTER";

	/**
	 * {0} is the locked object, shown in quotes.
	 */
	@RBEntry("\"{0}\" is administratively locked; no new iteration can be made.")
	public static final String ITERATE_NOT_ALLOWED_FOR_ADMIN_LOCKED_OBJECT = "ITERATE_NOT_ALLOWED_FOR_ADMIN_LOCKED_OBJECT";

	/**
	 * {0} stands right before the word versions, so it expects a count; with 2 the text reads "The
	 * iterations cannot be deleted: 2 versions branch from them."
	 */
	@RBEntry("The iterations cannot be deleted: {0} versions branch from them.")
	public static final String VC_BRANCH_POINT = "VC_BRANCH_POINT";
}
