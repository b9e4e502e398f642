package wt.org;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/**
 * The principals' tool EnableDisabledUsers, run as the administrator of the installation data
 * (db/data.sql), and as someone who is no user of the system.
 */
public class EnableDisabledUsersTest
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
	public void runsAsTheAdministrator() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, EnableDisabledUsers.class, "-queryCriteria=name=nobody*", "-user=wcadmin", "-password=wcadmin");
		assertTrue(output, output.contains("Number of users to process is <0>"));
		assertTrue(output, output.contains("EnableDisabledUsers utility completed successfully"));
	}

	@Test
	public void aCallerWhoIsNoUserIsRefused() throws Exception
	{
		String output = TestServer.run(0, "nobody", null, EnableDisabledUsers.class, "-queryCriteria=name=user*", "-user=nobody", "-password=x");
		assertTrue(output, output.contains("The authenticated user \"nobody\" is not a user of this system"));
		assertTrue(output, output.contains("EnableDisabledUsers failed to complete"));
	}
}
