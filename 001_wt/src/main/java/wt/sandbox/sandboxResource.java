package wt.sandbox;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.sandbox package, by the keys its classes use.
 */
@RBUUID("wt.sandbox.sandboxResource")
public class sandboxResource extends WTListResourceBundle {

	@RBEntry("Sandbox: {0}")
	public static final String KEY_0 = "0";

	@RBEntry("The value is not valid.")
	public static final String KEY_14 = "14";

	@RBEntry("Sandbox: {0}")
	public static final String KEY_15 = "15";

	@RBEntry("The value is not valid: {0}")
	public static final String KEY_16 = "16";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_18 = "18";

	@RBEntry("Message: {0}")
	public static final String KEY_36 = "36";

	@RBEntry("An error occurred.")
	public static final String KEY_37 = "37";

	@RBEntry("Message: {0}, {1}")
	public static final String KEY_38 = "38";

	@RBEntry("Sandbox message: {0}")
	public static final String CHECKIN_UNIQUENESS = "CHECKIN_UNIQUENESS";
}
