package wt.cache;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remote server of caches.
 */
public interface CacheServer extends Remote
{
	/**
	 * Returns normally if the server is alive.
	 */
	public void ping() throws RemoteException;
}
