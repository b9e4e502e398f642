package wt.router;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.router package, by the keys its classes use.
 */
@RBUUID("wt.router.routerResource")
public class routerResource extends WTListResourceBundle {

	@RBEntry("Router message: {0}")
	public static final String KEY_2 = "2";

	@RBEntry("Router message: {0}")
	public static final String KEY_3 = "3";

	@RBEntry("Router message: {0}")
	public static final String KEY_4 = "4";

	@RBEntry("An error occurred: {0}, {1}")
	public static final String KEY_5 = "5";
}
