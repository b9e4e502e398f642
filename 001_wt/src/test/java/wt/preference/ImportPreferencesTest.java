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
 * of values may be overwritten.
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
		File[] logs = new File(".").listFiles((dir, name) -> name.startsWith("PreferenceImport"));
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
		String suffix = String.valueOf(System.nanoTime() % 1000000000L);
		String path = "/test/imported" + suffix;
		MethodContext context = TestServer.administratorContext();
		try
		{
			PreferenceService2 service = PreferenceHelper.service;
			service.createPreferenceCategory("Imported" + suffix, null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			if (service.getPreferenceClient("WINDCHILL") == null)
				service.createPreferenceClient("WINDCHILL", null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			service.createPreferenceDefinition(path, "Imported" + suffix, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null, null,
					null, 2, "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler", "none");
		}
		finally
		{
			context.unregister();
		}
		String output = importValue(path, "gamma");
		assertTrue(output, output.contains("All objects were imported successfully"));
		assertEquals("gamma", siteValue(path));
		output = importValue(path, "delta");
		Matcher log = Pattern.compile("Conflicts found while importing preferences - logged in file (\\S+)").matcher(output);
		assertTrue(output, log.find());
		assertTrue(Files.readString(Paths.get(log.group(1))).contains("attribute \"value\" is \"gamma\" in the system and \"delta\" in the file"));
		assertEquals("gamma", siteValue(path));
		output = importValue(path, "delta", "-overwriteValueConflicts");
		assertTrue(output, output.contains("All objects were imported successfully"));
		assertEquals("delta", siteValue(path));
	}
}
