package wt.units;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The messages of the units package.
 */
@RBUUID("wt.units.unitsResource")
public class unitsResource extends WTListResourceBundle {

	/**
	 * {0} and {1} are the two units.
	 */
	@RBEntry("The units \"{0}\" and \"{1}\" do not measure the same quantity.")
	public static final String INCOMPATIBLE_UNITS = "units0";

	/**
	 * {0} is the text that was read.
	 */
	@RBEntry("\"{0}\" is not a number.")
	public static final String NOT_A_NUMBER = "units1";

	/**
	 * {0} is the units text that was read.
	 */
	@RBEntry("The units \"{0}\" cannot be read.")
	public static final String BAD_UNITS = "units2";
}
