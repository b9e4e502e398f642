package wt.folder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Where a Foldered object is filed: its cabinet and, when it is not filed directly in the cabinet, its parent sub folder.
 */
public class FolderingInfo implements ObjectMappable, Externalizable {
    static final long serialVersionUID = 1;

    public static final String CABINET = "cabinet";
    /**
     * Package private, and the factory methods set it directly, without going through the setter.
     */
    CabinetReference cabinet;

    public CabinetReference getCabinet() {
        return cabinet;
    }

    public void setCabinet(CabinetReference cabinet) throws WTPropertyVetoException {
        this.cabinet = cabinet;
    }

    public static final String PARENT_FOLDER = "parentFolder";
    SubFolderReference parentFolder;

    public SubFolderReference getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(SubFolderReference parentFolder) throws WTPropertyVetoException {
        this.parentFolder = parentFolder;
    }

    /**
     * Returns the folder the object is filed in: the parent subfolder when there is one,
     * otherwise the cabinet itself, or null when the object is not yet filed.
     */
    public Folder getFolder() {
        // The parent is checked first: an object in a sub folder also records its cabinet, so the
        // cabinet alone does not say where the object is.
        if (parentFolder != null) {
            return (Folder) parentFolder.getObject();
        }
        return (cabinet == null) ? null : (Folder) cabinet.getObject();
    }

    public static FolderingInfo newFolderingInfo() throws WTException {
        return new FolderingInfo();
    }

    /**
     * Returns the foldering info of an object filed in the folder: the folder's cabinet and, for a
     * sub folder, the folder as parent. A null folder gives an empty foldering info.
     */
    public static FolderingInfo newFolderingInfo(Folder folder) throws WTException {
        FolderingInfo info = new FolderingInfo();
        if (folder != null) {
            // FolderHelper.getCabinetReference gives a cabinet its own reference, so the cabinet
            // is set for both kinds of folder.
            info.cabinet = FolderHelper.getCabinetReference(folder);
            // With a cabinet as the folder, the parent stays null, which is what marks direct
            // filing.
            info.parentFolder = (folder instanceof SubFolder) ? SubFolderReference.newSubFolderReference((SubFolder) folder) : null;
        }
        return info;
    }

    public static FolderingInfo newFolderingInfo(CabinetReference cabinet, SubFolderReference parentFolder) throws WTException {
        FolderingInfo info = new FolderingInfo();
        info.cabinet = cabinet;
        info.parentFolder = parentFolder;
        return info;
    }

    /**
     * Written first by writeExternal and checked by readExternal; changing it makes previously
     * written streams unreadable.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 411749685269044L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The field order must match readExternal: version, cabinet, then parent.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(cabinet);
        output.writeObject(parentFolder);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            // Rejects streams written with another version before any field is read.
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        cabinet = (CabinetReference) input.readObject();
        parentFolder = (SubFolderReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.writeObject(CABINET, cabinet, CabinetReference.class, true);
        output.writeObject(PARENT_FOLDER, parentFolder, SubFolderReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        // Read back through orNull, so an unset parent reads as null and getFolder falls back to
        // the cabinet.
        cabinet = (CabinetReference) orNull(input.readObject(CABINET, cabinet, CabinetReference.class, true));
        parentFolder = (SubFolderReference) orNull(input.readObject(PARENT_FOLDER, parentFolder, SubFolderReference.class, true));
    }

    /**
     * A reference read from empty columns (no class name, or the empty one that the version control
     * service writes for the parent folder of iterations moved to a cabinet) stands for none.
     */
    private static ObjectMappable orNull(ObjectMappable ref) {
        return (ref == null || ((wt.fc.ObjectReference) ref).getKey() == null || ((wt.fc.ObjectReference) ref).getKey().getClassname() == null
                || ((wt.fc.ObjectReference) ref).getKey().getClassname().isEmpty()) ? null : ref;
    }
}
