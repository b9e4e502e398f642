package wt.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.method.TestServer;
import wt.part.StandardWTPartService;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.replication.unit.WTUnit;
import wt.team.Team;
import wt.team.TeamReference;
import wt.vc.VersionControlHelper;
import wt.vc.views.View;
import wt.vc.views.ViewAssociation;
import wt.vc.views.ViewException;
import wt.vc.views.ViewHelper;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * The persistence service dispatches its events on collections; the listeners of single objects
 * hear each object of a store.
 */
public class StandardKeyedEventDispatcherTest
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

	/** The view service's PRE_STORE listener (of single objects) refuses a view as its own child. */
	@Test
	public void singleObjectListenerVetoesStore() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		View view = new View();
		try
		{
			view.setName("dispatch-" + System.nanoTime());
			// Stored first so the association below refers to a persistent view.
			view = (View) PersistenceHelper.manager.store(view);
			try
			{
				// A view as its own parent and child: the PRE_STORE listener must throw
				// ViewException.
				PersistenceHelper.manager.store(ViewAssociation.newViewAssociation(view, view));
				fail("a view stored as its own child");
			}
			catch (ViewException e)
			{
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("would make a cycle"));
			}
		}
		finally
		{
			// Only removes what was stored; a failed first store leaves nothing to remove.
			if (PersistenceHelper.isPersistent(view))
			{
				// Removed without the persistence events: this test is about the store.
				Transaction transaction = new Transaction();
				transaction.start();
				// Refreshed first so the row removed is the current one.
				PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(view));
				transaction.commit();
			}
			context.unregister();
		}
	}

	/**
	 * The view service's POST_DELETE listener (of single objects) lets an unused view go and
	 * refuses one that a part uses.
	 */
	@Test
	public void singleObjectListenerVetoesDeleteOfAUsedView() throws Exception
	{
		// The static field is read by reflection and restored in finally, so later tests see its
		// former value.
		Field installed = StandardWTPartService.class.getDeclaredField("pdmLinkInstalled");
		installed.setAccessible(true);
		boolean was = installed.getBoolean(null);
		MethodContext context = TestServer.administratorContext();
		// Forced to true for this test only.
		installed.setBoolean(null, true);
		try
		{
			View unused = new View();
			unused.setName("unused-" + System.nanoTime());
			// the sort ids of the views are set at the commit: the view is read again
			PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.manager.store(unused)));
			View used = new View();
			used.setName("used-" + System.nanoTime());
			// Refreshed for the same reason as the unused view: its sort ids are set at commit.
			used = (View) PersistenceHelper.manager.refresh(PersistenceHelper.manager.store(used));
			WTPart part = WTPart.newWTPart("VIEW-" + System.nanoTime(), "view part");
			FolderHelper.assignLocation(part, "/System");
			// Assigning the part to the view is what makes the view used.
			ViewHelper.assignToView(part, used);
			PersistenceHelper.manager.store(part);
			try
			{
				PersistenceHelper.manager.delete(used);
				fail("a used view deleted");
			}
			catch (ViewException e)
			{
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("\"" + used.getName() + "\" is in use"));
			}
			// The refused delete must leave the view in place.
			assertTrue(ViewHelper.service.getView(used.getName()) != null);
		}
		finally
		{
			installed.setBoolean(null, was);
			context.unregister();
		}
	}

	/**
	 * The folder service dispatches its PRE_CHANGE_FOLDER event on the objects moved; the work in
	 * progress service's listener of single objects refuses to move a working copy.
	 */
	@Test
	public void singleObjectListenerVetoesFolderChangeOfAWorkingCopy() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("MOVE-" + System.nanoTime());
			unit.setName("moved unit");
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			// The checkout makes a working copy in the checkout folder.
			Workable working = WorkInProgressHelper.service.checkout(unit, WorkInProgressHelper.service.getCheckoutFolder(), "move").getWorkingCopy();
			try
			{
				// Moving the working copy must be vetoed.
				FolderHelper.service.changeFolder((FolderEntry) working, FolderHelper.service.getFolder("/Default"));
				fail("a working copy moved to another folder");
			}
			catch (WorkInProgressException e)
			{
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("is a working copy"));
			}
			// Undone so the unit is not left checked out.
			WorkInProgressHelper.service.undoCheckout(working);
		}
		finally
		{
			context.unregister();
		}
	}

	/**
	 * The version control service's POST_CHANGE_FOLDER listener moves the older iterations of an
	 * object moved to another folder with it.
	 */
	@Test
	public void folderChangeMovesEveryIteration() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("MOVED-" + System.nanoTime());
			unit.setName("moved unit");
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			Workable working = WorkInProgressHelper.service.checkout(unit, WorkInProgressHelper.service.getCheckoutFolder(), "move").getWorkingCopy();
			// The checkin makes a second iteration, and both iterations must follow the move.
			unit = (WTUnit) WorkInProgressHelper.service.checkin(working, "second");
			FolderHelper.service.changeFolder(unit, FolderHelper.service.getFolder("/Default"));
			QueryResult iterations = VersionControlHelper.service.allIterationsOf(unit.getMaster());
			// Exactly the original iteration and the checked-in one.
			assertEquals(2, iterations.size());
			while (iterations.hasMoreElements())
			{
				assertEquals("/Default", FolderHelper.getLocation((FolderEntry) iterations.nextElement()));
			}
		}
		finally
		{
			context.unregister();
		}
	}

	/**
	 * The domain service dispatches PRE_ and POST_CHANGE_DOMAIN on the objects moved: the version
	 * control service's listener (of collections) moves the older iterations of a unit moved to
	 * another domain with it, the team service's (of single objects, with the new domain) its team.
	 */
	@Test
	public void domainChangeMovesEveryIterationAndTheTeam() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			Team team = Team.newTeam();
			team.setName("DOMAIN-TEAM-" + System.nanoTime());
			// The team starts in /System, so the move to /Default shows in its domain.
			team.setDomainRef(AdministrativeDomainHelper.manager.getDomainRef("/System"));
			team = (Team) PersistenceHelper.manager.store(team);
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("DOMAIN-" + System.nanoTime());
			unit.setName("unit moved to another domain");
			FolderHelper.assignLocation(unit, "/System");
			// Ties the unit to the team whose domain must follow the unit.
			unit.setTeamId(TeamReference.newTeamReference(team));
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			Workable working = WorkInProgressHelper.service.checkout(unit, WorkInProgressHelper.service.getCheckoutFolder(), "domain").getWorkingCopy();
			unit = (WTUnit) WorkInProgressHelper.service.checkin(working, "second");
			AdminDomainRef domain = AdministrativeDomainHelper.manager.getDomainRef("/Default");
			// Called on the latest iteration only; the listeners must carry the older iteration
			// and the team.
			AdministrativeDomainHelper.manager.changeAdministrativeDomain(unit, domain);
			QueryResult iterations = VersionControlHelper.service.allIterationsOf(unit.getMaster());
			assertEquals(2, iterations.size());
			while (iterations.hasMoreElements())
			{
				assertEquals(domain, ((DomainAdministered) iterations.nextElement()).getDomainRef());
			}
			// Refreshed to read the team's domain as stored after the move.
			assertEquals(domain, ((Team) PersistenceHelper.manager.refresh(team)).getDomainRef());
		}
		finally
		{
			context.unregister();
		}
	}

	/**
	 * The folder service's PRE_STORE listener puts an object stored in a folder in the folder's
	 * domain, which the object follows when it is moved to a folder of another domain.
	 */
	@Test
	public void storedObjectInheritsTheDomainOfItsFolder() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("DOMAIN-" + System.nanoTime());
			unit.setName("filed unit");
			FolderHelper.assignLocation(unit, "/System");
			// Refreshed to read the domain that the PRE_STORE listener set.
			unit = (WTUnit) PersistenceHelper.manager.refresh(PersistenceHelper.manager.store(unit));
			assertEquals("/System", AdministrativeDomainHelper.manager.getDomainPath(unit.getDomainRef()));
			FolderHelper.service.changeFolder(unit, FolderHelper.service.getFolder("/Default"));
			// Refreshed again because the folder move changes the stored domain.
			unit = (WTUnit) PersistenceHelper.manager.refresh(unit);
			assertEquals("/Default", AdministrativeDomainHelper.manager.getDomainPath(unit.getDomainRef()));
		}
		finally
		{
			context.unregister();
		}
	}
}
