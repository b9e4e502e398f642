package wt.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.PartToolsTest;
import wt.part.WTPart;
import wt.rule.RuleType;
import wt.rule.TypeBasedRule;

/**
 * The cleanser of the revision series of masters, run against the method server as the
 * administrator: it queries the masters of a versioned class, sets the series of a master that
 * differs from the one of the initialization rule, and refuses a class that is not versioned
 * (parts with the installed-module setting of this VM, rules checked against the document type
 * of the checkout's codebase).
 */
public class MasteredSeriesCleanserTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Both settings are made before the server starts, so it starts with them.
		PartToolsTest.enableParts();
		System.setProperty("wt.codebase.location", "../codebase");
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
		// The count is not asserted, since it depends on what the other tests stored.
		assertTrue(output, output.contains("Total number of wt.part.WTPart masters requiring update = "));
		assertTrue(output, output.contains("-- complete"));
	}

	@Test
	public void aClassThatIsNotVersionedIsRefused() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, MasteredSeriesCleanser.class, "-class", "wt.part.WTPartMaster");
		assertTrue(output, output.contains("wt.part.WTPartMaster is not Versioned."));
		// The refusal comes before any counting.
		assertFalse(output, output.contains("masters requiring update"));
	}

	@Test
	public void setsTheSeriesOfTheRuleOnAMasterWhoseSeriesDiffers() throws Exception
	{
		// The base-36 nanoTime makes the part number and the rule name unique to this run.
		String number = "MSC" + Long.toString(System.nanoTime(), 36).toUpperCase();
		long master;
		long latest;
		TypeBasedRule rule = TypeBasedRule.newTypeBasedRule();
		MethodContext context = TestServer.administratorContext();
		try
		{
			rule.setName(number);
			rule.setRuleType(RuleType.INIT);
			rule.setObjType("wt.fc.WTObject");
			rule.setContainerReference(WTContainerHelper.service.getExchangeRef());
			// This initialization rule for wt.fc.WTObject gives versionInfo the series
			// wt.series.HarvardSeries.
			rule.setContents("<AttributeValues objType=\"wt.fc.WTObject\"><AttrValue id=\"MBA|versionInfo\" algorithm=\"wt.rule.algorithm.GetNullValue\">"
					+ "<Arg>wt.series.HarvardSeries</Arg></AttrValue></AttributeValues>");
			rule = (TypeBasedRule) PersistenceHelper.manager.store(rule);
			WTPart part = WTPart.newWTPart(number, "series of " + number);
			FolderHelper.assignLocation(part, "/System");
			part = (WTPart) PersistenceHelper.manager.store(part);
			// Two new versions are made, so the latest iteration is not the first; the expected
			// verbose line names the latest one.
			part = (WTPart) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(part));
			part = (WTPart) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(part));
			master = PersistenceHelper.getObjectIdentifier(part.getMaster()).getId();
			latest = PersistenceHelper.getObjectIdentifier(part).getId();
			try (Connection conn = MissingMasterRepairToolTest.connection();
					PreparedStatement update = conn.prepareStatement("UPDATE WTPartMaster SET series = 'wt.series.IntegerSeries' WHERE idA2A2 = ?"))
			{
				update.setLong(1, master);
				update.executeUpdate();
			}

			String output = TestServer.run(0, "wcadmin", null, MasteredSeriesCleanser.class, "-class", "wt.part.WTPart", "-verbose");
			// The verbose line holds the master id, its current series, the rule's series (OIR)
			// and the latest iteration.
			assertTrue(output, output.contains("WTPartMaster:" + master + ":wt.series.IntegerSeries, OIR:wt.series.HarvardSeries, Latest Iteration:wt.part.WTPart:" + latest));
			TestServer.run(0, "wcadmin", null, MasteredSeriesCleanser.class, "-class", "wt.part.WTPart", "-update");
			// After -update, the column holds the rule's series.
			assertEquals("wt.series.HarvardSeries", MissingMasterRepairToolTest.query("SELECT series FROM WTPartMaster WHERE idA2A2 = ?", master));
		}
		finally
		{
			// The rule is deleted only if it was stored, so a failure before the store does not
			// delete an object that is not persistent.
			if (PersistenceHelper.isPersistent(rule))
				PersistenceHelper.manager.delete(rule);
			context.unregister();
		}
	}
}
