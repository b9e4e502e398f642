/*
 * Resource entries for the two IterationState values. The value entries match the codes passed to
 * toIterationState in IterationState.
 */
package wt.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of IterationState.
 */
@RBUUID("wt.vc.IterationStateRB")
public class IterationStateRB extends WTListResourceBundle {

    @RBEntry("c")
    public static final String CONTROLLED_VALUE = "c.value";

    @RBEntry("Controlled")
    public static final String CONTROLLED_DISPLAY = "c.display";

    /**
     * Orders 0 and 10 put Controlled before Uncontrolled wherever the values are sorted by order.
     */
    @RBEntry("0")
    public static final String CONTROLLED_ORDER = "c.order";

    @RBEntry("u")
    public static final String UNCONTROLLED_VALUE = "u.value";

    @RBEntry("Uncontrolled")
    public static final String UNCONTROLLED_DISPLAY = "u.display";

    @RBEntry("10")
    public static final String UNCONTROLLED_ORDER = "u.order";
}
