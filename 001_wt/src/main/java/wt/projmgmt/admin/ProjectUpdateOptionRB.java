/*
 * Lists the two project update options, each with value, display and order entries:
 * MANUAL_SYNC_ONLY at order 10 and SCHEDULED_SYNC at 20.
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectUpdateOption: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.ProjectUpdateOptionRB")
public class ProjectUpdateOptionRB extends WTListResourceBundle {

    @RBEntry("MANUAL_SYNC_ONLY")
    public static final String MANUAL_SYNC_ONLY_VALUE = "MANUAL_SYNC_ONLY.value";

    @RBEntry("Manual Synchronization Only")
    public static final String MANUAL_SYNC_ONLY_DISPLAY = "MANUAL_SYNC_ONLY.display";

    @RBEntry("10")
    public static final String MANUAL_SYNC_ONLY_ORDER = "MANUAL_SYNC_ONLY.order";

    /**
     * Only the manual option has a .defaultValue entry, so it is the one marked as the default,
     * and it also sorts first.
     */
    @RBEntry("true")
    public static final String MANUAL_SYNC_ONLY_DEFAULT = "MANUAL_SYNC_ONLY.defaultValue";

    @RBEntry("SCHEDULED_SYNC")
    public static final String SCHEDULED_SYNC_VALUE = "SCHEDULED_SYNC.value";

    @RBEntry("Scheduled Synchronization")
    public static final String SCHEDULED_SYNC_DISPLAY = "SCHEDULED_SYNC.display";

    @RBEntry("20")
    public static final String SCHEDULED_SYNC_ORDER = "SCHEDULED_SYNC.order";
}
