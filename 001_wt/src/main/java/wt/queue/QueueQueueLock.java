package wt.queue;

/**
 * The foreign-key link between a queue (role A) and its QueueLock (role B), held by the queue's
 * queueLockReference.
 */
public class QueueQueueLock extends _QueueQueueLock {
	/**
	 * Kept at 1 so that streams already written still match this class.
	 */
	static final long serialVersionUID = 1;
}
