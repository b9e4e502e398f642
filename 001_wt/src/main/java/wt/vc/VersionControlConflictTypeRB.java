/*
 * Resource entries for the one VersionControlConflictType value: its code, display text and order.
 */
package wt.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of VersionControlConflictType.
 */
@RBUUID("wt.vc.VersionControlConflictTypeRB")
public class VersionControlConflictTypeRB extends WTListResourceBundle {

    @RBEntry("LATEST_ITERATION_DELETE")
    public static final String LATEST_ITERATION_DELETE_VALUE = "LATEST_ITERATION_DELETE.value";

    @RBEntry("Latest Iteration Delete")
    public static final String LATEST_ITERATION_DELETE_DISPLAY = "LATEST_ITERATION_DELETE.display";

    /**
     * With a single value, order 0 only matters if more values are added.
     */
    @RBEntry("0")
    public static final String LATEST_ITERATION_DELETE_ORDER = "LATEST_ITERATION_DELETE.order";
}
