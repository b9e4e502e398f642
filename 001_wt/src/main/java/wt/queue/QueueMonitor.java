package wt.queue;

/**
 * Watches the queues of the method server and starts, stops and checks them.
 */
public interface QueueMonitor {
}
