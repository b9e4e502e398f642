package wt.session;

import java.rmi.RemoteException;
import java.util.Map;

import wt.cache.CacheManager;

/**
 * The registered session contexts, by session id.
 */
class SessionCache extends CacheManager
{
	private static final long serialVersionUID = 1L;

	SessionCache() throws RemoteException
	{
		super();
	}

	/**
	 * Writes a value of a session into its cached copy; a null value removes the key. Nothing is
	 * done when the cached copy already holds it (as when it is the session that changed).
	 */
	void update(String sessionId, Object key, Object value)
	{
		// Nothing happens when the session is not cached or its cached value is not a Map.
		Object cached = get(sessionId);
		if (!(cached instanceof Map))
			return;
		Map session = (Map) cached;
		// Null removes the key. A value equal to the cached one is not written again.
		if (value == null)
		{
			if (session.containsKey(key))
				session.remove(key);
		}
		else if (!value.equals(session.get(key)))
			session.put(key, value);
	}
}
