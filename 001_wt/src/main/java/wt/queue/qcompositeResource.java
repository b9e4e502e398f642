/*
 * Supplies English descriptions of queue execution statistics, such as entry counts, total run
 * time in milliseconds and per-queue or all-queue statistics, each looked up by a numeric-string
 * key.
 */
package wt.queue;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Descriptions of the composite queue statistics published by the queue management beans.
 */
@RBUUID("wt.queue.qcompositeResource")
public class qcompositeResource extends WTListResourceBundle {

    @RBEntry("Number of entries run")
    public static final String TOTAL_ENTRIES_EXECUTED = "0";

    @RBEntry("Total execution time of the entries run, in milliseconds")
    public static final String TOTAL_EXECUTION_TIME = "1";

    @RBEntry("Execution statistics of one queue")
    public static final String QUEUE_STATISTICS = "2";

    /**
     * The key values skip "3" and "4"; each constant keeps its own string, so lookups by the
     * existing keys stay unchanged.
     */
    @RBEntry("Name of the queue")
    public static final String QUEUE_NAME = "5";

    @RBEntry("Execution statistics of all queues")
    public static final String ALL_QUEUE_STATISTICS = "6";
}
