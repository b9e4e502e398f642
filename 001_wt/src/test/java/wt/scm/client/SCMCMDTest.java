/*
 * Runs the SCMCMD tool inside the test server as wcadmin, with command-line arguments, and checks
 * what it prints. The first test adds, lists and removes a target system. The second exports a
 * package into a temporary directory and reads delivery.properties from the resulting zip. The
 * third expects an export to an unknown target to be refused. Targets get names made unique from
 * nanoTime, and the export test removes its target and directory in finally.
 */
package wt.scm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/**
 * The package command tool, run against the method server as the administrator: it registers,
 * lists and removes target systems, and exports packages to them.
 */
public class SCMCMDTest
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
	public void registersListsAndRemovesATargetSystem() throws Exception
	{
		String name = "target" + System.nanoTime() % 1000000000L;
		String output = TestServer.run(0, "wcadmin", null, SCMCMD.class, "manageRepository", "-a", "-n", name, "-t", "SELECTIVEMODE", "-g", "guid-" + name, "-d", "localhost");
		assertTrue(output, output.contains("The repository '" + name + "' is registered as a 'Selective mode' system."));
		output = TestServer.run(0, "wcadmin", null, SCMCMD.class, "manageRepository", "-l");
		// A listed target must start a line with its name, followed by its GUID, host and mode
		// separated by spaces; (?s) lets .* span the rest of the output.
		assertTrue(output, output.matches("(?s).*\\n" + name + " +guid-" + name + " +localhost +SELECTIVEMODE.*"));
		output = TestServer.run(0, "wcadmin", null, SCMCMD.class, "manageRepository", "-r", "-n", name);
		assertTrue(output, output.contains("The Repository was removed successfully."));
		output = TestServer.run(0, "wcadmin", null, SCMCMD.class, "manageRepository", "-l");
		// After removal, the name appears nowhere in the listing.
		assertFalse(output, output.contains(name));
	}

	@Test
	public void exportsAPackageToARegisteredTarget() throws Exception
	{
		String name = "target" + System.nanoTime() % 1000000000L;
		File dir = Files.createTempDirectory("export").toFile();
		TestServer.run(0, "wcadmin", null, SCMCMD.class, "manageRepository", "-a", "-n", name, "-t", "SELECTIVEMODE", "-g", "guid-" + name, "-d", "localhost");
		try
		{
			String output = TestServer.run(0, "wcadmin", null, SCMCMD.class, "export", "-n", "package" + name, "-t", name, "-s", "OIR", "-o", dir.getPath());
			// Group 1 captures the printed path, which must end in an underscore, the target name,
			// an underscore, four digits and .zip.
			Matcher matcher = Pattern.compile("The package is exported to (.*_" + name + "_[0-9]{4}\\.zip)").matcher(output);
			assertTrue(output, matcher.find());
			// Only the file name of the printed path is joined to the directory, so the check
			// holds whether the tool prints an absolute or a relative path.
			try (ZipFile zip = new ZipFile(new File(dir, new File(matcher.group(1)).getName())))
			{
				Properties manifest = new Properties();
				manifest.load(zip.getInputStream(zip.getEntry("delivery.properties")));
				assertEquals("package" + name, manifest.getProperty("packageName"));
				assertEquals(name, manifest.getProperty("target"));
			}
		}
		finally
		{
			TestServer.run(0, "wcadmin", null, SCMCMD.class, "manageRepository", "-r", "-n", name);
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	public void anExportToAnUnknownTargetIsRefused() throws Exception
	{
		File dir = Files.createTempDirectory("export").toFile();
		String output = TestServer.run(0, "wcadmin", null, SCMCMD.class, "export", "-n", "package", "-t", "nosuchtarget", "-s", "OIR", "-o", dir.getPath());
		assertTrue(output, output.contains("No target system named \"nosuchtarget\" is registered."));
		// The refusal must write nothing; File.delete only removes the directory because it is
		// empty.
		assertEquals(output, 0, dir.list().length);
		dir.delete();
	}
}
