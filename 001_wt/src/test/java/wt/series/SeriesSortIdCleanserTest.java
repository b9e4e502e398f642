package wt.series;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/**
 * The cleanser of series sort ids, run against the method server as the administrator: it maps
 * every versioned class to its master class and checks their series values.
 */
public class SeriesSortIdCleanserTest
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
	public void checksTheSeriesOfEveryVersionedClass() throws Exception
	{
		// The tool must report zero invalid sort ids, so this test depends on the database holding
		// no bad series values.
		String output = TestServer.run(0, "wcadmin", null, SeriesSortIdCleanser.class);
		assertTrue(output, output.contains("0 case(s) of series values with invalid sort ids."));
		// This marker shows that the tool ran to its end.
		assertTrue(output, output.contains("-- complete"));
	}
}
