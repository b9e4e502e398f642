/*
 * Resource entries for the two proxy types. Each value has a key for the stored value, one for the
 * text shown and one for its position: 0 for CURRENT and 10 for LATEST.
 */
package wt.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfProxyType.
 */
@RBUUID("wt.workflow.definer.WfProxyTypeRB")
public class WfProxyTypeRB extends WTListResourceBundle {

    @RBEntry("CURRENT")
    public static final String CURRENT_VALUE = "CURRENT.value";

    @RBEntry("Current")
    public static final String CURRENT_DISPLAY = "CURRENT.display";

    @RBEntry("0")
    public static final String CURRENT_ORDER = "CURRENT.order";

    @RBEntry("LATEST")
    public static final String LATEST_VALUE = "LATEST.value";

    @RBEntry("Latest")
    public static final String LATEST_DISPLAY = "LATEST.display";

    @RBEntry("10")
    public static final String LATEST_ORDER = "LATEST.order";
}
