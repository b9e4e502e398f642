package wt.vc.wip;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/** The undo checkout tool, run against the method server as the administrator. */
public class UndoCheckoutUtilityTest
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
	public void findsNoCheckedOutParts() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, UndoCheckoutUtility.class, "wt.part.WTPart");
		assertTrue(output, output.contains("No checked out objects for class wt.part.WTPart were found."));
	}
}
