package wt.method;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTProperties;

/**
 * Test support: the method server started in this VM with the services of wt.properties, on the
 * PostgreSQL database of db/db.properties (started by .ci/postgres), its RMI and JMX ports free ones,
 * and command-line tools run against it in other VMs, as a user runs them.
 */
public final class TestServer
{
	/** The port of the method server's JMX agent (wt.manager.jmx.StandardJmxAgentService). */
	private static final String JMX_PORT_PROPERTY = "wt.manager.jmx.port";

	/**
	 * Static state shared by every test class that uses TestServer in this VM. start and stop are
	 * synchronized on the class.
	 */
	private static MethodServerImpl server;
	private static int port;
	private static int jmxPort;

	private TestServer()
	{
	}

	/** Starts the method server. */
	public static synchronized void start() throws Exception
	{
		Properties db = new Properties();
		try (InputStream in = TestServer.class.getResourceAsStream("/db/db.properties"))
		{
			db.load(in);
		}
		// A system property of the same name overrides each key of db.properties. Keys absent from
		// the file are never read from system properties.
		for (String name : db.stringPropertyNames())
			db.setProperty(name, System.getProperty(name, db.getProperty(name)));
		String url = db.getProperty("wt.pom.jdbc.url") + "//" + db.getProperty("wt.pom.jdbc.host") + ":" + db.getProperty("wt.pom.jdbc.port") + "/"
				+ db.getProperty("wt.pom.jdbc.database");
		// One connection is opened and closed at once, so an unreachable database fails here with
		// a hint rather than during the server's start.
		try (Connection c = DriverManager.getConnection(url, db.getProperty("wt.pom.dbUser"), db.getProperty("wt.pom.dbPassword")))
		{
		}
		catch (Exception e)
		{
			fail("The database " + url + " is unreachable (start it with: bash .ci/postgres start): " + e);
		}
		// Two separate free ports, one for RMI and one for JMX. Each socket is closed before the
		// server binds the port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		try (ServerSocket s = new ServerSocket(0))
		{
			jmxPort = s.getLocalPort();
		}
		// Both ports are set before the server is made, and run() passes the same values to every
		// tool.
		System.setProperty(RemoteMethodServer.PORT_PROPERTY, String.valueOf(port));
		System.setProperty(JMX_PORT_PROPERTY, String.valueOf(jmxPort));
		WTProperties.reset();
		server = new MethodServerImpl();
		server.start();
	}

	/**
	 * Enters a method context in this VM for calls made as the administrator, as the server's own
	 * work does (a new session context, then SessionHelper.manager.setAdministrator); unregister
	 * it when done.
	 */
	public static MethodContext administratorContext() throws Exception
	{
		// The caller owns the returned context and must unregister it, as the tests do in finally.
		MethodContext context = new MethodContext(null, null);
		SessionContext.newContext();
		SessionHelper.manager.setAdministrator();
		return context;
	}

	/** Stops the method server. */
	public static synchronized void stop()
	{
		if (server != null)
			server.stop();
		// Cleared so that a later start() makes a fresh server. stop() without a started server
		// does nothing.
		server = null;
	}

	/**
	 * Runs a command-line tool in another VM against the server, as the user, with the lines given
	 * on its standard input and the database settings of this VM, and returns what it printed (standard output and error) once it ended
	 * with the exit value expected.
	 */
	public static String run(int exitValue, String user, String input, Class<?> tool, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.add("-D" + RemoteMethodServer.PORT_PROPERTY + "=" + port);
		command.add("-D" + JMX_PORT_PROPERTY + "=" + jmxPort);
		command.add("-Dwt.user=" + user);
		// Only wt.pom.* system properties are passed on. Values merged from db.properties stay in
		// the local Properties and are not passed.
		for (String name : System.getProperties().stringPropertyNames())
			if (name.startsWith("wt.pom."))
				command.add("-D" + name + "=" + System.getProperty(name));
		command.add(tool.getName());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Standard input is always closed, even with null input, so a tool that reads it sees end
		// of input instead of waiting.
		try (OutputStream stdin = process.getOutputStream())
		{
			if (input != null)
				stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buf = new byte[4096];
		// Output is read to its end before waitFor, so the tool cannot block on a full pipe.
		for (int n = in.read(buf); n >= 0; n = in.read(buf))
			out.write(buf, 0, n);
		assertTrue(tool.getName() + " did not finish", process.waitFor(120, TimeUnit.SECONDS));
		String output = out.toString(StandardCharsets.UTF_8);
		// The whole output goes into the failure, so a wrong exit value shows what the tool
		// printed.
		if (process.exitValue() != exitValue)
			fail(tool.getName() + " ended with " + process.exitValue() + ":\n" + output);
		return output;
	}
}
