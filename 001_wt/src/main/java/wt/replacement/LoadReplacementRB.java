/*
 * Supplies the error messages of the alternate and substitute link loader; unlike the numbered
 * bundles, each key string equals its constant's name, e.g. "PARENT_PART_NOT_FOUND".
 */
package wt.replacement;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the loader of alternate and substitute links. {0} is a part number (or display
 * identifier), {1} a part name.
 */
@RBUUID("wt.replacement.LoadReplacementRB")
public class LoadReplacementRB extends WTListResourceBundle {

	/**
	 * No placeholders, so no part is named, which suits a check that both roles hold the same
	 * part.
	 */
	@RBEntry("A part cannot be an alternate or a substitute of itself.")
	public static final String ROLE_A_AND_ROLE_B_EQUALS = "ROLE_A_AND_ROLE_B_EQUALS";

	/**
	 * This message and the next split the two sides of an alternate link: the alternate part and
	 * the part that receives it.
	 */
	@RBEntry("The alternate part {0} {1} does not exist.")
	public static final String ALTERNATE_PART_NOT_EXIST = "ALTERNATE_PART_NOT_EXIST";

	@RBEntry("The part {0} {1} to give an alternate does not exist.")
	public static final String ALTERNATE_FOR_PART_NOT_EXIST = "ALTERNATE_FOR_PART_NOT_EXIST";

	@RBEntry("No usage relationship is found for the part {0} {1}.")
	public static final String USAGE_RELATIONSHIP_NOT_FOUND = "USAGE_RELATIONSHIP_NOT_FOUND";

	/**
	 * Raised when a named part differs from the assembly under load, unlike PARENT_PART_NOT_FOUND,
	 * where the assembly itself is missing.
	 */
	@RBEntry("The part {0} {1} does not match the assembly part being loaded.")
	public static final String PARENT_PART_NO_MATCH = "PARENT_PART_NO_MATCH";

	@RBEntry("The assembly part {0} {1} is not found.")
	public static final String PARENT_PART_NOT_FOUND = "PARENT_PART_NOT_FOUND";

	/**
	 * The part is named in {0} {1}, like most entries here, since the cycle is reported against
	 * that single part.
	 */
	@RBEntry("The part {0} {1} cannot be a substitute in its own structure.")
	public static final String SUBSTITUTE_CHILD_CYCLIC_RELATION = "SUBSTITUTE_CHILD_CYCLIC_RELATION";

	@RBEntry("The substitute part {0} {1} is not found.")
	public static final String SUBSTITUTE_PART_NOT_FOUND = "SUBSTITUTE_PART_NOT_FOUND";

	@RBEntry("The assembly does not use the part {0} {1}.")
	public static final String NO_USAGE_RELATION_BETWEEN_OBJECTS = "NO_USAGE_RELATION_BETWEEN_OBJECTS";

	@RBEntry("The used part {0} {1} is not found.")
	public static final String SUB_ASSEMBLY_PART_NOT_FOUND = "SUB_ASSEMBLY_PART_NOT_FOUND";

	/**
	 * Takes no arguments, so it cannot say which substitute link failed.
	 */
	@RBEntry("The substitute relationship could not be created or updated.")
	public static final String SUBSTITUTE_RELATION_FAILED = "SUBSTITUTE_RELATION_FAILED";

	/**
	 * Only {0} is used, and here it holds the replacement type, not a part number.
	 */
	@RBEntry("\"{0}\" is not a valid replacement type.")
	public static final String INVALID_REPLACEMENT_TYPE = "INVALID_REPLACEMENT_TYPE";
}
