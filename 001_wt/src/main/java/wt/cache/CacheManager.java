package wt.cache;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.manager.RemoteServerManager;
import wt.method.RemoteMethodServer;

/**
 * Base class of the server caches. This VM holds the master copy of each cache: put and remove
 * update it and then notify the subclass through the protected putEntry/removeEntry hooks, which
 * keep any local copy the subclass has.
 */
public abstract class CacheManager implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Scope of an update: this VM only. */
	public static final int LOCAL_SCOPE = 0;

	/**
	 * ConcurrentHashMap takes no null keys or values, so get or put with a null key throws
	 * NullPointerException.
	 */
	private final Map<Object, Object> entries;

	protected CacheManager() throws RemoteException
	{
		// getDefaultSize runs inside this constructor, before a subclass's fields are set, so an
		// override must not depend on them.
		entries = new ConcurrentHashMap<Object, Object>(Math.max(16, getDefaultSize()));
	}

	/**
	 * Returns the expected number of entries.
	 */
	/** The name of the cache: its class name. */
	public String getDefaultName()
	{
		return getClass().getName();
	}

	public int getDefaultSize()
	{
		return 100;
	}

	/**
	 * Returns whether this is the master copy of the cache; always so in this VM.
	 */
	public boolean isMasterCache()
	{
		return true;
	}

	/**
	 * Returns whether this VM holds the master copy of the caches; the method server does, as
	 * there is no server manager.
	 */
	public static boolean isMaster()
	{
		return true;
	}

	public Object get(Object key)
	{
		return entries.get(key);
	}

	/** The keys of the entries held. */
	public java.util.Iterator getKeys()
	{
		// The iterator is weakly consistent: concurrent updates do not make it throw.
		return entries.keySet().iterator();
	}

	public Object getEntry(Object key)
	{
		return get(key);
	}

	public void put(Object key, Object value)
	{
		putEntry(key, value, LOCAL_SCOPE);
	}

	public void putEntry(Object key, Object value, int scope)
	{
		// A null value removes the entry (the map takes no null values)
		if (value == null)
			entries.remove(key);
		else
			entries.put(key, value);
		// The map is updated before the hook runs, so the hook sees the new state.
		putEntry(key, value);
	}

	/**
	 * Called after an entry was put in the master cache; subclasses update their local copy.
	 */
	protected void putEntry(Object key, Object value)
	{
	}

	/**
	 * Called when the entry is dropped for want of room; the subclass drops what it keeps for it.
	 */
	protected void overflow(Object key, Object value)
	{
		// Dropping the entry here keeps this map in step with a subclass's bounded copy.
		entries.remove(key);
	}

	public void remove(Object key)
	{
		removeEntry(key, LOCAL_SCOPE);
	}

	/**
	 * A null key clears the whole map and passes null on to the hook.
	 */
	public void removeEntry(Object key, int scope)
	{
		// A null key removes all entries
		if (key == null)
			entries.clear();
		else
			entries.remove(key);
		removeEntry(key);
	}

	public void removeEntries(Object[] keys, int scope)
	{
		// A null element among the keys clears everything; a null array throws
		// NullPointerException.
		for (int i = 0; i < keys.length; i++)
			removeEntry(keys[i], scope);
	}

	/**
	 * Called after an entry was removed from the master cache; a null key means all entries.
	 */
	protected void removeEntry(Object key)
	{
	}

	/**
	 * Checks that the cache is read in a server VM (method server or server manager).
	 *
	 * @throws SecurityException elsewhere
	 */
	protected void checkAccess()
	{
		// Throws unless at least one of the two server flags is set.
		if (!RemoteMethodServer.ServerFlag && !RemoteServerManager.ServerFlag)
			throw new SecurityException(getClass().getName() + " is only accessible in a server");
	}

	/**
	 * Empties the cache.
	 */
	public void reset() throws RemoteException
	{
		// The map is cleared first; the hook then gets null, meaning all entries.
		entries.clear();
		removeEntry(null);
	}
}
