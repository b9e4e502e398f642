/*
 * Holds three bundle entries for each value: the stored value, the display text and a sort order.
 * The constants are keys made from the value name plus a .value, .display or .order suffix, so a
 * new value needs all three.
 */
package wt.vc.baseline;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of BaselineResolutionType.
 */
@RBUUID("wt.vc.baseline.BaselineResolutionTypeRB")
public class BaselineResolutionTypeRB extends WTListResourceBundle {

    @RBEntry("DELETE_MEMBER")
    public static final String DELETE_MEMBER_VALUE = "DELETE_MEMBER.value";

    @RBEntry("Delete Member")
    public static final String DELETE_MEMBER_DISPLAY = "DELETE_MEMBER.display";

    /**
     * The order entries, 0 here and 1 for SKIP, rank DELETE_MEMBER ahead of SKIP.
     */
    @RBEntry("0")
    public static final String DELETE_MEMBER_ORDER = "DELETE_MEMBER.order";

    @RBEntry("SKIP")
    public static final String SKIP_VALUE = "SKIP.value";

    @RBEntry("Skip")
    public static final String SKIP_DISPLAY = "SKIP.display";

    @RBEntry("1")
    public static final String SKIP_ORDER = "SKIP.order";
}
