package wt.events.eventNotificationDelegates;

import java.io.Serializable;
import java.sql.Timestamp;

import wt.events.KeyedEvent;
import wt.fc.Persistable;

/**
 * What the notification service is told of an object event: the event, its target object and
 * when it happened.
 */
public class StandardEventNotificationDelegate implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Which attributes of the delegate are set from the event when it is built.
	 */
	public enum DelegateInitializeOperation
	{
		/** The event type, key and time, the target and its description. */
		SET_ALL_ATTRS
	}

	private final Persistable target;
	private String eventType;
	private String eventKey;
	private Timestamp eventTime;
	private String targetDescription;

	public StandardEventNotificationDelegate(KeyedEvent event, Persistable target, DelegateInitializeOperation operation)
	{
		this.target = target;
		// With any other operation, or null, only the target is kept; type, key, time and
		// description stay null.
		if (operation == DelegateInitializeOperation.SET_ALL_ATTRS)
		{
			eventType = event.getEventType();
			eventKey = event.getEventKey();
			// This is when the delegate is built, not a time carried by the event.
			eventTime = new Timestamp(System.currentTimeMillis());
			// String.valueOf gives "null" for a null target instead of throwing.
			targetDescription = String.valueOf(target);
		}
	}

	public Persistable getTarget()
	{
		return target;
	}

	public String getEventType()
	{
		return eventType;
	}

	public String getEventKey()
	{
		return eventKey;
	}

	public Timestamp getEventTime()
	{
		return eventTime;
	}

	public String getTargetDescription()
	{
		return targetDescription;
	}
}
