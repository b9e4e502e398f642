package wt.enterprise;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.enterprise package, by the keys its classes use.
 */
@RBUUID("wt.enterprise.enterpriseResource")
public class enterpriseResource extends WTListResourceBundle {

	/**
	 * URLProcessor.validatePostStringStatic uses this key, with {0} the name of the rejected
	 * posted field.
	 */
	@RBEntry("An error occurred: {0}")
	public static final String KEY_0 = "0";

	@RBEntry("An error occurred.")
	public static final String KEY_11 = "11";

	@RBEntry("Message.")
	public static final String KEY_156 = "156";

	@RBEntry("View.")
	public static final String KEY_244 = "244";
}
