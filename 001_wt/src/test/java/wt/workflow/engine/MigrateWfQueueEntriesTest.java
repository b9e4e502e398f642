package wt.workflow.engine;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/** The workflow engine's queue migration tool, run against the method server as the administrator. */
public class MigrateWfQueueEntriesTest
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
	public void migratesTheQueueEntries() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, MigrateWfQueueEntries.class);
		assertTrue(output, output.contains("Successfully migrated entries."));
	}
}
