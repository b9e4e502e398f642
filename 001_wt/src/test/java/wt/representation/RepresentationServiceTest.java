/*
 * Stores two representations of a new part through RepresentationHelper.service, then makes one
 * the default, finds it, and deletes both, all in one administrator context.
 * PartToolsTest.enableParts is called before the server starts. store wraps each representation in
 * an uploaded DerivedImage that has the same name.
 */
package wt.representation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.PartToolsTest;
import wt.part.WTPart;
import wt.util.WTException;
import wt.viewmarkup.DerivationType;
import wt.viewmarkup.DerivedImage;

/**
 * Representations of a part through the representation service, as the administrator, with the
 * part service's installed-module setting given in this test's own VM.
 */
public class RepresentationServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Must come before start, so that the setting is in place when the server comes up.
		PartToolsTest.enableParts();
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	static Representation store(WTPart part, String name) throws Exception
	{
		DerivedImage image = DerivedImage.newDerivedImage(name);
		image.setDerivationType(DerivationType.UPLOADED);
		return RepresentationHelper.service.storeRepresentation(image, part, name, "of " + part.getNumber(), RepresentationType.getRepresentationTypeDefault());
	}

	@Test
	public void twoRepresentationsOneMadeDefaultFoundAndDeleted() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			// The base-36 form of nanoTime, upper-cased, gives each run a new part number.
			WTPart part = PartToolsTest.newPart("RST" + Long.toString(System.nanoTime(), 36).toUpperCase());
			Representation first = store(part, "first"), second = store(part, "second");
			assertEquals(2, RepresentationHelper.service.getRepresentations(part).size());
			// Neither representation is the default until one is made so.
			assertNull(RepresentationHelper.service.getDefaultRepresentation(part));
			assertTrue(RepresentationHelper.service.makeDefaultRepresentation(part, first).isDefaultRepresentation());
			// Read again so that first holds the stored default state.
			first = RepresentationHelper.service.getDefaultRepresentation(part);
			assertEquals("first", first.getName());
			try
			{
				// Deleting the default while a second representation exists must throw a
				// WTException; the empty catch is the passing path.
				RepresentationHelper.service.deleteRepresentation(first);
				fail("the default representation deleted while another one exists");
			}
			catch (WTException expected)
			{
			}
			// second is refreshed to its stored state before deletion; after that first is the
			// only one left and can be deleted.
			RepresentationHelper.service.deleteRepresentation((Representation) PersistenceHelper.manager.refresh(second));
			RepresentationHelper.service.deleteRepresentation(first);
			assertEquals(0, RepresentationHelper.service.getRepresentations(part).size());
		}
		finally
		{
			context.unregister();
		}
	}
}
