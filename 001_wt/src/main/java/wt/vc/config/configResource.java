package wt.vc.config;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.config package, by the keys its classes use.
 */
@RBUUID("wt.vc.config.configResource")
public class configResource extends WTListResourceBundle {

	/**
	 * Keys are looked up by the constant's string value, so each value must stay as it is even
	 * where numbers are skipped.
	 */
	@RBEntry("Config: {0}")
	public static final String KEY_0 = "0";

	@RBEntry("Config: {0}, {1}, {2}")
	public static final String KEY_1 = "1";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_4 = "4";

	@RBEntry("Invalid parameter.")
	public static final String KEY_9 = "9";
}
