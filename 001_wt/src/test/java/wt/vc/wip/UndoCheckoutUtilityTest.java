/*
 * Exercises checkout, checkin and the undo checkout tool against a method server started once for
 * the class and stopped after it. Tests that use the services directly register an administrator
 * method context first and unregister it in a finally block. The tool itself runs through
 * TestServer.run as the administrator, with exit status 0 expected, and its console output is
 * returned for the assertions. The second test leaves a unit checked out on purpose, so that the
 * tool, given -execute, has something to undo.
 */
package wt.vc.wip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.replication.unit.WTUnit;
import wt.vc.VersionControlHelper;
import wt.workflow.templates.TaskFormTemplate;

/**
 * Checkout and checkin of a versioned object in the method server, and the undo checkout tool, run
 * against it as the administrator.
 */
public class UndoCheckoutUtilityTest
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
	public void findsNoCheckedOutParts() throws Exception
	{
		// The assertion holds only while no WTPart is checked out in the database; the other tests
		// check out units and templates, not parts.
		String output = TestServer.run(0, "wcadmin", null, UndoCheckoutUtility.class, "wt.part.WTPart");
		assertTrue(output, output.contains("No checked out objects for class wt.part.WTPart were found."));
	}

	@Test
	public void checkinMakesTheNextIterationAndTheToolUndoesACheckout() throws Exception
	{
		WTUnit unit = WTUnit.newWTUnit();
		MethodContext context = TestServer.administratorContext();
		try
		{
			// The nanosecond remainder keeps the number unique across runs against one database,
			// with at most nine digits, e.g. UNDO-123456789.
			unit.setNumber("UNDO-" + System.nanoTime() % 1000000000L);
			unit.setName("checked out by a test");
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			CheckoutLink link = WorkInProgressHelper.service.checkout(unit, WorkInProgressHelper.service.getCheckoutFolder(), "test");
			assertTrue(WorkInProgressHelper.isWorkingCopy(link.getWorkingCopy()));
			// Checking in the working copy makes iteration 2 from the stored iteration 1, which
			// the next three assertions confirm.
			unit = (WTUnit) WorkInProgressHelper.service.checkin(link.getWorkingCopy(), "test");
			assertEquals("2", unit.getIterationIdentifier().getValue());
			assertTrue(VersionControlHelper.isLatestIteration(unit));
			assertFalse(WorkInProgressHelper.isCheckedOut(unit));
			// Checked out again and left that way, so the tool finds one object of this class to
			// undo.
			WorkInProgressHelper.service.checkout(unit, WorkInProgressHelper.service.getCheckoutFolder(), "test");
		}
		finally
		{
			context.unregister();
		}
		String output = TestServer.run(0, "wcadmin", null, UndoCheckoutUtility.class, "wt.replication.unit.WTUnit", "-execute");
		assertTrue(output, output.contains("Undo checkout operation completed."));
		context = TestServer.administratorContext();
		try
		{
			// Refresh reads the state the tool left; the undo drops the working copy, so the unit
			// is no longer checked out and its iteration stays 2 rather than becoming 3.
			unit = (WTUnit) PersistenceHelper.manager.refresh(unit);
			assertFalse(WorkInProgressHelper.isCheckedOut(unit));
			assertEquals("2", unit.getIterationIdentifier().getValue());
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void checksOutAnObjectThatIsNotFoldered() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			// The template gets no folder location before it is stored, unlike the unit above, so
			// the checkout runs on an object with no folder.
			TaskFormTemplate template = TaskFormTemplate.newTaskFormTemplate();
			template.setName("not foldered " + System.nanoTime() % 1000000000L);
			template = (TaskFormTemplate) PersistenceHelper.manager.store(template);
			WorkInProgressHelper.service.checkout(template, false);
			assertTrue(WorkInProgressHelper.isCheckedOut((TaskFormTemplate) PersistenceHelper.manager.refresh(template)));
		}
		finally
		{
			context.unregister();
		}
	}
}
