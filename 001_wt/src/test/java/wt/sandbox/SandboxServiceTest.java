/*
 * Exercises one project-checkout cycle. Two parts and a project container are stored, the parts
 * are added to the project's sandbox baseline and both are checked out to it. One working copy is
 * then checked in and the other's checkout undone, with the stored originals checked after each
 * step. A static private field of StandardWTPartService is turned on through reflection for the
 * test and restored in finally, since the field is shared by the whole VM, including the server it
 * runs.
 */
package wt.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.StandardWTPartService;
import wt.part.WTPart;
import wt.projmgmt.admin.Project2;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Parts checked out to a project: working copies in the project, the originals checked out to it;
 * one checked in from it as the next iteration of the original, the checkout of the other undone.
 */
public class SandboxServiceTest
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
	public void checkedOutToAProjectThenCheckedInOrUndone() throws Exception
	{
		// The remainder keeps at most nine digits; for example, 12345678901 % 1000000000 gives
		// "SB-345678901".
		String number = "SB-" + System.nanoTime() % 1000000000L;
		MethodContext context = TestServer.administratorContext();
		// parts are stored with the installed-module setting of the part service on for this test only
		Field installed = StandardWTPartService.class.getDeclaredField("pdmLinkInstalled");
		installed.setAccessible(true);
		// getBoolean(null) reads the static field; the value saved here is put back in finally.
		boolean was = installed.getBoolean(null);
		installed.setBoolean(null, true);
		try
		{
			WTPart one = part(number + "-1");
			WTPart two = part(number + "-2");
			Project2 project = Project2.newProject2();
			project.setName(number);
			project.setContainerReference(WTContainerHelper.service.getExchangeRef());
			project = (Project2) WTContainerHelper.service.create(project);
			WTContainerRef projectRef = WTContainerRef.newWTContainerRef(project);
			WTArrayList both = new WTArrayList();
			both.add(one);
			both.add(two);
			// The baseline gets both parts before the checkout that follows.
			SandboxHelper.service.addToSandboxBaseline(both, projectRef);

			SandboxHelper.service.checkout(new WTHashSet(both), projectRef, project.getDefaultCabinet(), "test", true);
			// Checkout changes the stored originals, so the copies held here are stale until
			// refreshed.
			one = (WTPart) PersistenceHelper.manager.refresh(one);
			two = (WTPart) PersistenceHelper.manager.refresh(two);
			assertTrue(SandboxHelper.isCheckedOutToSandbox(one));
			assertTrue(SandboxHelper.isCheckedOutToSandbox(two));
			WTPart copy = (WTPart) SandboxHelper.service.getWorkingCopyOf(one, projectRef);
			assertNotNull(copy);
			// The working copy is expected in the project's container, not in the original's.
			assertEquals(project.getName(), copy.getContainer().getName());

			WTKeyedHashMap checkin = new WTKeyedHashMap();
			checkin.put(copy, null);
			SandboxHelper.service.checkin(checkin, "test", null, true);
			one = (WTPart) PersistenceHelper.manager.refresh(one);
			// Checking in the working copy is expected to make iteration 2 of the original, no
			// longer checked out in either sense.
			WTPart latest = (WTPart) wt.vc.VersionControlHelper.service.getLatestIteration(one, false);
			assertEquals("2", latest.getIterationIdentifier().getValue());
			assertFalse(WorkInProgressHelper.isCheckedOut(latest));
			assertFalse(SandboxHelper.isCheckedOutToSandbox(latest));

			WTHashSet undo = new WTHashSet();
			// The working copy of the second part is looked up again, since only its original is
			// held.
			undo.add(SandboxHelper.service.getWorkingCopyOf(two, projectRef));
			SandboxHelper.service.undoCheckout(undo);
			two = (WTPart) PersistenceHelper.manager.refresh(two);
			assertFalse(SandboxHelper.isCheckedOutToSandbox(two));
			// Undoing the checkout leaves the original at iteration 1 and removes its working copy
			// from the project.
			assertEquals("1", two.getIterationIdentifier().getValue());
			assertNull(SandboxHelper.service.getWorkingCopyOf(two, projectRef));
		}
		finally
		{
			// Restored even when an assertion fails, so later tests in this VM see the saved
			// value.
			installed.setBoolean(null, was);
			context.unregister();
		}
	}

	private static WTPart part(String number) throws Exception
	{
		WTPart part = WTPart.newWTPart(number, "part " + number);
		FolderHelper.assignLocation(part, "/System");
		return (WTPart) PersistenceHelper.manager.store(part);
	}
}
