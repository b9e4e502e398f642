/*
 * Defines two entries, MAKE and BUY, each with value, display and order keys; only MAKE has
 * defaultValue true, and each entry's value and display text are the same word.
 */
package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of Source: whether a part is made or bought.
 */
@RBUUID("wt.part.SourceRB")
public class SourceRB extends WTListResourceBundle {

    @RBEntry("make")
    public static final String MAKE_VALUE = "MAKE.value";

    @RBEntry("make")
    public static final String MAKE_DISPLAY = "MAKE.display";

    /**
     * MAKE sorts first with order 0, and BUY follows at 10.
     */
    @RBEntry("0")
    public static final String MAKE_ORDER = "MAKE.order";

    @RBEntry("true")
    public static final String MAKE_DEFAULT = "MAKE.defaultValue";

    @RBEntry("buy")
    public static final String BUY_VALUE = "BUY.value";

    @RBEntry("buy")
    public static final String BUY_DISPLAY = "BUY.display";

    @RBEntry("10")
    public static final String BUY_ORDER = "BUY.order";
}
