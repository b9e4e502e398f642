/*
 * Holds the visualization package's single localized message, which is looked up by the key "001".
 */
package wt.wvs;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the visualization package.
 */
@RBUUID("wt.wvs.wvsResource")
public class wvsResource extends WTListResourceBundle {

	@RBEntry("The visualization helper cannot be created.")
	public static final String NO_HELPER = "001";
}
