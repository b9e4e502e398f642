/*
 * Exercises project-plan tools and services on a test method server that is started once for the
 * class and stopped after it. The command-line tools run through TestServer.run with a user and
 * arguments, and each is judged only by the text it prints. The other tests register an
 * administrator method context, build plans of activities and milestones linked as predecessors
 * through the execution service, and unregister the context in finally. Shared helpers build a
 * plan with Build after Design, wait for the monitor's propagation queue, look nodes up by name,
 * create projects and documents, and render a project's nodes as comparable text. Names carry the
 * current time, so each run works on fresh objects.
 */
package wt.projmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.doc.WTDocument;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.access.NotAuthorizedException;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.WTPrincipalReference;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectState;
import wt.org.OrganizationServicesHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.projmgmt.definer.CheckPlan;
import wt.projmgmt.definer.ProjDefinerHelper;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.StandardProjMonitorService;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.util.FixDurationTotalWorkSync;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ScheduleQueueEntry;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * The project tools, run against the method server as the administrator: they read their
 * arguments and look the plans up in the server.
 */
public class ProjectToolsTest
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
	public void fixDurationTotalWorkSyncSkipsAnIdThatIsNoNumber() throws Exception
	{
		// The non-numeric "x" comes before "-all". The tool has to report it and carry on, so the
		// output must hold both the skip message and the final "All done.".
		String output = TestServer.run(0, "wcadmin", null, FixDurationTotalWorkSync.class, "x", "-all");
		assertTrue(output, output.contains("\"x\" is not a number. Continuing with next argument."));
		assertTrue(output, output.contains("All done."));
	}

	@Test
	public void checkPlanFindsNoPlanOfAnUnknownName() throws Exception
	{
		// The current millis are appended so that no plan of this name exists, and the tool has
		// nothing to find.
		String output = TestServer.run(1, "wcadmin", null, CheckPlan.class, "noPlan" + System.currentTimeMillis());
		assertTrue(output, output.contains("Couldn't find any plan"));
	}

	/** A plan of the classic container with Build after Design, made through the execution service and checked by CheckPlan. */
	@Test
	public void aPlanWithADependencyIsMadeAndChecked() throws Exception
	{
		String name = "plan" + System.currentTimeMillis();
		// The context registered here is what the service calls below run under. The finally block
		// unregisters it even when an assertion fails.
		MethodContext context = TestServer.administratorContext();
		try
		{
			ProjectPlan plan = ProjExecHelper.service.createProjectPlan(null, null);
			plan.setName(name);
			// The plan is saved before any activity is built from it, and the saved copy is the
			// one the activities are added to.
			plan = (ProjectPlan) PersistenceHelper.manager.save(plan);
			ProjectActivity design = ProjectActivity.newProjectActivity(plan);
			design.setName("Design");
			design = ProjExecHelper.service.addProjectActivity(plan, design);
			// The plan is refreshed after each addition, so the next activity is built from its
			// current persisted state. As the second activity, Build gets id 2.
			plan = (ProjectPlan) PersistenceHelper.manager.refresh(plan);
			ProjectActivity build = ProjectActivity.newProjectActivity(plan);
			build.setName("Build");
			build = ProjExecHelper.service.addProjectActivity(plan, build);
			assertEquals(2, build.getId());
			Vector predecessors = new Vector();
			predecessors.add(design);
			// The second vector passed to setPredecessors is left empty; only the predecessors are
			// set.
			ProjExecHelper.service.setPredecessors(build, predecessors, new Vector());
			QueryResult found = ProjExecHelper.service.getPredecessors(build);
			assertEquals(1, found.size());
			assertEquals("Design", ((ProjectNode) found.nextElement()).getName());
		}
		finally
		{
			// The context is unregistered before the tool runs, because CheckPlan runs separately
			// through TestServer.run under "wcadmin".
			context.unregister();
		}
		// CheckPlan finds the plan by its unique name. Its output must both announce the check and
		// report no problem.
		String output = TestServer.run(0, "wcadmin", null, CheckPlan.class, name);
		assertTrue(output, output.contains("Checking " + name) && output.contains("no problem"));
	}

	/** Of two predecessors of Build, the one removed goes and the other stays. */
	@Test
	public void removingOnePredecessorKeepsTheOther() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			ProjectPlan plan = ProjExecHelper.service.createProjectPlan(null, null);
			plan.setName("preds" + System.nanoTime());
			plan = (ProjectPlan) PersistenceHelper.manager.save(plan);
			Vector predecessors = new Vector();
			// Design and then Review are added, with the plan refreshed after each, so the vector
			// ends as [Design, Review].
			for (String name : new String[] { "Design", "Review" })
			{
				ProjectActivity activity = ProjectActivity.newProjectActivity(plan);
				activity.setName(name);
				predecessors.add(ProjExecHelper.service.addProjectActivity(plan, activity));
				plan = (ProjectPlan) PersistenceHelper.manager.refresh(plan);
			}
			ProjectActivity build = ProjectActivity.newProjectActivity(plan);
			build.setName("Build");
			build = ProjExecHelper.service.addProjectActivity(plan, build);
			ProjExecHelper.service.setPredecessors(build, predecessors, new Vector());
			// Vector.remove(int) drops index 1, which is Review. The vector becomes [Design], and
			// only Design is removed below, so Review is what should remain.
			predecessors.remove(1);
			// The propagation queued by setPredecessors is waited for, and Build is refreshed, so
			// that the removal works on the node's current state.
			settle();
			ProjExecHelper.service.removePredecessors((ProjectNode) PersistenceHelper.manager.refresh(build), predecessors);
			Vector names = new Vector();
			for (QueryResult found = ProjExecHelper.service.getPredecessors((ProjectNode) PersistenceHelper.manager.refresh(build)); found.hasMoreElements();)
			{
				Object predecessor = found.nextElement();
				// Only ProjectNode elements are named, and anything else the query yields is
				// skipped. The expected result is therefore exactly "[Review]".
				if (predecessor instanceof ProjectNode)
					names.add(((ProjectNode) predecessor).getName());
			}
			assertEquals("[Review]", names.toString());
		}
		finally
		{
			context.unregister();
		}
	}

	/** A plan of the classic container with Build after Design and the given manager, state changes allowed. */
	private static ProjectPlan runnablePlan(boolean managed) throws Exception
	{
		ProjectPlan plan = ProjExecHelper.service.createProjectPlan(null, null);
		plan.setName("run" + System.nanoTime());
		// When managed, the manager is the session's principal (the administrator here); otherwise
		// no manager is set, which the refused-deadline test depends on.
		plan.setManagerRef(managed ? WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()) : null);
		// State changes are allowed so that the plan and its activities can later be moved to
		// RUNNING.
		plan.getConfiguration().setAllowStateChange(true);
		plan = (ProjectPlan) PersistenceHelper.manager.save(plan);
		ProjectActivity design = ProjectActivity.newProjectActivity(plan);
		design.setName("Design");
		design = ProjExecHelper.service.addProjectActivity(plan, design);
		plan = (ProjectPlan) PersistenceHelper.manager.refresh(plan);
		ProjectActivity build = ProjectActivity.newProjectActivity(plan);
		build.setName("Build");
		build = ProjExecHelper.service.addProjectActivity(plan, build);
		Vector predecessors = new Vector();
		predecessors.add(design);
		ProjExecHelper.service.setPredecessors(build, predecessors, new Vector());
		// The queue is settled before the refresh, so the returned plan already reflects the
		// updates that the predecessor link queued.
		settle();
		return (ProjectPlan) PersistenceHelper.manager.refresh(plan);
	}

	/** Waits until the propagation queue has run what the changes so far queued, as those update the nodes. */
	private static void settle() throws Exception
	{
		StandardProjMonitorService monitor = (StandardProjMonitorService) ServiceFactory.getManagerImpl(ProjMonitorHelper.service);
		// The queue is polled at most 120 times, 250 ms apart, so the wait lasts up to 30 seconds.
		// It stops as soon as no entry is READY or EXECUTING, and returns without error once the
		// limit is reached.
		for (int i = 0; i < 120 && monitor.getPropagationQueue().hasItems(new String[] { "READY", "EXECUTING" }); i++)
			Thread.sleep(250);
	}

	private static ProjectNode node(ProjectPlan plan, String name) throws Exception
	{
		// Every node of the plan is scanned; the first one with the name is returned, or null when
		// none has it.
		for (QueryResult nodes = ProjExecHelper.service.getProjectNodes(plan, null, null); nodes.hasMoreElements();)
		{
			ProjectNode node = (ProjectNode) nodes.nextElement();
			if (name.equals(node.getName()))
				return node;
		}
		return null;
	}

	/** The plan's manager runs it and then its first activity; a late deadline is taken, a future one queued. */
	@Test
	public void aManagerRunsAPlanAndItsFirstActivity() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			ProjectPlan plan = runnablePlan(true);
			// The plan itself must be RUNNING before one of its activities is started below.
			plan = (ProjectPlan) ProjMonitorHelper.service.changeExecutionState(plan, ProjectState.RUNNING);
			assertEquals(ProjectState.RUNNING, plan.getExecutionState());
			settle();
			// Design is started only after the plan's change has settled, and the later assertion
			// refreshes Design to read its persisted state.
			ProjectNode design = (ProjectNode) ProjMonitorHelper.service.changeExecutionState(node(plan, "Design"), ProjectState.RUNNING);
			assertEquals(ProjectState.RUNNING, ((ProjectNode) PersistenceHelper.manager.refresh(design)).getExecutionState());
			settle();
			StandardProjMonitorService monitor = (StandardProjMonitorService) ServiceFactory.getManagerImpl(ProjMonitorHelper.service);
			QuerySpec queued = new QuerySpec(ScheduleQueueEntry.class);
			// This counts the scheduled-queue entries that target processDeadline. The later count
			// is compared against it, so unrelated entries already in the queue cancel out.
			queued.appendWhere(new SearchCondition(ScheduleQueueEntry.class, ScheduleQueueEntry.TARGET_METHOD, SearchCondition.EQUAL, "processDeadline"), new int[] { 0 });
			int before = PersistenceHelper.manager.find(queued).size();
			// The first deadline is one hour (3600000 ms) in the past.
			monitor.changeDeadline(node(plan, "Design"), new Timestamp(System.currentTimeMillis() - 3600000L));
			// The time is truncated to whole minutes and then 120 minutes are added. For example,
			// at minute 1000 plus 30 s the result is (1000 + 120) * 60000 ms, with zero seconds
			// and millis, so it matches the stored deadline exactly.
			Timestamp future = new Timestamp((System.currentTimeMillis() / 60000 + 120) * 60000);
			monitor.changeDeadline(node(plan, "Design"), future);
			assertEquals(future, node(plan, "Design").getDeadline());
			// Across both changes, only one processDeadline entry is added: the one for the future
			// deadline.
			assertEquals(before + 1, PersistenceHelper.manager.find(queued).size());
		}
		finally
		{
			context.unregister();
		}
	}

	/** A caller who is no manager of the plan is refused a deadline change, with the permission named. */
	@Test
	public void aDeadlineChangeByOneWhoIsNoManagerIsRefused() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			// The plan has no manager, so even the administrator's context is not its manager.
			ProjectPlan plan = runnablePlan(false);
			StandardProjMonitorService monitor = (StandardProjMonitorService) ServiceFactory.getManagerImpl(ProjMonitorHelper.service);
			monitor.changeDeadline(node(plan, "Design"), new Timestamp(System.currentTimeMillis() + 3600000L));
			fail("deadline changed by one who is no manager");
		}
		catch (NotAuthorizedException e)
		{
			// The message must name both the missing permission and the activity "Design".
			assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("does not have Change Deadline permission on \"Design\""));
		}
		finally
		{
			context.unregister();
		}
	}

	private static Project2 project(String name) throws Exception
	{
		Project2 project = Project2.newProject2();
		project.setName(name);
		// Each project is created in the exchange container.
		project.setContainerReference(WTContainerHelper.service.getExchangeRef());
		return (Project2) WTContainerHelper.service.create(project);
	}

	/** The nodes of the plan of the project, each with its class, id and predecessors. */
	private static Map<String, String> nodes(Project2 project) throws Exception
	{
		Map<String, String> shown = new TreeMap<String, String>();
		// Every plan in the database is scanned, and only those whose project reference key equals
		// this project's identifier are kept. Plans without a project are skipped.
		for (QueryResult plans = PersistenceHelper.manager.find(new QuerySpec(ProjectPlan.class)); plans.hasMoreElements();)
		{
			ProjectPlan plan = (ProjectPlan) plans.nextElement();
			if (plan.getProjectReference() == null || !PersistenceHelper.getObjectIdentifier(project).equals(plan.getProjectReference().getKey()))
				continue;
			for (QueryResult qr = ProjExecHelper.service.getProjectNodes(plan, null, null); qr.hasMoreElements();)
			{
				ProjectNode node = (ProjectNode) qr.nextElement();
				// Each entry reads SimpleName#id< followed by name:linkType for each predecessor,
				// with no separator between them; for example, M1 after A2 gives
				// "Milestone#3<A2:FINISH_START". Because the TreeMap is keyed by name, the map's
				// text has a stable order.
				StringBuilder sb = new StringBuilder(node.getClass().getSimpleName() + "#" + node.getId() + "<");
				for (QueryResult pq = ProjExecHelper.service.getPredecessors(node); pq.hasMoreElements();)
				{
					Object predecessor = pq.nextElement();
					if (predecessor instanceof ProjectNode)
						sb.append(((ProjectNode) predecessor).getName()).append(':').append(ProjDefinerHelper.service.getLinkType((ProjectNode) predecessor, node));
				}
				shown.put(node.getName(), sb.toString());
			}
		}
		return shown;
	}

	/** A plan of two activities, a dependency and a milestone is exported and imported into another project alike. */
	@Test
	public void aPlanIsExportedAndImportedIntoAnotherProject() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			String name = "ix" + System.currentTimeMillis();
			Project2 source = project(name);
			// Unlike the other tests, this plan is created for a project, so nodes(source) can
			// find it.
			ProjectPlan plan = ProjExecHelper.service.createProjectPlan(source);
			ProjectActivity a1 = ProjectActivity.newProjectActivity(plan);
			a1.setName("A1");
			a1 = ProjExecHelper.service.addProjectActivity(plan, a1);
			plan = (ProjectPlan) PersistenceHelper.manager.refresh(plan);
			ProjectActivity a2 = ProjectActivity.newProjectActivity(plan);
			a2.setName("A2");
			a2 = ProjExecHelper.service.addProjectActivity(plan, a2);
			plan = (ProjectPlan) PersistenceHelper.manager.refresh(plan);
			Milestone m1 = Milestone.newMilestone(plan);
			m1.setName("M1");
			m1 = ProjExecHelper.service.addMilestone(plan, m1);
			Vector predecessors = new Vector();
			predecessors.add(a1);
			ProjExecHelper.service.setPredecessors(a2, predecessors, new Vector());
			predecessors = new Vector();
			// A2 is refreshed after its own predecessors are set, and that refreshed copy becomes
			// M1's predecessor.
			predecessors.add(PersistenceHelper.manager.refresh(a2));
			ProjExecHelper.service.setPredecessors((ProjectNode) PersistenceHelper.manager.refresh(m1), predecessors, new Vector());
			Map<String, String> exported = nodes(source);
			// Ids follow the order of addition: A1 is 1, A2 is 2 and M1 is 3, each linked
			// finish-to-start.
			assertEquals("{A1=ProjectActivity#1<, A2=ProjectActivity#2<A1:FINISH_START, M1=Milestone#3<A2:FINISH_START}", exported.toString());

			// The empty anonymous subclass uses the template's default behaviour, whose
			// getDocuments map is read below.
			ApplicationExportHandlerTemplate handler = new ApplicationExportHandlerTemplate() { };
			Exporter exporter = IxbHelper.newExporter(handler, WTContainerHelper.service.getExchangeRef(), "ix", null, null, "ixExport");
			exporter.doExport(PersistenceHelper.manager.refresh(plan));
			exporter.finalizeExport();
			// The plan's export yields exactly one document.
			assertEquals(1, handler.getDocuments().size());

			Project2 target = project(name + "b");
			// The importer targets the second project's container through NMHandler.
			Importer importer = new Importer(new NMHandler(), WTContainerRef.newWTContainerRef(target));
			for (String document : handler.getDocuments().values())
				assertTrue(importer.importElement(IxbHelper.newIxbDocument(new ByteArrayInputStream(document.getBytes("UTF-8")), false)) instanceof ProjectPlan);
			// The target must have the same names, classes, ids, predecessors and link types as
			// the source.
			assertEquals(exported, nodes(target));
		}
		finally
		{
			context.unregister();
		}
	}

	/**
	 * A document linked as the deliverable of an activity, a second one refused with its message, the first
	 * unlinked; a person resource added to the activity and removed: the links are deleted.
	 */
	@Test
	public void aDeliverableIsUnlinkedAndAResourceRemoved() throws Exception
	{
		String name = "deliv" + System.currentTimeMillis();
		MethodContext context = TestServer.administratorContext();
		try
		{
			ProjectPlan plan = ProjExecHelper.service.createProjectPlan(null, null);
			plan.setName(name);
			// Deliverable linking is switched on in the plan's configuration before the plan is
			// saved.
			plan.getConfiguration().setLinkDeliverables(true);
			plan = (ProjectPlan) PersistenceHelper.manager.save(plan);
			ProjectActivity design = ProjectActivity.newProjectActivity(plan);
			design.setName("Design");
			design = ProjExecHelper.service.addProjectActivity(plan, design);
			// linkDeliverable returns the updated activity, which replaces design for the later
			// calls.
			design = ProjExecHelper.service.linkDeliverable(design, document(name + "-1"), false);
			assertEquals(1, ProjResourceHelper.service.getDeliverables(design).size());
			try
			{
				// A second document is linked to the same activity, which must be refused with the
				// exact message checked below.
				ProjExecHelper.service.linkDeliverable(design, document(name + "-2"), false);
				fail("second deliverable linked");
			}
			catch (ProjectManagementException e)
			{
				assertEquals("Activity \"Design\" already has a deliverable.", e.getLocalizedMessage());
			}
			design = ProjExecHelper.service.unlinkDeliverable(design);
			assertEquals(0, ProjResourceHelper.service.getDeliverables(design).size());
			// Unlinking the only deliverable also clears the activity's hasDeliverables flag.
			assertTrue(!design.getConfiguration().isHasDeliverables());

			Vector resources = new Vector();
			// The person resource of the "wcadmin" user is looked up for this plan.
			resources.add(ProjResourceHelper.service.getPersonResource(plan, OrganizationServicesHelper.manager.getUser("wcadmin")));
			Vector units = new Vector();
			// The units vector runs parallel to resources and gives 50 for the single resource.
			units.add(Integer.valueOf(50));
			ProjResourceHelper.service.addResources(design, resources, units);
			assertEquals(1, ProjResourceHelper.service.getActivityResources(design).size());
			ProjResourceHelper.service.removeResources(design, resources);
			assertEquals(0, ProjResourceHelper.service.getActivityResources(design).size());
		}
		finally
		{
			context.unregister();
		}
	}

	/** A plan whose activity has a document as deliverable is exported, or its export fails: it is not left out unsaid. */
	@Test
	public void aPlanExportStoresItsDocumentOrFails() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			ProjectPlan plan = ProjExecHelper.service.createProjectPlan(null, null);
			plan.setName("exdeliv" + System.currentTimeMillis());
			plan.getConfiguration().setLinkDeliverables(true);
			plan = (ProjectPlan) PersistenceHelper.manager.save(plan);
			ProjectActivity design = ProjectActivity.newProjectActivity(plan);
			design.setName("Design");
			// Design is added and linked in one expression. The returned activity is not kept,
			// because the export works from the refreshed plan.
			ProjExecHelper.service.linkDeliverable(ProjExecHelper.service.addProjectActivity(plan, design), document(plan.getName()), false);
			ApplicationExportHandlerTemplate handler = new ApplicationExportHandlerTemplate() { };
			Exporter exporter = IxbHelper.newExporter(handler, WTContainerHelper.service.getExchangeRef(), "ix", null, null, "ixExport");
			try
			{
				exporter.doExport(PersistenceHelper.manager.refresh(plan));
				// If the export succeeds, its one document must be present; a WTException goes to
				// the catch block instead.
				assertEquals(1, handler.getDocuments().size());
			}
			catch (WTException failed)
			{
				// the failure (here: no export handler for the document) reaches the caller
			}
		}
		finally
		{
			context.unregister();
		}
	}

	private static WTDocument document(String number) throws Exception
	{
		WTDocument d = WTDocument.newWTDocument();
		d.setNumber(number);
		d.setName(number);
		// The document goes into the /System folder, and its number and name are both the given
		// string.
		wt.folder.FolderHelper.assignLocation(d, "/System");
		return (WTDocument) PersistenceHelper.manager.store(d);
	}
}
