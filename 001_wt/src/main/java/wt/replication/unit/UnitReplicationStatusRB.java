/*
 * A list resource bundle for the seven UnitReplicationStatus values. For each value it gives the
 * stored value, the display label and the sort order, plus a default flag for EMPTY alone. Each
 * constant is the bundle key, and its RBEntry annotation holds the entry text.
 */
package wt.replication.unit;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of UnitReplicationStatus.
 */
@RBUUID("wt.replication.unit.UnitReplicationStatusRB")
public class UnitReplicationStatusRB extends WTListResourceBundle {

    /**
     * Keys take the form NAME.value, NAME.display and NAME.order, where NAME is the string that
     * UnitReplicationStatus passes to toUnitReplicationStatus.
     */
    @RBEntry("EMPTY")
    public static final String EMPTY_VALUE = "EMPTY.value";

    @RBEntry("Empty")
    public static final String EMPTY_DISPLAY = "EMPTY.display";

    /**
     * Orders rise by 10, from 0 for EMPTY to 60 for NOT_APPLICABLE, so the values sort in the
     * order they are declared.
     */
    @RBEntry("0")
    public static final String EMPTY_ORDER = "EMPTY.order";

    /**
     * Only EMPTY has a defaultValue entry, which makes it the single default of the type.
     */
    @RBEntry("true")
    public static final String EMPTY_DEFAULT = "EMPTY.defaultValue";

    @RBEntry("SCHEDULED")
    public static final String SCHEDULED_VALUE = "SCHEDULED.value";

    @RBEntry("Scheduled")
    public static final String SCHEDULED_DISPLAY = "SCHEDULED.display";

    @RBEntry("10")
    public static final String SCHEDULED_ORDER = "SCHEDULED.order";

    @RBEntry("IN_PROCESS")
    public static final String IN_PROCESS_VALUE = "IN_PROCESS.value";

    @RBEntry("In process")
    public static final String IN_PROCESS_DISPLAY = "IN_PROCESS.display";

    @RBEntry("20")
    public static final String IN_PROCESS_ORDER = "IN_PROCESS.order";

    @RBEntry("COMPLETE")
    public static final String COMPLETE_VALUE = "COMPLETE.value";

    @RBEntry("Complete")
    public static final String COMPLETE_DISPLAY = "COMPLETE.display";

    @RBEntry("30")
    public static final String COMPLETE_ORDER = "COMPLETE.order";

    @RBEntry("FAILED")
    public static final String FAILED_VALUE = "FAILED.value";

    @RBEntry("Failed")
    public static final String FAILED_DISPLAY = "FAILED.display";

    @RBEntry("40")
    public static final String FAILED_ORDER = "FAILED.order";

    @RBEntry("SUSPENDED")
    public static final String SUSPENDED_VALUE = "SUSPENDED.value";

    @RBEntry("Suspended")
    public static final String SUSPENDED_DISPLAY = "SUSPENDED.display";

    @RBEntry("50")
    public static final String SUSPENDED_ORDER = "SUSPENDED.order";

    @RBEntry("NOT_APPLICABLE")
    public static final String NOT_APPLICABLE_VALUE = "NOT_APPLICABLE.value";

    @RBEntry("Not applicable")
    public static final String NOT_APPLICABLE_DISPLAY = "NOT_APPLICABLE.display";

    @RBEntry("60")
    public static final String NOT_APPLICABLE_ORDER = "NOT_APPLICABLE.order";
}
