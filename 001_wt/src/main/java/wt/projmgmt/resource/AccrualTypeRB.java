package wt.projmgmt.resource;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of AccrualType: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.resource.AccrualTypeRB")
public class AccrualTypeRB extends WTListResourceBundle {

    /**
     * Orders 10, 20 and 30 list Start, Prorated and End in that order. START is the only value
     * marked as the default.
     */
    @RBEntry("START")
    public static final String START_VALUE = "START.value";

    @RBEntry("Start")
    public static final String START_DISPLAY = "START.display";

    @RBEntry("10")
    public static final String START_ORDER = "START.order";

    @RBEntry("true")
    public static final String START_DEFAULT = "START.defaultValue";

    @RBEntry("PRORATED")
    public static final String PRORATED_VALUE = "PRORATED.value";

    @RBEntry("Prorated")
    public static final String PRORATED_DISPLAY = "PRORATED.display";

    @RBEntry("20")
    public static final String PRORATED_ORDER = "PRORATED.order";

    @RBEntry("END")
    public static final String END_VALUE = "END.value";

    @RBEntry("End")
    public static final String END_DISPLAY = "END.display";

    @RBEntry("30")
    public static final String END_ORDER = "END.order";
}
