/*
 * Tests the preference import and export tools by running them in the test method server as
 * wcadmin and reading the results back through PreferenceHelper.service in an administrator
 * context. importValue writes a one-instance XML file for a path at the WINDCHILL client, runs the
 * import with any extra options, and removes the file; siteValue reads the stored value. Each test
 * builds its names from a clock suffix and creates the category, client and definitions it needs
 * before importing. The paths of the conflict log and of the export file are read from the tools'
 * printed output.
 */
package wt.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.MethodContext;
import wt.method.TestServer;

/**
 * The import of preferences from a file, run against the method server as the administrator: a
 * value that differs from the stored one is a conflict, reported and left, unless the conflicts
 * of values may be overwritten; what ExportPreferences writes imports back without conflicts.
 */
public class ImportPreferencesTest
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
		// the tool writes its logs to the working folder
		File[] logs = new File(".").listFiles((dir, name) -> name.startsWith("PreferenceImport") || name.startsWith("PreferenceExport"));
		// listFiles returns null when the folder cannot be listed, and the loop then runs over an
		// empty array.
		for (File log : logs == null ? new File[0] : logs)
			log.delete();
	}

	private static String importValue(String path, String value, String... options) throws Exception
	{
		File file = File.createTempFile("preferences", ".xml");
		try
		{
			Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PreferenceImpExp>\n  <PreferenceInstance>\n    <name>" + path
					+ "</name>\n    <clientName>WINDCHILL</clientName>\n    <value>" + value + "</value>\n    <locked>false</locked>\n  </PreferenceInstance>\n</PreferenceImpExp>\n");
			String[] args = new String[options.length + 1];
			args[0] = "-importFile=" + file.getPath();
			System.arraycopy(options, 0, args, 1, options.length);
			return TestServer.run(0, "wcadmin", null, ImportPreferences.class, args);
		}
		finally
		{
			file.delete();
		}
	}

	/**
	 * Opens and unregisters its own context so it can be called between tool runs; the cast holds
	 * because the definitions use the string value handler.
	 */
	private static String siteValue(String path) throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			return (String) PreferenceHelper.service.getValue(path, "WINDCHILL");
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void aConflictingValueIsReportedAndOverwrittenOnlyWhenAsked() throws Exception
	{
		// The remainder keeps at most nine digits; for example 1234567890123 % 1000000000 gives
		// 567890123.
		String suffix = String.valueOf(System.nanoTime() % 1000000000L);
		String path = "/test/imported" + suffix;
		MethodContext context = TestServer.administratorContext();
		try
		{
			PreferenceService2 service = PreferenceHelper.service;
			service.createPreferenceCategory("Imported" + suffix, null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			// The client may already exist, and it is created only when it does not.
			if (service.getPreferenceClient("WINDCHILL") == null)
				service.createPreferenceClient("WINDCHILL", null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			// The definition goes under the new category, with the string value handler and the
			// default "none".
			service.createPreferenceDefinition(path, "Imported" + suffix, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null, null,
					null, 2, "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler", "none");
		}
		finally
		{
			context.unregister();
		}
		// Nothing is stored for the path yet, so the first import has no conflict and stores
		// "gamma".
		String output = importValue(path, "gamma");
		assertTrue(output, output.contains("All objects were imported successfully"));
		assertEquals("gamma", siteValue(path));
		// "delta" differs from the stored value, so the import reports a conflict; the \S+ group
		// takes the log path, which ends at the first whitespace.
		output = importValue(path, "delta");
		Matcher log = Pattern.compile("Conflicts found while importing preferences - logged in file (\\S+)").matcher(output);
		assertTrue(output, log.find());
		assertTrue(Files.readString(Paths.get(log.group(1))).contains("attribute \"value\" is \"gamma\" in the system and \"delta\" in the file"));
		assertEquals("gamma", siteValue(path));
		// With the overwrite option the same conflict replaces the stored value.
		output = importValue(path, "delta", "-overwriteValueConflicts");
		assertTrue(output, output.contains("All objects were imported successfully"));
		assertEquals("delta", siteValue(path));
	}

	@Test
	public void anExportImportsBackWithoutConflicts() throws Exception
	{
		String suffix = String.valueOf(System.nanoTime() % 1000000000L);
		// The client name is also used as the category name in the XML below.
		String client = "RT" + suffix, a = "/test/rt" + suffix + "/a", b = "/test/rt" + suffix + "/b";
		String handler = "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler";
		String definitions = "";
		// Each definition is USER-visible and linked to the client, which allows a per-user
		// instance for a.
		for (String name : new String[] { a, b })
			definitions += "<PreferenceDefinition><name>" + name + "</name><visibility>USER</visibility><categoryName>" + client
					+ "</categoryName><displayName>Plain " + name + "</displayName><description>d</description><fullDescription>f</fullDescription>"
					+ "<defaultValue>none</defaultValue><handler>" + handler + "</handler></PreferenceDefinition>"
					+ "<LinkPreferenceClientDefinition><name>" + name + "</name><clientName>" + client + "</clientName></LinkPreferenceClientDefinition>";
		File file = File.createTempFile("preferences", ".xml");
		try
		{
			// One file holds the client, the category, both definitions, a user instance of a for
			// wcadmin with "mine", and a locked site instance of b with comments.
			Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PreferenceImpExp><PreferenceClient><name>" + client
					+ "</name><displayName>C</displayName><description>c</description></PreferenceClient><PreferenceCategory><name>" + client
					+ "</name><displayName>K</displayName><description>k</description></PreferenceCategory>" + definitions
					+ "<PreferenceInstance><name>" + a + "</name><username>wcadmin</username><clientName>" + client
					+ "</clientName><value>mine</value><locked>false</locked></PreferenceInstance><PreferenceInstance><name>" + b + "</name><clientName>"
					+ client + "</clientName><value>site</value><locked>true</locked><comments>c</comments></PreferenceInstance></PreferenceImpExp>");
			String output = TestServer.run(0, "wcadmin", null, ImportPreferences.class, "-importFile=" + file.getPath());
			assertTrue(output, output.contains("All objects were imported successfully"));
		}
		finally
		{
			file.delete();
		}
		// Exports only this test's client; its file path is captured below in the same way as the
		// conflict log.
		String output = TestServer.run(0, "wcadmin", null, ExportPreferences.class, "-client=" + client);
		Matcher export = Pattern.compile("exported Successfully into file (\\S+)").matcher(output);
		assertTrue(output, export.find());
		// The exported file matches what is stored, so importing it back has to report full
		// success with no conflicts.
		output = TestServer.run(0, "wcadmin", null, ImportPreferences.class, "-importFile=" + export.group(1));
		assertTrue(output, output.contains("All objects were imported successfully"));
		MethodContext context = TestServer.administratorContext();
		try
		{
			assertEquals("Plain " + a, PreferenceHelper.service.getPreferenceDefinition(a).getDisplayName());
			assertEquals("site", PreferenceHelper.service.getValue(b, client));
			// The value of a is read for wcadmin, where the user-level "mine" was stored.
			assertEquals("mine", PreferenceHelper.service.getValue(a, client, null, wt.org.OrganizationServicesHelper.manager.getUser("wcadmin")));
		}
		finally
		{
			context.unregister();
		}
	}
}
