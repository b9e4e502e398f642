package wt.phonehome.queue;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ScheduleQueueEntry;
import wt.queue.WtQueueEntry;

/**
 * The usage report scheduler, started with the method server: it puts the creation of the next
 * report in the schedule queue (whose entries take their number from the database).
 */
public class PhoneHomeQueueSchedulerTest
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
	public void theStartQueuesTheReportCreation() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);
			qs.appendWhere(new SearchCondition(ScheduleQueueEntry.class, WtQueueEntry.TARGET_METHOD, SearchCondition.EQUAL, "generateReportFromQueue"),
					new int[] {0});
			assertTrue(PersistenceHelper.manager.find(qs).hasMoreElements());
		}
		finally
		{
			context.unregister();
		}
	}
}
