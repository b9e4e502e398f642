/*
 * Holds the messages of the router package; each constant is the key a caller passes along with
 * the inserts for the braces.
 */
package wt.router;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.router package, by the keys its classes use.
 */
@RBUUID("wt.router.routerResource")
public class routerResource extends WTListResourceBundle {

	@RBEntry("The class {0} of a routed method cannot be found.")
	public static final String KEY_2 = "2";

	@RBEntry("The routed method {0} cannot be found.")
	public static final String KEY_3 = "3";

	@RBEntry("The routed method {0} cannot be reached.")
	public static final String KEY_4 = "4";

	/**
	 * Takes two inserts: {0} is the router's name and {1} the queue number that is not positive.
	 */
	@RBEntry("Router {0}: the initial queue number {1} is not positive.")
	public static final String KEY_5 = "5";
}
