package wt.part;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/**
 * The parts' cleanser of uses occurrence identifiers, run against the method server as the
 * administrator: it checks the site administrator, queries the part uses occurrences and writes
 * its log.
 */
public class PartToolsTest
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
	public void repairInvalidUsesOccurrenceIdentifiersCleanserFindsNoCorruption() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, RepairInvalidUsesOccurrenceIdentifiersCleanser.class, "-verbose");
		assertTrue(output, output.contains("0 case(s) of PartUsesOccurrence with both corrupted occurrence ids and occurrence data ids found."));
		assertTrue(output, output.contains("-- complete"));
	}
}
