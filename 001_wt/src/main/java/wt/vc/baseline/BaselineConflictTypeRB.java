/*
 * Holds three bundle entries for each value: the stored value, the display text and a sort order.
 * Each constant is a key formed from the value name and a suffix of .value, .display or .order.
 */
package wt.vc.baseline;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of BaselineConflictType.
 */
@RBUUID("wt.vc.baseline.BaselineConflictTypeRB")
public class BaselineConflictTypeRB extends WTListResourceBundle {

    @RBEntry("MEMBER_OF_UNPROTECTED_BASELINES")
    public static final String MEMBER_OF_UNPROTECTED_BASELINES_VALUE = "MEMBER_OF_UNPROTECTED_BASELINES.value";

    @RBEntry("Member Of Unprotected Baselines")
    public static final String MEMBER_OF_UNPROTECTED_BASELINES_DISPLAY = "MEMBER_OF_UNPROTECTED_BASELINES.display";

    /**
     * The order is 0 because this is the only value in the bundle.
     */
    @RBEntry("0")
    public static final String MEMBER_OF_UNPROTECTED_BASELINES_ORDER = "MEMBER_OF_UNPROTECTED_BASELINES.order";
}
