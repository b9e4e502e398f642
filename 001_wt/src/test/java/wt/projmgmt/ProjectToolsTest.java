package wt.projmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.doc.WTDocument;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.OrganizationServicesHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.projmgmt.definer.CheckPlan;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.util.FixDurationTotalWorkSync;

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
		String output = TestServer.run(0, "wcadmin", null, FixDurationTotalWorkSync.class, "x", "-all");
		assertTrue(output, output.contains("\"x\" is not a number. Continuing with next argument."));
		assertTrue(output, output.contains("All done."));
	}

	@Test
	public void checkPlanFindsNoPlanOfAnUnknownName() throws Exception
	{
		String output = TestServer.run(1, "wcadmin", null, CheckPlan.class, "noPlan" + System.currentTimeMillis());
		assertTrue(output, output.contains("Couldn't find any plan"));
	}

	/** A plan of the classic container with Build after Design, made through the execution service and checked by CheckPlan. */
	@Test
	public void aPlanWithADependencyIsMadeAndChecked() throws Exception
	{
		String name = "plan" + System.currentTimeMillis();
		MethodContext context = TestServer.administratorContext();
		try
		{
			ProjectPlan plan = ProjExecHelper.service.createProjectPlan(null, null);
			plan.setName(name);
			plan = (ProjectPlan) PersistenceHelper.manager.save(plan);
			ProjectActivity design = ProjectActivity.newProjectActivity(plan);
			design.setName("Design");
			design = ProjExecHelper.service.addProjectActivity(plan, design);
			plan = (ProjectPlan) PersistenceHelper.manager.refresh(plan);
			ProjectActivity build = ProjectActivity.newProjectActivity(plan);
			build.setName("Build");
			build = ProjExecHelper.service.addProjectActivity(plan, build);
			assertEquals(2, build.getId());
			Vector predecessors = new Vector();
			predecessors.add(design);
			ProjExecHelper.service.setPredecessors(build, predecessors, new Vector());
			QueryResult found = ProjExecHelper.service.getPredecessors(build);
			assertEquals(1, found.size());
			assertEquals("Design", ((ProjectNode) found.nextElement()).getName());
		}
		finally
		{
			context.unregister();
		}
		String output = TestServer.run(0, "wcadmin", null, CheckPlan.class, name);
		assertTrue(output, output.contains("Checking " + name) && output.contains("no problem"));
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
			plan.getConfiguration().setLinkDeliverables(true);
			plan = (ProjectPlan) PersistenceHelper.manager.save(plan);
			ProjectActivity design = ProjectActivity.newProjectActivity(plan);
			design.setName("Design");
			design = ProjExecHelper.service.addProjectActivity(plan, design);
			design = ProjExecHelper.service.linkDeliverable(design, document(name + "-1"), false);
			assertEquals(1, ProjResourceHelper.service.getDeliverables(design).size());
			try
			{
				ProjExecHelper.service.linkDeliverable(design, document(name + "-2"), false);
				fail("second deliverable linked");
			}
			catch (ProjectManagementException e)
			{
				assertEquals("Activity \"Design\" already has a deliverable.", e.getLocalizedMessage());
			}
			design = ProjExecHelper.service.unlinkDeliverable(design);
			assertEquals(0, ProjResourceHelper.service.getDeliverables(design).size());
			assertTrue(!design.getConfiguration().isHasDeliverables());

			Vector resources = new Vector();
			resources.add(ProjResourceHelper.service.getPersonResource(plan, OrganizationServicesHelper.manager.getUser("wcadmin")));
			Vector units = new Vector();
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

	private static WTDocument document(String number) throws Exception
	{
		WTDocument d = WTDocument.newWTDocument();
		d.setNumber(number);
		d.setName(number);
		wt.folder.FolderHelper.assignLocation(d, "/System");
		return (WTDocument) PersistenceHelper.manager.store(d);
	}
}
