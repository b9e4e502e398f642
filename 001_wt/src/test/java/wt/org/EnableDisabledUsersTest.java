/*
 * Runs the EnableDisabledUsers tool in the test method server through TestServer.run and checks
 * the text it prints: the count of users it processes, its completion line, or its refusal. Users
 * made for a test get a name prefix taken from the clock, so the -queryCriteria pattern matches
 * only that test's users. Principals are made and read back inside an administrator MethodContext,
 * which is unregistered in a finally both before and after the tool runs.
 */
package wt.org;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.MethodContext;
import wt.method.TestServer;

/**
 * The principals' tool EnableDisabledUsers, run as the administrator of the installation data
 * (db/data.sql), as a user who is no administrator, and as someone who is no user of the system.
 */
public class EnableDisabledUsersTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// All tests of the class share this one server, so it is started once here rather than per
		// test.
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
		// The pattern name=nobody* matches none of the installation data's users, so the tool
		// reports zero users and still completes successfully.
		String output = TestServer.run(0, "wcadmin", null, EnableDisabledUsers.class, "-queryCriteria=name=nobody*", "-user=wcadmin", "-password=wcadmin");
		assertTrue(output, output.contains("Number of users to process is <0>"));
		assertTrue(output, output.contains("EnableDisabledUsers utility completed successfully"));
	}

	/** A user disabled through the organization service is found by name=pattern and enabled; a user who is no administrator is refused. */
	@Test
	public void enablesADisabledUserOfTheDatabase() throws Exception
	{
		// The millisecond suffix keeps the names unique across runs, so prefix* matches only the
		// two users made here, prefix+"a" and prefix+"b".
		String prefix = "edu" + System.currentTimeMillis();
		MethodContext context = TestServer.administratorContext();
		try
		{
			OrganizationServicesHelper.manager.createPrincipal(WTUser.newWTUser(prefix + "a"));
			WTUser b = (WTUser) OrganizationServicesHelper.manager.createPrincipal(WTUser.newWTUser(prefix + "b"));
			// Only b is disabled and a stays enabled, so the later count of 1 shows the tool picks
			// out the disabled users among those matched.
			assertTrue(OrganizationServicesHelper.manager.disablePrincipal(b).isDisabled());
		}
		finally
		{
			// Released in a finally so that a failed creation still unregisters the context before
			// the tool runs.
			context.unregister();
		}
		// User a exists but is an ordinary user made above, so the tool stops with the
		// site-administrator message.
		String refused = TestServer.run(0, prefix + "a", null, EnableDisabledUsers.class, "-queryCriteria=name=" + prefix + "*", "-user=" + prefix + "a", "-password=x");
		assertTrue(refused, refused.contains("Must be a site-administrator to run this utility"));
		// Both users match the pattern, but the expected count of 1 and the line naming b show
		// that only the disabled user is processed.
		String output = TestServer.run(0, "wcadmin", null, EnableDisabledUsers.class, "-queryCriteria=name=" + prefix + "*", "-user=wcadmin", "-password=wcadmin");
		assertTrue(output, output.contains("Number of users to process is <1>") && output.contains("User named <" + prefix + "b>"));
		assertTrue(output, output.contains("EnableDisabledUsers utility completed successfully"));
		// A new context is needed because the first one was unregistered before the tool ran.
		context = TestServer.administratorContext();
		try
		{
			// The user is read again after the tool's run, so the flag shows the change the tool
			// stored.
			assertFalse(OrganizationServicesHelper.manager.getUser(prefix + "b").isDisabled());
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void aCallerWhoIsNoUserIsRefused() throws Exception
	{
		String output = TestServer.run(0, "nobody", null, EnableDisabledUsers.class, "-queryCriteria=name=user*", "-user=nobody", "-password=x");
		assertTrue(output, output.contains("The authenticated user \"nobody\" is not a user of this system"));
		assertTrue(output, output.contains("EnableDisabledUsers failed to complete"));
	}
}
