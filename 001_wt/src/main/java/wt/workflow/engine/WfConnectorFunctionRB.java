/*
 * Resource entries for the three WfConnectorFunction values AND, OR and THRESHOLD; each gets a
 * value, a display and an order key, and the annotation on each holds its text.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfConnectorFunction.
 */
@RBUUID("wt.workflow.engine.WfConnectorFunctionRB")
public class WfConnectorFunctionRB extends WTListResourceBundle {

    /**
     * The value text matches the string that WfConnectorFunction passes to toWfConnectorFunction.
     */
    @RBEntry("AND")
    public static final String AND_VALUE = "AND.value";

    @RBEntry("And")
    public static final String AND_DISPLAY = "AND.display";

    @RBEntry("0")
    public static final String AND_ORDER = "AND.order";

    @RBEntry("OR")
    public static final String OR_VALUE = "OR.value";

    @RBEntry("Or")
    public static final String OR_DISPLAY = "OR.display";

    @RBEntry("10")
    public static final String OR_ORDER = "OR.order";

    @RBEntry("THRESHOLD")
    public static final String THRESHOLD_VALUE = "THRESHOLD.value";

    @RBEntry("Threshold")
    public static final String THRESHOLD_DISPLAY = "THRESHOLD.display";

    /**
     * Order numbers run 0, 10, 20 in declaration order, so THRESHOLD has the highest at 20.
     */
    @RBEntry("20")
    public static final String THRESHOLD_ORDER = "THRESHOLD.order";
}
