/*
 * Holds the resource entries of WorkInProgressState, three per constant: the value, a display text
 * and an order number. Each key starts with the string that the constant was created with, so
 * CHECKED_IN's entries sit under c/i.value, c/i.display and c/i.order. The keys and value texts
 * here repeat those strings exactly.
 */
package wt.vc.wip;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WorkInProgressState.
 */
@RBUUID("wt.vc.wip.WorkInProgressStateRB")
public class WorkInProgressStateRB extends WTListResourceBundle {

    /**
     * For each constant the value text equals its key prefix; here it is c/i.
     */
    @RBEntry("c/i")
    public static final String CHECKED_IN_VALUE = "c/i.value";

    @RBEntry("Checked In")
    public static final String CHECKED_IN_DISPLAY = "c/i.display";

    /**
     * Order entries start at 0 and rise by 10 per constant in declaration order, ending at 100 for
     * TERMINAL.
     */
    @RBEntry("0")
    public static final String CHECKED_IN_ORDER = "c/i.order";

    @RBEntry("c/o")
    public static final String CHECKED_OUT_VALUE = "c/o.value";

    @RBEntry("Checked Out")
    public static final String CHECKED_OUT_DISPLAY = "c/o.display";

    @RBEntry("10")
    public static final String CHECKED_OUT_ORDER = "c/o.order";

    /**
     * The sandbox checkout has its own value, so WorkInProgressHelper.isCheckedOut(state), which
     * compares only with CHECKED_OUT, returns false for it.
     */
    @RBEntry("c/o-sb")
    public static final String CHECKED_OUT_TO_SANDBOX_VALUE = "c/o-sb.value";

    @RBEntry("Checked Out To Sandbox")
    public static final String CHECKED_OUT_TO_SANDBOX_DISPLAY = "c/o-sb.display";

    @RBEntry("20")
    public static final String CHECKED_OUT_TO_SANDBOX_ORDER = "c/o-sb.order";

    /**
     * WORKING and PRIVATE_WORKING differ only by the -p suffix, and the same pairing runs through
     * the to wrk and to del entries.
     */
    @RBEntry("wrk")
    public static final String WORKING_VALUE = "wrk.value";

    @RBEntry("Working")
    public static final String WORKING_DISPLAY = "wrk.display";

    @RBEntry("30")
    public static final String WORKING_ORDER = "wrk.order";

    @RBEntry("wrk-p")
    public static final String PRIVATE_WORKING_VALUE = "wrk-p.value";

    @RBEntry("Private Working")
    public static final String PRIVATE_WORKING_DISPLAY = "wrk-p.display";

    @RBEntry("40")
    public static final String PRIVATE_WORKING_ORDER = "wrk-p.order";

    @RBEntry("to wrk")
    public static final String TO_WORKING_VALUE = "to wrk.value";

    @RBEntry("To Working")
    public static final String TO_WORKING_DISPLAY = "to wrk.display";

    @RBEntry("50")
    public static final String TO_WORKING_ORDER = "to wrk.order";

    @RBEntry("to wrk-p")
    public static final String TO_PRIVATE_WORKING_VALUE = "to wrk-p.value";

    @RBEntry("To Private Working")
    public static final String TO_PRIVATE_WORKING_DISPLAY = "to wrk-p.display";

    @RBEntry("60")
    public static final String TO_PRIVATE_WORKING_ORDER = "to wrk-p.order";

    /**
     * WorkInProgressHelper counts TO_CHECKED_IN among the non-working states, while TO_WORKING and
     * TO_PRIVATE_WORKING count there as working copy states.
     */
    @RBEntry("to c/i")
    public static final String TO_CHECKED_IN_VALUE = "to c/i.value";

    @RBEntry("To Checked In")
    public static final String TO_CHECKED_IN_DISPLAY = "to c/i.display";

    @RBEntry("70")
    public static final String TO_CHECKED_IN_ORDER = "to c/i.order";

    @RBEntry("to del")
    public static final String TO_DELETED_VALUE = "to del.value";

    @RBEntry("To Deleted")
    public static final String TO_DELETED_DISPLAY = "to del.display";

    @RBEntry("80")
    public static final String TO_DELETED_ORDER = "to del.order";

    @RBEntry("to del-p")
    public static final String PRIVATE_TO_DELETED_VALUE = "to del-p.value";

    @RBEntry("Private To Deleted")
    public static final String PRIVATE_TO_DELETED_DISPLAY = "to del-p.display";

    @RBEntry("90")
    public static final String PRIVATE_TO_DELETED_ORDER = "to del-p.order";

    /**
     * TERMINAL ends the list with order 100, and WorkInProgressHelper.getNonWorkingStateStrs lists
     * it as a non-working state.
     */
    @RBEntry("term")
    public static final String TERMINAL_VALUE = "term.value";

    @RBEntry("Terminal")
    public static final String TERMINAL_DISPLAY = "term.display";

    @RBEntry("100")
    public static final String TERMINAL_ORDER = "term.order";
}
