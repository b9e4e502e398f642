/*
 * Lists six risk levels with value, display and order entries keyed by the value text plus a
 * suffix. They run from VERYHIGH at order 10 down to VERYLOW at 50, then UNAVAILABLE at 60.
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectRiskValue: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.ProjectRiskValueRB")
public class ProjectRiskValueRB extends WTListResourceBundle {

    @RBEntry("VERYHIGH")
    public static final String VERYHIGH_VALUE = "VERYHIGH.value";

    @RBEntry("Very High")
    public static final String VERYHIGH_DISPLAY = "VERYHIGH.display";

    @RBEntry("10")
    public static final String VERYHIGH_ORDER = "VERYHIGH.order";

    @RBEntry("HIGH")
    public static final String HIGH_VALUE = "HIGH.value";

    @RBEntry("High")
    public static final String HIGH_DISPLAY = "HIGH.display";

    @RBEntry("20")
    public static final String HIGH_ORDER = "HIGH.order";

    @RBEntry("MEDIUM")
    public static final String MEDIUM_VALUE = "MEDIUM.value";

    @RBEntry("Medium")
    public static final String MEDIUM_DISPLAY = "MEDIUM.display";

    @RBEntry("30")
    public static final String MEDIUM_ORDER = "MEDIUM.order";

    /**
     * MEDIUM is the only level with a .defaultValue entry, so the default sits in the middle of
     * the range at order 30 rather than first or last.
     */
    @RBEntry("true")
    public static final String MEDIUM_DEFAULT = "MEDIUM.defaultValue";

    @RBEntry("LOW")
    public static final String LOW_VALUE = "LOW.value";

    @RBEntry("Low")
    public static final String LOW_DISPLAY = "LOW.display";

    @RBEntry("40")
    public static final String LOW_ORDER = "LOW.order";

    @RBEntry("VERYLOW")
    public static final String VERYLOW_VALUE = "VERYLOW.value";

    @RBEntry("Very Low")
    public static final String VERYLOW_DISPLAY = "VERYLOW.display";

    @RBEntry("50")
    public static final String VERYLOW_ORDER = "VERYLOW.order";

    /**
     * UNAVAILABLE is also a value in the health status bundle. The two are separate bundles with
     * their own keys, so changing one leaves the other as it is.
     */
    @RBEntry("UNAVAILABLE")
    public static final String UNAVAILABLE_VALUE = "UNAVAILABLE.value";

    @RBEntry("Unavailable")
    public static final String UNAVAILABLE_DISPLAY = "UNAVAILABLE.display";

    @RBEntry("60")
    public static final String UNAVAILABLE_ORDER = "UNAVAILABLE.order";
}
