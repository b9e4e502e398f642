/*
 * Resource bundle of the units database service's messages. Each constant is the key under which
 * the English text on its annotation is looked up, and {0} and {1} are filled from the message
 * arguments. The keys are the digits "0" to "8", except the last, whose key is its own constant
 * name.
 */
package wt.units.dbService;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the units database service.
 */
@RBUUID("wt.units.dbService.dbServiceResource")
public class dbServiceResource extends WTListResourceBundle {

	/**
	 * A lookup uses the constant's string value, not its field name, so changing a value such as
	 * "0" means the old key no longer finds this text.
	 */
	@RBEntry("The measurement system \"{0}\" was changed by another user; refresh it and try again.")
	public static final String PRIVATE_CONSTANT_0 = "0";

	@RBEntry("The measurement system could not be updated.")
	public static final String PRIVATE_CONSTANT_1 = "1";

	@RBEntry("The base symbol \"{0}\" is not compatible with the base unit \"{1}\".")
	public static final String PRIVATE_CONSTANT_2 = "2";

	@RBEntry("The quantity of measure \"{0}\" was changed by another user; refresh it and try again.")
	public static final String PRIVATE_CONSTANT_3 = "3";

	@RBEntry("The quantity of measure could not be updated.")
	public static final String PRIVATE_CONSTANT_4 = "4";

	@RBEntry("The display unit \"{0}\" is not compatible with the base unit \"{1}\".")
	public static final String PRIVATE_CONSTANT_5 = "5";

	@RBEntry("The quantity of measure \"{0}\" is used by the attribute definition \"{1}\" and cannot be deleted.")
	public static final String PRIVATE_CONSTANT_6 = "6";

	/**
	 * The limit is written into the text as a fixed number with no argument, so this text must be
	 * edited if the limit changes.
	 */
	@RBEntry("A base symbol of a measurement system may not be longer than 50 characters.")
	public static final String PRIVATE_CONSTANT_7 = "7";

	@RBEntry("A display unit of a quantity of measure may not be longer than 50 characters.")
	public static final String PRIVATE_CONSTANT_8 = "8";

	/**
	 * Unlike key "6", {1} here is an attribute rather than an attribute definition.
	 */
	@RBEntry("The quantity of measure \"{0}\" is used by the attribute \"{1}\" and cannot be deleted.")
	public static final String QOM_IS_IN_USE_BY_LOCAL_ATT = "QOM_IS_IN_USE_BY_LOCAL_ATT";
}
