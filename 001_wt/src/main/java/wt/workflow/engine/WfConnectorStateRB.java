/*
 * Resource entries for the two WfConnectorState values, ENABLED and DISABLED, each with a value, a
 * display text and an order number under its own key.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfConnectorState.
 */
@RBUUID("wt.workflow.engine.WfConnectorStateRB")
public class WfConnectorStateRB extends WTListResourceBundle {

    @RBEntry("ENABLED")
    public static final String ENABLED_VALUE = "ENABLED.value";

    @RBEntry("Enabled")
    public static final String ENABLED_DISPLAY = "ENABLED.display";

    @RBEntry("0")
    public static final String ENABLED_ORDER = "ENABLED.order";

    @RBEntry("DISABLED")
    public static final String DISABLED_VALUE = "DISABLED.value";

    @RBEntry("Disabled")
    public static final String DISABLED_DISPLAY = "DISABLED.display";

    /**
     * DISABLED's order of 10 follows ENABLED's 0, the same order in which WfConnectorState
     * declares them.
     */
    @RBEntry("10")
    public static final String DISABLED_ORDER = "DISABLED.order";
}
