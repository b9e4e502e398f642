package wt.pds.subStringIndex;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/**
 * The sub string index tool, run against the method server: it reloads the server's configuration,
 * and refuses to work on indexes when none is configured.
 */
public class SubStringIndexToolTest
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
	public void configUpdatesTheServer() throws Exception
	{
		// A successful config ends with exit value 0.
		String output = TestServer.run(0, "wcadmin", null, SubStringIndexTool.class, "config", "wcadmin", "wcadmin");
		assertTrue(output, output.contains("SubString Index configuration has been updated in the server."));
	}

	@Test
	public void anOperationWithNoIndexConfiguredIsRefused() throws Exception
	{
		// Unlike the other tools here, this refusal ends with exit value 255, and TestServer.run
		// fails on any other value.
		String output = TestServer.run(255, "wcadmin", null, SubStringIndexTool.class, "validate", "wt", "wt");
		assertTrue(output, output.contains("No SubString Index information specified."));
	}
}
