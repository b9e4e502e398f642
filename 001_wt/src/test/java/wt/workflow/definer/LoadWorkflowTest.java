package wt.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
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
import wt.util.WTProperties;
import wt.workflow.engine.WfActivity;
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

	private static final String M = "~create~wt.workflow.definer.LoadWorkflow.";

	/** The tags of the load files of the tests below. */
	private static final String MAP = "csvWfProcessTemplateBegin" + M + "createProcessTemplate~name~description~enabled~folderLocation\n"
			+ "csvWfProcessTemplateEnd" + M + "saveProcessTemplate\n"
			+ "csvWfVariable" + M + "addVariable~name~type~defaultValue~visible~mutable~initializeFrom~copyInto\n"
			+ "csvWfConnectorTemplate" + M + "createConnectorTemplate~uniqueId~type~function~threshold\n"
			+ "csvWfTimerTemplateBegin" + M + "createTimerTemplate~uniqueId~name~description~timerDelay~timerProcessDelay\n"
			+ "csvWfTimerTemplateEnd" + M + "saveTimerTemplate\n"
			+ "csvWfSynchRobotTemplateBegin" + M + "createSynchRobotTemplate~uniqueId~name~description~eventKey~targetClass~synchType~targetVariableName~routingEvents\n"
			+ "csvWfSynchRobotTemplateEnd" + M + "saveSynchRobotTemplate\n"
			+ "csvWfApplRobotTemplateBegin" + M + "createApplRobotTemplate~uniqueId~name~description~command~synchronous\n"
			+ "csvWfApplRobotTemplateEnd" + M + "saveApplRobotTemplate\n"
			+ "csvWfNotificationBegin" + M + "createNotification~subject~body~xCoordinate~yCoordinate\n"
			+ "csvWfNotificationEnd" + M + "saveNotification\n"
			+ "csvWfEmailRecipients" + M + "addEmailRecipients~emailAddrRecipients\n"
			+ "csvWfExprRobotTemplateBegin" + M + "createExprRobotTemplate~uniqueId~name~description~routingEvents~routerType~autoRoutingExpression\n"
			+ "csvWfExprRobotTemplateEnd" + M + "saveExprRobotTemplate\n"
			+ "csvWfExpression" + M + "addExpression~expression~exprBody~checkSyntax\n"
			+ "csvWfNodeTemplateLinkBegin" + M + "createNodeTemplateLink~sourceNode~destNode\n"
			+ "csvWfEventActionPair" + M + "addEventActionPair~event~action\n"
			+ "csvWfNodeTemplateLinkEnd" + M + "saveNodeTemplateLink\n";

	/** The rows of a link from one step to another on the event, doing the action. */
	private static String link(String from, String to, String event, String action)
	{
		return "csvWfNodeTemplateLinkBegin," + from + "," + to + "\ncsvWfEventActionPair," + event + "," + action + "\ncsvWfNodeTemplateLinkEnd\n";
	}

	/**
	 * Loads a process template of the rows (between its begin and end rows) with no row refused,
	 * runs a process of it, and returns the process once closed (or after 60 s).
	 */
	private static WfProcess loadAndRun(String name, String rows) throws Exception
	{
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		Files.writeString(map.toPath(), MAP);
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",a test,true,/System\n" + rows + "csvWfProcessTemplateEnd\n");
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), new Vector(), ",", "create", "wcadmin", arguments));
		}
		finally
		{
			map.delete();
			data.delete();
		}
		WTContainerRef site = WTContainerHelper.service.getExchangeRef();
		WfProcess process = WfEngineHelper.service.createProcess(WfDefinerHelper.service.getProcessDefinition(name, site), null, site);
		process = WfEngineHelper.service.startProcess(process, null, 0L);
		for (int i = 0; i < 120 && WfState.OPEN.includes(process.getState()); i++, Thread.sleep(500))
			process = (WfProcess) PersistenceHelper.manager.refresh(process);
		return process;
	}

	/**
	 * The robots run in turn: a synchronization robot whose expression holds completes, an
	 * application robot runs its command, and a notification robot mails its subject and message to
	 * the address of its recipients row (received by an SMTP sink in the test).
	 */
	@Test
	public void synchApplicationAndNotificationRobotsRun() throws Exception
	{
		String name = "Robots " + System.nanoTime() % 1000000000L;
		File touched = new File(System.getProperty("java.io.tmpdir"), name.replace(' ', '-'));
		StringBuffer mail = new StringBuffer();
		ServerSocket sink = new ServerSocket(0);
		Thread smtp = new Thread(() -> {
			try (Socket s = sink.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true))
			{
				out.print("220 sink\r\n");
				out.flush();
				for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");)
				{
					mail.append(line).append('\n');
					out.print(line.startsWith("DATA") ? "354 go on\r\n" : line.startsWith("EHLO") ? "500 no\r\n" : "250 ok\r\n");
					out.flush();
					if (line.startsWith("DATA"))
					{
						while (!(line = in.readLine()).equals("."))
							mail.append(line).append('\n');
						out.print("250 ok\r\n");
						out.flush();
					}
				}
				out.print("221 bye\r\n");
			}
			catch (Exception e)
			{
			}
		});
		smtp.start();
		WTProperties properties = WTProperties.getLocalProperties();
		String mailhost = properties.getProperty("wt.mail.mailhost");
		properties.setProperty("wt.mail.mailhost", "127.0.0.1:" + sink.getLocalPort());
		MethodContext context = TestServer.administratorContext();
		try
		{
			WfProcess process = loadAndRun(name, "csvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,E,END,AND,0\n"
					+ "csvWfSynchRobotTemplateBegin,Y1,Sync,waits for GO,,,EXPRESSION,,GO\n"
					+ "csvWfExpression,_SYNCH_EXPRESSION_,result = \"GO\";,false\ncsvWfSynchRobotTemplateEnd\n"
					+ "csvWfApplRobotTemplateBegin,P1,Touch,runs a command,touch " + touched + ",true\ncsvWfApplRobotTemplateEnd\n"
					+ "csvWfNotificationBegin,Robots hello,the message,100,100\ncsvWfEmailRecipients,robots@example.test\ncsvWfNotificationEnd\n"
					+ link("S", "Y1", "FIRE", "START") + link("Y1", "P1", "GO", "START") + link("P1", "Robots hello", "COMPLETE", "START")
					+ link("Robots hello", "E", "COMPLETE", "FIRE"));
			assertEquals(WfState.CLOSED_COMPLETED_EXECUTED, process.getState());
			assertTrue(touched.exists());
			smtp.join(10000);
			assertTrue(mail.toString(), mail.toString().contains("RCPT TO:<robots@example.test>"));
			assertTrue(mail.toString(), mail.toString().contains("Subject: Robots hello"));
			assertTrue(mail.toString(), mail.toString().contains("the message"));
		}
		finally
		{
			context.unregister();
			properties.setProperty("wt.mail.mailhost", mailhost);
			sink.close();
			touched.delete();
		}
	}

	/**
	 * An AND connector joins an expression robot and a timer of 2 s: the robot after it runs only
	 * when both are done, so the timer completes rather than being ended with the process.
	 */
	@Test
	public void anAndJoinWaitsForEveryBranch() throws Exception
	{
		String name = "AND join " + System.nanoTime() % 1000000000L;
		MethodContext context = TestServer.administratorContext();
		try
		{
			WfProcess process = loadAndRun(name, "csvWfVariable,after,java.lang.String,no,true,true,,\n"
					+ "csvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,J,DEFAULT,AND,0\ncsvWfConnectorTemplate,E,END,OR,0\n"
					+ "csvWfExprRobotTemplateBegin,T1,Left,at once\ncsvWfExpression,_ROBOT_EXPRESSION_,int i = 0;,true\ncsvWfExprRobotTemplateEnd\n"
					+ "csvWfTimerTemplateBegin,T2,Right,waits 2 s,2000,0\ncsvWfTimerTemplateEnd\n"
					+ "csvWfExprRobotTemplateBegin,AF,After,after the join\ncsvWfVariable,after,java.lang.String,,true,true,,\n"
					+ "csvWfExpression,_ROBOT_EXPRESSION_,after = \"yes\";,true\ncsvWfExprRobotTemplateEnd\n"
					+ link("S", "T1", "FIRE", "START") + link("S", "T2", "FIRE", "START") + link("T1", "J", "COMPLETE", "FIRE")
					+ link("T2", "J", "COMPLETE", "FIRE") + link("J", "AF", "FIRE", "START") + link("AF", "E", "COMPLETE", "FIRE"));
			assertEquals(WfState.CLOSED_COMPLETED_EXECUTED, process.getState());
			assertEquals("yes", process.getContext().getValue("after"));
			for (Enumeration steps = WfEngineHelper.service.getProcessSteps(process, null); steps.hasMoreElements();)
			{
				WfActivity step = (WfActivity) steps.nextElement();
				assertEquals(step.getName(), WfState.CLOSED_COMPLETED_EXECUTED, step.getState());
			}
		}
		finally
		{
			context.unregister();
		}
	}

	/**
	 * An expression robot with a router expression routes by it: its template holds the router
	 * expression once, and the event it names ends the process.
	 */
	@Test
	public void anExpressionRobotRoutesByItsRouterExpression() throws Exception
	{
		String name = "Robot route " + System.nanoTime() % 1000000000L;
		MethodContext context = TestServer.administratorContext();
		try
		{
			WfProcess process = loadAndRun(name, "csvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,E,END,OR,0\n"
					+ "csvWfExprRobotTemplateBegin,RR,Robot,routes to GO,GO,CONDITIONAL,result = \"GO\";\n"
					+ "csvWfExpression,_ROBOT_EXPRESSION_,int i = 0;,true\ncsvWfExprRobotTemplateEnd\n"
					+ link("S", "RR", "FIRE", "START") + link("RR", "E", "GO", "FIRE"));
			assertEquals(WfState.CLOSED_COMPLETED_EXECUTED, process.getState());
		}
		finally
		{
			context.unregister();
		}
	}
}
