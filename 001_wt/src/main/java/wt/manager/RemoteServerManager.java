package wt.manager;

/**
 * Access to the server manager, the process that watches the method servers.
 */
public final class RemoteServerManager
{
	/** True in a server manager VM; this build has no server manager, so it stays false. */
	public static boolean ServerFlag = false;

	private RemoteServerManager()
	{
	}
}
