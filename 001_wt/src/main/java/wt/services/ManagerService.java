package wt.services;

import wt.events.KeyedEventBranch;
import wt.events.KeyedEventListener;
import wt.util.WTException;

/**
 * The manager of the managers: looks them up, starts and stops them, and dispatches the events
 * between them.
 */
public interface ManagerService extends Manager
{
	public Manager getManager(Class c);

	public Manager getManager(Class c, Object context);

	public boolean hasManager(Class c);

	public boolean hasManager(Class c, Object context);

	public KeyedEventBranch addEventBranch(String key, String name, String type) throws IllegalArgumentException;

	public void addEventListener(KeyedEventListener listener, String key);

	public void dispatchEvent(Object event, String key);

	/**
	 * Unlike dispatchEvent, this can throw WTException, so callers must handle a refused event.
	 */
	public void dispatchVetoableEvent(Object event, String key) throws WTException;

	public void dispatchVetoableMultiObjectEvent(Object event, String key) throws WTException;
}
