/*
 * Lists the resource entries for each assignment state. Each key has the form "STATE.field" and
 * names the stored value, the display label or the sort order of that state.
 */
package wt.workflow.work;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfAssignmentState: a work item or assignment is potential until accepted or
 * completed.
 */
@RBUUID("wt.workflow.work.WfAssignmentStateRB")
public class WfAssignmentStateRB extends WTListResourceBundle {

    @RBEntry("POTENTIAL")
    public static final String POTENTIAL_VALUE = "POTENTIAL.value";

    @RBEntry("Potential")
    public static final String POTENTIAL_DISPLAY = "POTENTIAL.display";

    /**
     * Orders 0, 10 and 20 sort the states in the sequence potential, accepted, completed, with
     * gaps left between them.
     */
    @RBEntry("0")
    public static final String POTENTIAL_ORDER = "POTENTIAL.order";

    /**
     * POTENTIAL is the only state with a defaultValue entry.
     */
    @RBEntry("true")
    public static final String POTENTIAL_DEFAULT_VALUE = "POTENTIAL.defaultValue";

    @RBEntry("ACCEPTED")
    public static final String ACCEPTED_VALUE = "ACCEPTED.value";

    @RBEntry("Accepted")
    public static final String ACCEPTED_DISPLAY = "ACCEPTED.display";

    @RBEntry("10")
    public static final String ACCEPTED_ORDER = "ACCEPTED.order";

    @RBEntry("COMPLETED")
    public static final String COMPLETED_VALUE = "COMPLETED.value";

    @RBEntry("Completed")
    public static final String COMPLETED_DISPLAY = "COMPLETED.display";

    @RBEntry("20")
    public static final String COMPLETED_ORDER = "COMPLETED.order";
}
