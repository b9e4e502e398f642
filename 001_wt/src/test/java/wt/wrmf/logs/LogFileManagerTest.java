package wt.wrmf.logs;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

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
		// A new name on each run keeps create from meeting a log left by an earlier run.
		String name = "testlog" + System.nanoTime() % 1000000000L;
		// The order matters: write and delete need the log that the step before them made.
		for (String operation : new String[] {"create", "write", "delete"})
		{
			String output = TestServer.run(0, "wcadmin", null, LogFileManager.class, name, operation);
			assertTrue(operation + ": " + output, output.trim().endsWith("done"));
		}
	}

	@Test
	public void asksForItsArguments() throws Exception
	{
		// With a name but no operation, the tool prints its usage line instead of acting.
		String output = TestServer.run(0, "wcadmin", null, LogFileManager.class, "testlog");
		assertTrue(output, output.contains("please specify log filename, create/write/delete"));
	}
}
