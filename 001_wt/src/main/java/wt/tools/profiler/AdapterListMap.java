package wt.tools.profiler;

import java.util.LinkedHashMap;

/**
 * The profilable operations registered in this VM, each with the listener told when it is
 * switched on or off (null for none). Keys sent by a client are matched to the registered ones by
 * equality, so the registered instances are the ones switched.
 */
public class AdapterListMap extends LinkedHashMap<ProfilingKey, ProfilingListener>
{
	private static final long serialVersionUID = 1L;

	private static final AdapterListMap INSTANCE = new AdapterListMap();

	/**
	 * Runs once when the class loads, so SQL profiling is registered before any client asks.
	 */
	static
	{
		// the datastore's SQL operations can always be profiled
		INSTANCE.regProfOperation(wt.fc.profiling.SQLProfilingKey.getInstance(), null);
	}

	public static AdapterListMap getInstance()
	{
		return INSTANCE;
	}

	/** Registers the operation; a registered one keeps its instance, and a listener given replaces its listener. */
	public synchronized void regProfOperation(ProfilingKey key, ProfilingListener listener)
	{
		// A key that is already registered, given with no listener, is left as it is, so
		// registering it again does not drop its listener.
		if (!containsKey(key) || listener != null)
			put(registered(key), listener);
	}

	/** Switches on the operations of the array selected by the user; returns how many. */
	public synchronized int enableAdapters(ProfilingKey[] keys)
	{
		int count = 0;
		for (int i = 0; keys != null && i < keys.length; i++)
		{
			// Adapters not enabled in the GUI are skipped and not counted.
			if (keys[i] instanceof ProfilingKeyAdapter && !((ProfilingKeyAdapter) keys[i]).optEnabledInGUI())
				continue;
			if (set(keys[i], true))
				count++;
		}
		return count;
	}

	/** Switches off the operations of the array; returns how many. */
	public synchronized int disableAdapters(ProfilingKey[] keys)
	{
		int count = 0;
		for (int i = 0; keys != null && i < keys.length; i++)
			if (set(keys[i], false))
				count++;
		return count;
	}

	private boolean set(ProfilingKey key, boolean enabled)
	{
		// Unregistered or null keys change nothing and are not counted.
		if (key == null || !containsKey(key))
			return false;
		// Switches the registered instance, not the key passed in, which may only be an equal
		// copy.
		ProfilingKey own = registered(key);
		own.setEnabled(enabled);
		ProfilingListener listener = get(own);
		if (listener != null)
			listener.profilingChanged(own, enabled);
		return true;
	}

	private ProfilingKey registered(ProfilingKey key)
	{
		// Linear search for the stored key equal to the given one. An unregistered key is returned
		// itself.
		for (ProfilingKey own : keySet())
			if (own.equals(key))
				return own;
		return key;
	}
}
