/*
 * Runs administration tools inside the method server through TestServer.run as wcadmin and matches
 * the text they print. Other tests drive classes directly: profiler frame equality, the masking in
 * PropertiesEditor, the properties manager's change notifications through the platform MBean
 * server, and an export and import of a scratch table. Tests that change system properties or
 * files restore them in finally blocks and reset WTProperties, so later tests see the old values
 * again.
 */
package wt.util.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.jmx.core.MBeanRegistry;
import wt.dataservice.DataServiceFactory;
import wt.method.TestServer;
import wt.pds.StandardDataSource;
import wt.tools.profiler.ProfilerFrame;
import wt.tools.profiler.WindchillProfilerMBeanImpl;
import wt.util.WTProperties;

/**
 * The administration tools Which, GetClusterStacks, RunScript and the profiler's registration,
 * run against the JMX agent of the method server (wt.manager.jmx.StandardJmxAgentService).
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
		// -cluster makes Which ask the server managers for the resource instead of looking
		// locally.
		String output = TestServer.run(0, "wcadmin", null, Which.class, "-cluster", "wt.properties");
		// (?s) lets .* cross lines. The pattern needs a URL ending in /wt.properties and a size
		// starting with a nonzero digit.
		assertTrue(output, output.matches("(?s).*Server Manager: .*\\nURL: \\S*/wt\\.properties\\n  Last Modified: .*\\n  Size: [1-9].*"));
		assertFalse(output, output.contains("Local Info"));
	}

	@Test
	public void getClusterStacksPrintsTheMethodServersThreads() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, GetClusterStacks.class);
		// The later searches start from this heading, so the server entries and frames must appear
		// below it.
		int methodServers = output.indexOf("Method Server Stack Traces");
		assertTrue(output, methodServers > 0);
		assertTrue(output, output.indexOf("Method Server: MethodServer@", methodServers) > 0);
		// The frame is the proxy call that gathers attributes from all cluster method servers,
		// found among the dumped stacks.
		assertTrue(output, output.indexOf("at app//wt.manager.jmx.MethodServerMProxy.getAttributesFromAllClusterMethodServers", methodServers) > 0);
	}

	@Test
	public void runScriptRunsJavaScriptWithItsArguments() throws Exception
	{
		File script = File.createTempFile("sum", ".js");
		try
		{
			// Adds the script arguments as numbers and prints the total, so the arguments 1, 2 and
			// 3 give "sum=6".
			Files.writeString(script.toPath(), "var sum = 0; for (var i = 0; i < scriptArgs.length; i++) sum += Number(scriptArgs[i]); print('sum=' + sum);\n");
			String output = TestServer.run(0, "wcadmin", null, RunScript.class, script.getPath(), "-args", "1", "2", "3");
			assertTrue(output, output.contains("sum=6"));
		}
		finally
		{
			script.delete();
		}
	}

	@Test
	public void theProfilerRegistrationAddsItsMBeanToTheMethodServer() throws Exception
	{
		// The JMX RMI service URL of the server manager, on the port that the wt.manager.jmx.port
		// system property names.
		String url = "service:jmx:rmi:///jndi/rmi://localhost:" + System.getProperty("wt.manager.jmx.port") + "/jmxrmi";
		TestServer.run(0, "wcadmin", null, WindchillProfilerMBeanImpl.class, "msurl=" + url, "smuser=wcadmin", "smpassword=wcadmin");
		// The check looks in this VM's platform MBean server, under the registry's domain.
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(MBeanRegistry.DOMAIN + ":wt.subsystem=WindchillProfiler")));
	}

	@Test
	public void profilerFramesWithoutAProfilingKeyCompareByTheirStack()
	{
		// Frames built from only a stack string are equal when the strings are equal, and unequal
		// when they differ.
		assertEquals(new ProfilerFrame("wt.Some.call"), new ProfilerFrame("wt.Some.call"));
		assertFalse(new ProfilerFrame("wt.Some.call").equals(new ProfilerFrame("wt.Other.call")));
	}

	@Test
	public void aSecuredPropertyIsMaskedWhateverItsSeparator() throws Exception
	{
		PropertiesEditor editor = PropertiesEditor.newPropertiesEditor(new File("secured.properties"));
		// A PropertiesManager is registered for the test and deregistered in finally.
		editor.register(new PropertiesManager());
		try
		{
			// The four forms are '=', '=' with spaces around it, ':', and plain whitespace. In
			// each one the value must be masked.
			for (String line : new String[] { "wt.pom.dbPassword=s3cret", "  wt.pom.dbPassword = s3cret", "wt.pom.dbPassword:s3cret", "wt.pom.dbPassword s3cret" })
				assertFalse(line, editor.securePropertyLine(line).contains("s3cret"));
		}
		finally
		{
			editor.deregister();
		}
	}

	@Test
	public void appliedChangesAreNotifiedWithTheOldValue() throws Exception
	{
		// A temporary wt.home whose codebase/wt.properties and site.xconf both hold vg.prop=old.
		File home = Files.createTempDirectory("wthome").toFile();
		File props = new File(home, "codebase/wt.properties");
		props.getParentFile().mkdirs();
		Files.writeString(props.toPath(), "vg.prop=old\n");
		Files.writeString(new File(home, "site.xconf").toPath(), "<Configuration><Property name=\"vg.prop\" value=\"old\"/></Configuration>");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName manager = new ObjectName(MBeanRegistry.DOMAIN + ":wt.subsystem=PropertiesManager");
		ObjectName editor = new ObjectName(MBeanRegistry.DOMAIN + ":wt.subsystem=PropertiesManager,pfc-1=codebase,pfc-2=wt.properties");
		List<Notification> sent = new ArrayList<Notification>();
		NotificationListener listener = (n, handback) -> sent.add(n);
		String wtHome = System.getProperty("wt.home");
		// The previous wt.home is kept and restored in finally; reset makes the properties code
		// see the temporary home.
		System.setProperty("wt.home", home.getPath());
		WTProperties.reset();
		try
		{
			// Refreshing builds the editor MBean for the temporary codebase/wt.properties; its
			// name carries the two path parts as pfc keys.
			server.invoke(manager, "refreshPropertiesEditors", null, null);
			// Subscribed only after the refresh, so the first notification collected comes from
			// applying the change.
			server.addNotificationListener(manager, listener, null, null);
			// setProperty only stages the change; applyPendingChanges writes it to the file and
			// sends the notification.
			server.invoke(editor, "setProperty", new Object[] { "vg.prop", "new" }, new String[] { String.class.getName(), String.class.getName() });
			server.invoke(editor, "applyPendingChanges", null, null);
			server.removeNotificationListener(manager, listener);
			assertTrue(Files.readString(props.toPath()).contains("vg.prop=new"));
			// The notification's user data holds an array of changes; the first entry carries both
			// the old and the new value.
			CompositeData change = ((CompositeData[]) ((CompositeData) sent.get(0).getUserData()).get("propertyChangesAsOpenData"))[0];
			assertEquals("old", change.get("origPropertyValue"));
			assertEquals("new", change.get("newPropertyValue"));
		}
		finally
		{
			if (wtHome == null)
				System.clearProperty("wt.home");
			else
				System.setProperty("wt.home", wtHome);
			WTProperties.reset();
			FileUtils.deleteDirectory(home);
		}
	}

	@Test
	public void importPerfTablesWithoutTransactionKeepsTheRows() throws Exception
	{
		File file = File.createTempFile("perf", ".bin");
		try (Connection con = ((StandardDataSource) DataServiceFactory.getDefault().get(DataSource.class)).getConnection();
				Statement st = con.createStatement())
		{
			// Autocommit, so each row and each delete is committed at once and the tool's own
			// connection sees them.
			con.setAutoCommit(true);
			st.execute("create table JmxNotifications (le_timestamp timestamp, notiftype varchar(200), message varchar(2000))");
			try
			{
				st.execute("insert into JmxNotifications values (now(), 'note', 'hello')");
				// The rows are exported to the file, then deleted, so any row found afterwards
				// must come from the import.
				ExportPerfTables.exportTables(file, Arrays.asList("JmxNotifications"), con, null, null);
				st.execute("delete from JmxNotifications");
				// Imported by the tool in the method server with -noTrx.
				TestServer.run(0, "wcadmin", null, ImportPerfTables.class, "-noTrx", file.getPath());
				try (ResultSet rs = st.executeQuery("select message from JmxNotifications"))
				{
					assertTrue(rs.next());
					assertEquals("hello", rs.getString(1));
				}
			}
			finally
			{
				// Dropped in finally, so a failed run leaves no table behind to break the create
				// statement the next time.
				st.execute("drop table JmxNotifications");
			}
		}
		finally
		{
			file.delete();
		}
	}
}
