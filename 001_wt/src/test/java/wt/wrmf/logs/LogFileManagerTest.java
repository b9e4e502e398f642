/*
 * Runs the log tool inside a test method server started before the tests and stopped after them,
 * and checks the text each run prints: a full create, write and delete cycle, the prompt for a
 * missing operation, and a rollover that must leave a log whose name ends in a digit untouched.
 */
package wt.wrmf.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;
import wt.util.WTProperties;

/**
 * The event log tool, run against the method server as the administrator: it creates a log,
 * writes a record to it and deletes it, through the log service.
 */
public class LogFileManagerTest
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
	public void createsWritesAndDeletesALog() throws Exception
	{
		// The nanosecond clock modulo one billion gives up to nine digits, so the name is unlikely
		// to match a log left by an earlier run.
		String name = "testlog" + System.nanoTime() % 1000000000L;
		// The order matters: write and delete act on the log that create made.
		for (String operation : new String[] {"create", "write", "delete"})
		{
			String output = TestServer.run(0, "wcadmin", null, LogFileManager.class, name, operation);
			assertTrue(operation + ": " + output, output.trim().endsWith("done"));
		}
	}

	@Test
	public void asksForItsArguments() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, LogFileManager.class, "testlog");
		assertTrue(output, output.contains("please specify log filename, create/write/delete"));
	}

	@Test
	public void aRolloverKeepsTheFileOfALogWhoseNameEndsInDigits() throws Exception
	{
		String name = "testlog" + System.nanoTime() % 1000000000L;
		TestServer.run(0, "wcadmin", null, LogFileManager.class, name + "2", "create");
		TestServer.run(0, "wcadmin", null, LogFileManager.class, name + "2", "write");
		WTProperties.getLocalProperties().setProperty("wt.wrmf.logs.maxFileSize", "1");
		try
		{
			// each of the ten records rolls the log over, up to segment 10
			TestServer.run(0, "wcadmin", null, LogFileManager.class, name, "create");
			TestServer.run(0, "wcadmin", null, LogFileManager.class, name, "write");
		}
		finally
		{
			WTProperties.getLocalProperties().remove("wt.wrmf.logs.maxFileSize");
		}
		File other = new File(LogFileManager.getLogDirectory(), name + "2.xml");
		String records = other.exists() ? new String(Files.readAllBytes(other.toPath())) : "";
		// Splitting with limit -1 yields one more piece than there are matches, so a missing file,
		// read as an empty string, counts zero records.
		assertEquals(10, records.split("<record", -1).length - 1);
		assertTrue(new File(LogFileManager.getLogDirectory(), name + ".9.xml").exists());
	}
}
