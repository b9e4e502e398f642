/*
 * Keeps one event key, with its name and type, and the listeners registered under it, which the
 * dispatcher walks on each dispatch.
 */
package wt.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners registered for one event key.
 */
public class KeyedEventBranch
{
	private final String key;
	private final String name;
	private final String type;
	/**
	 * A copy-on-write list lets a dispatch iterate while listeners are added or removed, without a
	 * ConcurrentModificationException.
	 */
	private final List<KeyedEventListener> listeners = new CopyOnWriteArrayList<KeyedEventListener>();

	public KeyedEventBranch(String key, String name, String type)
	{
		this.key = key;
		this.name = name;
		this.type = type;
	}

	public String getKey()
	{
		return key;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public void addListener(KeyedEventListener listener)
	{
		// Skips a listener that is already present by equals, so it is notified once per dispatch.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public boolean removeListener(KeyedEventListener listener)
	{
		return listeners.remove(listener);
	}

	public List<KeyedEventListener> getListeners()
	{
		return listeners;
	}

	public String toString()
	{
		return key + " (" + name + ", " + type + "): " + listeners.size() + " listener(s)";
	}
}
