/*
 * Resource bundle that gives each DBRCADSynchronized constant an internal value, a display text
 * and a sort order. Each key has the form NAME.property, and the annotation supplies its text.
 */
package wt.part.build;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of DBRCADSynchronized.
 */
@RBUUID("wt.part.build.DBRCADSynchronizedRB")
public class DBRCADSynchronizedRB extends WTListResourceBundle {

    @RBEntry("yes")
    public static final String YES_VALUE = "YES.value";

    @RBEntry("Yes")
    public static final String YES_DISPLAY = "YES.display";

    /**
     * The orders are spaced by ten (0, 10, 20), so YES sorts first, then NO, then PENDING.
     */
    @RBEntry("0")
    public static final String YES_ORDER = "YES.order";

    @RBEntry("no")
    public static final String NO_VALUE = "NO.value";

    @RBEntry("No")
    public static final String NO_DISPLAY = "NO.display";

    @RBEntry("10")
    public static final String NO_ORDER = "NO.order";

    @RBEntry("pending")
    public static final String PENDING_VALUE = "PENDING.value";

    @RBEntry("Pending")
    public static final String PENDING_DISPLAY = "PENDING.display";

    @RBEntry("20")
    public static final String PENDING_ORDER = "PENDING.order";

    /**
     * Only PENDING has a defaultValue entry, and it is set to true.
     */
    @RBEntry("true")
    public static final String PENDING_DEFAULT = "PENDING.defaultValue";
}
