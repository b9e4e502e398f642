package wt.folder;

import java.util.Iterator;
import java.util.Map;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Gives access to the folder service and files objects: the cabinet, location (the path of the
 * folder holding an object) and folder path (location and name) of folder entries.
 */
public class FolderHelper {

    private static final String RESOURCE = "wt.folder.folderResource";

    /**
     * Looked up once when the class loads; the path based assignLocation methods go through it.
     */
    public static final FolderService service = (FolderService) ServiceFactory.getService(FolderService.class);

    /**
     * Files a foldered object in the folder: its FolderingInfo gets the folder's cabinet and, for
     * a sub folder, the folder as parent. The object is not stored.
     */
    public static void assignLocation(FolderEntry entry, Folder folder) throws WTException {
        // Only Foldered objects carry a FolderingInfo to set, so other entries are rejected.
        if (!(entry instanceof Foldered)) {
            throw new WTException(RESOURCE, "1", new Object[] { entry });
        }
        try {
            ((Foldered) entry).setFolderingInfo(FolderingInfo.newFolderingInfo(folder));
            // a contained object without a container goes into the folder's container
            if (entry instanceof wt.inf.container.WTContained && ((wt.inf.container.WTContained) entry).getContainerReference() == null
                    && folder.getContainerReference() != null) {
                ((wt.inf.container.WTContained) entry).setContainerReference(folder.getContainerReference());
            }
        } catch (WTPropertyVetoException e) {
            // A veto on either setter is rethrown with the same message as a non foldered entry.
            throw new WTException(e, RESOURCE, "1", new Object[] { entry });
        }
    }

    /**
     * Files a foldered object in the folder at the path.
     */
    public static void assignLocation(FolderEntry entry, String folderPath) throws WTException {
        // The folder is looked up before the entry is touched.
        assignLocation(entry, service.getFolder(folderPath));
    }

    /**
     * Files a foldered object in the folder at the path, found from the container.
     */
    public static void assignLocation(FolderEntry entry, String folderPath, wt.inf.container.WTContainerRef containerRef) throws WTException {
        assignLocation(entry, service.getFolder(folderPath, containerRef));
    }

    /** @return the members of the collection that are filed in personal cabinets */
    public static WTCollection getObjsInPersonalCabinets(WTCollection entries) throws WTException {
        // Members that are not cabinet based are left out rather than rejected.
        WTCollection result = new wt.fc.collections.WTArrayList();
        for (Iterator i = entries.persistableIterator(); i.hasNext();) {
            Object entry = i.next();
            if (entry instanceof CabinetBased && inPersonalCabinet((CabinetBased) entry)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Tells whether the object is filed in a personal cabinet.
     */
    public static boolean inPersonalCabinet(CabinetBased entry) throws WTException {
        CabinetReference ref = getCabinetReference(entry);
        // An entry with no cabinet is not in a personal cabinet; the reference is resolved to read
        // the flag.
        return ref != null && ((Cabinet) ref.getObject()).isPersonalCabinet();
    }

    /**
     * Files every foldered object of the collection in the folder.
     */
    /** Whether the cabinet is a user's personal cabinet. */
    public static boolean isPersonalCabinet(Cabinet cabinet) {
        // A null cabinet is not personal.
        return cabinet != null && cabinet.isPersonalCabinet();
    }

    /**
     * Stops at the first entry that fails; entries before it stay filed, since nothing here is
     * stored or undone.
     */
    public static void assignLocation(WTCollection entries, Folder folder) throws WTException {
        for (Iterator i = entries.persistableIterator(); i.hasNext();) {
            assignLocation((FolderEntry) i.next(), folder);
        }
    }

    /**
     * Files each foldered object (key) in its folder (value).
     */
    public static void assignLocations(WTValuedMap entriesToFolders) throws WTException {
        // Keys and values may be references or objects; both are resolved before filing.
        for (Iterator i = entriesToFolders.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            assignLocation((FolderEntry) persistable(entry.getKey()), (Folder) persistable(entry.getValue()));
        }
    }

    public static Folder getFolder(FolderEntry entry) throws WTException {
        return service.getFolder(entry);
    }

    /**
     * Returns the path of the folder holding the object: "/" for a cabinet, else the folder path
     * of its parent folder or of its cabinet.
     */
    public static String getLocation(FolderEntry entry) throws WTException {
        // A cabinet sits at the root, so its location is "/".
        if (entry instanceof Cabinet) {
            return "/";
        }
        if (entry instanceof Foldered) {
            FolderingInfo info = ((Foldered) entry).getFolderingInfo();
            if (info == null) {
                return null;
            }
            // A set parent means the object is in a sub folder, so the parent wins over the
            // cabinet, which is also set.
            if (info.getParentFolder() != null) {
                return ((SubFolder) info.getParentFolder().getObject()).getFolderPath();
            }
            if (info.getCabinet() != null) {
                return ((Cabinet) info.getCabinet().getObject()).getFolderPath();
            }
            // Foldering info with neither cabinet nor parent means the object is not filed yet.
            return null;
        }
        // Entries that are not foldered ask the service for their folder; no folder gives a null
        // location.
        Folder folder = getFolder(entry);
        return (folder == null) ? null : folder.getFolderPath();
    }

    /**
     * Maps each cabinet based object of the collection to its folder path (getFolderPath).
     */
    public static wt.fc.collections.WTKeyedMap getCabinetBasedToPathMap(WTCollection entries) throws WTException {
        wt.fc.collections.WTKeyedMap paths = new wt.fc.collections.WTKeyedHashMap(entries.size());
        for (java.util.Iterator i = entries.persistableIterator(); i.hasNext();) {
            Object entry = i.next();
            if (entry instanceof CabinetBased) {
                // Entries whose location cannot be found are put with a null path.
                paths.put(entry, getFolderPath((CabinetBased) entry));
            }
        }
        return paths;
    }

    /**
     * Returns the location of the object followed by its name.
     */
    public static String getFolderPath(CabinetBased entry) throws WTException {
        // A cabinet reports its own path rather than one built from its location.
        if (entry instanceof Cabinet) {
            return ((Cabinet) entry).getFolderPath();
        }
        String location = getLocation(entry);
        if (location == null) {
            return null;
        }
        // A slash is added only when the location lacks one: location "/" and name "Docs" give
        // "/Docs"; location "/Docs" and name "Spec" give "/Docs/Spec".
        return (location.endsWith("/") ? location : location + "/") + entry.getName();
    }

    /**
     * Returns the folder path of a folder entry: that of a cabinet based object, else the path of
     * its folder followed by its name.
     */
    public static String getFolderPath(FolderEntry entry) throws WTException {
        if (entry instanceof CabinetBased) {
            return getFolderPath((CabinetBased) entry);
        }
        Folder folder = getFolder(entry);
        // The slash is always added here: folder path "/Docs/Specs" and name "A" give
        // "/Docs/Specs/A".
        return (folder == null) ? null : folder.getFolderPath() + "/" + entry.getName();
    }

    /**
     * Returns the cabinet the object is in (for a cabinet, the cabinet itself).
     */
    public static CabinetReference getCabinetReference(FolderEntry entry) throws WTException {
        if (entry instanceof Cabinet) {
            // A new reference to the cabinet itself, built on each call.
            return CabinetReference.newCabinetReference((Cabinet) entry);
        }
        if (entry instanceof Foldered) {
            FolderingInfo info = ((Foldered) entry).getFolderingInfo();
            // No foldering info means no cabinet yet.
            return (info == null) ? null : info.getCabinet();
        }
        if (entry instanceof CabinetBased) {
            return ((CabinetBased) entry).getCabinetReference();
        }
        // Entries of any other kind have no cabinet.
        return null;
    }

    private static Persistable persistable(Object object) {
        // Map keys and values may arrive as references; anything else must already be a
        // Persistable or the cast fails.
        return (object instanceof wt.fc.WTReference) ? ((wt.fc.WTReference) object).getObject() : (Persistable) object;
    }
}
