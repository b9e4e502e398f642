package wt.maturity;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.maturity package, by the keys its classes use.
 */
@RBUUID("wt.maturity.maturityResource")
public class maturityResource extends WTListResourceBundle {

	/**
	 * Callers look this text up by key "4" and fill {0} and {1} in order.
	 */
	@RBEntry("Message: {0}, {1}")
	public static final String KEY_4 = "4";
}
