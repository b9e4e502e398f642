package wt.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;

/**
 * The workflow loader, driven by a load file as the loader of the method server runs it: a
 * process template begun and saved by two lines is stored in the site, enabled, in the folder named.
 */
public class LoadWorkflowTest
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
	public void storesTheProcessTemplateOfTheLoadFile() throws Exception
	{
		String name = "Loaded process " + System.nanoTime() % 1000000000L;
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		Files.writeString(map.toPath(),
				"csvWfProcessTemplateBegin~create~wt.workflow.definer.LoadWorkflow.createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd~create~wt.workflow.definer.LoadWorkflow.saveProcessTemplate\n");
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",loaded by a test,true,/System\ncsvWfProcessTemplateEnd\n");
		MethodContext context = TestServer.administratorContext();
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			Vector loaded = new Vector();
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), loaded, ",", "create", "wcadmin", arguments));
			WfProcessTemplate template = (WfProcessTemplate) loaded.firstElement();
			assertTrue(PersistenceHelper.isPersistent(template));
			assertEquals(name, template.getName());
			assertTrue(template.isEnabled());
			assertEquals("/System/" + name, FolderHelper.getFolderPath(template));
		}
		finally
		{
			context.unregister();
			map.delete();
			data.delete();
		}
	}

	/**
	 * A two-step template (an assigned activity routed by the user events Approve and Reject, then
	 * an expression robot) loaded with its links' event/action pairs: the loader refuses no row,
	 * the links keep the connector events and the user event, and a process of it runs through the
	 * engine: its Review work item goes to wcadmin, Approve starts the robot, whose expression
	 * (compiled at load) stamps the variable, and the process ends.
	 */
	@Test
	public void aLoadedTwoStepTemplateRunsToItsEnd() throws Exception
	{
		String name = "Two steps " + System.nanoTime() % 1000000000L;
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		String m = "~create~wt.workflow.definer.LoadWorkflow.";
		Files.writeString(map.toPath(), "csvWfProcessTemplateBegin" + m + "createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd" + m + "saveProcessTemplate\n"
				+ "csvWfVariable" + m + "addVariable~name~type~defaultValue~visible~mutable~initializeFrom~copyInto\n"
				+ "csvWfConnectorTemplate" + m + "createConnectorTemplate~uniqueId~type~function~threshold\n"
				+ "csvWfAssignedActivityTemplateBegin" + m + "createAssignedActivityTemplate~uniqueId~name~description~task~routingEvents~routerType\n"
				+ "csvWfAssignedActivityTemplateEnd" + m + "saveAssignedActivityTemplate\n"
				+ "csvWfPrincipalAssignee" + m + "addPrincipalAssignee~principal~required\n"
				+ "csvWfExprRobotTemplateBegin" + m + "createExprRobotTemplate~uniqueId~name~description\n"
				+ "csvWfExprRobotTemplateEnd" + m + "saveExprRobotTemplate\n"
				+ "csvWfExpression" + m + "addExpression~expression~exprBody~checkSyntax\n"
				+ "csvWfNodeTemplateLinkBegin" + m + "createNodeTemplateLink~sourceNode~destNode\n"
				+ "csvWfEventActionPair" + m + "addEventActionPair~event~action\n"
				+ "csvWfNodeTemplateLinkEnd" + m + "saveNodeTemplateLink\n");
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",two steps,true,/System\n"
				+ "csvWfVariable,note,java.lang.String,start,true,true,,\n"
				+ "csvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,E,END,AND,0\n"
				+ "csvWfAssignedActivityTemplateBegin,A1,Review,review,WfTask,Approve/Reject,MANUAL\ncsvWfPrincipalAssignee,wcadmin,true\ncsvWfAssignedActivityTemplateEnd\n"
				+ "csvWfExprRobotTemplateBegin,R1,Stamp,stamps\ncsvWfVariable,note,java.lang.String,,true,true,note,note\n"
				+ "csvWfExpression,_ROBOT_EXPRESSION_,note = note + \"-approved\";,true\ncsvWfExprRobotTemplateEnd\n"
				+ "csvWfNodeTemplateLinkBegin,S,A1\ncsvWfEventActionPair,FIRE,START\ncsvWfNodeTemplateLinkEnd\n"
				+ "csvWfNodeTemplateLinkBegin,A1,R1\ncsvWfEventActionPair,Approve,START\ncsvWfNodeTemplateLinkEnd\n"
				+ "csvWfNodeTemplateLinkBegin,A1,E\ncsvWfEventActionPair,Reject,FIRE\ncsvWfNodeTemplateLinkEnd\n"
				+ "csvWfNodeTemplateLinkBegin,R1,E\ncsvWfEventActionPair,COMPLETE,FIRE\ncsvWfNodeTemplateLinkEnd\n"
				+ "csvWfProcessTemplateEnd\n");
		MethodContext context = TestServer.administratorContext();
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			Vector loaded = new Vector();
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), loaded, ",", "create", "wcadmin", arguments));
			WfProcessTemplate template = (WfProcessTemplate) loaded.lastElement();
			Map<String, String> maps = new HashMap<String, String>();
			WfExprRobotTemplate robot = null;
			QueryResult links = PersistenceHelper.manager.find(new QuerySpec(NodeTemplateLink.class));
			while (links.hasMoreElements())
			{
				NodeTemplateLink link = (NodeTemplateLink) links.nextElement();
				if (link.getParentTemplate().getObject().equals(template))
				{
					maps.put(String.valueOf(link.getEventActionMap()), link.getRoleBObject().getClass().getSimpleName());
					if (link.getRoleBObject() instanceof WfExprRobotTemplate)
					{
						robot = (WfExprRobotTemplate) link.getRoleBObject();
						assertEquals(WfTransition.START, link.getAction("Approve"));
					}
				}
			}
			assertEquals(4, maps.size());
			assertTrue(maps.containsKey("wt.workflow.engine.WfConnectorEvent.FIRE,wt.workflow.engine.WfTransition.START:"));
			assertTrue(maps.containsKey("Reject,wt.workflow.engine.WfConnectorAction.FIRE:"));
			assertTrue(robot != null);

			WTContainerRef site = WTContainerHelper.service.getExchangeRef();
			WfProcess process = WfEngineHelper.service.createProcess(WfDefinerHelper.service.getProcessDefinition(name, site), null, site);
			process = WfEngineHelper.service.startProcess(process, null, 0L);
			WorkItem review = null;
			for (int i = 0; i < 120 && review == null; i++, Thread.sleep(500))
			{
				for (Enumeration steps = WfEngineHelper.service.getProcessSteps(process, null); steps.hasMoreElements();)
				{
					QuerySpec items = new QuerySpec(WorkItem.class);
					items.appendWhere(new SearchCondition(WorkItem.class, WorkItem.SOURCE + ".key", SearchCondition.EQUAL,
							PersistenceHelper.getObjectIdentifier((Persistable) steps.nextElement())), new int[] { 0 });
					QueryResult found = PersistenceHelper.manager.find(items);
					if (found.hasMoreElements())
						review = (WorkItem) found.nextElement();
				}
			}
			assertEquals("wcadmin", review.getOwnership().getOwner().getName());
			Vector events = new Vector();
			events.add("Approve");
			WorkflowHelper.service.workComplete(review, review.getOwnership().getOwner(), events);
			for (int i = 0; i < 120 && !WfState.CLOSED_COMPLETED_EXECUTED.equals(process.getState()); i++, Thread.sleep(500))
				process = (WfProcess) PersistenceHelper.manager.refresh(process);
			assertEquals(WfState.CLOSED_COMPLETED_EXECUTED, process.getState());
			assertEquals("start-approved", process.getContext().getValue("note"));
		}
		finally
		{
			context.unregister();
			map.delete();
			data.delete();
		}
	}
}
