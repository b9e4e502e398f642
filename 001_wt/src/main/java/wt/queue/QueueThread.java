package wt.queue;

import java.util.Date;

import wt.method.MethodContext;
import wt.util.WTException;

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
		// Seconds are turned into milliseconds, so 30 becomes 30000.
		interval = newInterval * 1000;
	}

	/**
	 * A schedule queue waits until its next entry is due, or for the interval if that ends first.
	 */
	@Override
	protected long getInterval(boolean isSuspended) {
		long interval = super.getInterval(isSuspended);
		if (isSuspended || !(wtqueue instanceof ScheduleQueue)) {
			return interval;
		}
		// getNextWaitTime runs in a context of its own, which is unregistered in finally even when
		// the call fails.
		MethodContext context = new MethodContext(new QueuePseudoMethodArgs(getName(), "getNextWaitTime"));
		try {
			long now = System.currentTimeMillis();
			Date next = ((ScheduleQueue) wtqueue).getNextWaitTime(now);
			// The wait lasts until the next entry is due, at most the interval and at least 1 ms.
			// With interval 60000 and an entry due in 5000 ms, the wait is 5000. An overdue entry
			// gives 1, so the wait is never zero or negative.
			return next == null ? interval : Math.max(1L, Math.min(interval, next.getTime() - now));
		} catch (WTException e) {
			getLogger().error(">> QueueThread(" + name + ").getInterval", e);
			return interval;
		} finally {
			context.unregister();
		}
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
			// Exceptions are logged and the loop goes on. Only exitThread ends it.
			if (!exitThread) {
				doWait();
			}
		}
	}
}
