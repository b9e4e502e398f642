package wt.events;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.pom.Transaction;
import wt.vc.views.View;
import wt.vc.views.ViewAssociation;
import wt.vc.views.ViewException;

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
			view = (View) PersistenceHelper.manager.store(view);
			try
			{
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
			if (PersistenceHelper.isPersistent(view))
			{
				// Removed without the persistence events: this test is about the store.
				Transaction transaction = new Transaction();
				transaction.start();
				PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(view));
				transaction.commit();
			}
			context.unregister();
		}
	}
}
