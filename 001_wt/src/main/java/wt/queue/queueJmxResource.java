package wt.queue;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the queue management beans (wt.queue).
 */
@RBUUID("wt.queue.queueJmxResource")
public class queueJmxResource extends WTListResourceBundle {

    /**
     * The string value, not the constant name, is the lookup key, so every value must stay unique
     * within this bundle.
     */
    @RBEntry("Sent when the number of waiting entries of a queue exceeds its threshold.")
    public static final String WAITING_THRESHOLD_NOTIFICATION = "0";

    @RBEntry("Sent when the total number of entries of a queue exceeds its threshold.")
    public static final String TOTAL_THRESHOLD_NOTIFICATION = "1";

    /**
     * The threshold is compared in seconds, matching the {0} of EXECUTION_TIME_EXCEEDED.
     */
    @RBEntry("Sent when a queue entry runs longer than the execution time threshold.")
    public static final String EXECUTION_TIME_NOTIFICATION = "2";

    /**
     * {0} is the number of waiting entries, {1} the name of the queue.
     */
    @RBEntry("{0} entries are waiting in queue \"{1}\", more than its threshold.")
    public static final String WAITING_THRESHOLD_EXCEEDED = "3";

    /**
     * {0} is the number of entries, {1} the name of the queue.
     */
    @RBEntry("Queue \"{1}\" holds {0} entries, more than its threshold.")
    public static final String TOTAL_THRESHOLD_EXCEEDED = "4";

    /**
     * {0} is the execution time in seconds, {1} the name of the queue.
     */
    @RBEntry("An entry of queue \"{1}\" has been running for {0} seconds, longer than the threshold.")
    public static final String EXECUTION_TIME_EXCEEDED = "5";

    /**
     * Prefix and suffix are separate entries, so each is translated on its own and must read
     * correctly around whatever text sits between them.
     */
    @RBEntry("Queue entry")
    public static final String ENTRY_EXECUTION_PREFIX = "6";

    @RBEntry("was run.")
    public static final String ENTRY_EXECUTION_SUFFIX = "7";

    @RBEntry("Sent when a queue entry is run.")
    public static final String ENTRY_EXECUTION_NOTIFICATION = "8";

    /**
     * {0} is the state of the queue, {1} its name.
     */
    @RBEntry("Queue \"{1}\" has stopped ({0}).")
    public static final String QUEUE_STOPPED = "9";

    /**
     * {0} is the state of the queue, {1} its name.
     */
    @RBEntry("Queue \"{1}\" has been disabled ({0}).")
    public static final String QUEUE_DISABLED = "10";

    /**
     * Keys 9 to 12 follow on directly from 8. The next new entry takes 13.
     */
    @RBEntry("Sent when a queue stops.")
    public static final String QUEUE_STOPPED_NOTIFICATION = "11";

    @RBEntry("Sent when a queue is disabled.")
    public static final String QUEUE_DISABLED_NOTIFICATION = "12";
}
