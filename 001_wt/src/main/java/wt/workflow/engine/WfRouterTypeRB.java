/*
 * Holds the resource entries for the router type values, each with a stored value, a display text
 * and a sort order under keys of the form NAME.value, NAME.display and NAME.order.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfRouterType.
 */
@RBUUID("wt.workflow.engine.WfRouterTypeRB")
public class WfRouterTypeRB extends WTListResourceBundle {

    @RBEntry("NONE")
    public static final String NONE_VALUE = "NONE.value";

    @RBEntry("None")
    public static final String NONE_DISPLAY = "NONE.display";

    @RBEntry("0")
    public static final String NONE_ORDER = "NONE.order";

    @RBEntry("MANUAL")
    public static final String MANUAL_VALUE = "MANUAL.value";

    @RBEntry("Manual")
    public static final String MANUAL_DISPLAY = "MANUAL.display";

    @RBEntry("10")
    public static final String MANUAL_ORDER = "MANUAL.order";

    /**
     * The value string keeps the underscore while the display text uses a space, so
     * MANUAL_EXCLUSIVE shows as Manual Exclusive, and anything matching on the value must use the
     * underscored form.
     */
    @RBEntry("MANUAL_EXCLUSIVE")
    public static final String MANUAL_EXCLUSIVE_VALUE = "MANUAL_EXCLUSIVE.value";

    @RBEntry("Manual Exclusive")
    public static final String MANUAL_EXCLUSIVE_DISPLAY = "MANUAL_EXCLUSIVE.display";

    @RBEntry("20")
    public static final String MANUAL_EXCLUSIVE_ORDER = "MANUAL_EXCLUSIVE.order";

    @RBEntry("CONDITIONAL")
    public static final String CONDITIONAL_VALUE = "CONDITIONAL.value";

    @RBEntry("Conditional")
    public static final String CONDITIONAL_DISPLAY = "CONDITIONAL.display";

    @RBEntry("30")
    public static final String CONDITIONAL_ORDER = "CONDITIONAL.order";
}
