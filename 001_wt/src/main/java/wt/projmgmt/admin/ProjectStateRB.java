/*
 * Lists the five execution states with value, display and order entries: DEFINED 10, RUNNING 20,
 * SUSPENDED 30, CANCELLED 40 and COMPLETED 50. Only DEFINED has a .defaultValue of true.
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectState: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.ProjectStateRB")
public class ProjectStateRB extends WTListResourceBundle {

    /**
     * ProjectState makes its five constants by calling toProjectState with these same value texts.
     * asCtmState finds the matching container state by comparing toString texts. A value renamed
     * here therefore no longer lines up with either.
     */
    @RBEntry("DEFINED")
    public static final String DEFINED_VALUE = "DEFINED.value";

    @RBEntry("Defined")
    public static final String DEFINED_DISPLAY = "DEFINED.display";

    @RBEntry("10")
    public static final String DEFINED_ORDER = "DEFINED.order";

    @RBEntry("true")
    public static final String DEFINED_DEFAULT = "DEFINED.defaultValue";

    @RBEntry("RUNNING")
    public static final String RUNNING_VALUE = "RUNNING.value";

    @RBEntry("Running")
    public static final String RUNNING_DISPLAY = "RUNNING.display";

    @RBEntry("20")
    public static final String RUNNING_ORDER = "RUNNING.order";

    @RBEntry("SUSPENDED")
    public static final String SUSPENDED_VALUE = "SUSPENDED.value";

    @RBEntry("Suspended")
    public static final String SUSPENDED_DISPLAY = "SUSPENDED.display";

    @RBEntry("30")
    public static final String SUSPENDED_ORDER = "SUSPENDED.order";

    @RBEntry("CANCELLED")
    public static final String CANCELLED_VALUE = "CANCELLED.value";

    @RBEntry("Cancelled")
    public static final String CANCELLED_DISPLAY = "CANCELLED.display";

    @RBEntry("40")
    public static final String CANCELLED_ORDER = "CANCELLED.order";

    @RBEntry("COMPLETED")
    public static final String COMPLETED_VALUE = "COMPLETED.value";

    @RBEntry("Completed")
    public static final String COMPLETED_DISPLAY = "COMPLETED.display";

    @RBEntry("50")
    public static final String COMPLETED_ORDER = "COMPLETED.order";
}
