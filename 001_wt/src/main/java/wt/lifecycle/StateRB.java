/*
 * Holds the display entries for the State values. Each value has three entries: its stored name,
 * its display text and an order number, with 0 for INWORK and 10 for RELEASED.
 */
package wt.lifecycle;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of State.
 */
@RBUUID("wt.lifecycle.StateRB")
public class StateRB extends WTListResourceBundle {

    @RBEntry("INWORK")
    public static final String INWORK_VALUE = "INWORK.value";

    @RBEntry("Inwork")
    public static final String INWORK_DISPLAY = "INWORK.display";

    @RBEntry("0")
    public static final String INWORK_ORDER = "INWORK.order";

    @RBEntry("RELEASED")
    public static final String RELEASED_VALUE = "RELEASED.value";

    @RBEntry("Released")
    public static final String RELEASED_DISPLAY = "RELEASED.display";

    @RBEntry("10")
    public static final String RELEASED_ORDER = "RELEASED.order";
}
