/*
 * Holds the resource entries for the ten WfEventAuditType values. Each value has a stored value, a
 * display text and an order number, under keys formed from the name plus .value, .display or
 * .order. The order numbers run from 0 to 90 in steps of ten. They follow the same sequence as the
 * constants in WfEventAuditType and the name list in WfEventConfiguration.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfEventAuditType.
 */
@RBUUID("wt.workflow.engine.WfEventAuditTypeRB")
public class WfEventAuditTypeRB extends WTListResourceBundle {

    /**
     * Each value entry spells its name the way WfEventAuditType passes it to toWfEventAuditType
     * and the way WfEventConfiguration lists it. Keeping all three spellings alike keeps these
     * entries lined up with the constants and their bits.
     */
    @RBEntry("PROCESS_CREATED")
    public static final String PROCESS_CREATED_VALUE = "PROCESS_CREATED.value";

    @RBEntry("Process Created")
    public static final String PROCESS_CREATED_DISPLAY = "PROCESS_CREATED.display";

    @RBEntry("0")
    public static final String PROCESS_CREATED_ORDER = "PROCESS_CREATED.order";

    @RBEntry("PROCESS_STATE_CHANGED")
    public static final String PROCESS_STATE_CHANGED_VALUE = "PROCESS_STATE_CHANGED.value";

    @RBEntry("Process State Changed")
    public static final String PROCESS_STATE_CHANGED_DISPLAY = "PROCESS_STATE_CHANGED.display";

    @RBEntry("10")
    public static final String PROCESS_STATE_CHANGED_ORDER = "PROCESS_STATE_CHANGED.order";

    @RBEntry("PROCESS_CONTEXT_CHANGED")
    public static final String PROCESS_CONTEXT_CHANGED_VALUE = "PROCESS_CONTEXT_CHANGED.value";

    @RBEntry("Process Context Changed")
    public static final String PROCESS_CONTEXT_CHANGED_DISPLAY = "PROCESS_CONTEXT_CHANGED.display";

    @RBEntry("20")
    public static final String PROCESS_CONTEXT_CHANGED_ORDER = "PROCESS_CONTEXT_CHANGED.order";

    @RBEntry("PROCESS_RESULT_CHANGED")
    public static final String PROCESS_RESULT_CHANGED_VALUE = "PROCESS_RESULT_CHANGED.value";

    @RBEntry("Process Result Changed")
    public static final String PROCESS_RESULT_CHANGED_DISPLAY = "PROCESS_RESULT_CHANGED.display";

    @RBEntry("30")
    public static final String PROCESS_RESULT_CHANGED_ORDER = "PROCESS_RESULT_CHANGED.order";

    /**
     * The four activity entries follow the four process ones at orders 40 to 70. They match
     * indexes 4 to 7 of WfEventConfiguration's list, which are recorded bits 4 to 7 and emitted
     * bits 16 to 19.
     */
    @RBEntry("ACTIVITY_STATE_CHANGED")
    public static final String ACTIVITY_STATE_CHANGED_VALUE = "ACTIVITY_STATE_CHANGED.value";

    @RBEntry("Activity State Changed")
    public static final String ACTIVITY_STATE_CHANGED_DISPLAY = "ACTIVITY_STATE_CHANGED.display";

    @RBEntry("40")
    public static final String ACTIVITY_STATE_CHANGED_ORDER = "ACTIVITY_STATE_CHANGED.order";

    @RBEntry("ACTIVITY_CONTEXT_CHANGED")
    public static final String ACTIVITY_CONTEXT_CHANGED_VALUE = "ACTIVITY_CONTEXT_CHANGED.value";

    @RBEntry("Activity Context Changed")
    public static final String ACTIVITY_CONTEXT_CHANGED_DISPLAY = "ACTIVITY_CONTEXT_CHANGED.display";

    @RBEntry("50")
    public static final String ACTIVITY_CONTEXT_CHANGED_ORDER = "ACTIVITY_CONTEXT_CHANGED.order";

    @RBEntry("ACTIVITY_RESULT_CHANGED")
    public static final String ACTIVITY_RESULT_CHANGED_VALUE = "ACTIVITY_RESULT_CHANGED.value";

    @RBEntry("Activity Result Changed")
    public static final String ACTIVITY_RESULT_CHANGED_DISPLAY = "ACTIVITY_RESULT_CHANGED.display";

    @RBEntry("60")
    public static final String ACTIVITY_RESULT_CHANGED_ORDER = "ACTIVITY_RESULT_CHANGED.order";

    @RBEntry("ACTIVITY_ASSIGNMENT_CHANGED")
    public static final String ACTIVITY_ASSIGNMENT_CHANGED_VALUE = "ACTIVITY_ASSIGNMENT_CHANGED.value";

    @RBEntry("Activity Assignment Changed")
    public static final String ACTIVITY_ASSIGNMENT_CHANGED_DISPLAY = "ACTIVITY_ASSIGNMENT_CHANGED.display";

    @RBEntry("70")
    public static final String ACTIVITY_ASSIGNMENT_CHANGED_ORDER = "ACTIVITY_ASSIGNMENT_CHANGED.order";

    /**
     * DEADLINE is index 8 of WfEventConfiguration's list, so its recorded bit is 8 and its emitted
     * bit is 12 plus 8, which is 20.
     */
    @RBEntry("DEADLINE")
    public static final String DEADLINE_VALUE = "DEADLINE.value";

    @RBEntry("Deadline")
    public static final String DEADLINE_DISPLAY = "DEADLINE.display";

    @RBEntry("80")
    public static final String DEADLINE_ORDER = "DEADLINE.order";

    /**
     * EXECUTION_ERROR comes last, at order 90 and index 9. It takes recorded bit 9 and emitted bit
     * 21, the top bits of those two ranges.
     */
    @RBEntry("EXECUTION_ERROR")
    public static final String EXECUTION_ERROR_VALUE = "EXECUTION_ERROR.value";

    @RBEntry("Execution Error")
    public static final String EXECUTION_ERROR_DISPLAY = "EXECUTION_ERROR.display";

    @RBEntry("90")
    public static final String EXECUTION_ERROR_ORDER = "EXECUTION_ERROR.order";
}
