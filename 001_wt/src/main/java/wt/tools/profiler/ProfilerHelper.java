package wt.tools.profiler;

import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;

import wt.method.MethodServer;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.services.ServiceFactory;
import wt.util.WTProperties;

/**
 * Access to the profiler service, and the separators of the profiling records: a record is its
 * value, RECORD_SEPARATOR and its tag (THREAD, KEY, COST, STACK, ...); the files the profiler saves
 * separate their fields with FIELD_SEPARATOR.
 */
public final class ProfilerHelper implements RemoteAccess
{
	public static final ProfilerService service = ServiceFactory.getService(ProfilerService.class);

	/**
	 * The ASCII record separator character, between a record's value and its tag.
	 */
	public static final Character RECORD_SEPARATOR = Character.valueOf('\u001e');

	/**
	 * Names written to saved files must not hold tabs, or they read back as extra fields.
	 */
	public static final String FIELD_SEPARATOR = "\t";

	private ProfilerHelper()
	{
	}

	/**
	 * The method servers that can be profiled, keyed "pid,name". There is no server manager to list
	 * them: this is the one method server at the "wt.method.rmi.port" setting on this host, or an
	 * empty map when it does not answer.
	 */
	public static HashMap getServerMap()
	{
		HashMap map = new HashMap();
		try
		{
			int port = WTProperties.getLocalProperties().getProperty(RemoteMethodServer.PORT_PROPERTY, RemoteMethodServer.DEFAULT_PORT);
			MethodServer server = (MethodServer) LocateRegistry.getRegistry(InetAddress.getLoopbackAddress().getHostName(), port)
					.lookup(RemoteMethodServer.BINDING_NAME);
			// The pid is asked of the default method server, which runs getServerPid below.
			Object pid = RemoteMethodServer.getDefault().invoke("getServerPid", ProfilerHelper.class.getName(), null, new Class[0], new Object[0]);
			// For example "4242,MethodServer".
			map.put(pid + ",MethodServer", server);
		}
		catch (Exception e)
		{
			// Any failure leaves the map empty, and the caller gets no exception.
			System.out.println("No method server answers: " + e);
		}
		return map;
	}

	/** Runs in the method server: its process id. */
	public static String getServerPid()
	{
		return String.valueOf(ProcessHandle.current().pid());
	}
}
