/*
 * Supplies localized error messages for queue entries and queue management, each looked up by a
 * numeric-string key; {n} placeholders are filled from arguments in the order the comments give.
 */
package wt.queue;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the queues (wt.queue).
 */
@RBUUID("wt.queue.queueResource")
public class queueResource extends WTListResourceBundle {

    /**
     * The key values are not contiguous, so a new entry needs a string unused by any constant
     * here.
     */
    @RBEntry("The target class of the queue entry cannot be loaded.")
    public static final String TARGET_CLASS_NOT_LOADED = "0";

    /**
     * {0} is the method, {1} the class.
     */
    @RBEntry("The method \"{0}\" with the given argument types is not found in class \"{1}\".")
    public static final String TARGET_METHOD_NOT_FOUND = "1";

    /**
     * Entries without placeholders take no arguments.
     */
    @RBEntry("The principal of the queue entry is not found.")
    public static final String PRINCIPAL_NOT_FOUND = "2";

    /**
     * {0} is the method.
     */
    @RBEntry("The method \"{0}\" of a queue entry must be static.")
    public static final String TARGET_METHOD_NOT_STATIC = "8";

    @RBEntry("A queue name must be given.")
    public static final String QUEUE_NAME_REQUIRED = "10";

    /**
     * {0} is the name of the queue.
     */
    @RBEntry("A queue named \"{0}\" already exists.")
    public static final String DUPLICATE_QUEUE_NAME = "11";

    @RBEntry("The type of queue is not known.")
    public static final String UNKNOWN_QUEUE_TYPE = "13";

    /**
     * The message names the property to raise; keep its text in step with the property's name.
     */
    @RBEntry("The maximum number of processing queues is reached; raise wt.queue.max.processQueues to create more.")
    public static final String TOO_MANY_PROCESS_QUEUES = "14";

    @RBEntry("The maximum number of schedule queues is reached; raise wt.queue.max.scheduleQueues to create more.")
    public static final String TOO_MANY_SCHEDULE_QUEUES = "15";

    /**
     * Refuses queue management unless the administrator works on the method server's host.
     */
    @RBEntry("Only an administrator working on the method server's host may manage the queues.")
    public static final String NOT_LOCAL_ADMINISTRATOR = "16";
}
