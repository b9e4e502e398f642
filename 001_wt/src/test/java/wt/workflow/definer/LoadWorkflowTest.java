package wt.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;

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
}
