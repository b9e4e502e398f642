package wt.vc.wip;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.wip package, by the keys its classes use.
 */
@RBUUID("wt.vc.wip.wipResource")
public class wipResource extends WTListResourceBundle {

	@RBEntry("Work in progress.")
	public static final String KEY_0 = "0";

	@RBEntry("Work in progress: {0}")
	public static final String KEY_3 = "3";

	@RBEntry("Work in progress: {0}")
	public static final String KEY_4 = "4";

	@RBEntry("Work in progress: {0}")
	public static final String KEY_5 = "5";

	@RBEntry("Work in progress: {0}")
	public static final String KEY_9 = "9";

	@RBEntry("Message: {0}")
	public static final String KEY_14 = "14";

	@RBEntry("Message: {0}")
	public static final String KEY_18 = "18";

	@RBEntry("Message: {0}, {1}")
	public static final String KEY_23 = "23";

	@RBEntry("Wip message.")
	public static final String KEY_25 = "25";

	@RBEntry("Message: {0}")
	public static final String KEY_26 = "26";

	@RBEntry("Non latest checkout.")
	public static final String KEY_30 = "30";

	@RBEntry("Message: {0}")
	public static final String KEY_31 = "31";

	@RBEntry("Message: {0}")
	public static final String KEY_32 = "32";

	@RBEntry("Work in progress.")
	public static final String KEY_35 = "35";

	@RBEntry("Message: {0}")
	public static final String KEY_36 = "36";

	@RBEntry("Work in progress.")
	public static final String KEY_40 = "40";

	@RBEntry("Work in progress.")
	public static final String KEY_41 = "41";

	@RBEntry("Work in progress.")
	public static final String KEY_42 = "42";

	@RBEntry("Work in progress: {0}")
	public static final String KEY_47 = "47";

	@RBEntry("Work in progress.")
	public static final String KEY_48 = "48";

	@RBEntry("Wip message: {0}")
	public static final String KEY_49 = "49";

	@RBEntry("Message: {0}")
	public static final String KEY_60 = "60";

	@RBEntry("Work in progress.")
	public static final String KEY_61 = "61";

	@RBEntry("Message: {0}, {1}, {2}")
	public static final String KEY_62 = "62";

	@RBEntry("Work in progress: {0}")
	public static final String KEY_64 = "64";

	@RBEntry("Message: {0}")
	public static final String CANNOT_CHECKOUT_ABANDONED_OBJECTS = "CANNOT_CHECKOUT_ABANDONED_OBJECTS";
}
