package wt.workflow.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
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
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.engine.LinkParentChildAdhocActity;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;

/**
 * The workflow variable tools against a stored process whose variable is longer than the inline
 * limit, so that its context goes to the overflow column (blob$context): the value is read back,
 * FindProcessesByVariableType reads the open processes' contexts, and DeleteWfVariable removes the
 * variable from the process's stored context. The repair tools that run as administrator refuse
 * a user who is no administrator.
 */
public class WfVariableToolsTest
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
	public void aVariableOverTheInlineLimitIsStoredFoundAndDeleted() throws Exception
	{
		String name = "Long variable " + System.nanoTime() % 1000000000L;
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		String m = "~create~wt.workflow.definer.LoadWorkflow.";
		Files.writeString(map.toPath(), "csvWfProcessTemplateBegin" + m + "createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd" + m + "saveProcessTemplate\n"
				+ "csvWfVariable" + m + "addVariable~name~type~defaultValue~visible~mutable~initializeFrom~copyInto\n");
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",a long variable,true,/System\n"
				+ "csvWfVariable,note,java.lang.String,start,true,true,,\ncsvWfProcessTemplateEnd\n");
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
			WfProcess process = WfEngineHelper.service.createProcess(WfDefinerHelper.service.getProcessDefinition(name, site), null, site);
			process.getContext().setValue("note", value);
			process = (WfProcess) PersistenceHelper.manager.modify(process);
			process = (WfProcess) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(process));
			assertEquals(value, process.getContext().getValue("note"));

			String output = TestServer.run(0, "wcadmin", null, FindProcessesByVariableType.class);
			assertTrue(output, output.contains("executed successfully"));

			String id = String.valueOf(PersistenceHelper.getObjectIdentifier(process).getId());
			TestServer.run(0, "wcadmin", null, DeleteWfVariable.class, WfProcess.class.getName(), "note", id);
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
			OrganizationServicesHelper.manager.createPrincipal(WTUser.newWTUser(user));
		}
		finally
		{
			context.unregister();
		}
		context = new MethodContext(null, null);
		try
		{
			SessionContext.newContext();
			SessionHelper.manager.setPrincipal(user);
			for (Callable<Boolean> tool : Arrays.<Callable<Boolean>>asList(RestoreBlobTemplateUtility.Server::runUtility, LinkParentChildAdhocActity.Server::runUtility))
			{
				try
				{
					tool.call();
					fail("a user who is no administrator ran a repair tool");
				}
				catch (WTException e)
				{
					assertTrue(e.getMessage(), e.getMessage().contains("is not a site administrator"));
				}
			}
		}
		finally
		{
			context.unregister();
		}
	}
}
