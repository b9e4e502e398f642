/*
 * Tests the export of a replication unit and the receiving side of the message delivery layer on a
 * test method server. The main test stores two parts joined by a usage link, seeds a unit with the
 * top part's master under a standard configuration spec, and populates the unit through the export
 * service. It writes the manifest, counts the metadata files the manifest lists per class, then
 * schedules an export and a send and counts the unit's records. The other tests check that a
 * manifest blocked by a directory raises IOException. They also check that the receiver, the
 * method executor and the DOM decoder reject classes or methods they do not take, that two XML
 * parsers leave external entities unread, and that a payload item survives Java serialization.
 */
package wt.replication.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import wt.content.ApplicationData;
import wt.content.ContentServerHelper;
import wt.content.HolderToContent;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.StandardWTPartService;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
import wt.part.WTPartStandardConfigSpec;
import wt.part.WTPartUsageLink;
import wt.pom.Transaction;
import wt.query.qml.DomProcessor;
import wt.replication.sender.SenderHelper;
import wt.replication.sender.UnitSendRecord;
import wt.replication.unit.Manifest;
import wt.replication.unit.ManifestBasicParser;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.xml.io.Char3in4Encoder;
import wt.util.xml.io.XMLIOException;
import wt.wrmf.delivery.AlertItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ObjectIS;
import wt.wrmf.delivery.ObjectReadingInputStream;
import wt.wrmf.delivery.PayloadInputStreamDesc;
import wt.wrmf.delivery.PayloadShippingItem;
import wt.wrmf.delivery.ReceiverHelper;
import wt.xml.io.DOMTreeDecoder;

/**
 * The export of a replication unit, as the scheduled export runs it (populateUnit, then the
 * manifest), then the records of its scheduled export and send, with the installed-module setting
 * of the part service on for the call only; and a manifest, and query text, read without the
 * outside files their entities name.
 */
public class UnitExportTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// the manifest is written in wt.temp first (the shipped setting), here a folder of the test's own
		if (System.getProperty("wt.temp") == null)
			System.setProperty("wt.temp", Files.createTempDirectory("unit-export").toString());
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	private static WTPart part(String number) throws Exception
	{
		WTPart part = WTPart.newWTPart(number, "part " + number);
		FolderHelper.assignLocation(part, "/System");
		return (WTPart) PersistenceHelper.manager.store(part);
	}

	private static String text(ApplicationData data) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// try-with-resources closes the content stream; the bytes are then decoded as UTF-8.
		try (InputStream in = ContentServerHelper.service.findContentStream(data))
		{
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void exportOfAPartStructureListsItInTheManifestAndItsOperationsAreRecorded() throws Exception
	{
		// The private static field is read and set by reflection. Its prior value is kept in was
		// and restored in finally, after the field is set to true for the test.
		Field installed = StandardWTPartService.class.getDeclaredField("pdmLinkInstalled");
		installed.setAccessible(true);
		boolean was = installed.getBoolean(null);
		MethodContext context = TestServer.administratorContext();
		installed.setBoolean(null, true);
		try
		{
			// nanoTime modulo 10^9 leaves at most nine digits, giving numbers such as
			// UX-A123456789.
			String suffix = "" + System.nanoTime() % 1000000000L;
			// the using part may take a usage link only in the transaction that stored it
			Transaction tx = new Transaction();
			tx.start();
			WTPart top = part("UX-A" + suffix);
			WTPart used = part("UX-B" + suffix);
			PersistenceHelper.manager.store(WTPartUsageLink.newWTPartUsageLink(top, (WTPartMaster) used.getMaster()));
			tx.commit();
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("UX-U" + suffix);
			unit.setName("unit " + suffix);
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			WTPartConfigSpec spec = WTPartConfigSpec.newWTPartConfigSpec(WTPartStandardConfigSpec.newWTPartStandardConfigSpec());
			spec.setStandardActive(true);
			unit = WTUnitHelper.service.setUnitWTPartConfigSpec(spec, unit);
			// The top part's master is the unit's only seed, and the used part is expected to
			// enter the unit through the usage link.
			unit = WTUnitHelper.service.addSeedObjectToUnit((WTPartMaster) top.getMaster(), unit);

			StandardExportService service = (StandardExportService) ManagerServiceFactory.getDefault().getManager(StandardExportService.class);
			// populateUnit returns the updated unit. The manifest is built from that unit and
			// stored among its content items.
			unit = service.populateUnit(unit);
			new Manifest(unit).createManifestDomTree();

			Map<String, ApplicationData> items = new HashMap<String, ApplicationData>();
			// The content items are keyed by file name, and a later item with the same name
			// replaces an earlier one.
			for (QueryResult qr = PersistenceHelper.manager.navigate(unit, HolderToContent.CONTENT_ITEM_ROLE, HolderToContent.class); qr.hasMoreElements();)
			{
				ApplicationData data = (ApplicationData) qr.nextElement();
				items.put(data.getFileName(), data);
			}
			String manifest = text(items.get(Manifest.MANIFEST_FILENAME));
			Map<String, Integer> listed = new HashMap<String, Integer>();
			StringBuilder parts = new StringBuilder();
			// The pattern matches a metadata_url tag ending in digits whose fileName is
			// Class-digits.xml. For fileName="WTPart-12.xml", group 1 is the whole name and group
			// 2 is WTPart, which is the key the counts use.
			Matcher m = Pattern.compile("<metadata_url\\d+ [^>]*fileName=\"(([A-Za-z]+)-\\d+\\.xml)\"").matcher(manifest);
			while (m.find())
			{
				listed.merge(m.group(2), 1, Integer::sum);
				if (m.group(2).equals("WTPart"))
					parts.append(text(items.get(m.group(1))));
			}
			// Expected counts: one seed link, two parts (top and used) and one usage link, and the
			// two part files must name both part numbers.
			assertEquals(Integer.valueOf(1), listed.get("UnitSeedLink"));
			assertEquals(Integer.valueOf(2), listed.get("WTPart"));
			assertEquals(Integer.valueOf(1), listed.get("WTPartUsageLink"));
			assertTrue(parts.toString(), parts.indexOf(top.getNumber()) >= 0 && parts.indexOf(used.getNumber()) >= 0);

			// its export and its send into a folder scheduled (for tomorrow): the unit lists both
			// records, the send's among its send records
			Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 86400000L);
			ExportHelper.service.scheduleExportOperation(unit, tomorrow, "export", Locale.US);
			// The send target is a folder named after the unit number, inside a fresh temporary
			// directory.
			File folder = new File(Files.createTempDirectory("unit-send").toFile(), unit.getNumber());
			SenderHelper.service.scheduleSendOperation(unit, null, null, true, folder.getPath(), tomorrow, false, "sent", "failed", "status", Locale.US);
			Enumeration sends = SenderHelper.service.getAllSendRecordsForUnit(unit);
			assertTrue(sends.hasMoreElements());
			assertEquals(unit.getNumber(), ((UnitSendRecord) sends.nextElement()).getUnit().getNumber());
			// Exactly one send record exists, and it belongs to this unit.
			assertFalse(sends.hasMoreElements());
			int records = 0;
			// The update clause advances the enumeration, so each record is counted once. The
			// expected 2 are the export and the send.
			for (Enumeration all = WTUnitHelper.service.getAllOperationRecords(unit); all.hasMoreElements(); all.nextElement())
				records++;
			assertEquals(2, records);
		}
		finally
		{
			installed.setBoolean(null, was);
			context.unregister();
		}
	}

	@Test
	public void aManifestThatCannotBeWrittenFailsItsRebuild() throws Exception
	{
		// a folder holds the temp file's name, so the manifest cannot be written: the caller is told
		MethodContext context = TestServer.administratorContext();
		// This is the path where the manifest file is written first.
		File blocked = new File(Manifest.MANIFEST_DIR, Manifest.MANIFEST_FILENAME);
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("UX-M" + System.nanoTime() % 1000000000L);
			unit.setName("unit " + unit.getNumber());
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			// Any leftover file is deleted first, so that mkdir can create the blocking directory.
			blocked.delete();
			assertTrue(blocked.mkdir());
			new Manifest(unit).createManifestDomTree();
			fail("the manifest was not written, and no IOException came");
		}
		catch (IOException e)
		{
			// the rebuild failed as it should
		}
		finally
		{
			// File.delete removes the directory, which is empty, after the test.
			blocked.delete();
			context.unregister();
		}
	}

	@Test
	public void theReceiverAndTheDecoderTakeOnlyWhatTheSitesSend() throws Exception
	{
		// an alert with the failure it carries is read; an object of a class that no site sends is refused unread
		AlertItem alert = AlertItem.newAlertItem();
		alert.setAlert(new WTException(new ConnectException("refused")));
		// An alert item is taken and yields no answer stream.
		assertNull(ReceiverHelper.service.pickUpMessageBiDi(new ObjectReadingInputStream(alert)));
		// A URI object is refused. The answer stream holds an AlertItem whose alert is the
		// InvalidClassException.
		InputStream answer = ReceiverHelper.service.pickUpMessageBiDi(new ObjectReadingInputStream(new URI("http://site")));
		Throwable refused = ((AlertItem) new ObjectInputStream(answer).readObject()).getAlert();
		assertTrue(String.valueOf(refused), refused instanceof InvalidClassException);
		// a method that no site's item names is not run
		MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
		// Integer.parseInt("7") is named here; instead of returning 7, executeMethod must give
		// back an AlertItem.
		desc.setTargetClass(Integer.class.getName());
		desc.setTargetMethod("parseInt");
		desc.setArgTypes(new String[] {String.class.getName()});
		desc.setArgs(new String[] {"7"});
		assertTrue(ReceiverHelper.service.executeMethod(desc) instanceof AlertItem);
		// a serialized field value of an XML document: the same
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element object = doc.createElement("object");
		// Two value elements are added, the alert and then the URI. Each holds the object's
		// serialized bytes, encoded by Char3in4Encoder and named in encodingType.
		for (Serializable value : new Serializable[] {alert, new URI("http://site")})
		{
			Element field = (Element) object.appendChild(doc.createElement("value"));
			field.setAttribute("encodingType", "wt.util.xml.io.Char3in4Encoder");
			field.appendChild(doc.createTextNode(new Char3in4Encoder().encode(new ObjectReadingInputStream(value).readAllBytes())));
		}
		DOMTreeDecoder decoder = new DOMTreeDecoder(object);
		// The first read yields the alert, with its ConnectException still the cause.
		assertTrue(((AlertItem) decoder.getSmallObject("value")).getAlert().getCause() instanceof ConnectException);
		try
		{
			// The test relies on this second call reaching the URI element, whose decoding must
			// fail with an InvalidClassException in the message.
			decoder.getSmallObject("value");
			fail("a URI was decoded");
		}
		catch (XMLIOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("InvalidClassException"));
		}
	}

	// A document type of the root that declares entity o as the text of an outside temp file.
	private static String outsideEntity(String root) throws Exception
	{
		// The temporary file holds the text "outside", and the entity o points to the file's URI.
		File outside = File.createTempFile("outside", ".txt");
		Files.write(outside.toPath(), "outside".getBytes("UTF-8"));
		return "<!DOCTYPE " + root + " [<!ENTITY o SYSTEM \"" + outside.toURI() + "\">]>";
	}

	@Test
	public void aManifestIsReadWithoutTheOutsideFileOfAnEntity() throws Exception
	{
		String xml = outsideEntity("UnitManifest") + "<UnitManifest><unit><description>unit&o;</description></unit></UnitManifest>";
		// If the entity were read, the description would be "unitoutside". Only "unit" passes.
		assertEquals("unit", new ManifestBasicParser(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getUnitDescription());
	}

	@Test
	public void queryTextIsReadWithoutTheOutsideFileOfAnEntity() throws Exception
	{
		DomProcessor processor = new DomProcessor();
		processor.parse(new InputSource(new StringReader(outsideEntity("qml") + "<qml>query&o;</qml>")));
		// As with the manifest, a resolved entity would give "queryoutside", and the text must
		// stay "query".
		assertEquals("query", processor.getDocument().getDocumentElement().getTextContent());
	}

	/** A payload of bytes that it writes with itself. */
	public static class BytesIS extends PayloadInputStreamDesc
	{
		private byte[] bytes;

		/**
		 * Java serialization re-creates an object written by writeExternal through its public
		 * no-arg constructor. bytes stays null until readExternal fills it.
		 */
		public BytesIS()
		{
		}

		BytesIS(byte[] bytes)
		{
			this.bytes = bytes;
		}

		public InputStream getStream()
		{
			return new ByteArrayInputStream(bytes);
		}

		public long getSize()
		{
			// Like getStream, this needs bytes to be set, either by the constructor with bytes or
			// by readExternal.
			return bytes.length;
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			// The superclass state is written first and then the array. readExternal reads them
			// back in the same order.
			super.writeExternal(out);
			out.writeObject(bytes);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			super.readExternal(in);
			bytes = (byte[]) in.readObject();
		}
	}

	@Test
	public void aPayloadOfAnObjectAndDataReadsBackWhole() throws Exception
	{
		PayloadShippingItem item = PayloadShippingItem.newPayloadShippingItem();
		// The payload pairs the object "unit" with the raw bytes of "data".
		item.setPayload(new ObjectIS("unit", new BytesIS("data".getBytes("UTF-8"))));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(written))
		{
			out.writeObject(item);
		}
		PayloadShippingItem back = (PayloadShippingItem) new ObjectInputStream(new ByteArrayInputStream(written.toByteArray())).readObject();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The expected stream is the serialized form of "unit" written by
		// ObjectReadingInputStream, followed by the raw bytes of "data".
		new ObjectReadingInputStream("unit").transferTo(expected);
		expected.write("data".getBytes("UTF-8"));
		// ISO-8859-1 maps each byte to one char, so the binary serialized bytes compare exactly as
		// strings.
		assertEquals(expected.toString("ISO-8859-1"), new String(back.getPayload().getStream().readAllBytes(), "ISO-8859-1"));
	}
}
