package wt.workflow.engine;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntry;
import wt.queue.QueueHelper;
import wt.session.SessionHelper;
import wt.util.WTException;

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
		// The first argument is the exit status the run is expected to end with.
		String output = TestServer.run(0, "wcadmin", null, MigrateWfQueueEntries.class);
		assertTrue(output, output.contains("Successfully migrated entries."));
	}

	/** An entry of a migrated method without args has no last arg to drop: the tool ends with 1. */
	@Test
	public void aFailedMigrationEndsWithOne() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		QueueEntry entry = null;
		try
		{
			// the queue threads of a new database lock the queue table in their first seconds
			ProcessingQueue queue = null;
			// The queue is created in up to eleven tries, one second apart. The eleventh failure
			// is rethrown.
			for (int i = 0; queue == null; i++)
			{
				try
				{
					queue = QueueHelper.manager.createQueue("migrateQueue" + System.currentTimeMillis());
				}
				catch (WTException e)
				{
					if (i == 10)
						throw e;
					Thread.sleep(1000);
				}
			}
			// The entry is given no argument types and no arguments.
			entry = queue.addEntry(SessionHelper.manager.getPrincipal(), "runRobot", WfEngineHelper.class.getName(), new Class[0], new Object[0]);
			TestServer.run(1, "wcadmin", null, MigrateWfQueueEntries.class);
		}
		finally
		{
			// The entry is deleted even when the run fails, so that a later run of the tool, as in
			// the other test, doesn't meet it and end with 1.
			if (entry != null)
				PersistenceHelper.manager.delete(entry);
			context.unregister();
		}
	}
}
