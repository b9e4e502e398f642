package wt.queue;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import wt.util.WTException;

/**
 * Management interface giving the state and statistics of all queues as one table.
 */
public interface CompositeQueueDataMBean {

	/**
	 * Callers must handle both failures: building the open table can fail, and so can reading the
	 * queues.
	 */
	public TabularData getCompositeQueueData() throws OpenDataException, WTException;
}
