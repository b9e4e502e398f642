package wt.vc.views;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.views package, by the keys its classes use.
 */
@RBUUID("wt.vc.views.viewsResource")
public class viewsResource extends WTListResourceBundle {

	@RBEntry("View: {0}")
	public static final String KEY_0 = "0";

	@RBEntry("View.")
	public static final String KEY_1 = "1";

	@RBEntry("View: {0}")
	public static final String KEY_2 = "2";

	@RBEntry("View: {0}")
	public static final String KEY_4 = "4";

	@RBEntry("View: {0}")
	public static final String KEY_5 = "5";

	@RBEntry("View: {0}")
	public static final String KEY_7 = "7";

	@RBEntry("View.")
	public static final String KEY_8 = "8";

	@RBEntry("View.")
	public static final String KEY_9 = "9";

	@RBEntry("View.")
	public static final String KEY_10 = "10";

	@RBEntry("Version control.")
	public static final String KEY_11 = "11";

	@RBEntry("An error occurred.")
	public static final String KEY_14 = "14";

	@RBEntry("Version control: {0}")
	public static final String KEY_15 = "15";

	@RBEntry("View: {0}")
	public static final String KEY_16 = "16";

	@RBEntry("View: {0}")
	public static final String KEY_17 = "17";

	@RBEntry("View: {0}")
	public static final String KEY_21 = "21";

	@RBEntry("View: {0}")
	public static final String KEY_22 = "22";

	@RBEntry("View: {0}")
	public static final String KEY_24 = "24";

	@RBEntry("View.")
	public static final String KEY_26 = "26";

	@RBEntry("View: {0}, {1}")
	public static final String KEY_28 = "28";

	@RBEntry("View: {0}")
	public static final String KEY_29 = "29";
}
