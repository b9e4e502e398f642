package wt.events.summary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.pom.TransactionCommitListener;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;

/**
 * Collects the summary events of a transaction and dispatches them when it finishes.
 */
class SummaryEventCollector implements TransactionCommitListener
{
	/**
	 * One event per class, in order of first request, which is also the dispatch order.
	 */
	private final Map<Class, SummaryEvent> events = new LinkedHashMap<Class, SummaryEvent>();

	synchronized <T extends SummaryEvent> T get(Class<T> type) throws WTException
	{
		SummaryEvent event = events.get(type);
		if (event == null)
		{
			try
			{
				// Needs an accessible no-argument constructor; a failure comes back as
				// WTException.
				event = type.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e)
			{
				throw new WTException(e);
			}
			events.put(type, event);
		}
		return type.cast(event);
	}

	/**
	 * Dispatches the summary events that received contributions, as vetoable events; events
	 * contributed to while dispatching are dispatched too.
	 */
	public void finishTransaction() throws WTException
	{
		ManagerService service = ManagerServiceFactory.getDefault();
		// Listeners may contribute while events are dispatched; each round takes what was added,
		// until a round finds no events.
		while (true)
		{
			List<SummaryEvent> pending;
			// The map is taken and cleared under the lock, but dispatch runs outside it, so
			// listeners can call get without blocking.
			synchronized (this)
			{
				pending = new ArrayList<SummaryEvent>(events.values());
				events.clear();
			}
			if (pending.isEmpty())
				return;
			// Events without contributions are skipped; without a service, every event is dropped.
			for (SummaryEvent event : pending)
				if (!event.isEmpty() && service != null)
					service.dispatchVetoableEvent(event, event.getEventKey());
		}
	}

	/**
	 * The events were dispatched in the finish phase; there is nothing left to do.
	 */
	public void beforeCompletion() throws WTException
	{
	}

	public synchronized void notifyCommit()
	{
		// Anything left at commit or rollback is dropped, never dispatched.
		events.clear();
	}

	public synchronized void notifyRollback()
	{
		events.clear();
	}
}
