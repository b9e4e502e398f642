package wt.queue;

/**
 * Runs the entries of one queue in turn: whenever the queue may run, its ready entries are run,
 * then the thread waits for new entries or the end of the interval.
 */
class QueueThread extends WtQueueThread {

	QueueThread(WtQueue wtqueue) {
		super(wtqueue);
		setName(wtqueue.getName() + "QueueThread");
	}

	/**
	 * The interval is given in seconds.
	 */
	QueueThread(long newInterval, WtQueue wtqueue) {
		this(wtqueue);
		interval = newInterval * 1000;
	}

	public void run() {
		processQueueThreadInit();
		while (!exitThread) {
			try {
				if (refresh) {
					refreshQueue();
				}
				if (wtqueue != null && runnable(wtqueue)) {
					wtqueue.execEntries();
				}
			} catch (Exception e) {
				getLogger().error(">> QueueThread(" + name + ").run", e);
			}
			if (!exitThread) {
				doWait();
			}
		}
	}
}
