package wt.vc.baseline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.method.TestServer;
import wt.part.StandardWTPartService;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.vc.config.LatestConfigSpec;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Parts added to a managed baseline and removed from it by a client: the baseline service tells
 * the client what it added and removed; a baseline populated from an assembly by the latest
 * config spec.
 */
public class BaselineServiceTest implements RemoteAccess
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

	/**
	 * Runs in the method server: makes the parts <number>-1 and <number>-2 and the baseline
	 * <number>, adds both parts, removes the first; then populates the baseline <number>-P from the
	 * assembly <number>-0 that uses <number>-2, and returns the members of both. Parts are stored
	 * with the installed-module setting of the part service on for this call only.
	 */
	public static String addAndRemove(String number) throws Exception
	{
		// This private static flag is switched on by reflection for the duration of the call. The
		// finally block restores its earlier value even if a step throws. While it is on, every
		// thread in the server sees it.
		Field installed = StandardWTPartService.class.getDeclaredField("pdmLinkInstalled");
		installed.setAccessible(true);
		boolean was = installed.getBoolean(null);
		installed.setBoolean(null, true);
		try
		{
			WTPart one = part(number + "-1");
			WTPart two = part(number + "-2");
			ManagedBaseline baseline = ManagedBaseline.newManagedBaseline();
			baseline.setNumber(number);
			baseline.setName(number);
			FolderHelper.assignLocation(baseline, "/System");
			baseline = (ManagedBaseline) PersistenceHelper.manager.store(baseline);
			baseline = (ManagedBaseline) BaselineHelper.service.addToBaseline(one, baseline);
			baseline = (ManagedBaseline) BaselineHelper.service.addToBaseline(two, baseline);
			baseline = (ManagedBaseline) BaselineHelper.service.removeFromBaseline(one, baseline);
			WTPart assembly = part(number + "-0");
			// A usage link can be added only to a checked-out working copy. Checking it in makes
			// the assembly's next iteration, which holds the link to -2.
			WTPart working = (WTPart) WorkInProgressHelper.service.checkout(assembly, WorkInProgressHelper.service.getCheckoutFolder(), null).getWorkingCopy();
			PersistenceHelper.manager.store(WTPartUsageLink.newWTPartUsageLink(working, (WTPartMaster) two.getMaster()));
			assembly = (WTPart) WorkInProgressHelper.service.checkin(working, null);
			ManagedBaseline populated = ManagedBaseline.newManagedBaseline();
			populated.setNumber(number + "-P");
			populated.setName(number + "-P");
			FolderHelper.assignLocation(populated, "/System");
			populated = (ManagedBaseline) PersistenceHelper.manager.store(populated);
			// Populating by the latest config spec takes the assembly and the part it uses, so the
			// baseline holds -0 and -2.
			populated = (ManagedBaseline) BaselineHelper.service.populateBaseline(assembly, populated, new LatestConfigSpec());
			return "members " + numbers(baseline) + " populated " + numbers(populated);
		}
		finally
		{
			installed.setBoolean(null, was);
		}
	}

	private static List<String> numbers(Baseline baseline) throws Exception
	{
		List<String> numbers = new ArrayList<String>();
		for (QueryResult qr = BaselineHelper.service.getBaselineItems(baseline); qr.hasMoreElements();)
			numbers.add(((WTPart) qr.nextElement()).getNumber());
		// The numbers are sorted so the expected list text does not depend on the order the query
		// returns them.
		java.util.Collections.sort(numbers);
		return numbers;
	}

	private static WTPart part(String number) throws Exception
	{
		WTPart part = WTPart.newWTPart(number, "part " + number);
		FolderHelper.assignLocation(part, "/System");
		return (WTPart) PersistenceHelper.manager.store(part);
	}

	@Test
	public void theClientIsToldWhatWasAddedAndRemoved() throws Exception
	{
		String number = "BL-" + System.nanoTime() % 1000000000L;
		// addAndRemove runs inside the server as wcadmin, and the messages the baseline service
		// sends the client end up in this output.
		String output = TestServer.run(0, "wcadmin", null, RemoteMethodServer.class, BaselineServiceTest.class.getName(), "addAndRemove", number);
		// Four adds are expected: two from addToBaseline and two from populating. The limit -1
		// keeps trailing empty pieces, so the piece count minus one equals the number of matches.
		assertEquals(output, 4, output.split(" was added to the baseline\\.", -1).length - 1);
		assertTrue(output, output.contains("(iteration 1) was removed from the baseline."));
		assertTrue(output, output.contains("members [" + number + "-2] populated [" + number + "-0, " + number + "-2]"));
	}
}
