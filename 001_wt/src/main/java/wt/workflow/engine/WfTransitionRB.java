/*
 * Holds the resource entries for eleven transition values, from START to COMPLETE_TASK, each with
 * a stored value, a display text and a sort order under keys NAME.value, NAME.display and
 * NAME.order.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfTransition.
 */
@RBUUID("wt.workflow.engine.WfTransitionRB")
public class WfTransitionRB extends WTListResourceBundle {

    @RBEntry("START")
    public static final String START_VALUE = "START.value";

    @RBEntry("Start")
    public static final String START_DISPLAY = "START.display";

    /**
     * Orders rise by ten from START at 0, so sorting by order keeps the listed sequence: START,
     * DISABLE, ENABLE, SUSPEND, RESUME and onward.
     */
    @RBEntry("0")
    public static final String START_ORDER = "START.order";

    @RBEntry("DISABLE")
    public static final String DISABLE_VALUE = "DISABLE.value";

    @RBEntry("Disable")
    public static final String DISABLE_DISPLAY = "DISABLE.display";

    @RBEntry("10")
    public static final String DISABLE_ORDER = "DISABLE.order";

    @RBEntry("ENABLE")
    public static final String ENABLE_VALUE = "ENABLE.value";

    @RBEntry("Enable")
    public static final String ENABLE_DISPLAY = "ENABLE.display";

    @RBEntry("20")
    public static final String ENABLE_ORDER = "ENABLE.order";

    @RBEntry("SUSPEND")
    public static final String SUSPEND_VALUE = "SUSPEND.value";

    @RBEntry("Suspend")
    public static final String SUSPEND_DISPLAY = "SUSPEND.display";

    @RBEntry("30")
    public static final String SUSPEND_ORDER = "SUSPEND.order";

    @RBEntry("RESUME")
    public static final String RESUME_VALUE = "RESUME.value";

    @RBEntry("Resume")
    public static final String RESUME_DISPLAY = "RESUME.display";

    @RBEntry("40")
    public static final String RESUME_ORDER = "RESUME.order";

    /**
     * SKIP and COMPLETE use the same key strings as the matching entries of WfOverdueActionTypeRB;
     * they do not clash because each bundle class holds its own keys.
     */
    @RBEntry("SKIP")
    public static final String SKIP_VALUE = "SKIP.value";

    @RBEntry("Skip")
    public static final String SKIP_DISPLAY = "SKIP.display";

    @RBEntry("50")
    public static final String SKIP_ORDER = "SKIP.order";

    /**
     * COMPLETE at order 60 and COMPLETE_TASK at order 100 are separate values with distinct keys,
     * so a lookup of COMPLETE.display returns Complete and never Complete Task.
     */
    @RBEntry("COMPLETE")
    public static final String COMPLETE_VALUE = "COMPLETE.value";

    @RBEntry("Complete")
    public static final String COMPLETE_DISPLAY = "COMPLETE.display";

    @RBEntry("60")
    public static final String COMPLETE_ORDER = "COMPLETE.order";

    @RBEntry("TERMINATE")
    public static final String TERMINATE_VALUE = "TERMINATE.value";

    @RBEntry("Terminate")
    public static final String TERMINATE_DISPLAY = "TERMINATE.display";

    @RBEntry("70")
    public static final String TERMINATE_ORDER = "TERMINATE.order";

    @RBEntry("ABORT")
    public static final String ABORT_VALUE = "ABORT.value";

    @RBEntry("Abort")
    public static final String ABORT_DISPLAY = "ABORT.display";

    @RBEntry("80")
    public static final String ABORT_ORDER = "ABORT.order";

    /**
     * RESET sits at order 90 and COMPLETE_TASK at 100; the steps of ten leave room to put a new
     * transition between two others without renumbering.
     */
    @RBEntry("RESET")
    public static final String RESET_VALUE = "RESET.value";

    @RBEntry("Reset")
    public static final String RESET_DISPLAY = "RESET.display";

    @RBEntry("90")
    public static final String RESET_ORDER = "RESET.order";

    @RBEntry("COMPLETE_TASK")
    public static final String COMPLETE_TASK_VALUE = "COMPLETE_TASK.value";

    @RBEntry("Complete Task")
    public static final String COMPLETE_TASK_DISPLAY = "COMPLETE_TASK.display";

    @RBEntry("100")
    public static final String COMPLETE_TASK_ORDER = "COMPLETE_TASK.order";
}
