package wt.events;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Dispatches events to the listeners of event branches, one branch per event key.
 */
public class StandardKeyedEventDispatcher
{
	private static final Logger logger = LogR.getLogger(StandardKeyedEventDispatcher.class.getName());
	private static final String KEY_SEPARATOR = "/";

	/**
	 * Dispatch and getEventBranch read without the lock, while adds and removes are synchronized,
	 * so the check-then-put in addEventBranch is atomic.
	 */
	private final Map<String, KeyedEventBranch> branches = new ConcurrentHashMap<String, KeyedEventBranch>();

	/**
	 * Builds an event key from its parts, joined by "/".
	 */
	public static String generateEventKey(String[] parts)
	{
		// Parts {"X", "a.B"} give "X/a.B"; a null part is appended as "null".
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				key.append(KEY_SEPARATOR);
			key.append(parts[i]);
		}
		return key.toString();
	}

	/**
	 * Adds the branch for the key, or returns the one already there.
	 */
	public synchronized KeyedEventBranch addEventBranch(String key, String name, String type) throws IllegalArgumentException
	{
		if (key == null)
			throw new IllegalArgumentException("Event key is null");
		// Name and type are set only when the branch is created; a later call with other values
		// keeps the first ones.
		KeyedEventBranch branch = branches.get(key);
		if (branch == null)
		{
			branch = new KeyedEventBranch(key, name, type);
			branches.put(key, branch);
		}
		return branch;
	}

	public KeyedEventBranch getEventBranch(String key)
	{
		return branches.get(key);
	}

	public synchronized KeyedEventBranch removeEventBranch(String key)
	{
		return branches.remove(key);
	}

	public Enumeration getAllEventBranches()
	{
		return Collections.enumeration(branches.values());
	}

	public synchronized void addEventListener(KeyedEventListener listener, String key)
	{
		// A branch with no name or type is created when the key has none; a null key throws
		// IllegalArgumentException.
		addEventBranch(key, null, null).addListener(listener);
	}

	public synchronized void removeEventListener(KeyedEventListener listener, String key)
	{
		KeyedEventBranch branch = branches.get(key);
		// An unknown key does nothing, and a branch left with no listeners stays registered.
		if (branch != null)
			branch.removeListener(listener);
	}

	/**
	 * Notifies the listeners of the key's branch, each in the form it listens to: the event itself,
	 * then its multi-object form (see multiObjectEvent); an exception from a listener is logged and
	 * does not stop the others.
	 */
	public void dispatchEvent(Object event, String key)
	{
		KeyedEventBranch branch = branches.get(key);
		if (branch == null)
			return;
		// This is computed once, before the loop, so every listener gets the same multi-object
		// instance.
		Object multi = multiObjectEvent(event);
		for (KeyedEventListener listener : branch.getListeners())
		{
			// Only RuntimeException is caught; an Error from a listener ends the dispatch for the
			// rest.
			try
			{
				listener.notifyEvent(event);
				// Each listener gets both notifications before the next listener gets any.
				if (multi != null)
					listener.notifyMultiObjectEvent(multi);
			}
			catch (RuntimeException e)
			{
				logger.error("Listener failed on event " + key, e);
			}
		}
	}

	public void dispatchMultiObjectEvent(Object event, String key)
	{
		KeyedEventBranch branch = branches.get(key);
		if (branch == null)
			return;
		// If splitting fails, listeners still hear the multi-object event, with no single-object
		// events after it.
		Object[] singles = new Object[0];
		try
		{
			singles = singleObjectEvents(event);
		}
		catch (Exception e)
		{
			logger.error("Event " + key + " not split into single-object events", e);
		}
		for (KeyedEventListener listener : branch.getListeners())
		{
			try
			{
				listener.notifyMultiObjectEvent(event);
				for (Object single : singles)
					listener.notifyEvent(single);
			}
			catch (RuntimeException e)
			{
				logger.error("Listener failed on event " + key, e);
			}
		}
	}

	/**
	 * Notifies the listeners of the key's branch in order, each with the event itself and then its
	 * multi-object form; the first exception stops the dispatch and is thrown to the caller.
	 */
	public void dispatchVetoableEvent(Object event, String key) throws Exception
	{
		KeyedEventBranch branch = branches.get(key);
		if (branch == null)
			return;
		// This is computed before any listener runs, so a failure here is thrown before anyone is
		// notified.
		Object multi = multiObjectEvent(event);
		for (KeyedEventListener listener : branch.getListeners())
		{
			// A veto on the event itself skips this listener's multi-object call and all later
			// listeners.
			listener.notifyVetoableEvent(event);
			if (multi != null)
				listener.notifyVetoableMultiObjectEvent(multi);
		}
	}

	/**
	 * As dispatchVetoableEvent, each listener hearing the event itself and then each of its
	 * single-object events.
	 */
	public void dispatchVetoableMultiObjectEvent(Object event, String key) throws Exception
	{
		KeyedEventBranch branch = branches.get(key);
		if (branch == null)
			return;
		// A failure to split is thrown before any listener is notified.
		Object[] singles = singleObjectEvents(event);
		for (KeyedEventListener listener : branch.getListeners())
		{
			listener.notifyVetoableMultiObjectEvent(event);
			for (Object single : singles)
				listener.notifyVetoableEvent(single);
		}
	}

	/**
	 * The multi-object form of an event dispatched on one object, for the listeners of that form;
	 * null when it has none other than itself, so that no listener hears it twice, and for an event
	 * whose target is a plain value, not a stored object that a collection can hold.
	 */
	private static Object multiObjectEvent(Object event)
	{
		Object target = (event instanceof KeyedEvent) ? ((KeyedEvent) event).getEventTarget() : null;
		// A target that is neither Persistable nor WTReference, such as a plain value, gives no
		// multi-object form.
		if (target != null && !(target instanceof Persistable || target instanceof WTReference))
			return null;
		Object multi = (event instanceof KeyedEvent) ? ((KeyedEvent) event).toMultiObjectEvent() : null;
		// toMultiObjectEvent returns the event itself when it has no other form; null here keeps
		// listeners from hearing the same object twice.
		return (multi == event) ? null : multi;
	}

	/**
	 * The single-object events of an event dispatched on several objects; none when it has no
	 * other form than itself.
	 */
	private static Object[] singleObjectEvents(Object event) throws WTException
	{
		KeyedEvent[] singles = (event instanceof KeyedEvent) ? ((KeyedEvent) event).toSingleObjectEvents() : null;
		// Null, for a class without the (String, Object) constructor, or the event alone in the
		// array, for a non-collection target, both mean no split.
		if (singles == null || (singles.length == 1 && singles[0] == event))
			return new Object[0];
		return singles;
	}

	public void printAllEventBranches()
	{
		// This prints to standard output, not to the logger.
		for (KeyedEventBranch branch : branches.values())
			System.out.println(branch);
	}
}
