package wt.util.jmx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/**
 * The administration tools Which and GetClusterStacks, run against the JMX agent of the method
 * server (wt.manager.jmx.StandardJmxAgentService).
 */
public class JmxToolsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	@Test
	public void whichFindsAResourceInTheServerManagers() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, Which.class, "-cluster", "wt.properties");
		assertTrue(output, output.matches("(?s).*Server Manager: .*\\nURL: \\S*/wt\\.properties\\n  Last Modified: .*\\n  Size: [1-9].*"));
		assertFalse(output, output.contains("Local Info"));
	}

	@Test
	public void getClusterStacksPrintsTheMethodServersThreads() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, GetClusterStacks.class);
		int methodServers = output.indexOf("Method Server Stack Traces");
		assertTrue(output, methodServers > 0);
		assertTrue(output, output.indexOf("Method Server: MethodServer@", methodServers) > 0);
		assertTrue(output, output.indexOf("at app//wt.manager.jmx.MethodServerMProxy.getAttributesFromAllClusterMethodServers", methodServers) > 0);
	}
}
