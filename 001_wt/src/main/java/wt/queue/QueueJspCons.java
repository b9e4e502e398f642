package wt.queue;

/**
 * The names shared by the queue management page and its beans.
 */
interface QueueJspCons {
}
