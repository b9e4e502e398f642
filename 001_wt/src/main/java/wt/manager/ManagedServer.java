package wt.manager;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A server run by the server manager, which can be told to stop.
 */
public interface ManagedServer extends Remote
{
	/**
	 * RemoteServerManager.stop calls this on each server in turn, and a failure here ends that
	 * loop.
	 */
	public void stop() throws RemoteException;
}
