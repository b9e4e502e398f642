/*
 * Runs against a method server that is started once for the class. Each test runs as the
 * administrator in a method context and unregisters that context at the end. Names get a base-36
 * form of System.nanoTime so that runs do not clash. The export test registers one target and
 * exports each category to a temp folder. The import tests go through importReport, which builds a
 * delivery zip by hand, imports it and returns the stored report.
 */
package com.ptc.windchill.bac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.windchill.bac.delivery.BACReceivedDelivery;
import com.ptc.windchill.bac.jaxb.PackageInfo;
import com.ptc.windchill.rd.service.ReceivedDeliveryHelper;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ExternalStoredData;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.util.WTException;

/**
 * Exports of the business administrative change service, as the administrator: a package of
 * initialization rules, of preferences and of profiles delivered to a target, and a refused export
 * that leaves no package; and the report of a received delivery's import.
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
		String run = Long.toString(System.nanoTime(), 36);
		File out = Files.createTempDirectory("bac").toFile();
		MethodContext context = TestServer.administratorContext();
		try
		{
			String target = "bact" + run;
			// The target is registered first because each export below names it.
			BACHelper.service.registerRepository(target, BACTargetType.toBACTargetType("SYNCHRONIZED"), "guid-" + run, "localhost");
			for (String categoryName : new String[] { "OIR", "PREFERENCE", "PROFILE" })
			{
				CollectionCategory category = CollectionCategory.toCollectionCategory(categoryName);
				String name = "bacp" + category + run;
				String url = BACHelper.service.export(name, null, target, false, out.getPath(), BACSpec.newBACSpec(category), null, null);
				// The returned URL is a file URI of the written package; the assertion prints it
				// when the file is missing.
				assertTrue(url, new File(new java.net.URI(url)).isFile());
				List<PackageInfo> infos = BACHelper.service.getPackageInfo(name, true);
				// Each name is new in this run, so exactly one package with one delivery is
				// expected.
				assertEquals(1, infos.size());
				assertEquals(1, infos.get(0).getDeliveryNumberInfoMap().size());
			}
			String refused = "bacr" + run;
			try
			{
				// The folder named missing is never created, so the export must throw a
				// WTException.
				BACHelper.service.export(refused, null, target, false, new File(out, "missing").getPath(),
						BACSpec.newBACSpec(CollectionCategory.toCollectionCategory("OIR")), null, null);
				fail("an export into a missing folder");
			}
			catch (WTException expected)
			{
			}
			// The failed export must not leave package info under its name.
			assertEquals(0, BACHelper.service.getPackageInfo(refused, true).size());
			BACHelper.service.unRegisterRepository(target);
		}
		finally
		{
			context.unregister();
		}
	}

	// The report of the import of a received delivery whose zip holds the XML document, mapped by the stylesheet if one is given.
	private static String importReport(String xml, String xsl) throws Exception
	{
		String run = Long.toString(System.nanoTime(), 36);
		File dir = Files.createTempDirectory("bacrd").toFile();
		File zip = new File(dir, "rd.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// The manifest entry comes first. It carries the package name and a sourceRepository
			// that matches the GUID registered below for this run.
			out.putNextEntry(new ZipEntry(com.ptc.windchill.classproxy.ZipChunkInfo.MANIFEST_NAME));
			out.write(("packageName=bacrd" + run + "\nsourceRepository=guid-rd" + run + "\nzipCreationTime=" + System.currentTimeMillis() + "\n").getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("doc.xml"));
			out.write(xml.getBytes("UTF-8"));
		}
		MethodContext context = TestServer.administratorContext();
		try
		{
			BACHelper.service.registerRepository("bacrd" + run, BACTargetType.toBACTargetType("SYNCHRONIZED"), "guid-rd" + run, "localhost");
			// The delivery's content is the zip, named by its path on disk.
			ExternalStoredData item = new ExternalStoredData();
			item.setExternalLocation(zip.getPath());
			BACReceivedDelivery delivery = (BACReceivedDelivery) BACImportHelper.service
					.create(ReceivedDeliveryHelper.service.getInbox(WTContainerHelper.getExchangeRef()), item);
			HashMap<String, Boolean> flags = new HashMap<String, Boolean>();
			// A stylesheet, when one is given, is uploaded to the delivery, and the flag tells the
			// import to apply it.
			if (xsl != null)
			{
				File mapping = new File(dir, "mapping.xsl");
				Files.write(mapping.toPath(), xsl.getBytes("UTF-8"));
				BACImportHelper.uploadFileToRD(delivery, mapping.getPath(), "XSL_MAPPING_FILE");
				flags.put("mappingXSLFilePresent", true);
			}
			BACImportHelper.service.importReceivedDelivery(delivery, flags);
			// The report is the secondary content described as BAC_IMPORT_REPORT. When none
			// exists, null comes back, and the callers' contains call then throws a
			// NullPointerException.
			for (QueryResult qr = ContentHelper.service.getContentsByRole(delivery, ContentRoleType.SECONDARY); qr.hasMoreElements();)
			{
				ApplicationData data = (ApplicationData) qr.nextElement();
				if ("BAC_IMPORT_REPORT".equals(data.getDescription()))
					try (InputStream in = ContentServerHelper.service.findContentStream(data))
					{
						return new String(in.readAllBytes(), "UTF-8");
					}
			}
			return null;
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void theImportReportShowsAFailureMessageAsText() throws Exception
	{
		String report = importReport("<bacNoHandler/>", null);
		// The angle brackets appear escaped, so the element name from the message is shown as
		// text.
		assertTrue(report, report.contains("doc.xml: failed: No import handler for &lt;bacNoHandler&gt;"));
	}

	@Test
	public void aMappedDocumentReadsNoExternalEntity() throws Exception
	{
		File outside = Files.createTempFile("rd", ".txt").toFile();
		Files.write(outside.toPath(), "bacOutside".getBytes("UTF-8"));
		// The document declares an external entity on a temp file and uses that entity as the body
		// of d.
		String report = importReport("<!DOCTYPE d [<!ENTITY s SYSTEM \"" + outside.toURI() + "\">]><d>&s;</d>",
				"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
						+ "<xsl:template match=\"/\"><xsl:element name=\"{d}\"/></xsl:template></xsl:stylesheet>");
		// So the import must fail, and the report must never show the file's text.
		assertTrue(report, report.contains("failed") && !report.contains("bacOutside"));
	}
}
