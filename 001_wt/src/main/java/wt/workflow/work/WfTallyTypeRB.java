/*
 * Resource bundle giving each of the six WfTallyType values a stored value, a display text and an
 * order. The keys are the value name followed by .value, .display or .order. The orders step by
 * ten, from ALL at 0 to notPLURALITY at 50, so a value can be placed between two others without
 * renumbering them.
 */
package wt.workflow.work;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfTallyType.
 */
@RBUUID("wt.workflow.work.WfTallyTypeRB")
public class WfTallyTypeRB extends WTListResourceBundle {

    @RBEntry("ALL")
    public static final String ALL_VALUE = "ALL.value";

    @RBEntry("All")
    public static final String ALL_DISPLAY = "ALL.display";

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

    @RBEntry("PERCENT")
    public static final String PERCENT_VALUE = "PERCENT.value";

    @RBEntry("Percent")
    public static final String PERCENT_DISPLAY = "PERCENT.display";

    @RBEntry("30")
    public static final String PERCENT_ORDER = "PERCENT.order";

    @RBEntry("PLURALITY")
    public static final String PLURALITY_VALUE = "PLURALITY.value";

    @RBEntry("Plurality")
    public static final String PLURALITY_DISPLAY = "PLURALITY.display";

    @RBEntry("40")
    public static final String PLURALITY_ORDER = "PLURALITY.order";

    /**
     * The prefix keeps the exact case of the string WfTallyType passes to toWfTallyType,
     * lower-case not included, so the keys line up with that constant.
     */
    @RBEntry("notPLURALITY")
    public static final String notPLURALITY_VALUE = "notPLURALITY.value";

    /**
     * Unlike the other five values, whose display text is a capitalized word, this display text
     * repeats the value name notPLURALITY.
     */
    @RBEntry("notPLURALITY")
    public static final String notPLURALITY_DISPLAY = "notPLURALITY.display";

    @RBEntry("50")
    public static final String notPLURALITY_ORDER = "notPLURALITY.order";
}
