package wt.folder;

import wt.admin.AdminDomainRef;
import wt.fc.collections.WTCollection;
import wt.fc.QueryResult;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * The remote interface of the folder service: finding folders by path, filing objects in folders and moving them between folders.
 */
@RemoteInterface
public interface FolderService {

    /**
     * In the standard service, a path that leads to no folder raises FolderNotFoundException; null
     * is never returned.
     */
    public Folder getFolder(String folderPath) throws WTException;

    /**
     * Cabinets are looked for in the container and then in the containers above it.
     */
    public Folder getFolder(String folderPath, WTContainerRef containerRef) throws WTException;

    /**
     * Returns null for an object not yet filed, and for a cabinet.
     */
    public Folder getFolder(FolderEntry entry) throws WTException;

    /**
     * The standard service moves a single object through the collection form, so the same events
     * are sent as for a batch.
     */
    public FolderEntry changeFolder(FolderEntry entry, Folder folder) throws WTException;

    /**
     * Files the objects without storing them; those with an inherited domain take the folder's
     * domain.
     */
    public void assignLocations(WTValuedMap entriesToFolders) throws WTException;

    /**
     * Objects with no folder are left out of the map.
     */
    public WTValuedMap getCabinetBasedToFolderMap(WTCollection entries) throws WTException;

    /**
     * Objects that are not foldered, or not filed, are left out.
     */
    public WTValuedMap getFolderedToFolderMap(WTCollection entries) throws WTException;

    /**
     * A null principal stands for the session's principal; a missing personal cabinet is created.
     */
    public Cabinet getPersonalCabinet(WTPrincipal principal) throws WTException;

    /**
     * Returns the cabinet of that name in the container.
     */
    public Cabinet getCabinet(String name, WTContainerRef containerRef) throws WTException;

    /**
     * Renames the cabinet and places it in the administrative domain; returns the cabinet.
     */
    public Cabinet updateCabinet(Cabinet cabinet, String name, wt.admin.AdminDomainRef domainRef) throws WTException;

    /**
     * Moves each object (key) into the folder it is mapped to (value) and returns the moved
     * objects.
     */
    public WTSet changeFolder(WTValuedMap entriesToFolders) throws WTException;

    /**
     * Files each of the objects, not yet stored, in the folder.
     */
    public void assignLocation(WTCollection entries, Folder folder) throws WTException;

    /**
     * Returns the objects of the collection that are filed in personal cabinets.
     */
    public WTSet getObjsInPersonalCabinets(WTCollection cabinetBased) throws WTException;

    /**
     * Returns the subfolder at the path, creating the missing folders of the path in the
     * domain.
     */
    public SubFolder createSubFolder(String folderPath, AdminDomainRef domainRef) throws WTException;

    /**
     * Returns the subfolder at the path in the container, creating the missing folders of the
     * path in the domain.
     */
    public SubFolder createSubFolder(String folderPath, AdminDomainRef domainRef, WTContainerRef containerRef) throws WTException;

    /**
     * Returns the folder at the path in the container, creating the missing folders of the path
     * (in the domain of their parent).
     */
    public Folder saveFolderPath(String folderPath, WTContainerRef containerRef) throws WTException;

    /** The sub folders filed directly in the folder. */
    public QueryResult findSubFolders(Folder folder) throws WTException;

    /** The objects of the class (foldered) filed directly in the folder. */
    public QueryResult findFolderContents(Folder folder, Class contentClass) throws WTException;
}
