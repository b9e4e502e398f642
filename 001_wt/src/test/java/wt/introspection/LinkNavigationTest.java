/*
 * Link navigation and metadata reads through the in-VM method server, one fixture per test, each
 * doing its work inside withParts. That helper opens an administrator context, sets the part
 * service's private static installed flag, runs the work, then restores the flag and unregisters
 * the context. The part helper stores a new part in /System, and unique builds a nine-digit suffix
 * from nanoTime so reruns rarely collide. The undo-checkout test stores and checks out a part in
 * one withParts call. It runs the command-line tool in another VM through TestServer.run, then
 * reads the part back in a second call.
 */
package wt.introspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.occurrence.OccurrenceHelper;
import wt.org.OrganizationServicesHelper;
import wt.part.PartUsesOccurrence;
import wt.part.StandardWTPartService;
import wt.part.WTPart;
import wt.part.WTPartAlternateLink;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.vc.wip.UndoCheckoutUtility;
import wt.vc.wip.WorkInProgressHelper;
import wt.viewmarkup.ClashToClashReportLink;
import wt.viewmarkup.LifeCycleManagedWtMarkUp;
import wt.viewmarkup.MarkUpType;
import wt.viewmarkup.ViewMarkUpHelper;
import wt.viewmarkup.WTMarkUp;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;

/**
 * Navigating links and reading class metadata, through the services in the method
 * server as the administrator: alternates, team role maps, the process team, replication units,
 * markups and the link of a clash to its report, the expression of an occurrence, undo checkout of
 * parts and queries on a master's number. Parts are stored with the
 * installed-module setting of the part service on for the call only.
 */
public class LinkNavigationTest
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

	private static String unique(String prefix)
	{
		// The remainder keeps at most nine digits, e.g. nanoTime 12345678901234 gives prefix +
		// 678901234.
		return prefix + System.nanoTime() % 1000000000L;
	}

	/** Runs the work as the administrator, with parts allowed during it. */
	private static <T> T withParts(Callable<T> work) throws Exception
	{
		// The field is static and private, so it is reached by reflection with a null target; its
		// old value is saved for finally.
		Field installed = StandardWTPartService.class.getDeclaredField("pdmLinkInstalled");
		installed.setAccessible(true);
		boolean was = installed.getBoolean(null);
		MethodContext context = TestServer.administratorContext();
		installed.setBoolean(null, true);
		try
		{
			// The work's result is returned; an exception from it propagates after finally has
			// run.
			return work.call();
		}
		finally
		{
			installed.setBoolean(null, was);
			context.unregister();
		}
	}

	private static WTPart part(String number) throws Exception
	{
		WTPart part = WTPart.newWTPart(number, "part " + number);
		FolderHelper.assignLocation(part, "/System");
		// The stored object is returned without a refresh; callers take its master or check it
		// out.
		return (WTPart) PersistenceHelper.manager.store(part);
	}

	@Test
	public void alternatesAreNavigatedBothWays() throws Exception
	{
		withParts(() -> {
			WTPartMaster one = (WTPartMaster) part(unique("ALT-")).getMaster();
			WTPartMaster two = (WTPartMaster) part(unique("ALT-")).getMaster();
			// The link runs from one to two, so alternates of one give two and alternate-for of
			// two gives one.
			PersistenceHelper.manager.store(WTPartAlternateLink.newWTPartAlternateLink(one, two));
			QueryResult alternates = WTPartHelper.service.getAlternatesWTPartMasters(one);
			assertEquals(1, alternates.size());
			assertEquals(two.getNumber(), ((WTPartMaster) alternates.nextElement()).getNumber());
			QueryResult alternateFor = WTPartHelper.service.getAlternateForWTPartMasters(two);
			assertEquals(1, alternateFor.size());
			assertEquals(one.getNumber(), ((WTPartMaster) alternateFor.nextElement()).getNumber());
			// Deleting master two is expected to drop the link, leaving one with no alternates.
			PersistenceHelper.manager.delete(two);
			assertEquals(0, WTPartHelper.service.getAlternatesWTPartMasters(one).size());
			return null;
		});
	}

	@Test
	public void theToolUndoesTheCheckoutOfAPart() throws Exception
	{
		// The checkout finishes and the context is closed before the tool starts, so the other VM
		// sees the checked-out part.
		WTPart part = withParts(() -> {
			WTPart p = part(unique("UNDO-"));
			WorkInProgressHelper.service.checkout(p, WorkInProgressHelper.service.getCheckoutFolder(), "test");
			return p;
		});
		// The tool must exit with 0 as wcadmin, with no standard input, and print its completion
		// line.
		String output = TestServer.run(0, "wcadmin", null, UndoCheckoutUtility.class, "wt.part.WTPart", "-execute");
		assertTrue(output, output.contains("Undo checkout operation completed."));
		withParts(() -> {
			// A refresh is needed because the checkout was undone by the other VM.
			assertFalse(WorkInProgressHelper.isCheckedOut((WTPart) PersistenceHelper.manager.refresh(part)));
			return null;
		});
	}

	@Test
	public void aPrincipalAddedToARoleOfATeamTemplateIsReadBack() throws Exception
	{
		withParts(() -> {
			String name = unique("TT-");
			TeamTemplate template = (TeamTemplate) TeamHelper.service
					.createTeamTemplate(WTContainerHelper.service.getExchangeRef(), name, null, "roles of a test", null, true).getObject();
			// wcadmin is mapped to the REVIEWER role of the new template.
			TeamHelper.service.addRolePrincipalMap(Role.toRole("REVIEWER"), OrganizationServicesHelper.manager.getPrincipal("wcadmin"), template);
			HashMap byRole = TeamHelper.service.findAllParticipantsByRole(template);
			// Exactly one role key is expected, holding exactly one principal; the map's text is
			// the failure message.
			assertEquals(byRole.toString(), 1, byRole.size());
			assertEquals(byRole.toString(), 1, ((java.util.Collection) byRole.get(Role.toRole("REVIEWER"))).size());
			return null;
		});
	}

	@Test
	public void aProcessCreatedWithoutATeamGetsItsTeam() throws Exception
	{
		String name = unique("Team process ");
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		Files.writeString(map.toPath(),
				"csvWfProcessTemplateBegin~create~wt.workflow.definer.LoadWorkflow.createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd~create~wt.workflow.definer.LoadWorkflow.saveProcessTemplate\n");
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",loaded by a test,true,/System\ncsvWfProcessTemplateEnd\n");
		// The temporary files are removed in finally even if the load or the process fails.
		try
		{
			withParts(() -> {
				Hashtable arguments = new Hashtable();
				arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
				Vector loaded = new Vector();
				assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), loaded, ",", "create", "wcadmin", arguments));
				WTContainerRef site = WTContainerHelper.service.getExchangeRef();
				// The second argument is null, yet the process must still get a team id in the
				// site container.
				WfProcess process = WfEngineHelper.service.createProcess((WfProcessTemplate) loaded.firstElement(), null, site);
				assertNotNull(process.getTeamId());
				return null;
			});
		}
		finally
		{
			map.delete();
			data.delete();
		}
	}

	@Test
	public void aUnitAnswersItsSeedsAndOperationRecords() throws Exception
	{
		withParts(() -> {
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber(unique("UNIT-"));
			unit.setName("unit of a test");
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			// The call returns the updated unit, which replaces the local one; its seed is the
			// master of a new part.
			unit = WTUnitHelper.service.addSeedObjectToUnit((WTObject) part(unique("SEED-")).getMaster(), unit);
			assertEquals(1, WTUnitHelper.service.getUnitSeedObjects(unit).size());
			Enumeration records = WTUnitHelper.service.getAllOperationRecords(unit);
			// A unit that has only had a seed added is expected to have no operation records.
			assertFalse(records.hasMoreElements());
			return null;
		});
	}

	@Test
	public void aMarkupOnAPartIsStoredFoundAndDeleted() throws Exception
	{
		withParts(() -> {
			WTPart part = part(unique("MARKED-"));
			WTMarkUp markUp = WTMarkUp.newWTMarkUp("redline");
			ViewMarkUpHelper.service.storeMarkUp(part, markUp);
			QueryResult found = ViewMarkUpHelper.service.getMarkUps(part);
			assertEquals(1, found.size());
			// Deleting the one markup found must leave none on the part.
			ViewMarkUpHelper.service.deleteMarkUp((WTMarkUp) found.nextElement());
			assertEquals(0, ViewMarkUpHelper.service.getMarkUps(part).size());
			return null;
		});
	}

	@Test
	public void aClashIsLinkedToItsClashReportWithTheInterferenceData() throws Exception
	{
		withParts(() -> {
			WTPart part = part(unique("CLASH-"));
			WTMarkUp report = WTMarkUp.newWTMarkUp("report");
			// Marking the markup as a clash report lets it be the report side of the link.
			report.setMarkUpType(MarkUpType.CLASH_REPORT);
			ViewMarkUpHelper.service.storeMarkUp(part, report);
			// a clash is lifecycle managed; stored here without the service, which takes its life
			// cycle template from the visualization preferences
			LifeCycleManagedWtMarkUp clash = LifeCycleManagedWtMarkUp.newLifeCycleManagedWtMarkUp();
			clash.setName("clash");
			clash.setMarkUpType(MarkUpType.CLASH);
			clash = (LifeCycleManagedWtMarkUp) PersistenceHelper.manager.store(clash);
			// Of these arguments, "contact", 2.5, the colour map and the part reference are read
			// back from the link below.
			ViewMarkUpHelper.service.createClashToClashReportLink(report, clash, "hit", "contact", 2.5, 1.5, 0.25, null, null, null,
					"g1", "g2", "/a/b", "/a/c", null, null, ObjectReference.newObjectReference(part), null, null, null, null, "block",
					Map.of("color", "red"), null, null, null, null, null, true);
			// With false, the navigation yields the link objects themselves, which are cast to
			// read the interference data.
			QueryResult links = PersistenceHelper.manager.navigate(clash, "clashReport", ClashToClashReportLink.class, false);
			assertEquals(1, links.size());
			ClashToClashReportLink link = (ClashToClashReportLink) links.nextElement();
			assertEquals("contact", link.getTypeOfInterference());
			assertEquals(2.5, link.getSeverity(), 0);
			assertEquals("red", link.getAttributeMapPart1().get("color"));
			assertEquals(part.getNumber(), ((WTPart) link.getClashItem1Reference().getObject()).getNumber());
			return null;
		});
	}

	@Test
	public void anOccurrenceKeepsAnExpressionLongerThanTheDefaultLimit() throws Exception
	{
		withParts(() -> {
			WTPart parent = part(unique("EXPR-"));
			// The usage link is made on the checked-out working copy, which is checked in at the
			// end.
			parent = (WTPart) WorkInProgressHelper.service.checkout(parent, WorkInProgressHelper.service.getCheckoutFolder(), "test").getWorkingCopy();
			WTPartUsageLink usage = (WTPartUsageLink) PersistenceHelper.manager.store(
					WTPartUsageLink.newWTPartUsageLink(parent, (WTPartMaster) part(unique("EXPR-")).getMaster()));
			PartUsesOccurrence occurrence = PartUsesOccurrence.newPartUsesOccurrence(usage);
			// The stored expression is 322 characters: the 15-character opening, twenty
			// 15-character repeats, GREEN and the closing quote and brace.
			String expression = "{\"expression\":\"" + "RED && BLUE || ".repeat(20) + "GREEN\"}";
			occurrence.setExpressionData(expression);
			OccurrenceHelper.service.saveUsesOccurrenceAndData(occurrence, new Vector());
			QueryResult found = OccurrenceHelper.service.getUsesOccurrences(usage);
			assertEquals(1, found.size());
			// The expression must come back whole, equal to what was set.
			assertEquals(expression, ((PartUsesOccurrence) found.nextElement()).getExpressionData());
			WorkInProgressHelper.service.checkin(parent, "test");
			return null;
		});
	}

	@Test
	public void aQueryOnTheMasterNumberFindsThePartAndTheUnit() throws Exception
	{
		withParts(() -> {
			String number = unique("NUM-");
			// The part and the unit share one number, so each typed query must return only its own
			// type.
			part(number);
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber(number);
			unit.setName("unit of a test");
			FolderHelper.assignLocation(unit, "/System");
			PersistenceHelper.manager.store(unit);
			for (Class type : new Class[] { WTPart.class, WTUnit.class })
			{
				QuerySpec qs = new QuerySpec(type);
				// Both queries use the part's number attribute name, and the index 0 points at the
				// one class in the spec.
				qs.appendWhere(new SearchCondition(type, WTPart.NUMBER, SearchCondition.EQUAL, number, false), new int[] { 0 });
				QueryResult qr = PersistenceHelper.manager.find(qs);
				assertEquals(type.getName(), 1, qr.size());
				assertTrue(type.isInstance(qr.nextElement()));
			}
			return null;
		});
	}
}
