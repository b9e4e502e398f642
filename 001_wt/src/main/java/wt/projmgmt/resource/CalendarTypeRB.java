package wt.projmgmt.resource;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of CalendarType: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.resource.CalendarTypeRB")
public class CalendarTypeRB extends WTListResourceBundle {

    /**
     * STANDARD is the only value and the default. A new value needs its own value, display and
     * order entries.
     */
    @RBEntry("STANDARD")
    public static final String STANDARD_VALUE = "STANDARD.value";

    @RBEntry("Standard")
    public static final String STANDARD_DISPLAY = "STANDARD.display";

    @RBEntry("10")
    public static final String STANDARD_ORDER = "STANDARD.order";

    @RBEntry("true")
    public static final String STANDARD_DEFAULT = "STANDARD.defaultValue";
}
