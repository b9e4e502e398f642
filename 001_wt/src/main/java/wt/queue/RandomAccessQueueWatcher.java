package wt.queue;

import javax.management.NotCompliantMBeanException;

import wt.util.WTException;

/**
 * Watcher of a random access queue, whose entries are run in a pool of threads rather than in
 * turn.
 */
class RandomAccessQueueWatcher extends QueueWatcherImpl {

	/**
	 * state and thisHost are passed straight to QueueWatcherImpl. This class changes nothing about
	 * their handling.
	 */
	RandomAccessQueueWatcher(WtQueue queue, boolean state, boolean thisHost) throws WTException, NotCompliantMBeanException {
		super(queue, state, thisHost);
	}
}
