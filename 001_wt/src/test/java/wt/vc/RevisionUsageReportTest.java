package wt.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.replication.unit.WTUnit;

/**
 * A new revision of a versioned object, made in the method server, and the revision usage report,
 * whose own SQL counts the revisions of each versioned class by the series of their masters.
 */
public class RevisionUsageReportTest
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
	public void countsTheNewRevisionOfAUnit() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("REVISED-" + System.nanoTime() % 1000000000L);
			unit.setName("revised by a test");
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			// A new version of the stored version A is labelled B once it is stored.
			WTUnit revision = (WTUnit) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(unit));
			assertEquals("B", revision.getVersionIdentifier().getValue());
		}
		finally
		{
			context.unregister();
		}
		String output = TestServer.run(0, "wcadmin", null, RevisionUsageReport.class);
		// The report prints tab-separated lines. The class name comes first, then one column of
		// any text, then the label B written with a leading apostrophe, then a count.
		assertTrue(output, Pattern.compile("wt\\.replication\\.unit\\.WTUnit\t[^\t]+\t'B\t\\d+").matcher(output).find());
	}
}
