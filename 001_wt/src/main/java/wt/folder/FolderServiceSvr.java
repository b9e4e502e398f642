package wt.folder;

import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

/**
 * The server side interface of the folder service: changes of folder or cabinet made by other
 * services on objects they are storing.
 */
public interface FolderServiceSvr {

    /**
     * Files the object in the folder without storing it, because the caller is storing it; an
     * inherited domain follows the folder.
     */
    public Foldered setFolderChange(Foldered foldered, Folder folder) throws WTException;

    /** The cabinets on which the session user has the permission (only those that are not personal when onlyShared), for display. */
    public wt.fc.QueryResult findCabinetsReadOnly(wt.access.AccessPermission permission, boolean onlyShared) throws WTException;

    /** The folder of the path, for display. */
    public Folder getFolderReadOnly(String folderPath) throws WTException;

    /** The sub folders of the folder on which the session user has the permission, for display. */
    public wt.fc.QueryResult findSubFoldersReadOnly(Folder folder, wt.access.AccessPermission permission) throws WTException;

    /**
     * Only foldered members are refiled; others are returned unchanged.
     */
    public CabinetMember setCabinetChange(CabinetMember member, Cabinet cabinet) throws WTException;

    /**
     * Prepares the working copies (values) for check in in place of the checked out originals
     * (keys): each working copy takes the folder and domain of its original.
     */
    public void prepareForCheckin(WTValuedMap checkedOutToWorking) throws WTException;
}
