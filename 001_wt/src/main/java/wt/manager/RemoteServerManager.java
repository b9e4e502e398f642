package wt.manager;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Vector;

import wt.method.RemoteMethodServer;

/**
 * Access to the server manager, the process that watches the method servers.
 */
public final class RemoteServerManager
{
	/** True in a server manager VM; this build has no server manager, so it stays false. */
	public static boolean ServerFlag = false;

	private static final RemoteServerManager DEFAULT = new RemoteServerManager();

	private RemoteServerManager()
	{
	}

	/**
	 * The server manager of this host. It stands in for the missing server manager: the method
	 * servers it stands for are the one reached through RemoteMethodServer.
	 */
	public static RemoteServerManager getDefault()
	{
		return DEFAULT;
	}

	/**
	 * The server manager of the installation whose code base is given. This build knows one
	 * installation, the local one, so it is the default server manager.
	 */
	public static RemoteServerManager getInstance(URL codebase)
	{
		// The code base is ignored, so every URL gives the same instance.
		return DEFAULT;
	}

	/**
	 * Checks that the server manager answers; the stand-in answers while its method server does.
	 */
	public String ping() throws RemoteException
	{
		return RemoteMethodServer.ping();
	}

	/**
	 * The servers of the given name that this server manager runs: for "MethodServer", the one
	 * local method server.
	 */
	public Vector getAllServers(String serverName)
	{
		Vector servers = new Vector();
		// Any other name, null included, gives an empty Vector.
		if ("MethodServer".equals(serverName))
			servers.addElement(new LocalMethodServer());
		return servers;
	}

	/**
	 * Stops the server manager; the stand-in stops the method servers it stands for.
	 */
	public void stop() throws RemoteException
	{
		Vector servers = getAllServers("MethodServer");
		for (int i = 0; i < servers.size(); i++)
			((ManagedServer) servers.elementAt(i)).stop();
	}
}
