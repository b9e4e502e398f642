/*
 * Holds the resource entries of WorkInProgressResolutionType: a value, display and order entry per
 * constant, keyed by its value plus that suffix.
 */
package wt.vc.wip;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WorkInProgressResolutionType.
 */
@RBUUID("wt.vc.wip.WorkInProgressResolutionTypeRB")
public class WorkInProgressResolutionTypeRB extends WTListResourceBundle {

    /**
     * Same text as the one passed to toWorkInProgressResolutionType for UNDO_CHECKOUT.
     */
    @RBEntry("UNDO_CHECKOUT")
    public static final String UNDO_CHECKOUT_VALUE = "UNDO_CHECKOUT.value";

    @RBEntry("Undo Checkout")
    public static final String UNDO_CHECKOUT_DISPLAY = "UNDO_CHECKOUT.display";

    @RBEntry("0")
    public static final String UNDO_CHECKOUT_ORDER = "UNDO_CHECKOUT.order";
}
