package wt.events;

import java.io.Serializable;
import java.util.Iterator;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * An event with a type and an optional target. It is dispatched to the listeners of the branch
 * whose key is its event key, built from the event class and the event type.
 */
public class KeyedEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String eventType;
	private final Object eventTarget;

	public KeyedEvent(String eventType)
	{
		this(eventType, null);
	}

	public KeyedEvent(String eventType, Object eventTarget)
	{
		this.eventType = eventType;
		this.eventTarget = eventTarget;
	}

	public String getEventType()
	{
		return eventType;
	}

	public Object getEventTarget()
	{
		return eventTarget;
	}

	public String getEventKey()
	{
		// The key uses the runtime class, so events of a subclass go to a branch of their own
		// rather than the parent's.
		return generateEventKey(getClass().getName(), eventType);
	}

	/**
	 * Returns what the notification service is told of this event on the given target.
	 */
	public StandardEventNotificationDelegate getEventNotificationDelegate(Persistable target,
			StandardEventNotificationDelegate.DelegateInitializeOperation operation)
	{
		return new StandardEventNotificationDelegate(this, target, operation);
	}

	/**
	 * Splits an event on a collection into one event of the same class on each of its objects;
	 * an event on one object is returned as it is. An event whose class is not built from its
	 * type and target (String, Object) has no single-object form: null.
	 */
	public KeyedEvent[] toSingleObjectEvents() throws WTException
	{
		// A target that is not a collection, including null, returns this event alone.
		if (!(eventTarget instanceof WTCollection))
			return new KeyedEvent[] {this};
		WTCollection targets = (WTCollection) eventTarget;
		// The array is sized by size(), so the iterator must yield exactly that many objects.
		KeyedEvent[] events = new KeyedEvent[targets.size()];
		int i = 0;
		for (Iterator it = targets.persistableIterator(); it.hasNext();)
			if ((events[i++] = newEvent(it.next())) == null)
				return null;
		return events;
	}

	/**
	 * The reverse of toSingleObjectEvents: an event of the same class on a collection that holds
	 * this event's one object (null for a class not built from its type and target).
	 */
	public KeyedEvent toMultiObjectEvent()
	{
		// Only a Persistable target is wrapped; a null, collection or other target returns this
		// event unchanged.
		if (!(eventTarget instanceof Persistable))
			return this;
		WTArrayList targets = new WTArrayList(1);
		targets.add((Persistable) eventTarget);
		try
		{
			return newEvent(targets);
		}
		catch (WTException e)
		{
			// This is wrapped because the method declares no checked exception.
			throw new WTRuntimeException(e);
		}
	}

	private KeyedEvent newEvent(Object target) throws WTException
	{
		try
		{
			// getConstructor finds only a public constructor. The event type carries over, and
			// only the target changes.
			return getClass().getConstructor(String.class, Object.class).newInstance(eventType, target);
		}
		catch (NoSuchMethodException e)
		{
			// A missing constructor means the event has no other form; it is not an error.
			return null;
		}
		catch (ReflectiveOperationException e)
		{
			// Other reflection failures, such as an abstract class or a constructor that throws,
			// become WTException.
			throw new WTException(e);
		}
	}

	public static String generateEventKey(String eventClassName, String eventType)
	{
		// The type comes before the class name: type "X" and class "a.B" give "X/a.B".
		return StandardKeyedEventDispatcher.generateEventKey(new String[] {eventType, eventClassName});
	}

	public static String generateEventKey(Class eventClass, String eventType)
	{
		return generateEventKey(eventClass.getName(), eventType);
	}

	public String toString()
	{
		return getClass().getName() + "[" + eventType + "]";
	}
}
