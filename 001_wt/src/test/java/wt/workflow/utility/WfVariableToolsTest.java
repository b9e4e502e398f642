/*
 * Runs workflow variable tools and repair utilities on a started server, each test under its own
 * method context that a finally block unregisters. The first loads a one-variable template from
 * temporary map and CSV files, starts a process, stores a 6000-character value and runs
 * FindProcessesByVariableType and DeleteWfVariable through TestServer.run; the second runs two
 * repair entry points as a newly made user; the third sets two system properties before the blob
 * restore; the fourth writes process, block and ad hoc activity rows over JDBC before running the
 * ad hoc repair; the last calls an expression method directly.
 */
package wt.workflow.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.pom.DataServicesRegistry;
import wt.pom.WTConnection;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.engine.LinkParentChildAdhocActity;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.expr.WfExpression60720;

/**
 * The workflow variable tools against a stored process whose variable is longer than the inline
 * limit, so that its context goes to the overflow column (blob$context): the value is read back,
 * FindProcessesByVariableType reads the open processes' contexts, and DeleteWfVariable removes the
 * variable from the process's stored context. The repair tools that run as administrator refuse
 * a user who is no administrator, and the blob template restore leaves its context's connection
 * open. The ad hoc repair passes over an open candidate that started after the orphaned steps and
 * makes their block again under the one that started before them. A synch expression hands the
 * process's asynch variable back as it got it.
 */
public class WfVariableToolsTest
{
	/**
	 * Runs once before the first test; every test shares this server.
	 */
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
	public void aVariableOverTheInlineLimitIsStoredFoundAndDeleted() throws Exception
	{
		// The last nine digits of the nanosecond clock keep the template name apart from earlier
		// runs, e.g. 12345678901234 gives 678901234.
		String name = "Long variable " + System.nanoTime() % 1000000000L;
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		String m = "~create~wt.workflow.definer.LoadWorkflow.";
		Files.writeString(map.toPath(), "csvWfProcessTemplateBegin" + m + "createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd" + m + "saveProcessTemplate\n"
				+ "csvWfVariable" + m + "addVariable~name~type~defaultValue~visible~mutable~initializeFrom~copyInto\n");
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",a long variable,true,/System\n"
				+ "csvWfVariable,note,java.lang.String,start,true,true,,\ncsvWfProcessTemplateEnd\n");
		// The value is 6000 copies of x; only its length matters to the test.
		char[] chars = new char[6000];
		Arrays.fill(chars, 'x');
		String value = new String(chars);
		MethodContext context = TestServer.administratorContext();
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), new Vector(), ",", "create", "wcadmin", arguments));
			WTContainerRef site = WTContainerHelper.service.getExchangeRef();
			// The process is made from the loaded definition in the site exchange container; its
			// context holds note with the default value start.
			WfProcess process = WfEngineHelper.service.createProcess(WfDefinerHelper.service.getProcessDefinition(name, site), null, site);
			process.getContext().setValue("note", value);
			// modify stores the new value, and the refresh reads the process back by its
			// identifier, so the assertion checks the stored value rather than the object in
			// memory.
			process = (WfProcess) PersistenceHelper.manager.modify(process);
			process = (WfProcess) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(process));
			assertEquals(value, process.getContext().getValue("note"));

			// The tool runs as wcadmin and its output is returned; the output is also the failure
			// message.
			String output = TestServer.run(0, "wcadmin", null, FindProcessesByVariableType.class);
			assertTrue(output, output.contains("executed successfully"));

			String id = String.valueOf(PersistenceHelper.getObjectIdentifier(process).getId());
			// DeleteWfVariable gets the class name, the variable name and the process id, in that
			// order.
			TestServer.run(0, "wcadmin", null, DeleteWfVariable.class, WfProcess.class.getName(), "note", id);
			// Refreshed again so the names come from the stored context after the tool ran.
			process = (WfProcess) PersistenceHelper.manager.refresh(process);
			assertFalse(Arrays.asList(process.getContext().getNames()).contains("note"));
		}
		finally
		{
			context.unregister();
			map.delete();
			data.delete();
		}
	}

	@Test
	public void theRepairToolsRefuseAUserWhoIsNoAdministrator() throws Exception
	{
		String user = "wfnoadmin" + System.nanoTime() % 1000000000L;
		MethodContext context = TestServer.administratorContext();
		try
		{
			// The user is created as administrator, and that context is closed before the tools
			// run.
			OrganizationServicesHelper.manager.createPrincipal(WTUser.newWTUser(user));
		}
		finally
		{
			context.unregister();
		}
		// A fresh context with a new session whose principal is the plain user; no administrator
		// context is open from here on.
		context = new MethodContext(null, null);
		try
		{
			SessionContext.newContext();
			SessionHelper.manager.setPrincipal(user);
			// Both static runUtility methods fit Callable<Boolean>. A tool that returns normally
			// reaches fail, whose AssertionError is no WTException and so ends the test; any other
			// exception type ends it too.
			for (Callable<Boolean> tool : Arrays.<Callable<Boolean>>asList(RestoreBlobTemplateUtility.Server::runUtility, LinkParentChildAdhocActity.Server::runUtility))
			{
				try
				{
					tool.call();
					fail("a user who is no administrator ran a repair tool");
				}
				catch (WTException e)
				{
					// The refusal message must say the user is not a site administrator.
					assertTrue(e.getMessage(), e.getMessage().contains("is not a site administrator"));
				}
			}
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void theBlobTemplateRestoreLeavesTheConnectionOfItsContextOpen() throws Exception
	{
		// its target class and source table, given as an administrator gives them
		System.setProperty("wt.workflow.utility.targetClassName", "wt.workflow.definer.WfProcessTemplate");
		System.setProperty("wt.workflow.utility.sourceTableName", "WfProcessTemplate");
		// The two properties are set before WTProperties is reset and the utility run; they stay
		// set after the test.
		WTProperties.reset();
		MethodContext context = TestServer.administratorContext();
		try
		{
			assertTrue(RestoreBlobTemplateUtility.Server.runUtility());
			// The WTConnection is unwrapped to its JDBC connection to check that it is still open
			// after the run.
			assertFalse(((WTConnection) context.getConnection()).getConnection().isClosed());
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void theAdHocRepairPassesOverAnOpenStepStartedAfterTheOrphans() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		// A separate JDBC connection from the DEFAULT data source writes the rows; the connection
		// and its statement close when the try ends.
		try (Connection conn = new DataServicesRegistry().getPdsFor("DEFAULT").getDataSource().getConnection(); Statement sql = conn.createStatement())
		{
			// Auto-commit makes each insert visible to other connections at once.
			conn.setAutoCommit(true);
			// Nine ids are drawn from id_sequence, one per row the test must name; the next line
			// gives each its role.
			long[] id = new long[9];
			for (int i = 0; i < id.length; i++)
			{
				ResultSet next = sql.executeQuery("SELECT nextval('id_sequence')");
				next.next();
				id[i] = next.getLong(1);
			}
			long process = id[0], requester = id[1], block = id[2], before = id[3], after = id[4], orphan = id[5], missing = id[6], step = id[7], blockTemplate = id[8];
			long site = WTContainerHelper.service.getExchangeRef().getObjectId().getId();
			// Shared start of the three ad hoc inserts; each adds its id, name, container class
			// and id, idA3A5, parent class and id, and a creation time.
			String adhoc = "INSERT INTO WfAdHocActivity (classnameA2A2, idA2A2, name, classnamekeycontainerReferen, idA3containerReference, idA3A5, "
					+ "classnamekeyparentProcessRef, idA3parentProcessRef, createStampA2) VALUES ('wt.workflow.engine.WfAdHocActivity', ";
			sql.executeUpdate("INSERT INTO WfProcess (classnameA2A2, idA2A2, name) VALUES ('wt.workflow.engine.WfProcess', " + process + ", 'Repair')");
			sql.executeUpdate("INSERT INTO WfRequesterActivity (classnameA2A2, idA2A2, classnamekeyparentProcessRef, idA3parentProcessRef) "
					+ "VALUES ('wt.workflow.engine.WfRequesterActivity', " + requester + ", 'wt.workflow.engine.WfProcess', " + process + ")");
			// The block's parent key names the requester activity of the process Repair.
			sql.executeUpdate("INSERT INTO WfBlock (classnameA2A2, idA2A2, classnamekeyA6, idA3A6) VALUES ('wt.workflow.engine.WfBlock', " + block
					+ ", 'wt.workflow.engine.WfRequesterActivity', " + requester + ")");
			// The step template Draft sits under blockTemplate, which has no row; that id is what
			// the made block must carry in idA3A5.
			sql.executeUpdate("INSERT INTO WfAdHocActivityTemplate (classnameA2A2, idA2A2, name, classnamekeyparentTemplate, idA3parentTemplate) "
					+ "VALUES ('wt.workflow.definer.WfAdHocActivityTemplate', " + step + ", 'Draft', 'wt.workflow.definer.WfBlockTemplate', " + blockTemplate + ")");
			// Plan, three hours old, belongs to the existing block and started before the orphan.
			sql.executeUpdate(adhoc + before + ", 'Plan', 'wt.inf.container.ExchangeContainer', " + site + ", 0, 'wt.workflow.engine.WfBlock', " + block
					+ ", now() - interval '3 hours')");
			// The orphan, two hours old, names the block id missing, which has no WfBlock row, and
			// refers to the step template Draft.
			sql.executeUpdate(adhoc + orphan + ", 'Draft', 'wt.inf.container.ExchangeContainer', " + site + ", " + step + ", 'wt.workflow.engine.WfBlock', "
					+ missing + ", now() - interval '2 hours')");
			// Late, one hour old, hangs straight off the process and started after the orphan.
			sql.executeUpdate(adhoc + after + ", 'Late', 'wt.inf.container.ExchangeContainer', " + site + ", 0, 'wt.workflow.engine.WfProcess', " + process
					+ ", now() - interval '1 hour')");
			// With no block row above the orphan, this audit row pairing the orphan's key with the
			// process's key is the only row linking the two.
			sql.executeUpdate("INSERT INTO WfVotingEventAudit (classnameA2A2, idA2A2, activityKey, processKey) SELECT 'wt.workflow.engine.WfVotingEventAudit', "
					+ "nextval('id_sequence'), a.wtkey, p.wtkey FROM WfAdHocActivity a, WfProcess p WHERE a.idA2A2 = " + orphan + " AND p.idA2A2 = " + process);

			assertTrue(LinkParentChildAdhocActity.Server.runUtility());
			// The made block is looked up under the id missing that the orphan already names.
			ResultSet made = sql.executeQuery("SELECT name, classnamekeyA6, idA3A6, idA3A5 FROM WfBlock WHERE idA2A2 = " + missing);
			assertTrue("the orphans' block was not made again", made.next());
			// Expected: name Repair$PlanBlock, parent class WfAdHocActivity with parent id before
			// (Plan), and idA3A5 equal to blockTemplate, joined by spaces for a single comparison.
			assertEquals("Repair$PlanBlock wt.workflow.engine.WfAdHocActivity " + before + " " + blockTemplate,
					made.getString(1) + " " + made.getString(2) + " " + made.getLong(3) + " " + made.getLong(4));
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void theSynchExpressionHandsTheAsynchVariableBack() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			// Eleven slots, with a new part in slot 1 and TRUE in slot 6; the test checks that
			// slot 6 still holds TRUE after the call.
			Object[] variables = { null, WTPart.newWTPart(), null, null, Boolean.FALSE, "process", Boolean.TRUE, null, null, null, Boolean.FALSE };
			// The result passed in, Go, must come back as the return value of the
			// _INITIAL_SYNCH_EXPRESSION_ call.
			assertEquals("Go", WfExpression60720.executemethod_1(variables, new Object[] { "Go" }, null, "_INITIAL_SYNCH_EXPRESSION_"));
			assertEquals(Boolean.TRUE, variables[6]);
		}
		finally
		{
			context.unregister();
		}
	}
}
