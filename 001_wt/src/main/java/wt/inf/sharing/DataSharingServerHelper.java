package wt.inf.sharing;

import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Server-side entry point to the data sharing service.
 */
public class DataSharingServerHelper {

    /** The data sharing service. */
    public static final DataSharingService service = DataSharingHelper.service;

    /**
     * Those of the objects that are shared to the container (into the folder, when one is given)
     * while they are no longer the latest iteration of their version.
     */
    public static WTSet getOutOfDateShares(WTCollection objects, WTContainerRef container, Folder folder) throws WTException {
        WTSet outOfDate = new WTHashSet();
        wt.fc.ObjectReference folderRef = (folder == null) ? null : wt.fc.ObjectReference.newObjectReference(folder);
        // Only the first share map found per object is returned, so the folder test looks at that
        // map alone.
        for (Iterator i = service.getVersionShareMaps(objects, container, 0).entrySet().iterator(); i.hasNext();) {
            wt.fc.collections.WTKeyedMap.WTEntry entry = (wt.fc.collections.WTKeyedMap.WTEntry) i.next();
            SharedContainerMap map = (SharedContainerMap) ((wt.fc.WTReference) entry.getValue()).getObject();
            Object object = entry.getKeyAsPersistable();
            // With a folder given, shares shown in other folders are skipped.
            if (folderRef != null && !folderRef.equals(map.getFolderReference()))
                continue;
            // Objects that are not Iterated are never reported as out of date.
            if (object instanceof Iterated && !((Iterated) object).isLatestIteration())
                outOfDate.add(object);
        }
        return outOfDate;
    }
}
