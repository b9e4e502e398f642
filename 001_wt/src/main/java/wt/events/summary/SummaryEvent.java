package wt.events.summary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wt.events.KeyedEvent;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * An event that sums up what a transaction did: the operations contribute their objects to the
 * summary event of the current transaction, which is dispatched once, when the transaction
 * finishes.
 */
public abstract class SummaryEvent extends KeyedEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * One entry per operation; guarded by this event's lock, since operations may contribute from
	 * several threads.
	 */
	private final List<Object[]> contributions = new ArrayList<Object[]>();

	protected SummaryEvent(String eventType)
	{
		super(eventType);
	}

	/**
	 * Adds the objects of one operation (e.g. the object, or the new and the old object).
	 */
	public synchronized void contribute(Object... items)
	{
		// The array is cloned so that later changes to the caller's array leave the record alone;
		// the objects in it are not copied.
		contributions.add(items.clone());
	}

	public synchronized List<Object[]> getContributions()
	{
		// A copy, so callers can iterate while others contribute; the arrays inside are still
		// shared.
		return new ArrayList<Object[]>(contributions);
	}

	public synchronized boolean isEmpty()
	{
		return contributions.isEmpty();
	}

	/**
	 * Returns the summary event of the given class for the current transaction.
	 *
	 * @throws WTRuntimeException if there is no transaction
	 */
	protected static <T extends SummaryEvent> T getSummaryEvent(Class<T> type)
	{
		try
		{
			Map global = Transaction.getGlobalMap();
			// Without a transaction there is no place to keep the event until the transaction
			// finishes.
			if (global == null)
				throw new WTRuntimeException("No transaction for " + type.getName());
			SummaryEventCollector collector = (SummaryEventCollector) global.get(Transaction.SUMMARY_EVENT_TRANSACTION_COMMIT_LISTENER_KEY);
			// The first request in a transaction registers the collector; later ones, for any
			// event class, find the same one.
			if (collector == null)
			{
				collector = new SummaryEventCollector();
				global.put(Transaction.SUMMARY_EVENT_TRANSACTION_COMMIT_LISTENER_KEY, collector);
			}
			return collector.get(type);
		}
		catch (WTException e)
		{
			throw new WTRuntimeException(e);
		}
	}
}
