package com.ptc.windchill.bac;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.zip.ZipException;

import javax.activation.UnsupportedDataTypeException;

import com.ptc.windchill.bac.delivery.BACReceivedDelivery;
import com.ptc.windchill.classproxy.ZipChunkInfo;
import com.ptc.windchill.rd.Inbox;
import com.ptc.windchill.rd.ReceivedDelivery;
import com.ptc.windchill.rd.exception.ReceivedDeliveryException;

import wt.content.ContentItem;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The import side of BAC: makes received deliveries from uploaded delivery zips and imports them.
 */
@RemoteInterface
public interface BACImportService {

    /** Makes the received delivery of the uploaded zip (an item of the inbox), holding a copy of it. */
    ReceivedDelivery create(Inbox inbox, ContentItem contentItem) throws WTException, WTPropertyVetoException;

    /**
     * Imports the delivery's zip, as the task "RDImportTask-&lt;package&gt;_&lt;number&gt;", and keeps the
     * import report as its secondary content (described BAC_IMPORT_REPORT). The flags tell whether
     * a mapping (XSL) file was given for the import.
     */
    void importReceivedDelivery(BACReceivedDelivery delivery, HashMap<String, Boolean> flags) throws WTException;

    /**
     * A set, so each delivery appears at most once and in no set order.
     */
    WTHashSet getReceivedDeliveries() throws WTException;

    /** The delivery of the number, or null. */
    BACReceivedDelivery getReceivedDelivery(String number) throws WTException;

    /** The delivery of the number in the container (of that name), or null. */
    BACReceivedDelivery getReceivedDelivery(String number, String containerName) throws WTException;

    /** The deliveries from the same source, made before the delivery's zip, that are not imported. */
    WTArrayList getOlderUnImportedDeliveriesFromSameSource(BACReceivedDelivery delivery) throws WTException;

    /** Fails unless the delivery is ready to import (or failed before, to retry). */
    void validateReceivedDeliveryForImport(BACReceivedDelivery delivery) throws WTException, ReceivedDeliveryException;

    /**
     * The zip problems are declared apart from WTException, so callers can tell a missing or
     * unreadable zip from other failures.
     */
    ZipChunkInfo getZipChunkInfo(File zipFile) throws ZipException, UnsupportedDataTypeException, FileNotFoundException, WTException;

    /** Deletes the deliveries and their content. */
    void deleteReceivedDelivery(WTHashSet deliveries) throws WTException;
}
