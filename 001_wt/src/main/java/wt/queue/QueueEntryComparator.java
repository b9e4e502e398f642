package wt.queue;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the QueueInfo of the queue page: by type (processing before schedule), then by name.
 */
class QueueEntryComparator implements Comparator<QueueInfo>, Serializable {
	private static final long serialVersionUID = 1L;

	public int compare(QueueInfo a, QueueInfo b) {
		// The type strings compare alphabetically, so "process" sorts before "schedule". A null
		// type or name throws.
		int c = a.getType().compareTo(b.getType());
		return c != 0 ? c : a.getName().compareTo(b.getName());
	}
}
