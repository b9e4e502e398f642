package wt.vc;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.pom.DataServicesRegistry;
import wt.replication.unit.WTUnit;

/**
 * The repair tool of missing masters, run against the method server as the administrator: it
 * walks the master role of every iterated class and creates the master that an iteration lost.
 */
public class MissingMasterRepairToolTest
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
	public void createsTheMasterThatAnIterationLost() throws Exception
	{
		long master;
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("ORPHAN-" + System.nanoTime() % 1000000000L);
			unit.setName("orphaned by a test");
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			master = PersistenceHelper.getObjectIdentifier(unit.getMaster()).getId();
			try (Connection conn = new DataServicesRegistry().getPdsFor("DEFAULT").getDataSource().getConnection();
					PreparedStatement delete = conn.prepareStatement("DELETE FROM WTUnitMaster WHERE idA2A2 = ?"))
			{
				conn.setAutoCommit(true);
				delete.setLong(1, master);
				delete.executeUpdate();
			}
		}
		finally
		{
			context.unregister();
		}
		String output = TestServer.run(0, "wcadmin", null, MissingMasterRepairTool.class, "-seed:MMRT", "-verbose");
		assertTrue(output, output.contains("Analyzing DB tables: InstanceReplacementRecord & PathOccurrenceDataMaster"));
		assertTrue(output, output.contains("Discovered missing WTUnitMaster:" + master));
		assertTrue(output, output.contains("Created WTUnitMaster [IDA2A2:" + master + "]"));
	}
}
