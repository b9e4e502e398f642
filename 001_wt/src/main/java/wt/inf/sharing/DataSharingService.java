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

    /** Shares the versions to the container, into the folder, for the session user; returns the shares made. */
    WTCollection shareVersions(WTCollection objects, WTContainerRef container, Folder folder) throws WTException;

    /** Removes the shares (SharedContainerMap) of the set. */
    void removeShares(wt.fc.collections.WTSet shares) throws WTException;

    /**
     * Gives the dependent objects of each share (the map takes a SharedContainerMap to a
     * collection of objects, such as the representations of the shared object) the ad hoc
     * permissions of the shared object.
     */
    void syncSharePermission(wt.fc.collections.WTKeyedMap shareToObjects) throws WTException;

    /** Takes the sharing permissions of each share off its dependent objects. */
    void syncRemoveSharePermission(wt.fc.collections.WTKeyedMap shareToObjects) throws WTException;

    /** Each object mapped to a share map of its version (to the container, or any when null). */
    wt.fc.collections.WTValuedMap getVersionShareMaps(WTCollection objects, WTContainerRef container, int maxPerObject) throws WTException;

    /** Those of the objects that are shared to the container. */
    WTCollection getSharedObjects(WTCollection objects, WTContainerRef container) throws WTException;

    /** The objects shared into the folder, sorted by their display identity. */
    wt.util.SortedEnumeration getSharedFolderContents(Folder folder) throws WTException;

    /** Moves the shares of each key's version to the version of its value (a new iteration). */
    void switchShares(wt.fc.collections.WTValuedMap oldToNew) throws WTException;
}
