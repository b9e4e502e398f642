/*
 * Holds the BAC import service looked up from the service factory, and a step that attaches a
 * local file to a received delivery as secondary content. The file is checked first, and any
 * failure other than a WTException comes back wrapped in one.
 */
package com.ptc.windchill.bac;

import java.io.File;

import com.ptc.windchill.bac.delivery.BACReceivedDelivery;

import wt.content.ApplicationData;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Entry point to the BAC import service.
 */
public class BACImportHelper {

    public static final BACImportService service = ServiceFactory.getService(BACImportService.class);

    /** Attaches the file to the delivery as secondary content described by the role name. */
    public static void uploadFileToRD(BACReceivedDelivery delivery, String filePath, String contentRole) throws WTException {
        // Checked before any content item is made, so a missing path or a directory fails with
        // FILE_NOT_FOUND naming the path, and the delivery is left unchanged.
        if (!new File(filePath).isFile())
            throw new WTException(BACResource.class.getName(), BACResource.FILE_NOT_FOUND, new Object[] { filePath });
        try {
            ApplicationData data = ApplicationData.newApplicationData(delivery);
            data.setRole(ContentRoleType.SECONDARY);
            data.setDescription(contentRole);
            ContentServerHelper.service.updateContent(delivery, data, filePath);
        }
        catch (WTException e) {
            // Rethrown as it is, so the catch below does not wrap it a second time.
            throw e;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }
}
