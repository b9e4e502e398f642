package wt.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.ixb.publicforapps.IxbHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.supersede.SupersedeGroup;
import wt.supersede.ixb.handlers.forclasses.attr.ExpImpForSupersedeGroupAttr;

/**
 * The cleanser of series sort ids, run against the method server as the administrator: it maps
 * every versioned class to its master class and checks their series values; and the attribute
 * handler of a supersede group.
 */
public class SeriesSortIdCleanserTest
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
	public void checksTheSeriesOfEveryVersionedClass() throws Exception
	{
		String output = TestServer.run(0, "wcadmin", null, SeriesSortIdCleanser.class);
		assertTrue(output, output.contains("0 case(s) of series values with invalid sort ids."));
		assertTrue(output, output.contains("-- complete"));
	}

	/** A supersede group without links exports an empty list of links, and that element imports back onto it. */
	@Test
	public void aSupersedeGroupWithoutLinksExportsAnEmptyList() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			SupersedeGroup group = (SupersedeGroup) PersistenceHelper.manager.store(new SupersedeGroup());
			IxbElement element = IxbHelper.newIxbDocument().createRootElement("SupersedeGroup");
			new ExpImpForSupersedeGroupAttr().exportAttribute(group, element, null);
			assertTrue(element.store(""), element.getElement("supersedeLinksAttributes") != null);
			assertEquals(group, new ExpImpForSupersedeGroupAttr().importAttribute(group, element, null));
		}
		finally
		{
			context.unregister();
		}
	}
}
