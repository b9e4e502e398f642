package com.ptc.windchill.rd.cli;

import java.io.File;
import java.util.Vector;

import com.ptc.windchill.classproxy.ZipChunkInfo;

import wt.content.ContentItem;
import wt.content.ExternalStoredData;
import wt.fc.ObjectReference;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * Checks and lookups of the command-line clients of received deliveries.
 */
public class ClientReceivedDeliveryHelper {

    /** Fails unless each file is a delivery zip (a readable zip with a delivery manifest). */
    public static void validateZIPFiles(String filePath, String[] filePaths) throws WTException {
        // Stops at the first file that is not a delivery zip; an empty array passes.
        for (String path : filePaths) {
            try {
                ZipChunkInfo.read(new File(path));
            }
            catch (WTException e) {
                throw e;
            }
            catch (Exception e) {
                // Any other failure is reported with the path of the offending file.
                throw new WTException(e, "Not a delivery zip: " + path);
            }
        }
    }

    /** The container at the path; the site for the root path "/" or when no path is given. */
    public static ObjectReference getContainerRefByPath(String path) throws WTException {
        // Null, empty and "/" all give the exchange container, which is the site.
        WTContainerRef ref = (path == null || path.length() == 0 || path.equals("/")) ? WTContainerHelper.service.getExchangeRef()
                : WTContainerHelper.service.getByPath(path);
        // An unknown path fails here instead of returning null.
        if (ref == null)
            throw new WTException("No container at " + path);
        return ref;
    }

    /**
     * For each file name, the latest of the uploaded items (externally stored data) whose location
     * ends in that file name.
     */
    public static Vector extractRecentJarContents(Vector items, String[] fileNames) {
        Vector recent = new Vector();
        for (String fileName : fileNames) {
            String name = new File(fileName).getName();
            ContentItem latest = null;
            for (Object item : items) {
                // Matching is by file name only, so same-named files from different folders count
                // as one. Of several matches, the one with the highest object id wins.
                if (item instanceof ExternalStoredData && name.equals(new File(((ExternalStoredData) item).getExternalLocation()).getName())
                        && (latest == null || id((ContentItem) item) > id(latest)))
                    latest = (ContentItem) item;
            }
            // A name with no match is left out, so the result can be shorter than fileNames and is
            // not aligned with it.
            if (latest != null)
                recent.add(latest);
        }
        return recent;
    }

    private static long id(ContentItem item) {
        // An unsaved item counts as id 0, so any saved match is preferred over it.
        return item.getPersistInfo() == null || item.getPersistInfo().getObjectIdentifier() == null ? 0
                : item.getPersistInfo().getObjectIdentifier().getId();
    }
}
