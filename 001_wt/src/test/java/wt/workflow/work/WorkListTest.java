/*
 * Builds a one-step workflow as the administrator, then works it as a user who is no
 * administrator. A process template is loaded from a temporary map file and CSV file, and two
 * processes are started from it, each with its own new team. The test then switches to a fresh
 * method and session context logged in as the owner, who accepts and completes one item and
 * delegates the other. Work items appear and processes close asynchronously, so the test polls at
 * half-second steps for up to a minute. A second test renders a process name through the work page
 * and checks it is escaped.
 */
package wt.workflow.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.session.SessionHelper;
import wt.team.Team;
import wt.team.TeamReference;
import wt.workflow.WfException;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;

/**
 * The work list of a user who is no administrator, through the work item service as she calls it:
 * she completes her own item and the process goes on, she finds another user and delegates an item
 * to him, and a delegate to a name that is no user is refused with the item left to its owner.
 * The work page writes a process name as text.
 */
public class WorkListTest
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
	public void aUserWorksHerOwnList() throws Exception
	{
		String suffix = String.valueOf(System.nanoTime() % 1000000000L);
		// The owner is the step's assignee and the other user the delegate; the shared suffix
		// keeps users, template and teams unique per run.
		String owner = "wla" + suffix, other = "wlb" + suffix, name = "Work list " + suffix;
		WfProcess[] processes = new WfProcess[2];
		MethodContext context = TestServer.administratorContext();
		File map = File.createTempFile("worklist", ".map");
		File data = File.createTempFile("worklist", ".csv");
		try
		{
			OrganizationServicesHelper.manager.createPrincipal(WTUser.newWTUser(owner));
			OrganizationServicesHelper.manager.createPrincipal(WTUser.newWTUser(other));
			// Each map line ties a CSV row type to a LoadWorkflow method, with the column names
			// after it separated by tildes.
			String m = "~create~wt.workflow.definer.LoadWorkflow.";
			Files.writeString(map.toPath(), "csvWfProcessTemplateBegin" + m + "createProcessTemplate~name~description~enabled~folderLocation\n"
					+ "csvWfProcessTemplateEnd" + m + "saveProcessTemplate\n"
					+ "csvWfConnectorTemplate" + m + "createConnectorTemplate~uniqueId~type~function~threshold\n"
					+ "csvWfAssignedActivityTemplateBegin" + m + "createAssignedActivityTemplate~uniqueId~name~description~task~routingEvents~routerType\n"
					+ "csvWfAssignedActivityTemplateEnd" + m + "saveAssignedActivityTemplate\n"
					+ "csvWfPrincipalAssignee" + m + "addPrincipalAssignee~principal~required\n"
					+ "csvWfNodeTemplateLinkBegin" + m + "createNodeTemplateLink~sourceNode~destNode\n"
					+ "csvWfEventActionPair" + m + "addEventActionPair~event~action\n"
					+ "csvWfNodeTemplateLinkEnd" + m + "saveNodeTemplateLink\n");
			// Connector S starts the process, E ends it, and activity A1 is a manual task assigned
			// to the owner as required; S fires A1, and an Approve vote on A1 fires E, so
			// approving the one item completes the process.
			Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",one step,true,/System\n"
					+ "csvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,E,END,OR,0\n"
					+ "csvWfAssignedActivityTemplateBegin,A1,Check,check,WfTask,Approve/Reject,MANUAL\ncsvWfPrincipalAssignee," + owner
					+ ",true\ncsvWfAssignedActivityTemplateEnd\n"
					+ "csvWfNodeTemplateLinkBegin,S,A1\ncsvWfEventActionPair,FIRE,START\ncsvWfNodeTemplateLinkEnd\n"
					+ "csvWfNodeTemplateLinkBegin,A1,E\ncsvWfEventActionPair,Approve,FIRE\ncsvWfNodeTemplateLinkEnd\n"
					+ "csvWfProcessTemplateEnd\n");
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			// The load must succeed, or getProcessDefinition below finds no template of this name.
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), new Vector(), ",", "create", "wcadmin", arguments));
			WTContainerRef site = WTContainerHelper.service.getExchangeRef();
			// Two processes, so one item can be completed and the other delegated.
			for (int i = 0; i < processes.length; i++)
			{
				Team team = Team.newTeam();
				team.setName(name + " " + i);
				team = (Team) PersistenceHelper.manager.save(team);
				WfProcess process = WfEngineHelper.service.createProcess(WfDefinerHelper.service.getProcessDefinition(name, site),
						TeamReference.newTeamReference(team), site);
				processes[i] = WfEngineHelper.service.startProcess(process, null, 0L);
			}
		}
		finally
		{
			// The temporary files are removed even when the load or a start fails.
			context.unregister();
			map.delete();
			data.delete();
		}

		// A new method context and session context with the owner as principal, so the calls below
		// run as that user, not as the administrator.
		context = new MethodContext(null, null);
		try
		{
			wt.session.SessionContext.newContext();
			SessionHelper.manager.setPrincipal(owner);
			WorkItem first = itemOf(processes[0]), second = itemOf(processes[1]);
			WTUser me = (WTUser) SessionHelper.manager.getPrincipal();
			WorkflowHelper.service.acceptAssignment(first, me);
			Vector events = new Vector();
			events.add("Approve");
			// The item is refreshed because accepting it changed the stored copy; the Approve
			// event is the one the A1-to-E link fires on.
			WorkflowHelper.service.workComplete((WorkItem) PersistenceHelper.manager.refresh(first), SessionHelper.manager.getPrincipalReference(), events);
			WfProcess process = processes[0];
			// Polls up to 120 times at 500 ms, about a minute, for the engine to close the
			// process.
			for (int i = 0; i < 120 && !WfState.CLOSED_COMPLETED_EXECUTED.equals(process.getState()); i++, Thread.sleep(500))
				process = (WfProcess) PersistenceHelper.manager.refresh(process);
			assertEquals(WfState.CLOSED_COMPLETED_EXECUTED, process.getState());

			try
			{
				WorkflowHelper.service.delegate(second, OrganizationServicesHelper.manager.getUser("nosuchuser" + suffix));
				// Reached only if the delegate did not throw; the AssertionError from fail is not
				// a WfException, so the catch below does not swallow it.
				fail("delegated to no user");
			}
			catch (WfException e)
			{
			}
			// The refused delegate left the item with its owner.
			assertEquals(owner, ((WTPrincipal) OwnershipHelper.getOwner((WorkItem) PersistenceHelper.manager.refresh(second))).getName());
			WTUser to = OrganizationServicesHelper.manager.getUser(other);
			assertEquals(other, to.getName());
			WorkflowHelper.service.delegate(second, to);
			assertEquals(other, ((WTPrincipal) OwnershipHelper.getOwner((WorkItem) PersistenceHelper.manager.refresh(second))).getName());
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void theWorkPageWritesANameAsText() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WfProcess process = WfProcess.newWfProcess();
			process.setName("R&D <draft>");
			WorkProcessorService page = new WorkProcessorService();
			page.setContextObj(process);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			page.projectLinkAttributes(new Properties(), Locale.ENGLISH, out);
			// The ampersand and angle brackets of the name come out as entities, so the name is
			// written as text, not markup.
			assertTrue(out.toString("UTF-8"), out.toString("UTF-8").startsWith("<TR><TD>R&amp;D &lt;draft&gt;</TD></TR>"));
		}
		finally
		{
			context.unregister();
		}
	}

	/** The open work item of the process's one step, once the engine has made it. */
	private static WorkItem itemOf(WfProcess process) throws Exception
	{
		for (int i = 0; i < 120; i++, Thread.sleep(500))
		{
			// The owner's uncompleted items may include the other process's item, so each one is
			// matched through its activity's parent process.
			for (QueryResult items = WorkflowHelper.service.getUncompletedWorkItems(); items.hasMoreElements();)
			{
				WorkItem item = (WorkItem) items.nextElement();
				if (((WfActivity) item.getSource().getObject()).getParentProcess().equals(process))
					return item;
			}
		}
		// Reached only when no item turned up after about a minute of polling.
		throw new AssertionError("no work item of " + process.getName());
	}
}
