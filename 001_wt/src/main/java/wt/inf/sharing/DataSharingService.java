package wt.inf.sharing;

import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * The data sharing service: shares objects of one container to another.
 */
public interface DataSharingService {

    /**
     * Shares the objects to the container, into the folder, and returns the shares made.
     * @param sharedBy the principal the shares are made for, or null for the session user
     * @param frozen whether the shares keep the shared iteration instead of following the latest
     * @param checkAccess whether the session user must be allowed to share each object
     */
    WTCollection createShares(WTCollection objects, WTContainerRef container, Folder folder, ShareKind kind,
            WTPrincipalReference sharedBy, boolean frozen, boolean checkAccess) throws WTException;

    /**
     * Tells whether the object is shared to the container.
     */
    boolean isSharedTo(wt.fc.Persistable object, WTContainerRef container) throws WTException;

    /**
     * Returns the share maps of the versions of the objects.
     * @param container the target container to restrict to, or null for all
     * @param maxPerObject at most this many maps per object, 0 or less for all
     */
    WTCollection getAllShareMaps(WTCollection objects, WTContainerRef container, int maxPerObject) throws WTException;

    /**
     * The share maps (SharedContainerMap) of the object's version.
     * @param container the target container to restrict to, or null for all
     * @param max at most this many maps, 0 or less for all
     */
    wt.fc.QueryResult getObjectMaps(wt.fc.Persistable object, WTContainerRef container, int max) throws WTException;
}
