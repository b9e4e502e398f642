package wt.events;

/**
 * Receives the events dispatched to the branches it listens on.
 */
public interface KeyedEventListener
{
	/**
	 * dispatchEvent passes the event itself; dispatchMultiObjectEvent passes each of its
	 * single-object events.
	 */
	public void notifyEvent(Object event);

	/**
	 * An exception thrown here vetoes the operation that dispatched the event.
	 */
	public void notifyVetoableEvent(Object event) throws Exception;

	public void notifyMultiObjectEvent(Object event);

	public void notifyVetoableMultiObjectEvent(Object event) throws Exception;
}
