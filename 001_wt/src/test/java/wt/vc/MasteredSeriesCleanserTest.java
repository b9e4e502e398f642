package wt.vc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/**
 * The cleanser of the revision series of masters, run against the method server as the
 * administrator: it queries the masters of a versioned class, and refuses a class that is not
 * versioned.
 */
public class MasteredSeriesCleanserTest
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
	public void countsThePartMastersRequiringUpdate() throws Exception
	{
		// parts that other tests stored have no series of an initialization rule: they are counted
		String output = TestServer.run(0, "wcadmin", null, MasteredSeriesCleanser.class, "-class", "wt.part.WTPart");
		assertTrue(output, output.contains("Total number of wt.part.WTPart masters requiring update = "));
		assertTrue(output, output.contains("-- complete"));
	}

	@Test
	public void aClassThatIsNotVersionedIsRefused() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, MasteredSeriesCleanser.class, "-class", "wt.part.WTPartMaster");
		assertTrue(output, output.contains("wt.part.WTPartMaster is not Versioned."));
		assertFalse(output, output.contains("masters requiring update"));
	}
}
