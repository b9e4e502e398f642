package wt.services;

import wt.events.KeyedEvent;

/**
 * An event of the manager service itself, such as ALL_SERVICES_STARTED.
 */
public class StandardManagerServiceEvent extends KeyedEvent
{
	private static final long serialVersionUID = 1L;

	public static final String ALL_SERVICES_STARTED = "ALL_SERVICES_STARTED";

	/**
	 * The event type becomes part of the key, so it should be one of the constants here, such as
	 * ALL_SERVICES_STARTED.
	 */
	public StandardManagerServiceEvent(String eventType)
	{
		super(eventType);
	}

	public static String generateEventKey(String eventType)
	{
		// The key is built from this class and the type, so it matches only events of this class
		// with that type.
		return KeyedEvent.generateEventKey(StandardManagerServiceEvent.class, eventType);
	}
}
