package wt.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server manager of this VM: it holds the servers (e.g. master caches) it runs, by name.
 */
public final class ServerManagerImpl
{
	private static ServerManagerImpl localInstance;

	private final Map<String, Object> servers = new ConcurrentHashMap<String, Object>();

	private ServerManagerImpl()
	{
	}

	/**
	 * Returns the server manager of this VM.
	 *
	 * @throws IllegalStateException if this VM is not a server manager
	 */
	public static synchronized ServerManagerImpl getLocalInstance()
	{
		// This is checked on every call, so no instance is reachable while ServerFlag is false.
		if (!RemoteServerManager.ServerFlag)
			throw new IllegalStateException("This VM is not a server manager");
		if (localInstance == null)
			localInstance = new ServerManagerImpl();
		return localInstance;
	}

	public Object getServer(String name)
	{
		return servers.get(name);
	}

	public void addServer(String name, Object server)
	{
		// This replaces any server of that name. A null name or server throws
		// NullPointerException.
		servers.put(name, server);
	}
}
