/*
 * Message texts of the rule packages; each constant names the key, numeric or symbolic, that
 * callers pass with the inserts for the braces.
 */
package wt.rule;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the rule packages.
 */
@RBUUID("wt.rule.ruleResource")
public class ruleResource extends WTListResourceBundle {

	/**
	 * Inserts here and in the next two entries: {0} is the rule's name and {1} its type.
	 */
	@RBEntry("Cannot read the specification of rule \"{0}\" of type {1}.")
	public static final String SPEC_NOT_READ = "130";

	@RBEntry("The parser for rule \"{0}\" of type {1} is not configured correctly.")
	public static final String PARSER_CONFIG = "150";

	@RBEntry("The specification of rule \"{0}\" of type {1} cannot be parsed.")
	public static final String SPEC_NOT_PARSED = "160";

	@RBEntry("Template \"{0}\" was not found.")
	public static final String TEMPLATE_NOT_FOUND = "270";

	@RBEntry("No container was specified.")
	public static final String NO_CONTAINER = "272";

	@RBEntry("The test takes exactly two arguments.")
	public static final String TWO_ARGUMENTS = "320";

	@RBEntry("The second argument must be a regular expression string.")
	public static final String NOT_A_PATTERN = "360";

	@RBEntry("Attribute \"{0}\" was not found.")
	public static final String ATTRIBUTE_NOT_FOUND = "390";

	/**
	 * {0} is the expected count and {1} the actual one.
	 */
	@RBEntry("Expected {0} arguments, got {1}.")
	public static final String ARGUMENT_COUNT = "400";

	/**
	 * Inserts are out of textual order: {0} is the argument's actual kind, {1} which argument it
	 * is, and {2} the expected kind, so callers must pass them in that order.
	 */
	@RBEntry("Argument {1} is a {0}; expected a {2}.")
	public static final String ARGUMENT_TYPE = "401";

	/**
	 * {0} names the argument and {1} is the value given.
	 */
	@RBEntry("Argument {0} is not a number: {1}")
	public static final String NOT_A_NUMBER = "403";

	@RBEntry("A rule needs a name.")
	public static final String NO_NAME = "605";

	@RBEntry("Rules for parts cannot be created in this installation.")
	public static final String NO_PART_RULES = "608";

	@RBEntry("No container was specified for the rule search.")
	public static final String NO_SEARCH_CONTAINER = "610";

	@RBEntry("A variable reference has no matching variable definition.")
	public static final String NO_VARDEF = "611";

	/**
	 * Unlike the entries above, the last three keys are words, not numbers.
	 */
	@RBEntry("File not found: {0}")
	public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";

	@RBEntry("Type {0} cannot have initialization rules.")
	public static final String INVALID_TARGET_TYPE = "INVALID_TARGET_TYPE";

	@RBEntry("The rule specification cannot be parsed.")
	public static final String PARSING_ERROR = "PARSING_ERROR";
}
