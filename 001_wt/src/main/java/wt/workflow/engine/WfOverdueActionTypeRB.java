/*
 * Holds the resource entries for the overdue action values. Each value has a key for its stored
 * value, one for its display text and one for its sort order, built as NAME.value, NAME.display
 * and NAME.order.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfOverdueActionType.
 */
@RBUUID("wt.workflow.engine.WfOverdueActionTypeRB")
public class WfOverdueActionTypeRB extends WTListResourceBundle {

    @RBEntry("NOTIFY")
    public static final String NOTIFY_VALUE = "NOTIFY.value";

    @RBEntry("Notify")
    public static final String NOTIFY_DISPLAY = "NOTIFY.display";

    /**
     * Order entries run 0, 10, 20, 30, 40 from NOTIFY to COMPLETE, so sorting by them gives
     * NOTIFY, ACT, REASSIGN, SKIP, COMPLETE, and a new value can take a number between two others
     * without renumbering.
     */
    @RBEntry("0")
    public static final String NOTIFY_ORDER = "NOTIFY.order";

    @RBEntry("ACT")
    public static final String ACT_VALUE = "ACT.value";

    @RBEntry("Act")
    public static final String ACT_DISPLAY = "ACT.display";

    @RBEntry("10")
    public static final String ACT_ORDER = "ACT.order";

    @RBEntry("REASSIGN")
    public static final String REASSIGN_VALUE = "REASSIGN.value";

    @RBEntry("Reassign")
    public static final String REASSIGN_DISPLAY = "REASSIGN.display";

    @RBEntry("20")
    public static final String REASSIGN_ORDER = "REASSIGN.order";

    @RBEntry("SKIP")
    public static final String SKIP_VALUE = "SKIP.value";

    @RBEntry("Skip")
    public static final String SKIP_DISPLAY = "SKIP.display";

    @RBEntry("30")
    public static final String SKIP_ORDER = "SKIP.order";

    @RBEntry("COMPLETE")
    public static final String COMPLETE_VALUE = "COMPLETE.value";

    @RBEntry("Complete")
    public static final String COMPLETE_DISPLAY = "COMPLETE.display";

    @RBEntry("40")
    public static final String COMPLETE_ORDER = "COMPLETE.order";
}
