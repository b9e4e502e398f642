/*
 * Holds this method server's queues in one shared, thread-safe map keyed by cache name.
 */
package wt.queue;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The queues of this method server, by cache name (see WtQueue.getCacheName).
 */
public class QueueCache {

	private static final QueueCache INSTANCE = new QueueCache();

	/**
	 * A ConcurrentHashMap throws NullPointerException on a null key or value.
	 */
	private final ConcurrentHashMap<Object, Object> queues = new ConcurrentHashMap<Object, Object>();

	public static QueueCache getQueueCache() {
		return INSTANCE;
	}

	public Object get(Object key) {
		return queues.get(key);
	}

	public void put(Object key, Object queue) {
		queues.put(key, queue);
	}

	public Object remove(Object key) {
		return queues.remove(key);
	}
}
