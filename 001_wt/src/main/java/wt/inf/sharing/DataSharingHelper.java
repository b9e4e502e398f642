package wt.inf.sharing;

import wt.services.ServiceFactory;

/**
 * Entry point to the data sharing service.
 */
public class DataSharingHelper {

    /** The data sharing service. */
    public static final DataSharingService service = ServiceFactory.getService(DataSharingService.class);

    /**
     * Brings the shares of the objects to the container in line with the folder: a share shown in
     * another folder of the container is moved into it.
     */
    public static void updateOutOfSyncShares(wt.fc.collections.WTCollection objects, wt.inf.container.WTContainerRef container,
            wt.folder.Folder folder) throws wt.util.WTException {
        // With no objects or no folder there is nothing to move, so return before any query.
        if (objects == null || objects.isEmpty() || folder == null)
            return;
        wt.fc.ObjectReference folderRef = wt.fc.ObjectReference.newObjectReference(folder);
        wt.fc.collections.WTArrayList changed = new wt.fc.collections.WTArrayList();
        // A null container takes share maps to every container, so all of them are moved into the
        // folder.
        for (java.util.Iterator i = service.getAllShareMaps(objects, container, 0).persistableIterator(); i.hasNext();) {
            SharedContainerMap map = (SharedContainerMap) i.next();
            if (!folderRef.equals(map.getFolderReference())) {
                try {
                    // A veto is rethrown as WTException, which aborts the batch before anything is
                    // saved.
                    map.setFolderReference(folderRef);
                } catch (wt.util.WTPropertyVetoException e) {
                    throw new wt.util.WTException(e);
                }
                changed.add(map);
            }
        }
        // All changed maps are saved in one modify call, and only when at least one changed.
        if (!changed.isEmpty())
            wt.fc.PersistenceHelper.manager.modify(changed);
    }
}
