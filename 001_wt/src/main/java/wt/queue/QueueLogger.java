package wt.queue;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

/**
 * The logger of one queue or queue component: its name is the category, '.', and the name.
 */
public class QueueLogger {

	private final Logger logger;

	private QueueLogger(Logger logger) {
		this.logger = logger;
	}

	public static QueueLogger getQueueLogger(String category, String name) throws WTException {
		// For example, category "wt.queue" and name "A" give the logger "wt.queue.A". A null part
		// appears as "null".
		return new QueueLogger(LogR.getLogger(category + "." + name));
	}

	public Logger getLogger() {
		return logger;
	}
}
