/*
 * Drives the workflow loader and engine inside one method server, started with synchronization
 * robots rescheduled every 5 s. Tests write a map file that binds row tags to LoadWorkflow methods
 * and their field names, plus CSV rows, run LoadFromFile as wcadmin into the site, then inspect
 * the stored template or create and start a process of it. Waiting is polling: up to 120 rounds
 * 500 ms apart, about 60 s, for a work item or a state. The helpers build on each other: load
 * stores rows, start loads a one-step template and starts a process, workItem, form and waitFor
 * drive it, and adHoc defines activities on an ad hoc step.
 */
package wt.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.pom.Transaction;
import wt.project.Role;
import wt.pom.WTConnection;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.team.Team;
import wt.templateutil.processor.FormTaskDelegate;
import wt.templateutil.processor.FormTaskDelegateFactory;
import wt.templateutil.processor.HTTPState;
import wt.util.WTProperties;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.engine.LinkParentChildAdhocActity;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfAdHocActivity;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.engine.WfVotingEventAudit;
import wt.workflow.status.WfProcessAdminService;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;
import wt.workflow.worklist.AdHocActivityInfo;

/**
 * The workflow loader, driven by a load file as the loader of the method server runs it: a
 * process template begun and saved by two lines is stored in the site, enabled, in the folder named.
 */
public class LoadWorkflowTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// a synchronization robot checks its expression every 5 s, not every 300 s (the engine's default)
		System.setProperty("wt.workflow.engine.synchRescheduleInterval", "5");
		// The reschedule property is already set when the server starts.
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
		// The begin row creates the template from four fields; the end row saves it and takes no
		// fields.
		Files.writeString(map.toPath(),
				"csvWfProcessTemplateBegin~create~wt.workflow.definer.LoadWorkflow.createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd~create~wt.workflow.definer.LoadWorkflow.saveProcessTemplate\n");
		// The row gives the name, the description, enabled true and the folder /System.
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",loaded by a test,true,/System\ncsvWfProcessTemplateEnd\n");
		MethodContext context = TestServer.administratorContext();
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			Vector loaded = new Vector();
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), loaded, ",", "create", "wcadmin", arguments));
			// The loader fills the vector with what it loaded; the test takes the first element as
			// the template.
			WfProcessTemplate template = (WfProcessTemplate) loaded.firstElement();
			assertTrue(PersistenceHelper.isPersistent(template));
			assertEquals(name, template.getName());
			assertTrue(template.isEnabled());
			// The folder path is the folder from the row followed by the template name.
			assertEquals("/System/" + name, FolderHelper.getFolderPath(template));
		}
		finally
		{
			context.unregister();
			// The temporary files are removed whether or not the assertions passed.
			map.delete();
			data.delete();
		}
	}

	/** A load that meets a checked-out change workflow skips only that template: the next one is stored. */
	@Test
	public void aTemplateAfterACheckedOutChangeWorkflowIsStored() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			// These rows are loaded twice: alone here, and again ahead of the Next template below.
			String change = "csvWfProcessTemplateBegin,Change " + System.nanoTime() + ",change,true,/System\ncsvWfProcessTemplateEnd\n";
			WfProcessTemplate template = load(change);
			// The category makes it a change workflow; it is updated directly, then checked out
			// before the second load meets it.
			template.setCategory(WfTemplateCategory.toWfTemplateCategory("CHANGE MANAGEMENT"));
			PersistenceServerHelper.manager.update(template);
			WorkInProgressHelper.service.checkout(template, WorkInProgressHelper.service.getCheckoutFolder(), null);
			// load answers the last loaded template, so next is the Next template.
			WfProcessTemplate next = load(change + "csvWfProcessTemplateBegin,Next " + System.nanoTime() + ",next,true,/System\ncsvWfProcessTemplateEnd\n");
			assertTrue(PersistenceHelper.isPersistent(next));
		}
		finally
		{
			context.unregister();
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
		// Every map line shares this prefix: the create action and the LoadWorkflow class, with
		// the method name appended.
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
		// Rows: the process variable note defaults to "start"; S is an OR start connector and E an
		// AND end connector; A1 Review is routed manually by Approve or Reject, with wcadmin as
		// required assignee; R1 has its own note, initialized from and copied into the process
		// note, and an expression that appends "-approved"; four links follow.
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
			// The last loaded element is taken as the template.
			WfProcessTemplate template = (WfProcessTemplate) loaded.lastElement();
			Map<String, String> maps = new HashMap<String, String>();
			WfExprRobotTemplate robot = null;
			// Every stored NodeTemplateLink is read; only those whose parent template is this one
			// are kept.
			QueryResult links = PersistenceHelper.manager.find(new QuerySpec(NodeTemplateLink.class));
			while (links.hasMoreElements())
			{
				NodeTemplateLink link = (NodeTemplateLink) links.nextElement();
				if (link.getParentTemplate().getObject().equals(template))
				{
					// The key is the link's event/action map as a string and the value its
					// destination's class name; four links with four different maps give four
					// keys.
					maps.put(String.valueOf(link.getEventActionMap()), link.getRoleBObject().getClass().getSimpleName());
					if (link.getRoleBObject() instanceof WfExprRobotTemplate)
					{
						robot = (WfExprRobotTemplate) link.getRoleBObject();
						// On the link into the robot, the user event Approve maps to START.
						assertEquals(WfTransition.START, link.getAction("Approve"));
					}
				}
			}
			assertEquals(4, maps.size());
			// The S to A1 link: connector event FIRE mapped to transition START.
			assertTrue(maps.containsKey("wt.workflow.engine.WfConnectorEvent.FIRE,wt.workflow.engine.WfTransition.START:"));
			// The A1 to E link: user event Reject mapped to connector action FIRE.
			assertTrue(maps.containsKey("Reject,wt.workflow.engine.WfConnectorAction.FIRE:"));
			assertTrue(robot != null);

			WTContainerRef site = WTContainerHelper.service.getExchangeRef();
			// The definition is found by the template's name in the site, and the process is
			// created in the site before it is started.
			WfProcess process = WfEngineHelper.service.createProcess(WfDefinerHelper.service.getProcessDefinition(name, site), null, site);
			process = WfEngineHelper.service.startProcess(process, null, 0L);
			WorkItem review = null;
			// The update clause sleeps 500 ms before the condition is checked again, so the search
			// stops after 120 rounds even if no item appears.
			for (int i = 0; i < 120 && review == null; i++, Thread.sleep(500))
			{
				for (Enumeration steps = WfEngineHelper.service.getProcessSteps(process, null); steps.hasMoreElements();)
				{
					QuerySpec items = new QuerySpec(WorkItem.class);
					// A work item is matched when its source key equals the step's object
					// identifier; the int array selects the query's first class.
					items.appendWhere(new SearchCondition(WorkItem.class, WorkItem.SOURCE + ".key", SearchCondition.EQUAL,
							PersistenceHelper.getObjectIdentifier((Persistable) steps.nextElement())), new int[] { 0 });
					QueryResult found = PersistenceHelper.manager.find(items);
					// When several steps had items, the last one found would be kept; this
					// template gives only Review a work item.
					if (found.hasMoreElements())
						review = (WorkItem) found.nextElement();
				}
			}
			// If no item appeared within the rounds, review is still null and this line throws.
			assertEquals("wcadmin", review.getOwnership().getOwner().getName());
			Vector events = new Vector();
			events.add("Approve");
			// The events vector carries the chosen routing event, Approve.
			WorkflowHelper.service.workComplete(review, review.getOwnership().getOwner(), events);
			// The process is re-read each round until it is closed, completed and executed, for at
			// most about 60 s.
			for (int i = 0; i < 120 && !WfState.CLOSED_COMPLETED_EXECUTED.equals(process.getState()); i++, Thread.sleep(500))
				process = (WfProcess) PersistenceHelper.manager.refresh(process);
			assertEquals(WfState.CLOSED_COMPLETED_EXECUTED, process.getState());
			// The robot appended "-approved" to the default "start".
			assertEquals("start-approved", process.getContext().getValue("note"));
		}
		finally
		{
			context.unregister();
			map.delete();
			data.delete();
		}
	}

	/**
	 * The same prefix as in the two-step test, for the shared map and for load.
	 */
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
		// E.g. link("S", "Y1", "FIRE", "START") gives a begin row S,Y1, one pair FIRE,START, and
		// an end row.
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
		// The caller's rows sit between a begin row (description "a test", enabled, folder
		// /System) and the end row.
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",a test,true,/System\n" + rows + "csvWfProcessTemplateEnd\n");
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), new Vector(), ",", "create", "wcadmin", arguments));
		}
		finally
		{
			// The files are removed even when the load assertion fails.
			map.delete();
			data.delete();
		}
		WTContainerRef site = WTContainerHelper.service.getExchangeRef();
		WfProcess process = WfEngineHelper.service.createProcess(WfDefinerHelper.service.getProcessDefinition(name, site), null, site);
		process = WfEngineHelper.service.startProcess(process, null, 0L);
		// Polling goes on while the state is any open state; after 120 rounds the process is
		// returned as it is, possibly still open.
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
		// The file name replaces the spaces of the process name with dashes, e.g. "Robots 123"
		// becomes "Robots-123" in the temporary directory.
		File touched = new File(System.getProperty("java.io.tmpdir"), name.replace(' ', '-'));
		StringBuffer mail = new StringBuffer();
		// Port 0 lets the system pick a free port; the sink answers one connection.
		ServerSocket sink = new ServerSocket(0);
		Thread smtp = new Thread(() -> {
			try (Socket s = sink.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true))
			{
				// An SMTP greeting first, then each client line is recorded: DATA is answered 354,
				// EHLO is refused with 500 and anything else gets 250.
				out.print("220 sink\r\n");
				out.flush();
				// The session ends on QUIT or when the stream closes.
				for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");)
				{
					mail.append(line).append('\n');
					out.print(line.startsWith("DATA") ? "354 go on\r\n" : line.startsWith("EHLO") ? "500 no\r\n" : "250 ok\r\n");
					out.flush();
					if (line.startsWith("DATA"))
					{
						// After DATA, message lines are recorded until a lone dot, which is
						// answered 250.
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
		// The local mailhost property is pointed at the sink; its old value is kept to restore in
		// finally.
		properties.setProperty("wt.mail.mailhost", "127.0.0.1:" + sink.getLocalPort());
		MethodContext context = TestServer.administratorContext();
		try
		{
			// Y1 synchronizes on an EXPRESSION that sets result to GO and routes on GO, with
			// syntax checking off; P1 runs touch on the file synchronously; the notification node
			// is named "Robots hello", and that name is also its id in the links; the chain runs
			// S, Y1, P1, the notification, E.
			WfProcess process = loadAndRun(name, "csvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,E,END,AND,0\n"
					+ "csvWfSynchRobotTemplateBegin,Y1,Sync,waits for GO,,,EXPRESSION,,GO\n"
					+ "csvWfExpression,_SYNCH_EXPRESSION_,result = \"GO\";,false\ncsvWfSynchRobotTemplateEnd\n"
					+ "csvWfApplRobotTemplateBegin,P1,Touch,runs a command,touch " + touched + ",true\ncsvWfApplRobotTemplateEnd\n"
					+ "csvWfNotificationBegin,Robots hello,the message,100,100\ncsvWfEmailRecipients,robots@example.test\ncsvWfNotificationEnd\n"
					+ link("S", "Y1", "FIRE", "START") + link("Y1", "P1", "GO", "START") + link("P1", "Robots hello", "COMPLETE", "START")
					+ link("Robots hello", "E", "COMPLETE", "FIRE"));
			assertEquals(WfState.CLOSED_COMPLETED_EXECUTED, process.getState());
			assertTrue(touched.exists());
			// Waits up to 10 s for the sink thread to finish the session before the mail text is
			// checked.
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
			// J is an AND connector of type DEFAULT; T1's expression does nothing, T2 is a 2000 ms
			// timer, and AF sets after to yes; both T1 and T2 fire J on COMPLETE.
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
			// Every step, the timer included, must have completed rather than been ended.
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
	 * The engine's lock waits for another transaction that holds it, and then answers the process
	 * as that transaction stored it, so the waiter's change is stored on top of it.
	 */
	@Test
	public void theEngineLockWaitsAndAnswersTheStoredObject() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		ObjectIdentifier oid;
		try
		{
			// Only the object identifier is kept, so each transaction below reads the process
			// afresh.
			oid = PersistenceHelper.getObjectIdentifier(start("AssignedActivity", "Done", "lock " + System.nanoTime()));
		}
		finally
		{
			context.unregister();
		}
		// firstLocked opens once the first holder has locked and updated; secondAsks opens just
		// before the second thread asks for the lock.
		CountDownLatch firstLocked = new CountDownLatch(1), secondAsks = new CountDownLatch(1);
		String[] secondRead = new String[1];
		Thread second = new Thread(() -> {
			try
			{
				inTransaction(() -> {
					firstLocked.await(30, TimeUnit.SECONDS);
					WfProcess process = (WfProcess) PersistenceHelper.manager.refresh(oid);
					secondAsks.countDown();
					process = (WfProcess) WfEngineServerHelper.lock(process);
					secondRead[0] = process.getDescription();
					process.setDescription("changed by the second");
					PersistenceServerHelper.manager.update(process);
				});
			}
			catch (Exception e)
			{
				// An exception is stored as text in secondRead, so the assertion below shows it.
				secondRead[0] = e.toString();
			}
		});
		second.start();
		inTransaction(() -> {
			// This transaction locks first and stays open until the second thread has asked.
			WfProcess process = (WfProcess) WfEngineServerHelper.lock(PersistenceHelper.manager.refresh(oid));
			process.setDescription("changed by the first");
			PersistenceServerHelper.manager.update(process);
			firstLocked.countDown();
			secondAsks.await(30, TimeUnit.SECONDS);
			// The extra second keeps the lock held while the second thread waits on it; the commit
			// comes when the lambda returns.
			Thread.sleep(1000);
		});
		second.join(30000);
		// The second thread read the description the first transaction committed.
		assertEquals("changed by the first", secondRead[0]);
		// A new transaction reads the second thread's change, stored on top of the first's.
		inTransaction(() -> assertEquals("changed by the second", ((WfProcess) PersistenceHelper.manager.refresh(oid)).getDescription()));
	}

	/**
	 * Unlike Runnable, its run may throw checked exceptions, which inTransaction passes on.
	 */
	private interface Work
	{
		void run() throws Exception;
	}

	/** Runs the work as the administrator in a method context and a transaction of its own. */
	private static void inTransaction(Work work) throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		Transaction tx = new Transaction();
		try
		{
			tx.start();
			work.run();
			tx.commit();
			// Clearing tx after the commit makes finally roll back only when the work or the
			// commit threw.
			tx = null;
		}
		finally
		{
			if (tx != null)
				tx.rollback();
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
			// RR routes on GO with the CONDITIONAL router, and its router expression sets result
			// to GO; only the GO link leads from RR to E.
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


	/** Loads the rows (tags of the loader's map) into the site; answers the template of the last. */
	private static WfProcessTemplate load(String rows) throws Exception
	{
		// Unlike MAP, this map binds assigned and ad hoc activity templates and principal
		// assignees, with no robot or timer tags.
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		Files.writeString(map.toPath(), "csvWfProcessTemplateBegin" + M + "createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd" + M + "saveProcessTemplate\n"
				+ "csvWfVariable" + M + "addVariable~name~type~defaultValue~visible~mutable~initializeFrom~copyInto\n"
				+ "csvWfConnectorTemplate" + M + "createConnectorTemplate~uniqueId~type~function~threshold\n"
				+ "csvWfAssignedActivityTemplateBegin" + M + "createAssignedActivityTemplate~uniqueId~name~description~task~routingEvents~routerType\n"
				+ "csvWfAssignedActivityTemplateEnd" + M + "saveAssignedActivityTemplate\n"
				+ "csvWfAdHocActivityTemplateBegin" + M + "createAdHocActivityTemplate~uniqueId~name~description~task~routingEvents~routerType\n"
				+ "csvWfAdHocActivityTemplateEnd" + M + "saveAdHocActivityTemplate\n"
				+ "csvWfPrincipalAssignee" + M + "addPrincipalAssignee~principal~required\n"
				+ "csvWfNodeTemplateLinkBegin" + M + "createNodeTemplateLink~sourceNode~destNode\n"
				+ "csvWfEventActionPair" + M + "addEventActionPair~event~action\n"
				+ "csvWfNodeTemplateLinkEnd" + M + "saveNodeTemplateLink\n");
		// The rows are written as given, so callers supply the begin and end rows.
		Files.writeString(data.toPath(), rows);
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			Vector loaded = new Vector();
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), loaded, ",", "create", "wcadmin", arguments));
			return (WfProcessTemplate) loaded.lastElement();
		}
		finally
		{
			map.delete();
			data.delete();
		}
	}

	/** A template of one step (Begin tag, routing events), linked from start and to end; answers a started process of it. */
	private static WfProcess start(String step, String events, String processName) throws Exception
	{
		String name = processName + " template";
		// E.g. events "Approve/Reject": the replace turns them into Approve,FIRE, a new pair row,
		// then Reject, and the appended ",FIRE" closes the last pair, so each routing event fires
		// E; step "AssignedActivity" gives the tags csvWfAssignedActivityTemplateBegin and End.
		load("csvWfProcessTemplateBegin," + name + ",one step,true,/System\ncsvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,E,END,AND,0\n"
				+ "csvWf" + step + "TemplateBegin,A1," + processName + " step,do it,WfTask," + events + ",MANUAL\ncsvWfPrincipalAssignee,wcadmin,true\ncsvWf" + step + "TemplateEnd\n"
				+ "csvWfNodeTemplateLinkBegin,S,A1\ncsvWfEventActionPair,FIRE,START\ncsvWfNodeTemplateLinkEnd\n"
				+ "csvWfNodeTemplateLinkBegin,A1,E\ncsvWfEventActionPair," + events.replace("/", ",FIRE\ncsvWfEventActionPair,") + ",FIRE\ncsvWfNodeTemplateLinkEnd\n"
				+ "csvWfProcessTemplateEnd\n");
		WTContainerRef site = WTContainerHelper.service.getExchangeRef();
		WfProcess process = WfEngineHelper.service.createProcess(WfDefinerHelper.service.getProcessDefinition(name, site), null, site);
		// The process takes processName and is saved before it starts, so callers find its step as
		// process name plus " step".
		process.setName(processName);
		process = (WfProcess) PersistenceHelper.manager.save(process);
		return WfEngineHelper.service.startProcess(process, null, 0L);
	}

	/** The open work item of the named step of the container, once the engine made it. */
	private static WorkItem workItem(WfContainer container, String step) throws Exception
	{
		// Up to 120 rounds 500 ms apart; in each, every step's work items are queried, but only a
		// step with the given name enters the inner loop.
		for (int i = 0; i < 120; i++, Thread.sleep(500))
			for (Enumeration steps = WfEngineHelper.service.getProcessSteps(container, null); steps.hasMoreElements();)
			{
				WfActivity activity = (WfActivity) steps.nextElement();
				QuerySpec items = new QuerySpec(WorkItem.class);
				items.appendWhere(new SearchCondition(WorkItem.class, WorkItem.SOURCE + ".key", SearchCondition.EQUAL,
						PersistenceHelper.getObjectIdentifier(activity)), new int[] { 0 });
				for (QueryResult found = PersistenceHelper.manager.find(items); activity.getName().equals(step) && found.hasMoreElements();)
				{
					WorkItem item = (WorkItem) found.nextElement();
					// The first incomplete item is answered; completed items of an earlier pass of
					// the step are skipped.
					if (!item.isComplete())
						return item;
				}
			}
		// Reached only after every round found no open item.
		throw new AssertionError("no work item of " + step);
	}

	/** Completes the work item as the task form does, with the routing event (or none) and a comment. */
	private static void form(WorkItem item, String event, String comment) throws Exception
	{
		Properties data = new Properties();
		if (event != null)
			data.setProperty("WfUserEvent0", event);
		data.setProperty("comments", comment);
		HTTPState state = new HTTPState();
		state.setContextObj(item);
		state.setContextAction("WfTaskComplete");
		state.setFormData(data);
		state.setContextProperties(new Properties());
		// The delegate is looked up by the work item class and the WfTaskComplete action, then
		// given the state built above.
		FormTaskDelegate delegate = new FormTaskDelegateFactory().getFormTaskDelegate(WorkItem.class.getName(), "WfTaskComplete");
		delegate.setState(state);
		delegate.processAction(null);
	}

	private static WfContainer waitFor(WfContainer container, WfState state) throws Exception
	{
		// The container is re-read until it reaches the state, for at most about 60 s; the
		// assertion fails if it never does.
		for (int i = 0; i < 120 && !state.equals(container.getState()); i++, Thread.sleep(500))
			container = (WfContainer) PersistenceHelper.manager.refresh(container);
		assertEquals(state, container.getState());
		return container;
	}

	/** Defines Draft, then Sign, on the ad hoc step of a started process; answers the block that performs them. */
	private static WfBlock adHoc(WfProcess process) throws Exception
	{
		// Waiting for the step's work item ensures the step is running before activities are
		// defined on it.
		workItem(process, process.getName() + " step");
		// The template of start has a single step, so the first step is the ad hoc one.
		WfAdHocActivity step = (WfAdHocActivity) WfEngineHelper.service.getProcessSteps(process, null).nextElement();
		Hashtable<Integer, AdHocActivityInfo> infos = new Hashtable<Integer, AdHocActivityInfo>();
		for (int i = 0; i < 2; i++)
		{
			// Info 0 is Draft and info 1 is Sign, each assigned to wcadmin with task WfTask.
			AdHocActivityInfo info = new AdHocActivityInfo(i, i == 0 ? "Draft" : "Sign", false, step.getContainerReference(), step);
			assertTrue(info.setAssignee("wcadmin", false));
			info.setTaskName("WfTask");
			if (i > 0)
				info.setPredecessors("1");
			infos.put(i, info);
		}
		WfEngineServerHelper.service.newstartAdHocProcess(step, infos);
		// After the ad hoc start, the refreshed step's performer is the block of the new
		// activities.
		return (WfBlock) ((WfAdHocActivity) PersistenceHelper.manager.refresh(step)).getPerformer();
	}

	/**
	 * An ad hoc step runs as an ad hoc activity: two activities defined on it while it runs start
	 * one after the other in its block (whose links carry the default pairs), their work items
	 * complete, the block completes and the process ends when the step is done.
	 */
	@Test
	public void anAdHocStepRunsTheActivitiesDefinedOnIt() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WfProcess process = start("AdHocActivity", "Done", "adhoc " + System.nanoTime());
			WfBlock block = adHoc(process);
			WorkItem draft = workItem(block, "Draft");
			// Navigates from the Draft activity's template to its link along the destination role.
			QueryResult links = PersistenceHelper.manager.navigate(((WfActivity) draft.getSource().getObject()).getTemplate().getObject(), "destination", NodeTemplateLink.class, false);
			NodeTemplateLink link = (NodeTemplateLink) links.nextElement();
			// The default pair maps COMPLETE to START.
			assertEquals(WfTransition.START, link.getAction(WfTransition.COMPLETE));
			assertEquals(WfTemplateLinkType.getWfTemplateLinkTypeDefault(), link.getLinkType());
			WorkflowHelper.service.workComplete(draft, draft.getOwnership().getOwner(), new Vector());
			WorkItem sign = workItem(block, "Sign");
			WorkflowHelper.service.workComplete(sign, sign.getOwnership().getOwner(), new Vector());
			waitFor(block, WfState.CLOSED_COMPLETED_EXECUTED);
			// The ad hoc step is finished through the form with Done and a comment.
			form(workItem(process, process.getName() + " step"), "Done", "planned");
			waitFor(process, WfState.CLOSED_COMPLETED_EXECUTED);
		}
		finally
		{
			context.unregister();
		}
	}

	/**
	 * A Review completed on the task form with Approve leaves its vote, found for its own process
	 * only; two processes and their activities keep distinct keys after they ran.
	 */
	@Test
	public void aVoteOnTheTaskFormIsKeptForItsProcess() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WfProcess one = start("AssignedActivity", "Approve/Reject", "vote " + System.nanoTime());
			// A second process gives a vote lookup that must come back empty.
			WfProcess two = start("AssignedActivity", "Approve/Reject", "other " + System.nanoTime());
			form(workItem(one, one.getName() + " step"), "Approve", "looks good");
			// Waits until the second process's step is running, without completing it.
			workItem(two, two.getName() + " step");
			one = (WfProcess) waitFor(one, WfState.CLOSED_COMPLETED_EXECUTED);
			// The voting events are copied into a list to count them and read the first.
			List votes = new java.util.ArrayList(WfEngineHelper.service.getVotingEvents(one, null, null, null).persistableCollection());
			assertEquals(1, votes.size());
			assertEquals("looks good", ((WfVotingEventAudit) votes.get(0)).getUserComment());
			assertTrue(WfEngineHelper.service.getVotingEvents((WfProcess) PersistenceHelper.manager.refresh(two), null, null, null).isEmpty());
			two = (WfProcess) PersistenceHelper.manager.refresh(two);
			WfActivity stepOne = (WfActivity) WfEngineHelper.service.getProcessSteps(one, null).nextElement();
			WfActivity stepTwo = (WfActivity) WfEngineHelper.service.getProcessSteps(two, null).nextElement();
			// Four keys in a set of size four means no two are equal.
			assertEquals(4, new java.util.HashSet<Long>(List.of(one.getKey(), two.getKey(), stepOne.getKey(), stepTwo.getKey())).size());
			// A nonzero product means none of the four keys is zero.
			assertNotEquals(0L, one.getKey() * two.getKey() * stepOne.getKey() * stepTwo.getKey());
		}
		finally
		{
			context.unregister();
		}
	}

	/** A variable of an object type and an int variable, both without a default, load with the template. */
	@Test
	public void variablesWithoutDefaultsLoad() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			// route is of type Team and count of type int, both with an empty default; S links
			// straight to E with FIRE mapped to FIRE.
			WfProcessTemplate template = load("csvWfProcessTemplateBegin,Variables " + System.nanoTime() + ",no defaults,true,/System\n"
					+ "csvWfVariable,route,wt.team.Team,,true,true,,\ncsvWfVariable,count,int,,true,true,,\n"
					+ "csvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,E,END,AND,0\n"
					+ "csvWfNodeTemplateLinkBegin,S,E\ncsvWfEventActionPair,FIRE,FIRE\ncsvWfNodeTemplateLinkEnd\ncsvWfProcessTemplateEnd\n");
			Map<String, String> types = new HashMap<String, String>();
			// The template is re-read before its context signature is read.
			for (WfVariableInfo variable : ((WfProcessTemplate) PersistenceHelper.manager.refresh(template)).getContextSignature().getVariableList())
				types.put(variable.getName(), variable.getTypeName());
			assertEquals(Team.class.getName(), types.get("route"));
			assertEquals("int", types.get("count"));
		}
		finally
		{
			context.unregister();
		}
	}

	/**
	 * LinkParentChildAdhocActity makes a deleted block of ad hoc activities again, under its id,
	 * named after the process and its ad hoc step; the process filters of options 15 and 18 answer.
	 */
	@Test
	public void aDeletedAdHocBlockIsMadeAgain() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WfProcess process = start("AdHocActivity", "Done", "repair " + System.nanoTime());
			WfBlock block = adHoc(process);
			// Draft is completed on the form with no routing event.
			form(workItem(block, "Draft"), null, "drafted");
			// Waiting for Sign's work item ensures the block is running when its row is deleted.
			workItem(block, "Sign");
			long id = PersistenceHelper.getObjectIdentifier(block).getId();
			// Deletes the block's row by its id through the method context's database connection;
			// exactly one row is expected.
			PreparedStatement delete = ((WTConnection) MethodContext.getContext().getConnection()).getConnection().prepareStatement("DELETE FROM WfBlock WHERE idA2A2 = ?");
			delete.setLong(1, id);
			assertEquals(1, delete.executeUpdate());
			delete.close();
			LinkParentChildAdhocActity.Server.runUtility();
			// The refresh uses the same class and id, so the block must be stored again under its
			// old id.
			block = (WfBlock) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(WfBlock.class, id));
			// E.g. process "repair 42" gives the block name "repair 42$repair 42 stepBlock".
			assertEquals(process.getName() + "$" + process.getName() + " stepBlock", block.getName());
			assertEquals(WfState.CLOSED_COMPLETED_EXECUTED, block.getState());
			WfProcessAdminService admin = ServiceFactory.getService(WfProcessAdminService.class);
			// Process filters 15 and 18 are asked of the classic container; each must answer
			// something non-null.
			assertNotNull(admin.getProcessesBySQLs(15, WTContainerHelper.service.getClassicRef()));
			assertNotNull(admin.getProcessesBySQLs(18, WTContainerHelper.service.getClassicRef()));
		}
		finally
		{
			context.unregister();
		}
	}

	/**
	 * A process nested in a running one, of a template with a limit from the parent's start but no
	 * duration of its own, gets the parent's limit as its deadline.
	 */
	@Test
	public void aNestedProcessWithoutItsOwnDurationKeepsTheParentLimit() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			// The parent is waited for until it runs.
			WfProcess parent = (WfProcess) waitFor(start("AssignedActivity", "Done", "parent " + System.nanoTime()), WfState.OPEN_RUNNING);
			// A second started process is used only for its template.
			WfProcessTemplate template = (WfProcessTemplate) start("AssignedActivity", "Done", "nested " + System.nanoTime()).getTemplate().getObject();
			// 86400000 ms is one day.
			template.setProcessDuration(new TimeToElapse(86400000L));
			PersistenceServerHelper.manager.update(template);
			// The nested process is the performer of what createNestedProcess returns for the
			// template under the parent.
			WfProcess nested = (WfProcess) WfEngineHelper.service.createNestedProcess(template, parent).getPerformer();
			nested = (WfProcess) waitFor(WfEngineHelper.service.startProcess(nested, null, 0L), WfState.OPEN_RUNNING);
			// E.g. a parent start at t ms gives a deadline of t + 86400000 ms.
			assertEquals(new Timestamp(parent.getStartTime().getTime() + 86400000L), nested.getDeadline());
		}
		finally
		{
			context.unregister();
		}
	}

	/** A process names no role for a principal that is in none of the roles asked about. */
	@Test
	public void aPrincipalInNoRoleHasNoRoleInTheProcess() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WfProcess process = start("AssignedActivity", "Done", "roles " + System.nanoTime());
			// The roles asked about are APPROVER and REVIEWER, and the principal is the session's
			// administrator.
			Vector roles = new Vector(List.of(Role.toRole("APPROVER"), Role.toRole("REVIEWER")));
			assertNull(process.getRoleFor(SessionHelper.manager.getPrincipalReference(), roles.elements()));
		}
		finally
		{
			context.unregister();
		}
	}
}
