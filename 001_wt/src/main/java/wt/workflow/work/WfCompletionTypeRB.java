/*
 * Resource bundle giving each WfCompletionType value three entries: its stored value, its display
 * text and its order. Each key is the value name followed by .value, .display or .order, so all
 * three keys for one value must share the same prefix.
 */
package wt.workflow.work;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfCompletionType.
 */
@RBUUID("wt.workflow.work.WfCompletionTypeRB")
public class WfCompletionTypeRB extends WTListResourceBundle {

    @RBEntry("ALL")
    public static final String ALL_VALUE = "ALL.value";

    @RBEntry("All")
    public static final String ALL_DISPLAY = "ALL.display";

    /**
     * ALL takes the lowest order, 0, and ANY and NUMBER follow at 10 and 20, leaving gaps of ten.
     */
    @RBEntry("0")
    public static final String ALL_ORDER = "ALL.order";

    @RBEntry("ANY")
    public static final String ANY_VALUE = "ANY.value";

    @RBEntry("Any")
    public static final String ANY_DISPLAY = "ANY.display";

    @RBEntry("10")
    public static final String ANY_ORDER = "ANY.order";

    @RBEntry("NUMBER")
    public static final String NUMBER_VALUE = "NUMBER.value";

    @RBEntry("Number")
    public static final String NUMBER_DISPLAY = "NUMBER.display";

    @RBEntry("20")
    public static final String NUMBER_ORDER = "NUMBER.order";
}
