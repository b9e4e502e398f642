package wt.vc.baseline;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.baseline package, by the keys its classes use.
 */
@RBUUID("wt.vc.baseline.baselineResource")
public class baselineResource extends WTListResourceBundle {

	@RBEntry("Message: {0}")
	public static final String KEY_0 = "0";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_3 = "3";

	@RBEntry("Baseline message: {0}")
	public static final String KEY_6 = "6";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_8 = "8";

	@RBEntry("An error occurred.")
	public static final String KEY_12 = "12";

	@RBEntry("An error occurred.")
	public static final String KEY_14 = "14";

	@RBEntry("Message: {0}")
	public static final String KEY_15 = "15";

	@RBEntry("Message: {0}, {1}")
	public static final String KEY_16 = "16";

	@RBEntry("Message: {0}, {1}")
	public static final String KEY_17 = "17";

	@RBEntry("Message: {0}")
	public static final String KEY_18 = "18";

	@RBEntry("An error occurred.")
	public static final String KEY_19 = "19";

	@RBEntry("Message.")
	public static final String KEY_20 = "20";

	@RBEntry("An error occurred.")
	public static final String KEY_21 = "21";
}
