/*
 * Holds received deliveries entirely in the datastore; the class keeps no instance state. An inbox
 * is found or created per container, and create turns an uploaded zip into a stored delivery. It
 * reads the zip's chunk info, checks the source, stores the delivery and attaches the zip as
 * primary content, leaving the state READY, ADDITIONAL_FILE_REQUIRED or PREPARING_FILES_FAILED.
 * validateReceivedDeliveryForImport must pass before importReceivedDelivery, which reads the
 * stored zip into memory and may rewrite each XML entry with a secondary XSL mapping. It then
 * imports the entries and records a report, the delivery's end state and a task's status. The
 * other methods query deliveries or delete them with all their content.
 */
package com.ptc.windchill.bac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.activation.UnsupportedDataTypeException;
import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import com.ptc.core.task.TaskEvent;
import com.ptc.core.task.TaskStatus;
import com.ptc.windchill.bac.delivery.BACReceivedDelivery;
import com.ptc.windchill.classproxy.ZipChunkInfo;
import com.ptc.windchill.rd.Inbox;
import com.ptc.windchill.rd.ReceivedDelivery;
import com.ptc.windchill.rd.ReceivedDeliveryImportState;
import com.ptc.windchill.rd.exception.ReceivedDeliveryException;
import com.ptc.windchill.rd.service.ReceivedDeliveryService;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ExternalStoredData;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The BAC import service and the received delivery service: the inbox of a container takes the
 * uploaded delivery zips, a received delivery is made from each (its manifest read, the zip copied
 * as its primary content), and its import runs the zip's documents through the import/export
 * framework, as a task whose end state and report are kept.
 */
public class StandardBACImportService extends StandardManager implements BACImportService, ReceivedDeliveryService, Serializable {

    static final long serialVersionUID = 1L;
    private static final String CLASSNAME = StandardBACImportService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * REPORT is the description given to the secondary content holding an import report; MAPPING
     * is the description under which secondary looks up the XSL mapping.
     */
    private static final String REPORT = "BAC_IMPORT_REPORT";
    private static final String MAPPING = "XSL_MAPPING_FILE";

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Instances come from this factory so that initialize runs before the service is used.
     */
    public static StandardBACImportService newStandardBACImportService() throws WTException {
        StandardBACImportService instance = new StandardBACImportService();
        instance.initialize();
        return instance;
    }

    /**
     * One inbox per container: it is looked up by the container's id, and when none exists a new
     * one is stored and returned, so the first call for a container creates it.
     */
    public Inbox getInbox(WTContainerRef container) throws WTException {
        QuerySpec qs = new QuerySpec(Inbox.class);
        // The array {0} points the condition at the first (and only) class of the query.
        qs.appendWhere(new SearchCondition(Inbox.class, "containerReference.key.id", SearchCondition.EQUAL, container.getObjectId().getId()),
                new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr.hasMoreElements() ? (Inbox) qr.nextElement() : (Inbox) PersistenceHelper.manager.store(Inbox.newInbox(container));
    }

    public ReceivedDelivery create(Inbox inbox, ContentItem contentItem) throws WTException, WTPropertyVetoException {
        // The content item must be external stored data, or the cast fails; its external location
        // is used as a file path, both to read the chunk info and to copy the zip below.
        String location = ((ExternalStoredData) contentItem).getExternalLocation();
        ZipChunkInfo info;
        try {
            info = getZipChunkInfo(new File(location));
        }
        catch (ZipException | UnsupportedDataTypeException | FileNotFoundException e) {
            // Only these three zip-reading exceptions are wrapped; a WTException from reading
            // passes through unchanged.
            throw new ReceivedDeliveryException(e);
        }
        // A delivery comes only from a registered system, unless the check is waived for its source.
        String source = info.get("sourceRepository");
        // The registration check is waived only when the method context holds, under
        // "IgnoreTargetCheck", a value equal to the source; for example a context value "r1" lets
        // a zip from source "r1" in without a registered target, but not one from "r2".
        Object ignored = MethodContext.getContext().get("IgnoreTargetCheck");
        if (!source.equals(ignored) && !isRegistered(source))
            throw new ReceivedDeliveryException(new WTException(BACResource.class.getName(), BACResource.SOURCE_NOT_REGISTERED, new Object[] { source }));
        BACReceivedDelivery delivery = new BACReceivedDelivery();
        // The number is one past the highest numeric number of all deliveries, so with "0007"
        // stored the new one gets "0008".
        delivery.setNumber(nextNumber());
        delivery.setPackageName(info.getPackageName());
        delivery.setPackageUfid(info.get("packageUfid"));
        delivery.setPackageRevision(info.get("packageRevision"));
        delivery.setDeliveryNumber(info.get("deliveryNumber"));
        delivery.setDeliveryUFID(info.getDeliveryUfid());
        delivery.setSourceRepository(source);
        delivery.setLastKnownDomain(info.get("lastKnownDomain"));
        delivery.setNumberOfChunks(info.getNumberOfChunks());
        // zipCreationTime is parsed as epoch milliseconds; a non-numeric value throws here, before
        // anything has been stored.
        delivery.setZipCreationTime(new Timestamp(Long.parseLong(info.get("zipCreationTime"))));
        WTContainerRef container = inbox.getContainerReference();
        delivery.setContainerReference(container);
        delivery.setContainerName(container.getReferencedContainer().getName());
        delivery.setApplicationContext(WTContainerHelper.getPath(container));
        delivery.setImportStatus(ReceivedDeliveryImportState.PREPARING_FILES);
        // The delivery is stored before its content is added, so the zip is attached to a
        // persistent delivery and a failure below still leaves a stored delivery marked
        // PREPARING_FILES_FAILED.
        delivery = (BACReceivedDelivery) PersistenceHelper.manager.store(delivery);
        try {
            ApplicationData zip = ApplicationData.newApplicationData(delivery);
            zip.setRole(ContentRoleType.PRIMARY);
            // Copies the zip file at the external location into the delivery as its primary
            // content.
            ContentServerHelper.service.updateContent(delivery, zip, location);
            // The chunks of a delivery split over several zips come one by one: the first waits for the rest.
            delivery.setImportStatus(info.getNumberOfChunks() > 1 ? ReceivedDeliveryImportState.ADDITIONAL_FILE_REQUIRED
                    : ReceivedDeliveryImportState.READY);
        }
        catch (Exception e) {
            // A failure while attaching is logged and recorded as the state, not thrown, so the
            // caller always gets the delivery back.
            logger.error("Preparing the files of received delivery " + delivery.getNumber() + " failed", e);
            delivery.setImportStatus(ReceivedDeliveryImportState.PREPARING_FILES_FAILED);
        }
        // Persists the state chosen above; the returned object is the modified delivery.
        return (BACReceivedDelivery) PersistenceHelper.manager.modify(delivery);
    }

    public void importReceivedDelivery(BACReceivedDelivery delivery, HashMap<String, Boolean> flags) throws WTException {
        // The task is named from the package and delivery number, for example
        // "RDImportTask-P1_0008", and refers to the delivery; it is stored before any work so the
        // import is tracked from the start.
        TaskEvent task = (TaskEvent) PersistenceHelper.manager.store(TaskEvent.newTaskEvent(
                "RDImportTask-" + delivery.getPackageName() + "_" + delivery.getNumber(), ObjectReference.newObjectReference(delivery)));
        // RUNNING is set only on the object in memory; the task is written again only at the end,
        // with its final status.
        task.setStatus(TaskStatus.RUNNING);
        delivery.setImportStatus(ReceivedDeliveryImportState.IMPORTING);
        // IMPORTING is written before the import starts, so the state in the datastore shows the
        // import in progress.
        delivery = (BACReceivedDelivery) PersistenceHelper.manager.modify(delivery);
        // The package name and every message are HTML-encoded because they come from the
        // delivery's data.
        StringBuilder report = new StringBuilder("<html><body><h1>Import of received delivery ").append(delivery.getNumber())
                .append(" (package ").append(HTMLEncoder.encodeForHTMLContent(delivery.getPackageName())).append(")</h1><ul>");
        // Set by a failing entry or by a failure before or between entries; a failing entry does
        // not stop the entries after it.
        boolean failed = false;
        try {
            // The mapping is read only when the flag is Boolean.TRUE; a missing or false flag
            // means no mapping. If the flag is set but no content has the MAPPING description,
            // secondary returns null and the entries go in untransformed.
            byte[] mapping = Boolean.TRUE.equals(flags.get("mappingXSLFilePresent")) ? secondary(delivery, MAPPING) : null;
            // Every entry of the zip is held in memory at once, keyed by its name, in zip order.
            final Map<String, byte[]> entries = readZip(delivery);
            // When the importer asks for content by id, an id equal to a zip entry name is served
            // from memory; any other id falls back to the template's own lookup.
            Importer importer = new Importer(new ApplicationImportHandlerTemplate() {
                public InputStream getContentAsInputStream(String contentID) throws WTException {
                    byte[] bytes = entries.get(contentID);
                    if (bytes == null)
                        return super.getContentAsInputStream(contentID);
                    return new ByteArrayInputStream(bytes);
                }
            }, delivery.getContainerReference());
            // Entries are imported in zip order because the map keeps insertion order; only names
            // ending in ".xml" (case-sensitive) are imported, the rest serve only as content.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (!entry.getKey().endsWith(".xml"))
                    continue;
                // Each XML entry is transformed on its own with the same XSL; a transform failure
                // is not caught per entry and so ends the loop through the outer catch.
                byte[] xml = (mapping == null) ? entry.getValue() : transform(entry.getValue(), mapping);
                try {
                    importer.importElement(IxbHelper.newIxbDocument(new ByteArrayInputStream(xml), false));
                    report.append("<li>").append(HTMLEncoder.encodeForHTMLContent(entry.getKey())).append(": imported</li>");
                }
                catch (WTException e) {
                    // Only a WTException is caught here; any other exception leaves the method
                    // before the report and the end states are written.
                    failed = true;
                    report.append("<li>").append(HTMLEncoder.encodeForHTMLContent(entry.getKey())).append(": failed: ")
                            .append(HTMLEncoder.encodeForHTMLContent(e.getLocalizedMessage())).append("</li>");
                }
            }
        }
        catch (WTException e) {
            // A failure reading the mapping or the zip, creating the importer, or transforming an
            // entry lands here as one report item, and no later entry is imported.
            failed = true;
            report.append("<li>failed: ").append(HTMLEncoder.encodeForHTMLContent(e.getLocalizedMessage())).append("</li>");
        }
        report.append("</ul></body></html>");
        try {
            ApplicationData data = ApplicationData.newApplicationData(delivery);
            data.setRole(ContentRoleType.SECONDARY);
            data.setDescription(REPORT);
            data.setFileName(delivery.getNumber() + "_report.html");
            // The report is stored as UTF-8 secondary content named "<number>_report.html" with
            // the REPORT description; each import adds one more such content.
            ContentServerHelper.service.updateContent(delivery, data, new ByteArrayInputStream(report.toString().getBytes("UTF-8")));
        }
        catch (IOException | WTPropertyVetoException e) {
            // getBytes with a named charset declares an IOException, and setting the content's
            // fields can be vetoed; both are wrapped.
            throw new WTException(e);
        }
        // FAILED when anything failed, else SUCCEEDED; a FAILED delivery passes validation again,
        // so it can be re-imported.
        delivery.setImportStatus(failed ? ReceivedDeliveryImportState.FAILED : ReceivedDeliveryImportState.SUCCEEDED);
        PersistenceHelper.manager.modify(delivery);
        task.setStatus(failed ? TaskStatus.DONE_WITH_ERRORS : TaskStatus.DONE);
        // Writes the task's final status, which replaces the RUNNING set at the start and was
        // never stored.
        PersistenceHelper.manager.modify(task);
    }

    public WTHashSet getReceivedDeliveries() throws WTException {
        WTHashSet deliveries = new WTHashSet();
        // Every delivery, with no filter on container or state.
        deliveries.addAll(PersistenceHelper.manager.find(new QuerySpec(BACReceivedDelivery.class)));
        return deliveries;
    }

    public BACReceivedDelivery getReceivedDelivery(String number) throws WTException {
        return getReceivedDelivery(number, null);
    }

    /**
     * Numbers are looked up without a container filter, so several may match; the first one in the
     * given container is returned, the first one of any container when containerName is null, and
     * null when none matches.
     */
    public BACReceivedDelivery getReceivedDelivery(String number, String containerName) throws WTException {
        QuerySpec qs = new QuerySpec(BACReceivedDelivery.class);
        qs.appendWhere(new SearchCondition(BACReceivedDelivery.class, "number", SearchCondition.EQUAL, number), new int[] { 0 });
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            BACReceivedDelivery delivery = (BACReceivedDelivery) qr.nextElement();
            if (containerName == null || containerName.equals(delivery.getContainerName()))
                return delivery;
        }
        return null;
    }

    public WTArrayList getOlderUnImportedDeliveriesFromSameSource(BACReceivedDelivery delivery) throws WTException {
        QuerySpec qs = new QuerySpec(BACReceivedDelivery.class);
        qs.appendWhere(new SearchCondition(BACReceivedDelivery.class, "sourceRepository", SearchCondition.EQUAL, delivery.getSourceRepository()),
                new int[] { 0 });
        WTArrayList older = new WTArrayList();
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            BACReceivedDelivery other = (BACReceivedDelivery) qr.nextElement();
            // Keeps deliveries of the same source that have not SUCCEEDED and whose zip is
            // strictly older; ones without a creation time are skipped, and the given delivery
            // never qualifies because a time is not before itself.
            if (other.getImportStatus() != ReceivedDeliveryImportState.SUCCEEDED && other.getZipCreationTime() != null
                    && other.getZipCreationTime().before(delivery.getZipCreationTime()))
                older.add(other);
        }
        return older;
    }

    public void validateReceivedDeliveryForImport(BACReceivedDelivery delivery) throws WTException, ReceivedDeliveryException {
        ReceivedDeliveryImportState state = delivery.getImportStatus();
        // Only READY and FAILED deliveries may be imported; for example ADDITIONAL_FILE_REQUIRED
        // or IMPORTING is rejected, with the number and state in the message.
        if (state != ReceivedDeliveryImportState.READY && state != ReceivedDeliveryImportState.FAILED)
            throw new ReceivedDeliveryException(new WTException(BACResource.class.getName(), BACResource.RD_NOT_READY,
                    new Object[] { delivery.getNumber(), state }));
    }

    public ZipChunkInfo getZipChunkInfo(File zipFile) throws ZipException, UnsupportedDataTypeException, FileNotFoundException, WTException {
        return ZipChunkInfo.read(zipFile);
    }

    public void deleteReceivedDelivery(WTHashSet deliveries) throws WTException {
        for (Iterator i = deliveries.persistableIterator(); i.hasNext();) {
            BACReceivedDelivery delivery = (BACReceivedDelivery) i.next();
            try {
                // The primary zip and every secondary content (reports, mapping) are deleted
                // before the deliveries themselves, which are then deleted together.
                for (ContentRoleType role : new ContentRoleType[] { ContentRoleType.PRIMARY, ContentRoleType.SECONDARY }) {
                    for (QueryResult qr = ContentHelper.service.getContentsByRole(delivery, role); qr.hasMoreElements();)
                        ContentServerHelper.service.deleteContent(delivery, (ContentItem) qr.nextElement());
                }
            }
            catch (WTPropertyVetoException e) {
                // A veto raised while deleting content is wrapped; deliveries already cleared keep
                // their content deleted.
                throw new WTException(e);
            }
        }
        PersistenceHelper.manager.delete(deliveries);
    }

    // Whether the repository is that of a registered system (a BAC target).
    private boolean isRegistered(String guid) throws WTException {
        QuerySpec qs = new QuerySpec(BACTarget.class);
        // Registered means that at least one target's GUID equals the source.
        qs.appendWhere(new SearchCondition(BACTarget.class, BACTarget.GUID, SearchCondition.EQUAL, guid), new int[] { 0 });
        return PersistenceHelper.manager.find(qs).hasMoreElements();
    }

    // The next number of a received delivery: four digits after the highest.
    private String nextNumber() throws WTException {
        // Starting at zero makes the first number "0001"; numbers that do not parse as integers
        // are skipped.
        int max = 0;
        for (QueryResult qr = PersistenceHelper.manager.find(new QuerySpec(BACReceivedDelivery.class)); qr.hasMoreElements();) {
            try {
                max = Math.max(max, Integer.parseInt(((BACReceivedDelivery) qr.nextElement()).getNumber()));
            }
            catch (NumberFormatException e) {
                // not one of the numbers made here
            }
        }
        // %04d pads to at least four digits, so 9999 is followed by "10000".
        return String.format("%04d", max + 1);
    }

    // The entries of the delivery's zip (its primary content), by name.
    private Map<String, byte[]> readZip(BACReceivedDelivery delivery) throws WTException {
        // Only the first primary content is read as the zip.
        QueryResult qr = ContentHelper.service.getContentsByRole(delivery, ContentRoleType.PRIMARY);
        if (!qr.hasMoreElements())
            throw new WTException("Received delivery " + delivery.getNumber() + " holds no zip");
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        // Each toByteArray call reads the current entry up to its end; a name met twice keeps its
        // first place in the map but holds the later bytes.
        try (ZipInputStream in = new ZipInputStream(ContentServerHelper.service.findContentStream((ApplicationData) qr.nextElement()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
                entries.put(entry.getName(), IOUtils.toByteArray(in));
        }
        catch (IOException e) {
            throw new WTException(e);
        }
        return entries;
    }

    // The bytes of the delivery's secondary content of the description, or null.
    private byte[] secondary(BACReceivedDelivery delivery, String description) throws WTException {
        // When several secondary contents carry the description, the last one in the query's order
        // wins.
        ApplicationData latest = null;
        for (QueryResult qr = ContentHelper.service.getContentsByRole(delivery, ContentRoleType.SECONDARY); qr.hasMoreElements();) {
            ApplicationData data = (ApplicationData) qr.nextElement();
            if (description.equals(data.getDescription()))
                latest = data;
        }
        if (latest == null)
            return null;
        try (InputStream in = ContentServerHelper.service.findContentStream(latest)) {
            // A content without a stream yields null, as when no content matches.
            return in == null ? null : IOUtils.toByteArray(in);
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    // The document mapped by the XSL mapping file.
    private byte[] transform(byte[] xml, byte[] xsl) throws WTException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Secure processing: the mapping reaches no external entity or resource and runs no extension.
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A new factory and transformer are made for each document, so the XSL is compiled
            // once per entry; any failure, including a malformed XSL or XML, is wrapped as a
            // WTException.
            factory.newTransformer(new StreamSource(new ByteArrayInputStream(xsl)))
                    .transform(new StreamSource(new ByteArrayInputStream(xml)), new StreamResult(out));
            return out.toByteArray();
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }
}
