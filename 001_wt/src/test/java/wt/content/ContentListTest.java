/*
 * Stores a unit in the method server started for the class. It then attaches two small XML files
 * to the unit as content through the content service, and reads back the content list and the
 * holder links.
 */
package wt.content;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.replication.unit.WTUnit;

/**
 * The content list of a holder holds every content item stored for it (a unit's manifest and
 * its metadata files), and each item is linked to its holder for the queries that join the two.
 */
public class ContentListTest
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
	public void theListHoldsEveryItemOfTheHolder() throws Exception
	{
		// The nanosecond remainder keeps the number short and different on each run.
		String number = "CL" + System.nanoTime() % 1000000000L;
		File work = Files.createTempDirectory("content").toFile();
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber(number);
			unit.setName("unit " + number);
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			for (String name : new String[] { "manifest.xml", "meta.xml" })
			{
				File file = new File(work, name);
				// Each file holds a tiny element built from the first four letters of its name,
				// such as <mani/>.
				Files.writeString(file.toPath(), "<" + name.substring(0, 4) + "/>");
				ApplicationData data = ApplicationData.newApplicationData(unit);
				// The manifest is primary content and the other file is secondary.
				data.setRole(name.startsWith("manifest") ? ContentRoleType.PRIMARY : ContentRoleType.SECONDARY);
				ContentServerHelper.service.updateContent(unit, data, file.getPath());
			}
			List<String> names = new ArrayList<String>();
			for (Object item : ContentHelper.getContentList(unit))
				names.add(((ApplicationData) item).getFileName());
			// The string comparison checks the order as well as the names.
			assertEquals("[manifest.xml, meta.xml]", names.toString());
			// Navigating the content-item role of HolderToContent from the unit must find both
			// links.
			assertEquals(2, PersistenceHelper.manager.navigate(unit, HolderToContent.CONTENT_ITEM_ROLE, HolderToContent.class).size());
		}
		finally
		{
			context.unregister();
		}
	}
}
