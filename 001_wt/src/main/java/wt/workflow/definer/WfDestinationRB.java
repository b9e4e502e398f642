/*
 * Resource bundle for the four WfDestination values INPUT, OUTPUT, INOUT and LOCAL. Each value has
 * three keys: the stored value, its display text and an order number. The order numbers are 0, 10,
 * 20 and 30, so they rise in the same sequence the values are listed.
 */
package wt.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfDestination.
 */
@RBUUID("wt.workflow.definer.WfDestinationRB")
public class WfDestinationRB extends WTListResourceBundle {

    /**
     * Matches the name that WfDestination.INPUT is built from with toWfDestination.
     */
    @RBEntry("INPUT")
    public static final String INPUT_VALUE = "INPUT.value";

    @RBEntry("Input")
    public static final String INPUT_DISPLAY = "INPUT.display";

    /**
     * The order entries step by ten across the four values: 0, 10, 20, 30.
     */
    @RBEntry("0")
    public static final String INPUT_ORDER = "INPUT.order";

    @RBEntry("OUTPUT")
    public static final String OUTPUT_VALUE = "OUTPUT.value";

    @RBEntry("Output")
    public static final String OUTPUT_DISPLAY = "OUTPUT.display";

    @RBEntry("10")
    public static final String OUTPUT_ORDER = "OUTPUT.order";

    @RBEntry("INOUT")
    public static final String INOUT_VALUE = "INOUT.value";

    @RBEntry("Inout")
    public static final String INOUT_DISPLAY = "INOUT.display";

    @RBEntry("20")
    public static final String INOUT_ORDER = "INOUT.order";

    @RBEntry("LOCAL")
    public static final String LOCAL_VALUE = "LOCAL.value";

    @RBEntry("Local")
    public static final String LOCAL_DISPLAY = "LOCAL.display";

    @RBEntry("30")
    public static final String LOCAL_ORDER = "LOCAL.order";
}
