/*
 * Maps each WfConnectorType value to three resource entries, a stored value, a display text and an
 * order number, under keys formed from the name plus .value, .display or .order.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfConnectorType.
 */
@RBUUID("wt.workflow.engine.WfConnectorTypeRB")
public class WfConnectorTypeRB extends WTListResourceBundle {

    /**
     * Each value entry spells the name exactly as WfConnectorType passes it to toWfConnectorType.
     * The order entries climb by ten: 0, 10, 20.
     */
    @RBEntry("DEFAULT")
    public static final String DEFAULT_VALUE = "DEFAULT.value";

    @RBEntry("Default")
    public static final String DEFAULT_DISPLAY = "DEFAULT.display";

    @RBEntry("0")
    public static final String DEFAULT_ORDER = "DEFAULT.order";

    @RBEntry("START")
    public static final String START_VALUE = "START.value";

    @RBEntry("Start")
    public static final String START_DISPLAY = "START.display";

    @RBEntry("10")
    public static final String START_ORDER = "START.order";

    @RBEntry("END")
    public static final String END_VALUE = "END.value";

    @RBEntry("End")
    public static final String END_DISPLAY = "END.display";

    @RBEntry("20")
    public static final String END_ORDER = "END.order";
}
