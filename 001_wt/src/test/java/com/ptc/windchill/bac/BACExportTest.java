package com.ptc.windchill.bac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.windchill.bac.jaxb.PackageInfo;

import wt.method.MethodContext;
import wt.method.TestServer;
import wt.util.WTException;

/**
 * Exports of the business administrative change service, as the administrator: a package of
 * initialization rules, of preferences and of profiles delivered to a target, and a refused export
 * that leaves no package.
 */
public class BACExportTest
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
	public void exportsYieldTheirDeliveriesAndARefusedOneLeavesNoPackage() throws Exception
	{
		// A base-36 nanoTime suffix keeps target and package names apart from one run to the next.
		String run = Long.toString(System.nanoTime(), 36);
		File out = Files.createTempDirectory("bac").toFile();
		MethodContext context = TestServer.administratorContext();
		try
		{
			String target = "bact" + run;
			BACHelper.service.registerRepository(target, BACTargetType.toBACTargetType("SYNCHRONIZED"), "guid-" + run, "localhost");
			for (String categoryName : new String[] { "OIR", "PREFERENCE", "PROFILE" })
			{
				CollectionCategory category = CollectionCategory.toCollectionCategory(categoryName);
				String name = "bacp" + category + run;
				String url = BACHelper.service.export(name, null, target, false, out.getPath(), BACSpec.newBACSpec(category), null, null);
				// The export returns a file URL, and the package file must exist there.
				assertTrue(url, new File(new java.net.URI(url)).isFile());
				List<PackageInfo> infos = BACHelper.service.getPackageInfo(name, true);
				assertEquals(1, infos.size());
				// Each category export yields exactly one package with one delivery.
				assertEquals(1, infos.get(0).getDeliveryNumberInfoMap().size());
			}
			String refused = "bacr" + run;
			try
			{
				// A folder that does not exist must make the export fail.
				BACHelper.service.export(refused, null, target, false, new File(out, "missing").getPath(),
						BACSpec.newBACSpec(CollectionCategory.toCollectionCategory("OIR")), null, null);
				fail("an export into a missing folder");
			}
			catch (WTException expected)
			{
			}
			// The failed export must record no package under its name.
			assertEquals(0, BACHelper.service.getPackageInfo(refused, true).size());
			BACHelper.service.unRegisterRepository(target);
		}
		finally
		{
			// The administrator context is always dropped, even when an assertion fails.
			context.unregister();
		}
	}
}
