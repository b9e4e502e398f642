package wt.phonehome.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.phonehome.PhoneHomeUtils;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ScheduleQueueEntry;
import wt.queue.WtQueueEntry;

/**
 * The usage report scheduler, started with the method server: it puts the creation of the next
 * report in the schedule queue (whose entries take their number from the database). The report
 * is enabled for this test's server, in a home of its own with an installation registry, without
 * a directory URL.
 */
public class PhoneHomeQueueSchedulerTest
{
	private static File home;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// A temporary home of its own, so the installation registry and the report folders below
		// start empty on every run.
		home = Files.createTempDirectory("phonehome").toFile();
		new File(home, "codebase/instreg").mkdirs();
		// The one installation registry entry the report reads; it is written as US-ASCII.
		Files.write(new File(home, "codebase/instreg/core.ia").toPath(), "release=11.0.30\ndisplayLabel=Core\n".getBytes(StandardCharsets.US_ASCII));
		System.setProperty("wt.home", home.getPath());
		System.setProperty("wt.codebase.location", new File(home, "codebase").getPath());
		// These properties are set before TestServer.start so the server started below sees them.
		// Without the enabled flag the report is not switched on for this server.
		System.setProperty("wt.phonehome.sqa.enabled", "true");
		System.setProperty("wt.jmx.transport.scn", "4242");
		// The send writes under this folder, in a subfolder named by the transport number 4242;
		// the last assertion reads sent/4242 for that reason.
		System.setProperty("wt.jmx.phonehome.folder", new File(home, "sent").getPath());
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

	/** A creation writes the report and queues its send; the send writes it into the phone home folder. */
	@Test
	public void theCreationWritesTheReportAndQueuesItsSend() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			CreateQueueManager.generateReportFromQueue(Integer.valueOf(1));
			String[] reports = PhoneHomeUtils.getPhoneHomeReportFile().list();
			// Expects exactly one report folder, since the fresh home holds only the report of
			// this creation.
			assertEquals(1, reports.length);
			assertTrue(new File(PhoneHomeUtils.getPhoneHomeReportFile(), reports[0] + "/QualityAgentReport.xml").length() > 0);
			QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);
			qs.appendWhere(new SearchCondition(ScheduleQueueEntry.class, WtQueueEntry.TARGET_METHOD, SearchCondition.EQUAL, "sendReportFromQueue"),
					new int[] {0});
			assertTrue(PersistenceHelper.manager.find(qs).hasMoreElements());
			// reports[0] is the name of the report folder written above, and it is what the send
			// is given.
			SendQueueManager.sendReportFromQueue(Integer.valueOf(1), reports[0]);
			assertTrue(new File(home, "sent/4242/QualityAgentReport.xml").length() > 0);
		}
		finally
		{
			context.unregister();
		}
	}
}
