/*
 * Lists the four health statuses of a project with their value, display and order entries: GREEN
 * 10, YELLOW 20, RED 30 and UNAVAILABLE 40. In each group the key prefix equals the value text.
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectHealthStatus: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.ProjectHealthStatusRB")
public class ProjectHealthStatusRB extends WTListResourceBundle {

    @RBEntry("GREEN")
    public static final String GREEN_VALUE = "GREEN.value";

    @RBEntry("Green")
    public static final String GREEN_DISPLAY = "GREEN.display";

    @RBEntry("10")
    public static final String GREEN_ORDER = "GREEN.order";

    @RBEntry("YELLOW")
    public static final String YELLOW_VALUE = "YELLOW.value";

    @RBEntry("Yellow")
    public static final String YELLOW_DISPLAY = "YELLOW.display";

    @RBEntry("20")
    public static final String YELLOW_ORDER = "YELLOW.order";

    @RBEntry("RED")
    public static final String RED_VALUE = "RED.value";

    @RBEntry("Red")
    public static final String RED_DISPLAY = "RED.display";

    @RBEntry("30")
    public static final String RED_ORDER = "RED.order";

    @RBEntry("UNAVAILABLE")
    public static final String UNAVAILABLE_VALUE = "UNAVAILABLE.value";

    @RBEntry("Unavailable")
    public static final String UNAVAILABLE_DISPLAY = "UNAVAILABLE.display";

    @RBEntry("40")
    public static final String UNAVAILABLE_ORDER = "UNAVAILABLE.order";

    /**
     * Only UNAVAILABLE has a .defaultValue entry, so it is the default status even though it sorts
     * last at 40, after RED.
     */
    @RBEntry("true")
    public static final String UNAVAILABLE_DEFAULT = "UNAVAILABLE.defaultValue";
}
