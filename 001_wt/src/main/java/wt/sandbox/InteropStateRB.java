/*
 * Resource bundle for the two InteropState values. Each value has its stored value, display text
 * and order keys.
 */
package wt.sandbox;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of InteropState.
 */
@RBUUID("wt.sandbox.InteropStateRB")
public class InteropStateRB extends WTListResourceBundle {

    @RBEntry("CHECKED_IN")
    public static final String CHECKED_IN_VALUE = "CHECKED_IN.value";

    @RBEntry("Checked In")
    public static final String CHECKED_IN_DISPLAY = "CHECKED_IN.display";

    /**
     * With orders 0 and 10, CHECKED_IN sorts before CHECKED_OUT.
     */
    @RBEntry("0")
    public static final String CHECKED_IN_ORDER = "CHECKED_IN.order";

    @RBEntry("CHECKED_OUT")
    public static final String CHECKED_OUT_VALUE = "CHECKED_OUT.value";

    @RBEntry("Checked Out")
    public static final String CHECKED_OUT_DISPLAY = "CHECKED_OUT.display";

    @RBEntry("10")
    public static final String CHECKED_OUT_ORDER = "CHECKED_OUT.order";
}
