package wt.vc;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.MethodContext;
import wt.method.TestServer;
import wt.pom.DataServicesRegistry;

/**
 * The revision usage report, run against the database as the administrator: its own SQL counts the
 * revisions of each versioned class by the series of their masters.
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
	public void countsTheRevisionsOfADocumentMaster() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		// rows of a master and two revisions of it, with ids that the id sequence never gives
		try (Connection conn = new DataServicesRegistry().getPdsFor("DEFAULT").getDataSource().getConnection())
		{
			conn.setAutoCommit(true);
			try (PreparedStatement master = conn.prepareStatement(
					"INSERT INTO WTDocumentMaster (classnameA2A2, idA2A2, series, number_, name) VALUES (?, ?, ?, ?, ?)");
					PreparedStatement document = conn.prepareStatement(
							"INSERT INTO WTDocument (classnameA2A2, idA2A2, idA3masterReference, versionIdA2versionInfo) VALUES (?, ?, ?, ?)"))
			{
				master.setString(1, "wt.doc.WTDocumentMaster");
				master.setLong(2, -1);
				master.setString(3, "wt.series.HarvardSeries");
				master.setString(4, "REPORTED-1");
				master.setString(5, "Reported document");
				master.executeUpdate();
				for (String revision : new String[] {"A", "B"})
				{
					document.setString(1, "wt.doc.WTDocument");
					document.setLong(2, revision.equals("A") ? -2 : -3);
					document.setLong(3, -1);
					document.setString(4, revision);
					document.executeUpdate();
				}
			}
			String output = TestServer.run(0, "wcadmin", null, RevisionUsageReport.class);
			assertTrue(output, output.contains("wt.doc.WTDocument\twt.series.HarvardSeries\t'A\t1"));
			assertTrue(output, output.contains("wt.doc.WTDocument\twt.series.HarvardSeries\t'B\t1"));
		}
		finally
		{
			try (Connection conn = new DataServicesRegistry().getPdsFor("DEFAULT").getDataSource().getConnection();
					PreparedStatement delete = conn.prepareStatement("DELETE FROM WTDocument WHERE idA3masterReference = ?");
					PreparedStatement deleteMaster = conn.prepareStatement("DELETE FROM WTDocumentMaster WHERE idA2A2 = ?"))
			{
				conn.setAutoCommit(true);
				delete.setLong(1, -1);
				delete.executeUpdate();
				deleteMaster.setLong(1, -1);
				deleteMaster.executeUpdate();
			}
			context.unregister();
		}
	}
}
