/*
 * Each test stores a WTUnit under an administrator context, then breaks or reads its rows by
 * direct SQL on the default data source, and checks what a repair tool or the insert helper leaves
 * behind. connection hands out autocommit connections, so a direct edit is committed before the
 * tool runs; query reads the first column of the first row for one id. Unit numbers end in
 * System.nanoTime modulo 10^9, so repeated runs do not collide.
 */
package wt.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.pom.DataServicesRegistry;
import wt.replication.unit.WTUnit;

/**
 * The repair tools of versions, run against the method server as the administrator: the tool of
 * missing masters walks the master role of every iterated class and creates the master that an
 * iteration lost; the duplicate revision label cleanser relabels a version that repeats the label
 * of the one before it (the unit index of its configuration file, in the test resources); an
 * iteration inserted into the version graph is stored with its new master and control branch.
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
			// The master's id is kept, because the tool's output names the master by that id.
			master = PersistenceHelper.getObjectIdentifier(unit.getMaster()).getId();
			// Deletes the master row behind the server's back, leaving the stored iteration
			// pointing at a master that no longer exists.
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
		// With -verbose the tool prints the tables it analyzes and each master it finds missing
		// and creates.
		String output = TestServer.run(0, "wcadmin", null, MissingMasterRepairTool.class, "-seed:MMRT", "-verbose");
		assertTrue(output, output.contains("Analyzing DB tables: InstanceReplacementRecord & PathOccurrenceDataMaster"));
		assertTrue(output, output.contains("Discovered missing WTUnitMaster:" + master));
		assertTrue(output, output.contains("Created WTUnitMaster [IDA2A2:" + master + "]"));
	}

	static Connection connection() throws Exception
	{
		// Autocommit, so edits made through this connection are committed as soon as they run.
		Connection conn = new DataServicesRegistry().getPdsFor("DEFAULT").getDataSource().getConnection();
		conn.setAutoCommit(true);
		return conn;
	}

	/**
	 * The id is bound as the only parameter; the result is null when no row matches.
	 */
	static String query(String sql, long id) throws Exception
	{
		try (Connection conn = connection(); PreparedStatement select = conn.prepareStatement(sql))
		{
			select.setLong(1, id);
			try (ResultSet rs = select.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	public void relabelsTheSecondOfTwoEqualRevisionLabels() throws Throwable
	{
		File undo = File.createTempFile("undo", ".dat");
		File log = File.createTempFile("cleanser", ".log");
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("DUPLABEL-" + System.nanoTime() % 1000000000L);
			unit.setName("relabelled by a test");
			FolderHelper.assignLocation(unit, "/System");
			// Three versions of one unit: the first, b made from it, and c made from b, each
			// stored.
			WTUnit b = (WTUnit) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion((WTUnit) PersistenceHelper.manager.store(unit)));
			WTUnit c = (WTUnit) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(b));
			long cid = PersistenceHelper.getObjectIdentifier(c).getId();
			long branch = c.getBranchIdentifier();
			// Gives c the label 'B' and b's sort id, both in WTUnit and in its ControlBranch, so c
			// repeats the label of the version before it.
			try (Connection conn = connection();
					PreparedStatement relabel = conn.prepareStatement("UPDATE WTUnit SET versionIdA2versionInfo = 'B', versionSortIdA2versionInfo = "
							+ "(SELECT versionSortIdA2versionInfo FROM WTUnit WHERE idA2A2 = ?) WHERE idA2A2 = ?");
					PreparedStatement relabelBranch = conn.prepareStatement("UPDATE ControlBranch SET versionId = 'B' WHERE idA2A2 = ?"))
			{
				relabel.setLong(1, PersistenceHelper.getObjectIdentifier(b).getId());
				relabel.setLong(2, cid);
				relabel.executeUpdate();
				relabelBranch.setLong(1, branch);
				relabelBranch.executeUpdate();
			}

			// -update writes the new labels and records in the undo file the statements that
			// restore the old ones.
			new DuplicateRevisionLabelCleanser().remoteMain("-update", "-logFile", log.getPath(), "-undoFile", undo.getPath());
			assertEquals("C", query("SELECT versionIdA2versionInfo FROM WTUnit WHERE idA2A2 = ?", cid));
			assertEquals("C", query("SELECT versionId FROM ControlBranch WHERE idA2A2 = ?", branch));
			String undone = Files.readString(undo.toPath());
			// The undo file holds the statement that restores the branch's old label.
			assertTrue(undone, undone.contains("UPDATE ControlBranch SET versionId = 'B' WHERE idA2A2 = " + branch));

			// the undo file may be named before the -undo flag
			new DuplicateRevisionLabelCleanser().remoteMain("-logFile", log.getPath(), "-undoFile", undo.getPath(), "-undo");
			// Running the undo file gives c back the label 'B'.
			assertEquals("B", query("SELECT versionIdA2versionInfo FROM WTUnit WHERE idA2A2 = ?", cid));
		}
		finally
		{
			context.unregister();
			undo.delete();
			log.delete();
		}
	}

	@Test
	public void insertsAnIterationOfANewMasterWithItsMasterAndBranch() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("INSERTED-" + System.nanoTime() % 1000000000L);
			unit.setName("inserted by a test");
			FolderHelper.assignLocation(unit, "/System");
			// The iteration cookies are set up before insertion, since the unit has never been
			// stored.
			VersionControlServerHelper.initalizeIterationCookies(unit);
			// A map with the unit as its only key and a null value is what insertNodes is given.
			WTKeyedMap nodes = new WTKeyedHashMap();
			nodes.put(unit, null);
			new InsertNodesHelper().insertNodes(nodes);
			long id = PersistenceHelper.getObjectIdentifier(unit).getId();
			// The inserted iteration's master row carries its number, and its control branch has
			// version A.
			assertEquals(unit.getNumber(), query("SELECT m.number_ FROM WTUnit u JOIN WTUnitMaster m ON m.idA2A2 = u.idA3masterReference WHERE u.idA2A2 = ?", id));
			assertEquals("A", query("SELECT c.versionId FROM WTUnit u JOIN ControlBranch c ON c.idA2A2 = u.branchIditerationInfo WHERE u.idA2A2 = ?", id));
		}
		finally
		{
			context.unregister();
		}
	}
}
