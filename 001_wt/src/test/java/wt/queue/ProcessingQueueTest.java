package wt.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.WTPrincipal;
import wt.pom.PersistenceException;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Queues made and started through the queue service run the entries added to them, as the user
 * that queued them: a processing queue at once, keeping an entry whose method fails FAILED with the
 * failure's message; a schedule queue when the entry is due.
 */
public class ProcessingQueueTest
{
	/**
	 * The queue holds at most 10 records, and it is shared by all tests. When it is full, add
	 * throws inside record, and that entry fails.
	 */
	private static final BlockingQueue<String> RUN = new ArrayBlockingQueue<String>(10);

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

	/** Target of the entries: records its argument and the user it runs for. */
	public static void record(String s) throws Exception
	{
		// The principal's name is recorded to show that the entry ran as the user who queued it.
		RUN.add(s + " by " + SessionHelper.manager.getPrincipal().getName());
	}

	public static void fail(String s) throws Exception
	{
		// The exception's message becomes the status message of the failed entry: "not done: "
		// followed by the argument.
		throw new PersistenceException("not done: " + s);
	}

	/**
	 * Makes the queue. The creation locks the queue table, which the queue threads of a new
	 * database also lock in their first seconds, while they make their queue locks.
	 */
	private static WtQueue create(String name, boolean schedule) throws Exception
	{
		// There are up to 11 attempts, 1 s apart, so about 10 s of retries. The failure of the
		// eleventh attempt is thrown.
		for (int i = 0;; i++)
		{
			try
			{
				return schedule ? QueueHelper.manager.createScheduleQueue(name) : QueueHelper.manager.createQueue(name);
			}
			catch (WTException e)
			{
				if (i == 10)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	@Test
	public void entriesRunAndFailuresAreKept() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			String name = "testQueue" + System.currentTimeMillis();
			ProcessingQueue queue = QueueHelper.manager.startQueue((ProcessingQueue) create(name, false));
			assertTrue(QueueHelper.manager.isActive(queue));

			WTPrincipal me = SessionHelper.manager.getPrincipal();
			Class[] types = { String.class };
			// The failing entry is added first. Waiting for record's result does not show that the
			// failing entry has finished, so the poll below keeps checking.
			queue.addEntry(me, "fail", ProcessingQueueTest.class.getName(), types, new Object[] { name });
			queue.addEntry(me, "record", ProcessingQueueTest.class.getName(), types, new Object[] { name });
			assertEquals(name + " by " + me.getName(), RUN.poll(30, TimeUnit.SECONDS));

			// the completed entry is removed from the queue, the failed one is kept
			String left = "";
			// The check is repeated up to 20 times, 500 ms apart, about 10 s in all, until only
			// the failed entry is left.
			for (int i = 0; i < 20 && !left.equals("fail FAILED not done: " + name); i++, Thread.sleep(500))
			{
				left = "";
				for (Enumeration entries = QueueHelper.manager.queueEntries(queue); entries.hasMoreElements();)
				{
					WtQueueEntry entry = (WtQueueEntry) entries.nextElement();
					// Entries are joined with no separator, so any extra entry left makes the
					// string differ.
					left += entry.getTargetMethod() + " " + entry.getStatusInfo().getCode() + " " + entry.getStatusInfo().getMessage();
				}
			}
			assertEquals("fail FAILED not done: " + name, left);
		}
		finally
		{
			context.unregister();
		}
	}

	/** Entries asked for by several statuses are those of the queue asked for only. */
	@Test
	public void entriesByStatusesAreOfTheQueueOnly() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			String name = "testStatusQueue" + System.currentTimeMillis();
			// Neither queue is started here. Each gets one entry, and the count below shows
			// whether entries of the other queue leak in.
			ProcessingQueue mine = (ProcessingQueue) create(name, false), other = (ProcessingQueue) create(name + "b", false);
			WTPrincipal me = SessionHelper.manager.getPrincipal();
			Class[] types = { String.class };
			mine.addEntry(me, "record", ProcessingQueueTest.class.getName(), types, new Object[] { name });
			other.addEntry(me, "record", ProcessingQueueTest.class.getName(), types, new Object[] { name + "b" });
			Vector<String> statuses = new Vector<String>();
			statuses.add("FAILED");
			statuses.add("READY");
			int count = 0;
			for (Enumeration entries = QueueHelper.manager.queueEntries(mine, statuses); entries.hasMoreElements(); count++)
				assertEquals(name, ((QueueEntry) entries.nextElement()).getQueue().getName());
			assertEquals(1, count);
		}
		finally
		{
			context.unregister();
		}
	}

	/** A schedule entry runs once its time has come (its time of day counts), not before. */
	@Test
	public void scheduleEntriesRunWhenDue() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			String name = "testScheduleQueue" + System.currentTimeMillis();
			ScheduleQueue queue = QueueHelper.manager.startQueue((ScheduleQueue) create(name, true));
			WTPrincipal me = SessionHelper.manager.getPrincipal();
			// a whole second: the queue reads the times of its entries to the second
			long due = (System.currentTimeMillis() / 1000 + 5) * 1000;
			queue.addEntry(me, "record", ProcessingQueueTest.class.getName(), new Class[] { String.class }, new Object[] { name },
					new Timestamp(due));
			// an entry not yet due is not waiting: the queue thread waits for it instead of polling
			assertEquals(Integer.valueOf(0), queue.getWaitingEntryCount());
			assertEquals(name + " by " + me.getName(), RUN.poll(60, TimeUnit.SECONDS));
			// The clock is read after the record arrives, so a run before the due time fails here.
			assertTrue("run before it was due", System.currentTimeMillis() >= due);
		}
		finally
		{
			context.unregister();
		}
	}
}
