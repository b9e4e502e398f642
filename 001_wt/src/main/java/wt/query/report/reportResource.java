/*
 * Resource bundle of report messages: each constant is the key of the text in its RBEntry, and the
 * {0}, {1}, {2} placeholders are filled in order from the arguments given when the message is
 * formatted.
 */
package wt.query.report;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the report columns and displays.
 */
@RBUUID("wt.query.report.reportResource")
public class reportResource extends WTListResourceBundle {

	@RBEntry("Cannot display value: {0}")
	public static final String CANNOT_DISPLAY = "6";

	/**
	 * {0} is the class, {1} the method and {2} the number of arguments.
	 */
	@RBEntry("No public method \"{1}\" with {2} argument(s) found in class \"{0}\".")
	public static final String NO_SCRIPT_METHOD = "100";

	@RBEntry("Class \"{0}\" may not be used in a report column.")
	public static final String CLASS_NOT_ALLOWED = "101";

	@RBEntry("Method \"{1}\" of class \"{0}\" may not be used in a report column.")
	public static final String METHOD_NOT_ALLOWED = "102";

	/**
	 * TRUE_VALUE and FALSE_VALUE hold the localized words Yes and No for the two Boolean values.
	 */
	@RBEntry("Yes")
	public static final String TRUE_VALUE = "201";

	@RBEntry("No")
	public static final String FALSE_VALUE = "202";

	@RBEntry("Select All")
	public static final String SELECT_ALL = "SELECT_ALL";
}
