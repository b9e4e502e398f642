package wt.events;

/**
 * A KeyedEventListener whose notify methods do nothing; a subclass overrides the ones it handles.
 */
public class KeyedEventListenerAdapter implements KeyedEventListener
{
	public void notifyEvent(Object event)
	{
	}

	/**
	 * Doing nothing here means the operation is never vetoed.
	 */
	public void notifyVetoableEvent(Object event) throws Exception
	{
	}

	public void notifyMultiObjectEvent(Object event)
	{
	}

	public void notifyVetoableMultiObjectEvent(Object event) throws Exception
	{
	}
}
