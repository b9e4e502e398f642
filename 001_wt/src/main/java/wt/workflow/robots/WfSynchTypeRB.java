/*
 * Supplies the stored value, the display text and the sort order for each WfSynchType constant,
 * under keys of the form NAME.value, NAME.display and NAME.order.
 */
package wt.workflow.robots;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfSynchType.
 */
@RBUUID("wt.workflow.robots.WfSynchTypeRB")
public class WfSynchTypeRB extends WTListResourceBundle {

    /**
     * The value entry must match the string that WfSynchType passes to toWfSynchType for the same
     * constant.
     */
    @RBEntry("EVENT")
    public static final String EVENT_VALUE = "EVENT.value";

    @RBEntry("Event")
    public static final String EVENT_DISPLAY = "EVENT.display";

    /**
     * Orders 0, 10 and 20 list the types as EVENT, OBJECT_EVENT and EXPRESSION. The gaps let a new
     * type sit between two existing ones without renumbering them.
     */
    @RBEntry("0")
    public static final String EVENT_ORDER = "EVENT.order";

    @RBEntry("OBJECT_EVENT")
    public static final String OBJECT_EVENT_VALUE = "OBJECT_EVENT.value";

    @RBEntry("Object Event")
    public static final String OBJECT_EVENT_DISPLAY = "OBJECT_EVENT.display";

    @RBEntry("10")
    public static final String OBJECT_EVENT_ORDER = "OBJECT_EVENT.order";

    @RBEntry("EXPRESSION")
    public static final String EXPRESSION_VALUE = "EXPRESSION.value";

    @RBEntry("Expression")
    public static final String EXPRESSION_DISPLAY = "EXPRESSION.display";

    @RBEntry("20")
    public static final String EXPRESSION_ORDER = "EXPRESSION.order";
}
