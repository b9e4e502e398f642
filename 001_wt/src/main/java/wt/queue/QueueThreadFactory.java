package wt.queue;

/**
 * Makes the thread that runs a queue: a random access queue runs its entries in a pool of
 * threads, any other queue runs them in turn.
 */
class QueueThreadFactory {

	/**
	 * The interval is given in seconds.
	 */
	static WtQueueThread getQueueThread(long interval, WtQueue queue) {
		// Both overloads pick the thread class the same way. They differ only in the interval,
		// which is given in seconds.
		if (queue.isRandomAccessQueue()) {
			return new RandomAccessQueueThread(interval, queue);
		}
		return new QueueThread(interval, queue);
	}

	static WtQueueThread getQueueThread(WtQueue queue) {
		if (queue.isRandomAccessQueue()) {
			return new RandomAccessQueueThread(queue);
		}
		return new QueueThread(queue);
	}
}
