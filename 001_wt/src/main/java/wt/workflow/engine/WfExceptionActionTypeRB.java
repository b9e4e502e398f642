/*
 * Holds the resource entries of the four WfExceptionActionType values, ABORT, ABORT_PROCESS,
 * NOTIFY_ON_ABORT and NOTIFY_ON_EXCEPTION. Each value has a stored value, a display text and an
 * order number, under keys made of the name plus .value, .display or .order.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfExceptionActionType.
 */
@RBUUID("wt.workflow.engine.WfExceptionActionTypeRB")
public class WfExceptionActionTypeRB extends WTListResourceBundle {

    /**
     * The four values come in the same sequence as EXCEPTION_ACTIONS in WfEventConfiguration, so
     * orders 0, 10, 20 and 30 line up with its bits 30 to 33.
     */
    @RBEntry("ABORT")
    public static final String ABORT_VALUE = "ABORT.value";

    @RBEntry("Abort")
    public static final String ABORT_DISPLAY = "ABORT.display";

    @RBEntry("0")
    public static final String ABORT_ORDER = "ABORT.order";

    @RBEntry("ABORT_PROCESS")
    public static final String ABORT_PROCESS_VALUE = "ABORT_PROCESS.value";

    @RBEntry("Abort Process")
    public static final String ABORT_PROCESS_DISPLAY = "ABORT_PROCESS.display";

    @RBEntry("10")
    public static final String ABORT_PROCESS_ORDER = "ABORT_PROCESS.order";

    @RBEntry("NOTIFY_ON_ABORT")
    public static final String NOTIFY_ON_ABORT_VALUE = "NOTIFY_ON_ABORT.value";

    @RBEntry("Notify On Abort")
    public static final String NOTIFY_ON_ABORT_DISPLAY = "NOTIFY_ON_ABORT.display";

    @RBEntry("20")
    public static final String NOTIFY_ON_ABORT_ORDER = "NOTIFY_ON_ABORT.order";

    @RBEntry("NOTIFY_ON_EXCEPTION")
    public static final String NOTIFY_ON_EXCEPTION_VALUE = "NOTIFY_ON_EXCEPTION.value";

    @RBEntry("Notify On Exception")
    public static final String NOTIFY_ON_EXCEPTION_DISPLAY = "NOTIFY_ON_EXCEPTION.display";

    @RBEntry("30")
    public static final String NOTIFY_ON_EXCEPTION_ORDER = "NOTIFY_ON_EXCEPTION.order";
}
