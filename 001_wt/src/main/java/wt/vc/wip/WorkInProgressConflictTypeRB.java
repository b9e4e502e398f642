/*
 * Holds the resource entries of WorkInProgressConflictType, three per constant, each keyed by the
 * constant's value followed by .value, .display or .order.
 */
package wt.vc.wip;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WorkInProgressConflictType.
 */
@RBUUID("wt.vc.wip.WorkInProgressConflictTypeRB")
public class WorkInProgressConflictTypeRB extends WTListResourceBundle {

    @RBEntry("ALREADY_CHECKED_OUT")
    public static final String ALREADY_CHECKED_OUT_VALUE = "ALREADY_CHECKED_OUT.value";

    /**
     * Readable text of ALREADY_CHECKED_OUT, under key ALREADY_CHECKED_OUT.display.
     */
    @RBEntry("Already Checked Out")
    public static final String ALREADY_CHECKED_OUT_DISPLAY = "ALREADY_CHECKED_OUT.display";

    @RBEntry("0")
    public static final String ALREADY_CHECKED_OUT_ORDER = "ALREADY_CHECKED_OUT.order";
}
