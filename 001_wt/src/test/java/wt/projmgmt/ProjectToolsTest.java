package wt.projmgmt;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;
import wt.projmgmt.definer.CheckPlan;
import wt.projmgmt.util.FixDurationTotalWorkSync;

/**
 * The project tools, run against the method server as the administrator: they read their
 * arguments and look the plans up in the server.
 */
public class ProjectToolsTest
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
	public void fixDurationTotalWorkSyncSkipsAnIdThatIsNoNumber() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, FixDurationTotalWorkSync.class, "x", "-all");
		assertTrue(output, output.contains("\"x\" is not a number. Continuing with next argument."));
		assertTrue(output, output.contains("All done."));
	}

	@Test
	public void checkPlanFindsNoPlanInANewInstallation() throws Exception
	{
		String output = TestServer.run(1, "wcadmin", null, CheckPlan.class, "-all");
		assertTrue(output, output.contains("Couldn't find any plan"));
	}
}
