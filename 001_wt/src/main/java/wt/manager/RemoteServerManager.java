package wt.manager;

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
}
