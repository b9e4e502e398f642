/*
 * Holds the resource entries for the thirteen workflow execution states, each with a stored value,
 * a display text and a sort order under keys NAME.value, NAME.display and NAME.order. The value
 * strings use the same underscore-joined names as the constants in WfState, where each sub-state's
 * name starts with its parent's name followed by an underscore.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfState.
 */
@RBUUID("wt.workflow.engine.WfStateRB")
public class WfStateRB extends WTListResourceBundle {

    @RBEntry("OPEN")
    public static final String OPEN_VALUE = "OPEN.value";

    @RBEntry("Open")
    public static final String OPEN_DISPLAY = "OPEN.display";

    /**
     * OPEN and CLOSED take orders 0 and 10, before every sub-state, so a list sorted by order
     * reads OPEN, CLOSED, OPEN_RUNNING, OPEN_NOT_RUNNING and so on, rather than grouping each
     * state with its sub-states.
     */
    @RBEntry("0")
    public static final String OPEN_ORDER = "OPEN.order";

    @RBEntry("CLOSED")
    public static final String CLOSED_VALUE = "CLOSED.value";

    @RBEntry("Closed")
    public static final String CLOSED_DISPLAY = "CLOSED.display";

    @RBEntry("10")
    public static final String CLOSED_ORDER = "CLOSED.order";

    @RBEntry("OPEN_RUNNING")
    public static final String OPEN_RUNNING_VALUE = "OPEN_RUNNING.value";

    @RBEntry("Open Running")
    public static final String OPEN_RUNNING_DISPLAY = "OPEN_RUNNING.display";

    @RBEntry("20")
    public static final String OPEN_RUNNING_ORDER = "OPEN_RUNNING.order";

    /**
     * OPEN_NOT_RUNNING is itself a parent: the four names after it, orders 40 to 70, all begin
     * with OPEN_NOT_RUNNING_, the same prefix pattern WfState.includes tests on state names.
     */
    @RBEntry("OPEN_NOT_RUNNING")
    public static final String OPEN_NOT_RUNNING_VALUE = "OPEN_NOT_RUNNING.value";

    @RBEntry("Open Not Running")
    public static final String OPEN_NOT_RUNNING_DISPLAY = "OPEN_NOT_RUNNING.display";

    @RBEntry("30")
    public static final String OPEN_NOT_RUNNING_ORDER = "OPEN_NOT_RUNNING.order";

    @RBEntry("OPEN_NOT_RUNNING_NOT_STARTED")
    public static final String OPEN_NOT_RUNNING_NOT_STARTED_VALUE = "OPEN_NOT_RUNNING_NOT_STARTED.value";

    @RBEntry("Open Not Running Not Started")
    public static final String OPEN_NOT_RUNNING_NOT_STARTED_DISPLAY = "OPEN_NOT_RUNNING_NOT_STARTED.display";

    @RBEntry("40")
    public static final String OPEN_NOT_RUNNING_NOT_STARTED_ORDER = "OPEN_NOT_RUNNING_NOT_STARTED.order";

    /**
     * OPEN_NOT_RUNNING_SUSPENDED has two sub-states of its own, DISABLED and INTERMITTED, so names
     * here reach four levels: OPEN, OPEN_NOT_RUNNING, OPEN_NOT_RUNNING_SUSPENDED and
     * OPEN_NOT_RUNNING_SUSPENDED_DISABLED.
     */
    @RBEntry("OPEN_NOT_RUNNING_SUSPENDED")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_VALUE = "OPEN_NOT_RUNNING_SUSPENDED.value";

    @RBEntry("Open Not Running Suspended")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_DISPLAY = "OPEN_NOT_RUNNING_SUSPENDED.display";

    @RBEntry("50")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_ORDER = "OPEN_NOT_RUNNING_SUSPENDED.order";

    @RBEntry("OPEN_NOT_RUNNING_SUSPENDED_DISABLED")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_DISABLED_VALUE = "OPEN_NOT_RUNNING_SUSPENDED_DISABLED.value";

    @RBEntry("Open Not Running Suspended Disabled")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_DISABLED_DISPLAY = "OPEN_NOT_RUNNING_SUSPENDED_DISABLED.display";

    @RBEntry("60")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_DISABLED_ORDER = "OPEN_NOT_RUNNING_SUSPENDED_DISABLED.order";

    @RBEntry("OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED_VALUE = "OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED.value";

    @RBEntry("Open Not Running Suspended Intermitted")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED_DISPLAY = "OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED.display";

    @RBEntry("70")
    public static final String OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED_ORDER = "OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED.order";

    /**
     * Closed sub-states start at order 80: CLOSED_COMPLETED comes before its two sub-states
     * EXECUTED and NOT_EXECUTED, and then ABORTED and TERMINATED follow as direct sub-states of
     * CLOSED.
     */
    @RBEntry("CLOSED_COMPLETED")
    public static final String CLOSED_COMPLETED_VALUE = "CLOSED_COMPLETED.value";

    @RBEntry("Closed Completed")
    public static final String CLOSED_COMPLETED_DISPLAY = "CLOSED_COMPLETED.display";

    @RBEntry("80")
    public static final String CLOSED_COMPLETED_ORDER = "CLOSED_COMPLETED.order";

    @RBEntry("CLOSED_COMPLETED_EXECUTED")
    public static final String CLOSED_COMPLETED_EXECUTED_VALUE = "CLOSED_COMPLETED_EXECUTED.value";

    @RBEntry("Closed Completed Executed")
    public static final String CLOSED_COMPLETED_EXECUTED_DISPLAY = "CLOSED_COMPLETED_EXECUTED.display";

    @RBEntry("90")
    public static final String CLOSED_COMPLETED_EXECUTED_ORDER = "CLOSED_COMPLETED_EXECUTED.order";

    /**
     * Under a prefix test CLOSED_COMPLETED_NOT_EXECUTED counts as a sub-state of CLOSED_COMPLETED
     * and not of CLOSED_COMPLETED_EXECUTED, because it does not begin with
     * CLOSED_COMPLETED_EXECUTED_; the NOT in the middle keeps the two siblings apart.
     */
    @RBEntry("CLOSED_COMPLETED_NOT_EXECUTED")
    public static final String CLOSED_COMPLETED_NOT_EXECUTED_VALUE = "CLOSED_COMPLETED_NOT_EXECUTED.value";

    @RBEntry("Closed Completed Not Executed")
    public static final String CLOSED_COMPLETED_NOT_EXECUTED_DISPLAY = "CLOSED_COMPLETED_NOT_EXECUTED.display";

    @RBEntry("100")
    public static final String CLOSED_COMPLETED_NOT_EXECUTED_ORDER = "CLOSED_COMPLETED_NOT_EXECUTED.order";

    @RBEntry("CLOSED_ABORTED")
    public static final String CLOSED_ABORTED_VALUE = "CLOSED_ABORTED.value";

    @RBEntry("Closed Aborted")
    public static final String CLOSED_ABORTED_DISPLAY = "CLOSED_ABORTED.display";

    @RBEntry("110")
    public static final String CLOSED_ABORTED_ORDER = "CLOSED_ABORTED.order";

    @RBEntry("CLOSED_TERMINATED")
    public static final String CLOSED_TERMINATED_VALUE = "CLOSED_TERMINATED.value";

    @RBEntry("Closed Terminated")
    public static final String CLOSED_TERMINATED_DISPLAY = "CLOSED_TERMINATED.display";

    /**
     * CLOSED_TERMINATED has the highest order, 120, and ends the list; a new state would take a
     * number above it or between two existing steps of ten.
     */
    @RBEntry("120")
    public static final String CLOSED_TERMINATED_ORDER = "CLOSED_TERMINATED.order";
}
