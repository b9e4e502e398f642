package wt.method.jmx;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * The method server of this VM as the server manager names it.
 */
public final class MethodServer
{
	private MethodServer()
	{
	}

	/** "MethodServer@host:pid", the name of this method server among those of its server manager. */
	public static String getStaticDisplayName()
	{
		String host;
		try
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (java.io.IOException e)
		{
			// If the local host name cannot be resolved, the process id still tells this server
			// apart on the host.
			host = "localhost";
		}
		return "MethodServer@" + host + ":" + ManagementFactory.getRuntimeMXBean().getPid();
	}
}
