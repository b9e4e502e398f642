package wt.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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
	private static MethodServerImpl server;
	private static int port;

	/** Calls of Echo.echo made in this VM. */
	static final AtomicInteger ECHO_CALLS = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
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
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(classPath);
		command.add("-D" + RemoteMethodServer.PORT_PROPERTY + "=" + port);
		command.add("-Dwt.user=tester");
		command.add(Client.class.getName());
		Process client = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = read(client.getInputStream());
		assertTrue("client did not finish", client.waitFor(60, TimeUnit.SECONDS));
		assertEquals(output, 0, client.exitValue());
		assertTrue(output, output.contains("RESULT: echo hello for tester in server"));
		assertTrue(output, output.contains("EXCEPTION: java.lang.IllegalArgumentException: no hullo"));
		assertEquals(2, ECHO_CALLS.get());
		assertTrue(output, output.contains("PROTECTED: false"));
		assertTrue(output, output.contains("MISSING: java.lang.NoSuchMethodException"));
	}

	@Test
	public void aWrappedDateHashesAsTheDatesItEquals()
	{
		long tenOClock = 10 * 3600 * 1000L;
		WrappedDate day = new WrappedDate(tenOClock);
		WrappedDate set = new WrappedDate(0);
		set.setTime(tenOClock);
		assertTrue(day.equals(set));
		assertEquals(day.hashCode(), set.hashCode());
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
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
			ECHO_CALLS.incrementAndGet();
			if (!"hello".equals(text))
				throw new IllegalArgumentException("no " + text);
			MethodContext mc = MethodContext.getContext();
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
			System.out.println("RESULT: " + rms.invoke("echo", Echo.class.getName(), null, types, new Object[] {"hello"}));
			try
			{
				rms.invoke("echo", Echo.class.getName(), null, types, new Object[] {"hullo"});
			}
			catch (InvocationTargetException e)
			{
				System.out.println("EXCEPTION: " + e.getTargetException());
			}
			String validator = "wt.vc.wip.NonLatestCheckoutValidator";
			System.out.println("PROTECTED: " + rms.invoke("_isOverrideNonLatestCheckoutEnabled", validator, null, new Class[0], new Object[0]));
			try
			{
				rms.invoke("_noSuchMethod", validator, null, new Class[0], new Object[0]);
			}
			catch (InvocationTargetException e)
			{
				System.out.println("MISSING: " + e.getTargetException());
			}
		}
	}
}
