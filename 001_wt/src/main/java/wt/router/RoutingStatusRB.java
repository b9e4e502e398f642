package wt.router;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of RoutingStatus.
 */
@RBUUID("wt.router.RoutingStatusRB")
public class RoutingStatusRB extends WTListResourceBundle {

    @RBEntry("TODO")
    public static final String TODO_VALUE = "TODO.value";

    @RBEntry("Todo")
    public static final String TODO_DISPLAY = "TODO.display";

    @RBEntry("0")
    public static final String TODO_ORDER = "TODO.order";

    @RBEntry("DONE")
    public static final String DONE_VALUE = "DONE.value";

    @RBEntry("Done")
    public static final String DONE_DISPLAY = "DONE.display";

    @RBEntry("1")
    public static final String DONE_ORDER = "DONE.order";
}
