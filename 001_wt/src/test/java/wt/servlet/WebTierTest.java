package wt.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.enterprise.TemplateProcessorFactory;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.FolderHelper;
import wt.httpgw.HTTPRequest;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.replication.unit.WTUnit;
import wt.replication.unit.htmlGeneration.ExportStatusUnitProcessor;
import wt.util.WTProperties;
import wt.workflow.worklist.WfWorkListProcessor;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.transport.httptransport.HTTPPipeAdapter;

/**
 * The web application (src/main/webapp) in a servlet container of this VM, against the method
 * server: the system administration pages, the authentication bridge, the properties filter, the
 * forwarding of tunneled calls, the plug-in tag and the replication unit pages of the gateway,
 * each asked over HTTP as a client asks them.
 */
public class WebTierTest
{
	/**
	 * Started once for the whole class; the OS picks its port because the port is set to zero.
	 */
	private static Tomcat tomcat;
	/**
	 * A copy rather than the checkout itself, so that plugin.jsp can be added and Tomcat's work
	 * files written without touching src/main/webapp; stop deletes it.
	 */
	private static File webapp;
	private static String base;

	@BeforeClass
	public static void start() throws Exception
	{
		// the templates of the pages, in the checkout's codebase folder
		System.setProperty("wt.codebase.location", "../codebase");
		// The method server is started first, because the pages call into it while they answer.
		TestServer.start();
		webapp = Files.createTempDirectory("webapp").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
		// A one-line page that uses the plug-in tag with fixed attributes, for the plug-in tag
		// test.
		Files.writeString(new File(webapp, "plugin.jsp").toPath(), "<%@ taglib uri=\"/wt/taglib/util\" prefix=\"p\" %>"
				+ "<p:plugin code=\"test.Viewer\" width=\"300\" height=\"200\" checkerApplet=\"false\"/>");
		tomcat = new Tomcat();
		// Keeps Tomcat's base directory inside the temporary copy, so deleting the copy in stop
		// removes it as well.
		tomcat.setBaseDir(new File(webapp, "WEB-INF/tomcat").getPath());
		// Port zero asks the OS for a free port; embedded Tomcat only has a connector once
		// getConnector has been called, so that call must come before start.
		tomcat.setPort(0);
		tomcat.getConnector();
		// Each password equals the user name, matching the Basic credentials that call builds.
		// Both users get the same container role, so guest also passes container authentication.
		for (String user : new String[] { "wcadmin", "guest" })
		{
			tomcat.addUser(user, user);
			tomcat.addRole(user, "user");
		}
		((StandardJarScanner) tomcat.addWebapp("/wt", webapp.getPath()).getJarScanner()).setScanClassPath(false);
		tomcat.start();
		// Read only after start, because before that the port the OS assigned is not known.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/wt";
		// Published as the server codebase, so absolute links and redirects point at this
		// container. The redirect assertions compare against base. WTProperties.reset makes the
		// property take effect.
		System.setProperty("wt.server.codebase", base);
		WTProperties.reset();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Torn down in the reverse order of start: the container, then its files, then the method
		// server.
		tomcat.stop();
		tomcat.destroy();
		FileUtils.deleteDirectory(webapp);
		TestServer.stop();
	}

	/** The status code and the text of the answer to a GET, as the user (null: none). */
	private static String get(String path, String user) throws Exception
	{
		return call(path, user, null);
	}

	/** The status code and the text of the answer to a GET, or to a POST of the body when given. */
	private static String call(String path, String user, String body) throws Exception
	{
		// One connection per request, so no state such as cookies carries over from one call to
		// the next.
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so tests can assert the 301 or 302 and its Location
		// directly.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("User-Agent", "Mozilla/5.0");
		// The credentials are "user:user", the passwords set in start. With a null user no
		// Authorization header is sent, which the 401 assertions rely on.
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		c.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
		// A body turns the request into a POST. ISO-8859-1 writes each character as one byte.
		if (body != null)
		{
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
		}
		// Sends the request. For a status of 400 or more, getInputStream would throw, so the error
		// stream is read instead; it can be null when the answer has no body.
		int status = c.getResponseCode();
		String location = c.getHeaderField("Location");
		try (InputStream in = (status < 400) ? c.getInputStream() : c.getErrorStream())
		{
			// A Location header takes the place of the body. For example, the SysAdmin redirect
			// yields "301 " + base + "/wtcore/jsp/jmx/serverStatus.jsp".
			return status + " " + ((location != null) ? location : (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void theSystemAdministrationPagesAnswerTheirAdministratorsOnly() throws Exception
	{
		// Created under the working directory; its path is then given as the whole query string of
		// the log page.
		File log = File.createTempFile("sysadm", ".log", new File(System.getProperty("user.dir")));
		try
		{
			Files.writeString(log.toPath(), "a line of the log");
			// Three callers, three answers: no credentials gets 401 from the container, guest gets
			// a 500, and wcadmin is redirected to the status page.
			assertTrue(get("/servlet/SysAdmin/", null).startsWith("401 "));
			assertTrue(get("/servlet/SysAdmin/", "guest").startsWith("500 "));
			assertEquals("301 " + base + "/wtcore/jsp/jmx/serverStatus.jsp", get("/servlet/SysAdmin/", "wcadmin"));
			assertTrue(get("/wtcore/jsp/jmx/serverStatus.jsp", "wcadmin").contains("Method ServerUp"));
			// The answer is exactly the file's content, so the page adds nothing around it.
			assertEquals("200 a line of the log", get("/servlet/SysAdmin/LogFiles/printTopPage?" + log.getPath(), "wcadmin"));
			assertTrue(get("/servlet/SysAdmin/PropFiles/printTopPage?src/main/resources/wt.properties", "wcadmin").contains("\nwt.method.rmi.port=5001\n"));
		}
		finally
		{
			log.delete();
		}
	}

	@Test
	public void aFailingSystemAdministrationPageAnswersAnError() throws Exception
	{
		assertTrue(get("/servlet/SysAdmin/NoSuchPage/print", "wcadmin").startsWith("500 "));
	}

	@Test
	public void theStatusPageListsTheConfiguredLogFile() throws Exception
	{
		// Created under the working directory, like the log file of the previous test.
		File dir = Files.createTempDirectory(new File(System.getProperty("user.dir")).toPath(), "logs").toFile();
		File log = new File(dir, "server.log");
		Files.writeString(log.toPath(), "a line of the log");
		// The status page must link to the file named by this property. Reset again in finally, so
		// later tests see the property cleared.
		System.setProperty("wt.test.server.log", log.getPath());
		WTProperties.reset();
		try
		{
			assertTrue(get("/wtcore/jsp/jmx/serverStatus.jsp", "wcadmin").contains("LogFiles/printTopPage?" + log.getPath() + "\""));
		}
		finally
		{
			System.clearProperty("wt.test.server.log");
			WTProperties.reset();
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	public void theAuthenticationBridgeForwardsTheRestOfThePath() throws Exception
	{
		// The /protocolAuth prefix is dropped and the rest of the path answered, so the properties
		// page begins with the file's first line. With no rest of the path the answer is 403.
		assertTrue(get("/protocolAuth/servlet/SysAdmin/PropFiles/printTopPage?src/main/resources/wt.properties", "wcadmin").startsWith("200 # Settings"));
		assertTrue(get("/protocolAuth", "wcadmin").startsWith("403 "));
	}

	@Test
	public void thePropertiesFileIsServedWithoutTheExcludedProperties() throws Exception
	{
		String properties = get("/wt.properties", null);
		assertTrue(properties, properties.contains("\nwt.method.rmi.port=5001"));
		// The administrators property is filtered out, while an ordinary setting such as the RMI
		// port above is kept.
		assertFalse(properties.contains("\nwt.sysadm.administrators="));
	}

	@Test
	public void theJavaRMIServletForwardsAPostToAPortOfThisHost() throws Exception
	{
		// A local HTTP server that accepts one connection and echoes the body of the request it
		// gets.
		try (ServerSocket server = new ServerSocket(0))
		{
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept())
				{
					DataInputStream in = new DataInputStream(s.getInputStream());
					int length = 0;
					// Reads header lines up to the blank line, taking the body length from
					// Content-length; 16 is the length of "Content-length: ".
					for (String line; !(line = in.readLine()).isEmpty();)
						if (line.startsWith("Content-length: "))
							length = Integer.parseInt(line.substring(16));
					// Answers 200 with a body equal to the request body, so the servlet's
					// forwarded POST comes back as the answer text.
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-length: " + length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					s.getOutputStream().write(in.readNBytes(length));
				}
				catch (IOException e)
				{
				}
			});
			// Started before the request, because accept blocks until the servlet connects.
			echo.start();
			// forward names a port on this host; the body "a call" travels there and back, giving
			// "200 a call".
			assertEquals("200 a call", call("/cgi-bin/java-rmi.cgi?forward=" + server.getLocalPort(), null, "a call"));
		}
		// Forwarding to port 80 is answered with 400; by now the echo server is closed.
		assertTrue(call("/cgi-bin/java-rmi.cgi?forward=80", null, "a call").startsWith("400 "));
	}

	@Test
	public void thePluginTagWritesTheAppletMarkupOfItsAttributes() throws Exception
	{
		String page = get("/plugin.jsp", null);
		// The tag writes an OBJECT element sized by width and height, and passes code as the
		// java_code parameter.
		assertTrue(page, page.contains("<OBJECT width=\"300\" height=\"200\">") && page.contains("<param name=\"java_code\" value=\"test.Viewer\">"));
	}

	@Test
	public void theGatewayServesTheExportPagesOfAUnit() throws Exception
	{
		String oid;
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("WEB-U1");
			unit.setName("unit WEB-U1");
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			ReferenceFactory references = new ReferenceFactory();
			// URL-encoded because it goes into query strings, and the links in the pages are
			// compared against this encoded form.
			oid = java.net.URLEncoder.encode(references.getReferenceString(references.getReference(unit)), "UTF-8");
		}
		finally
		{
			context.unregister();
		}
		String gateway = "/servlet/AuthGW/wt.enterprise.URLProcessor/URLTemplateAction";
		// The gateway path is protected, so it asks for credentials first.
		assertTrue(get(gateway + "?action=ExportUnitStatus&oid=" + oid, null).startsWith("401 "));
		String page = get(gateway + "?action=ExportUnitStatus&oid=" + oid, "wcadmin");
		assertTrue(page, page.startsWith("200 ") && page.contains("The unit has not been exported")
				&& page.contains("URLTemplateAction?action=ExportUnit&oid=" + oid + "\">Export Unit</A>"));
		// Schedules the export with a start in the future, so the unit stays in the Scheduled
		// state for the checks that follow.
		String form = "action=DoExport&oid=" + oid + "&Exporting=OnSchedule&StartDate=2030-01-01&StartTime=12:00&Desc=later";
		String confirm = call(gateway, "wcadmin", form);
		// DoExport answers with a redirect to DoConfirm for the same unit. The message travels
		// form-encoded, with spaces as '+'.
		assertTrue(confirm, confirm.startsWith("302 " + base + gateway + "?action=DoConfirm&oid=" + oid) && confirm.contains("has+been+scheduled"));
		// Drops the leading "302 " (4 characters) and base, leaving the path that get appends to
		// base again.
		assertTrue(get(confirm.substring(4 + base.length()), "wcadmin").contains("The export of the unit has been scheduled."));
		// A second identical form is refused as already scheduled instead of scheduling the unit
		// twice.
		assertTrue(call(gateway, "wcadmin", form).contains("is+already+scheduled"));
		page = get(gateway + "?action=ExportUnitStatus&oid=" + oid, "wcadmin");
		assertTrue(page, page.contains(">WEB-U1</A>") && page.contains(">Scheduled</TD>"));
		// a template that names no delegate gets the export status action of the page
		context = TestServer.administratorContext();
		try
		{
			// The processor gets the unit itself as context, decoded back from the reference
			// string.
			ExportStatusUnitProcessor processor = new ExportStatusUnitProcessor();
			processor.setContextObj(new ReferenceFactory().getReference(java.net.URLDecoder.decode(oid, "UTF-8")).getObject());
			ByteArrayOutputStream bar = new ByteArrayOutputStream();
			processor.createActionsBar(new Properties(), Locale.ENGLISH, bar);
			assertTrue(bar.toString(), bar.toString().contains("action=ExportUnitStatus&oid=" + oid));
		}
		finally
		{
			context.unregister();
		}
		// A DoExport form without an oid fails with 500.
		assertTrue(call(gateway, "wcadmin", "action=DoExport").startsWith("500 "));
	}

	@Test
	public void theProcessorOfAContextClassIsFoundWithoutMakingAContextObject() throws Exception
	{
		// The factory is given the context class only by name. Counted counts its constructions,
		// so made staying zero shows the lookup built no instance.
		assertTrue(new TemplateProcessorFactory().getTemplateProcessor("WfWorkList", Counted.class.getName()) instanceof WfWorkListProcessor);
		assertEquals(0, Counted.made);
	}

	/** A context class that counts its instances. */
	public static class Counted
	{
		/**
		 * Static, so it counts across the whole VM; only this test reads it.
		 */
		static int made;

		public Counted()
		{
			made++;
		}
	}

	@Test
	public void theArgumentsInThePipeURLReadBackAsSent() throws Exception
	{
		MethodInvocationDesc call = MethodInvocationDesc.newMethodInvocationDesc();
		call.setArgTypes(new String[] { String.class.getName() });
		call.setArgs(new Serializable[] { "Smith & Sons = 2 parts" });
		// The method is private and static, so it is called by reflection with a null receiver.
		Method modify = HTTPPipeAdapter.class.getDeclaredMethod("modifyUrlIfNecessary", String.class, MethodInvocationDesc.class, boolean.class, boolean.class);
		modify.setAccessible(true);
		String url = (String) modify.invoke(null, "http://localhost/pipe", call, false, false);
		// The argument holds '&', '=' and spaces, which would break the query if sent unencoded;
		// splitting the query must give it back unchanged as argV0.
		assertEquals("Smith & Sons = 2 parts", HTTPRequest.splitQueryString(url.substring(url.indexOf('?') + 1)).getProperty("argV0"));
	}
}
