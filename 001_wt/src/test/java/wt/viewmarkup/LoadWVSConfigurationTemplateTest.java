/*
 * Runs against a method server started once for the class, with parts enabled and a new temporary
 * folder set as the template load directory before the start. One test writes a map file, a CSV
 * data file and viewer.xml into that folder, runs the loader as wcadmin into the site, then finds
 * the template by name and counts its secondary content. The other stores a markup on a part and
 * on the part's next iteration, made by checkout and checkin, and asks for the markups of the
 * second alone. Each test registers an administrator method context and unregisters it in finally.
 */
package wt.viewmarkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.wvs.server.ui.PVConfigHelper;

import wt.content.ContentHelper;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTKeyedMap;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.PartToolsTest;
import wt.part.WTPart;
import wt.vc.wip.WorkInProgressHelper;

/**
 * The loader of visualization configuration templates, driven by a load file as the loader of the
 * method server runs it: the template named is made in the site and holds the file named; the
 * markups of one iteration of a part, asked without its other iterations (parts with the
 * installed-module setting of this VM).
 */
public class LoadWVSConfigurationTemplateTest
{
	private static File folder;

	@BeforeClass
	public static void startServer() throws Exception
	{
		folder = Files.createTempDirectory("wvsconfig").toFile();
		// Set before TestServer.start so the server reads it at start; the value is the folder
		// path followed by the platform separator.
		System.setProperty("wt.wvs.configurationTemplateLoadDirectory", folder.getPath() + File.separator);
		PartToolsTest.enableParts();
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	@Test
	public void storesTheTemplateWithItsFile() throws Exception
	{
		// nanoTime modulo 1000000000 keeps up to nine digits, e.g. 12345678901234 gives
		// "Template678901234", so repeated runs use new names.
		String name = "Template" + System.nanoTime() % 1000000000L;
		Files.writeString(new File(folder, "viewer.xml").toPath(), "<viewer/>\n");
		File map = new File(folder, "map.txt");
		File data = new File(folder, "data.csv");
		// The map line gives the tag, the action, the loader method, then the field names in the
		// order of the data row's columns after the tag.
		Files.writeString(map.toPath(), "WVSConfigurationTemplate~create~wt.viewmarkup.LoadWVSConfigurationTemplate.loadTemplate"
				+ "~WVSConfigurationTemplateName~WVSConfigurationTemplateFiles~WVSConfigurationTemplateReplace~WVSConfigurationTemplateReplaceExistingFiles\n");
		// Name, then the file viewer.xml from the load folder, replace false and
		// replace-existing-files true.
		Files.writeString(data.toPath(), "WVSConfigurationTemplate," + name + ",viewer.xml,false,true\n");
		MethodContext context = TestServer.administratorContext();
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			// Data file, map file, result vector, column delimiter, action, user and extra
			// arguments; the container argument points the load at the site.
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), new Vector(), ",", "create", "wcadmin", arguments));
			WTContainerRef site = WTContainerRef.newWTContainerRef(WTContainerHelper.service.getExchangeContainer());
			WVSConfigurationTemplate template = PVConfigHelper.getPVConfig(site, name);
			assertNotNull(template);
			// The one secondary content item expected is viewer.xml.
			assertEquals(1, ContentHelper.service.getContentsByRole(template, wt.content.ContentRoleType.SECONDARY).size());
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void theMarkUpsOfOneIterationLeaveOutTheOthers() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTPart first = WTPart.newWTPart("MARKED-" + System.nanoTime() % 1000000000L, "marked by a test");
			FolderHelper.assignLocation(first, "/System");
			first = (WTPart) PersistenceHelper.manager.store(first);
			ViewMarkUpHelper.service.storeMarkUp(first, WTMarkUp.newWTMarkUp("on the first"));
			// Checking the working copy in yields the part's next iteration, which becomes the
			// second.
			WTPart second = (WTPart) WorkInProgressHelper.service.checkin(
					WorkInProgressHelper.service.checkout(first, WorkInProgressHelper.service.getCheckoutFolder(), null).getWorkingCopy(), null);
			ViewMarkUpHelper.service.storeMarkUp(second, WTMarkUp.newWTMarkUp("on the second"));
			WTKeyedMap markUps = ViewMarkUpHelper.service.getMarkUps(second, null, false);
			// Only the second iteration's entry is expected, so the markup stored on the first is
			// left out.
			assertEquals(1, markUps.size());
			assertTrue(markUps.containsKey(second));
		}
		finally
		{
			context.unregister();
		}
	}
}
