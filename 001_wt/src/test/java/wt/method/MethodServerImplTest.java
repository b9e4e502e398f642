/*
 * Runs a method server inside the test VM on a free port and checks it from three sides: its
 * services start, calls made by client programs launched as separate VMs execute here, and a class
 * that is not a remote one is refused without being loaded. The static counters are how the test
 * proves where code ran, because the client VMs hold counters of their own. The class also checks
 * that freeing the last XA connection ends its database session, and that two equal WrappedDates
 * hash alike. The server must be started before any test and stopped after the last one.
 */
package wt.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.pom.WTConnection;
import wt.pom.concurrent.XAConnectionPOMHandler;
import wt.pom.concurrent.XATransactionMonitor;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.util.WTProperties;
import wt.util.WrappedDate;

/**
 * Starts the method server in this VM, with the services of wt.properties, and calls it from a
 * client in another VM.
 */
public class MethodServerImplTest
{
	/**
	 * Shared by every test; started once in startServer and stopped in stopServer.
	 */
	private static MethodServerImpl server;
	/**
	 * Port picked in startServer and handed to each client VM by runClient.
	 */
	private static int port;

	/** Calls of Echo.echo made in this VM. */
	static final AtomicInteger ECHO_CALLS = new AtomicInteger();

	/** Initializations of Plain in this VM. */
	static final AtomicInteger PLAIN_LOADS = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the OS pick a free port. The socket closes at the end of the block, so the
		// server can bind that port right after.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// The port must be set before reset and construction, so the server reads the new value
		// rather than one cached earlier.
		System.setProperty(RemoteMethodServer.PORT_PROPERTY, String.valueOf(port));
		WTProperties.reset();
		server = new MethodServerImpl();
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		if (server != null)
			server.stop();
		// Stopping must also clear the ready flag that serverStartsWithItsServices saw set.
		assertFalse(MethodServerImpl.isReady());
	}

	@Test
	public void serverStartsWithItsServices()
	{
		assertTrue(MethodServerImpl.isReady());
		assertTrue(RemoteMethodServer.ServerFlag);
		ManagerService services = ManagerServiceFactory.getDefault();
		assertNotNull(services);
		assertTrue(services.isStarted());
	}

	@Test
	public void remoteCallFromAnotherVmRunsInTheServer() throws Exception
	{
		// The client prints one tagged line per call, and the asserts below search the merged
		// output for those tags.
		String output = runClient(Client.class);
		assertTrue(output, output.contains("RESULT: echo hello for tester in server"));
		assertTrue(output, output.contains("EXCEPTION: java.lang.IllegalArgumentException: no hullo"));
		// Both echo calls count here, including the one that threw, because echo increments before
		// it checks its argument. A total of 2 therefore shows that each call ran in this VM and
		// not in the client's.
		assertEquals(2, ECHO_CALLS.get());
		assertTrue(output, output.contains("PROTECTED: false"));
		assertTrue(output, output.contains("MISSING: java.lang.NoSuchMethodException"));
	}

	@Test
	public void aCallNamingAClassThatIsNoRemoteOneIsRefusedUntouched() throws Exception
	{
		String output = runClient(ProxyClient.class);
		assertTrue(output, output.contains("PROXY: wt.method.MethodServerException: " + Plain.class.getName() + " is not a remote interface"));
		assertTrue(output, output.contains("CLASS: wt.method.MethodServerException: " + Plain.class.getName() + " does not implement"));
		// Plain's static initializer was never run in this VM, so the server refused both calls
		// without loading the class. Plain.class in the messages above does not initialize it.
		assertEquals(0, PLAIN_LOADS.get());
	}

	@Test
	public void freeingTheLastXAConnectionEndsItsDatabaseSession() throws Exception
	{
		// This context supplies the second connection, used to watch the XA connection's session
		// from outside.
		MethodContext mc = new MethodContext(null, null);
		try
		{
			XAConnectionPOMHandler handler = new XAConnectionPOMHandler(null, new XATransactionMonitor(1, null, WTConnection.newTransactionManager()));
			WTConnection xa = handler.getConnection();
			int pid;
			// The database process id of the XA connection's session is read before freeing, since
			// it cannot be asked once the connection is gone.
			try (ResultSet rs = xa.getConnection().createStatement().executeQuery("SELECT pg_backend_pid()"))
			{
				rs.next();
				pid = rs.getInt(1);
			}
			handler.freeConnection(xa);
			Connection c = ((WTConnection) mc.getConnection()).getConnection();
			// Starting at 1 makes the loop poll at least once. It stops at zero or after 50 polls
			// of 100 ms, so it waits about 5 s at most.
			int open = 1;
			try (PreparedStatement sessions = c.prepareStatement("SELECT count(*) FROM pg_stat_activity WHERE pid = ?"))
			{
				sessions.setInt(1, pid);
				// the session ends a moment after the connection is closed
				for (int i = 0; i < 50 && open > 0; i++)
				{
					Thread.sleep(100);
					try (ResultSet rs = sessions.executeQuery())
					{
						rs.next();
						open = rs.getInt(1);
					}
				}
			}
			assertEquals(0, open);
		}
		finally
		{
			// Unregisters the context even when an assertion fails, so later tests do not inherit
			// it.
			mc.unregister();
		}
	}

	/** Runs the main of the class in a client VM and returns what it printed. */
	private static String runClient(Class main) throws Exception
	{
		// The surefire class path is preferred when present; otherwise the VM's own path is used,
		// so the client can load this test's nested classes.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(classPath);
		command.add("-D" + RemoteMethodServer.PORT_PROPERTY + "=" + port);
		command.add("-Dwt.user=tester");
		command.add(main.getName());
		// Error output is merged into standard output, so a client stack trace shows up in the
		// assertion messages.
		Process client = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waiting, so a client that fills the pipe cannot block.
		// This means the 60 s limit only starts once the client has closed its output.
		String output = read(client.getInputStream());
		assertTrue("client did not finish", client.waitFor(60, TimeUnit.SECONDS));
		assertEquals(output, 0, client.exitValue());
		return output;
	}

	@Test
	public void aWrappedDateHashesAsTheDatesItEquals()
	{
		// 10 h in milliseconds: 10 × 3600 × 1000 = 36,000,000.
		long tenOClock = 10 * 3600 * 1000L;
		WrappedDate day = new WrappedDate(tenOClock);
		// Built at time 0 and then moved with setTime, so the hash must follow the time set later
		// and not the one given at construction.
		WrappedDate set = new WrappedDate(0);
		set.setTime(tenOClock);
		assertTrue(day.equals(set));
		assertEquals(day.hashCode(), set.hashCode());
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies until read returns -1 at end of stream. The bytes are decoded with the platform's
		// default charset.
		for (int n = in.read(buf); n >= 0; n = in.read(buf))
			out.write(buf, 0, n);
		return out.toString();
	}

	/**
	 * The class whose method the client invokes in the server.
	 */
	public static class Echo implements RemoteAccess
	{
		public static String echo(String text)
		{
			// Counted before the argument check, so the refused call counts too.
			ECHO_CALLS.incrementAndGet();
			if (!"hello".equals(text))
				throw new IllegalArgumentException("no " + text);
			MethodContext mc = MethodContext.getContext();
			// The user name comes from the method context. That is "tester", set by the client's
			// -Dwt.user, and ServerFlag tells which VM ran the call.
			return "echo " + text + " for " + mc.getUserName() + (RemoteMethodServer.ServerFlag ? " in server" : " in client");
		}
	}

	/**
	 * The command line client, run in its own VM.
	 */
	public static class Client
	{
		public static void main(String[] args) throws Exception
		{
			RemoteMethodServer rms = RemoteMethodServer.getDefault();
			Class[] types = {String.class};
			// The method is named by class name with a null target, so the static echo is called.
			System.out.println("RESULT: " + rms.invoke("echo", Echo.class.getName(), null, types, new Object[] {"hello"}));
			try
			{
				rms.invoke("echo", Echo.class.getName(), null, types, new Object[] {"hullo"});
			}
			catch (InvocationTargetException e)
			{
				// The server's exception arrives wrapped, and its target is the
				// IllegalArgumentException that echo threw.
				System.out.println("EXCEPTION: " + e.getTargetException());
			}
			String validator = "wt.vc.wip.NonLatestCheckoutValidator";
			// Calls a method of a class the client names only as a string. The test expects the
			// printed result "false".
			System.out.println("PROTECTED: " + rms.invoke("_isOverrideNonLatestCheckoutEnabled", validator, null, new Class[0], new Object[0]));
			try
			{
				rms.invoke("_noSuchMethod", validator, null, new Class[0], new Object[0]);
			}
			catch (InvocationTargetException e)
			{
				// A method the class does not have comes back as a NoSuchMethodException wrapped
				// the same way.
				System.out.println("MISSING: " + e.getTargetException());
			}
		}
	}

	/**
	 * A class that is no remote interface.
	 */
	public static class Plain
	{
		static
		{
			// Runs only when the class is initialized, so PLAIN_LOADS shows whether this VM ever
			// loaded Plain for use.
			PLAIN_LOADS.incrementAndGet();
		}

		static String plain()
		{
			return "plain";
		}
	}

	/**
	 * A stand-in that names Plain as the interface of the object it stands for.
	 */
	public static class PlainProxy implements RemoteAccessProxy, Serializable
	{
		public Object getInvocationTarget()
		{
			// No target object; the server has only the interface name below to go on.
			return null;
		}

		public String getRemoteInterfaceName()
		{
			return Plain.class.getName();
		}
	}

	/**
	 * The command line client that calls Plain through the stand-in and by its name, run in its own VM.
	 */
	public static class ProxyClient
	{
		public static void main(String[] args) throws Exception
		{
			try
			{
				// No class name is given, so the call is routed by the proxy's remote interface
				// name, which names Plain.
				System.out.println("PROXY: " + RemoteMethodServer.getDefault().invoke("plain", null, new PlainProxy(), new Class[0], new Object[0]));
			}
			catch (InvocationTargetException e)
			{
				System.out.println("PROXY: " + e.getTargetException());
			}
			try
			{
				// Names Plain directly. The server refuses it because Plain does not implement the
				// remote interface.
				System.out.println("CLASS: " + RemoteMethodServer.getDefault().invoke("plain", Plain.class.getName(), null, new Class[0], new Object[0]));
			}
			catch (InvocationTargetException e)
			{
				System.out.println("CLASS: " + e.getTargetException());
			}
		}
	}
}
