package wt.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.method.TestServer;
import wt.org.OrganizationServicesHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.recent.ObjectVisitedInfo;
import wt.recent.RecentlyVisitedService;
import wt.scheduler.PersistantArg;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;

/**
 * Routers configured as an administrator does (wt.router.<n> settings), one immediate, one keeping
 * to-do items, both routing to a static method here; and the recent lists of a new installation.
 */
public class RoutingServiceTest implements RemoteAccess
{
	/**
	 * The routed method may run on a server thread while the test polls from its own, hence the
	 * synchronized list.
	 */
	static final List<String> ROUTED = Collections.synchronizedList(new ArrayList<String>());

	/** The routed method: notes its target and argument. */
	public static void routed(Serializable target, Serializable[] args)
	{
		// Entries read "target Type:value", e.g. "alpha String:a1"; args[0] must not be null.
		ROUTED.add(target + " " + args[0].getClass().getSimpleName() + ":" + args[0]);
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Routers are read from these properties at start, so they are set before
		// TestServer.start. Each router name's method is the class name, a dot and a static
		// method; "rtLater" has immediate false and keeps to-do items.
		String r = "wt.router.";
		System.setProperty(r + "1", "rtNow");
		System.setProperty(r + "rtNow.method", RoutingServiceTest.class.getName() + ".routed");
		System.setProperty(r + "rtNow.event.1", RoutingEvent.class.getName());
		System.setProperty(r + "rtNow.event.1.type", "RT_NOW");
		System.setProperty(r + "2", "rtLater");
		System.setProperty(r + "rtLater.immediate", "false");
		System.setProperty(r + "rtLater.method", RoutingServiceTest.class.getName() + ".routed");
		System.setProperty(r + "rtLater.event.1", RoutingEvent.class.getName());
		System.setProperty(r + "rtLater.event.1.type", "RT_LATER");
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	private static void post(String type, Object target, String arg) throws Exception
	{
		RoutingEvent event = new RoutingEvent(type, target);
		event.setMethodArgs(new Serializable[] { arg });
		ManagerServiceFactory.getDefault().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * An event on a plain value reaches the routed method at once; a to-do item is posted with its
	 * own argument once by the schedule item that processes the router's list, is then done, and
	 * the run's history ends COMPLETED; a router's run of a method records its outcome on the
	 * stored history, which the scheduler changed after posting it.
	 */
	@Test
	public void eventsReachTheRoutedMethodInBothModes() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			post("RT_NOW", "alpha", "a1");
			post("RT_LATER", "beta", "b1");
			QuerySpec qs = new QuerySpec(ToDoItem.class);
			// The immediate router keeps no items; the other keeps exactly one for this event.
			qs.appendWhere(new SearchCondition(ToDoItem.class, "routerName", "=", "rtLater"), new int[] { 0 });
			QueryResult items = PersistenceHelper.manager.find(qs);
			assertEquals(1, items.size());
			ToDoItem todo = (ToDoItem) items.nextElement();

			// Runs processToDoList once, now: one run to go and no periodicity.
			ScheduleItem item = ScheduleItem.newScheduleItem();
			item.setItemName("rtLater to-do list");
			item.setQueueName("rtSchedQ");
			item.setMethod(StandardRoutingService.class.getName(), "processToDoList");
			item.setStartDate(new Timestamp(System.currentTimeMillis()));
			item.setToBeRun(1L);
			item.setPeriodicity(0L);
			// Sequence numbers give the argument order: the router name first, then the history
			// argument.
			PrimitiveArg router = PrimitiveArg.newPrimitiveArg();
			router.setSequenceNumber(0);
			router.setArgVal(new MethodArgument(String.class, "rtLater"));
			PersistantArg history = PersistantArg.newPersistantArg();
			history.setSequenceNumber(1);
			history.setClassName(ScheduleHistory.class.getName());
			history.setArgRef(ObjectReference.newObjectReference(SessionHelper.manager.getPrincipal()));
			item = SchedulingHelper.service.addItem(item, new ScheduleMethodArg[] { router, history });
			String status = null;
			// Up to 120 checks, 250 ms apart, about 30 s; the sleep runs after each check, so the
			// first is at once.
			for (int i = 0; i < 120 && !"COMPLETED".equals(status); i++, Thread.sleep(250))
			{
				Enumeration histories = SchedulingHelper.service.getItemHistories(item);
				status = histories.hasMoreElements() ? ((ScheduleHistory) histories.nextElement()).getInstanceStatus().getCode() : null;
			}
			assertEquals("COMPLETED", status);
			// Up to 40 more waits of 250 ms, about 10 s, for the routed call to appear.
			for (int i = 0; i < 40 && !ROUTED.contains("beta String:b1"); i++)
				Thread.sleep(250);
			assertTrue(String.valueOf(ROUTED), ROUTED.contains("alpha String:a1"));
			// The to-do item is routed exactly once.
			assertEquals(String.valueOf(ROUTED), 1, Collections.frequency(ROUTED, "beta String:b1"));
			assertEquals(RoutingStatus.DONE, ((ToDoItem) PersistenceHelper.manager.refresh(todo)).getStatus());

			Thread.sleep(1000); // the router's queued run of b1 records its outcome on the history after the call
			ScheduleHistory run = (ScheduleHistory) SchedulingHelper.service.getItemHistories(item).nextElement();
			// posted is read before run is modified, so it is older than the stored history, as
			// the copy the scheduler posted is. The outcome must still land on the stored history.
			ScheduleHistory posted = (ScheduleHistory) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(run));
			PersistenceHelper.manager.modify(run);
			ScheduleHistory.execScheduled("gamma", new Serializable[] { RoutingServiceTest.class.getName() + ".routed",
					new Serializable[] { "c1" }, posted });
			assertTrue(ROUTED.contains("gamma String:c1"));
			assertEquals("COMPLETED", ((ScheduleHistory) PersistenceHelper.manager.refresh(run)).getInstanceStatus().getCode());
		}
		finally
		{
			context.unregister();
		}
	}

	/** Visits the stored principals named (a comma list), as the caller; a remote call. */
	public static String visit(String names) throws Exception
	{
		// Each name must resolve to a principal that is a WTObject.
		for (String name : names.split(","))
			recent().addRecentlyVisitedObject((WTObject) OrganizationServicesHelper.manager.getPrincipal(name));
		return "visited";
	}

	/** The caller's recent list, newest first; a remote call. */
	public static String list() throws Exception
	{
		StringBuilder names = new StringBuilder("recent=");
		for (Object visited : recent().getRecentlyVisitedObjectStack())
			names.append(((ObjectVisitedInfo) visited).getName()).append(";");
		return names.toString();
	}

	private static RecentlyVisitedService recent()
	{
		return (RecentlyVisitedService) ServiceFactory.getService(RecentlyVisitedService.class);
	}

	/** Objects that a user visits in one call are in his recent list in the next, newest first. */
	@Test
	public void visitedObjectsAreInTheRecentListOfTheNextCall() throws Exception
	{
		// The visits and the listing are separate server calls, so the recent list must last
		// between calls.
		TestServer.run(0, "wcadmin", null, RemoteMethodServer.class, RoutingServiceTest.class.getName(), "visit", "wcadmin,Administrators");
		String listed = TestServer.run(0, "wcadmin", null, RemoteMethodServer.class, RoutingServiceTest.class.getName(), "list");
		// The list is newest first: the group visited last, then the user. Each entry may show a
		// name or class:id. (?s) lets the leading .* cross line breaks.
		assertTrue(listed, listed.trim().matches("(?s).*recent=(Administrators|wt\\.org\\.WTGroup:\\d+);(wcadmin|wt\\.org\\.WTUser:\\d+);$"));
	}
}
