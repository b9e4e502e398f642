/*
 * Covers how a run's status ends when the run is driven directly. Each test stores a ScheduleItem
 * whose start lies an hour ahead, then stores a history for it (ScheduleHistory or CountedHistory)
 * marked EXECUTING. One test cancels the item and expects the run ABORTED. The other calls
 * ScheduleHistory.execScheduled with the static records method, which writes FAILED on the history
 * it receives, and expects that status kept. Every test unregisters its administrator context in
 * finally.
 */
package wt.scheduler;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.method.MethodContext;
import wt.method.TestServer;

/**
 * A schedule item cancelled while a run of it executes: the run, found through the item's
 * histories (a foreign key link of the older style), is aborted.
 */
public class SchedulingServiceTest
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
	public void aCancelledItemAbortsItsExecutingRun() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			ScheduleItem item = ScheduleItem.newScheduleItem();
			item.setItemName("cancelled" + System.nanoTime());
			item.setQueueName("schedulingQueue");
			item.setMethod(ScheduleHistory.class.getName(), "toString");
			// An hour ahead (3600000 ms) keeps the item from coming due while the test runs.
			item.setStartDate(new Timestamp(System.currentTimeMillis() + 3600000L));
			item = (ScheduleItem) PersistenceHelper.manager.store(item);
			ScheduleHistory history = ScheduleHistory.newScheduleHistory();
			history.setScheduleItem(item);
			history.setInstanceStatus(SchedStatusInfo.newSchedStatusInfo("EXECUTING"));
			history = (ScheduleHistory) PersistenceHelper.manager.store(history);
			// The link is read back from the history to confirm that setScheduleItem tied the run
			// to the item that is cancelled next.
			ScheduleItemHistory link = (ScheduleItemHistory) PersistenceHelper.manager.navigate(history, ScheduleItemHistory.SCHEDULE_ITEM_ROLE,
					ScheduleItemHistory.class, false).nextElement();
			assertEquals(item, link.getScheduleItem());
			assertEquals(history, link.getHistory());
			SchedulingHelper.service.cancelItem(item);
			// Refresh reads the status that cancelItem stored on the executing run.
			assertEquals("ABORTED", ((ScheduleHistory) PersistenceHelper.manager.refresh(history)).getInstanceStatus().getCode());
		}
		finally
		{
			context.unregister();
		}
	}

	/** A run's method that records the outcome of its run (FAILED) on the history it is given. */
	public static void records(Serializable target, String name, Serializable[] args, ScheduleHistory history) throws Exception
	{
		// Re-reading first means the update is applied to the stored state of the history, not to
		// the instance passed in.
		history = (ScheduleHistory) PersistenceHelper.manager.refresh(history);
		history.setInstanceStatus(SchedStatusInfo.newSchedStatusInfo("FAILED"));
		PersistenceServerHelper.manager.update(history);
	}

	@Test
	public void aCountedRunKeepsTheOutcomeItsMethodRecords() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			ScheduleItem item = ScheduleItem.newScheduleItem();
			item.setItemName("counted" + System.nanoTime());
			item.setQueueName("schedulingQueue");
			item.setMethod(SchedulingServiceTest.class.getName(), "records");
			item.setStartDate(new Timestamp(System.currentTimeMillis() + 3600000L));
			item = (ScheduleItem) PersistenceHelper.manager.store(item);
			CountedHistory history = CountedHistory.newCountedHistory();
			history.setScheduleItem(item);
			history.setInstanceStatus(SchedStatusInfo.newSchedStatusInfo("EXECUTING"));
			history = (CountedHistory) PersistenceHelper.manager.store(history);
			// The array holds, in order, the qualified method name, its arguments (none here) and
			// the history the method records on.
			ScheduleHistory.execScheduled("t", new Serializable[] { SchedulingServiceTest.class.getName() + ".records", new Serializable[0], history });
			assertEquals("FAILED", ((ScheduleHistory) PersistenceHelper.manager.refresh(history)).getInstanceStatus().getCode());
		}
		finally
		{
			context.unregister();
		}
	}
}
