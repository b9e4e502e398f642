/*
 * Resource bundle giving each PrincipalStatus value three entries: its internal value, display
 * label and order, keyed as NAME.value, NAME.display and NAME.order.
 */
package wt.org;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of PrincipalStatus: for each, its internal value, display and order.
 */
@RBUUID("wt.org.PrincipalStatusRB")
public class PrincipalStatusRB extends WTListResourceBundle {

    @RBEntry("UNSET")
    public static final String UNSET_VALUE = "UNSET.value";

    /**
     * UNSET is displayed as Active, so a principal whose status was never set shows as active.
     */
    @RBEntry("Active")
    public static final String UNSET_DISPLAY = "UNSET.display";

    /**
     * The orders 10, 20 and 30 rank UNSET, PENDING and REPLICATED in that sequence.
     */
    @RBEntry("10")
    public static final String UNSET_ORDER = "UNSET.order";

    /**
     * Only UNSET has a defaultValue entry, and it is true, marking UNSET as the default value.
     */
    @RBEntry("true")
    public static final String UNSET_DEFAULT = "UNSET.defaultValue";

    @RBEntry("PENDING")
    public static final String PENDING_VALUE = "PENDING.value";

    @RBEntry("Pending")
    public static final String PENDING_DISPLAY = "PENDING.display";

    @RBEntry("20")
    public static final String PENDING_ORDER = "PENDING.order";

    @RBEntry("REPLICATED")
    public static final String REPLICATED_VALUE = "REPLICATED.value";

    @RBEntry("Replicated")
    public static final String REPLICATED_DISPLAY = "REPLICATED.display";

    @RBEntry("30")
    public static final String REPLICATED_ORDER = "REPLICATED.order";
}
