package wt.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.query.QuerySpec;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfTransition;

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
	 * the links keep the connector events and the user event, and the robot's expression, compiled
	 * at load, stamps the variable.
	 */
	@Test
	public void loadsTheLinksAndTheRobotExpressionOfATwoStepTemplate() throws Exception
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
			ProcessData variables = ProcessData.newProcessData(template.getContextSignature());
			variables.setValue("note", "start");
			Object[] values = variables.getObjects();
			WfDefinerHelper.service.getRobotExpression(robot).execute(values);
			variables.setValues(values);
			assertEquals("start-approved", variables.getValue("note"));
		}
		finally
		{
			context.unregister();
			map.delete();
			data.delete();
		}
	}
}
