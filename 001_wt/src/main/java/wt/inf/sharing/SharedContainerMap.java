package wt.inf.sharing;

import wt.pom.DatastoreException;
import wt.pds.PersistentStoreIfc;
import wt.pds.PersistentRetrieveIfc;
import java.sql.SQLException;
import java.io.ObjectOutput;
import java.io.ObjectInput;
import java.io.IOException;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;

/**
 * Records that a version is shared to a container, and who shared it.
 */
public class SharedContainerMap extends wt.fc.WTObject {

    static final long serialVersionUID = 1L;

    /** Share types: a revision (the master, following its latest version), a version, a folder. */
    public static final int REVISION_SHARE = 1;
    /**
     * These ints are stored in the shareType column, so changing them changes the meaning of
     * stored rows.
     */
    public static final int VERSION_SHARE = 2;
    public static final int FOLDER_SHARE = 3;

    /**
     * Defaults to a version share until set or read back from the store.
     */
    private int shareType = VERSION_SHARE;
    private long shareKey;
    private wt.fc.ObjectReference sharedObjectRef;
    private wt.fc.ObjectReference baselineMemberRef;
    private WTPrincipalReference creatorRef;
    private VersionReference sharedVersionRef;
    private wt.inf.container.WTContainerRef containerReference;
    private wt.fc.ObjectReference folderReference;

    /** The principal who shared the version. */
    public WTPrincipalReference getCreatorRef() {
        return creatorRef;
    }

    public void setCreatorRef(WTPrincipalReference creatorRef) {
        this.creatorRef = creatorRef;
    }

    /** The shared version. */
    public VersionReference getSharedVersionRef() {
        return sharedVersionRef;
    }

    /** The shared object (the version the map points at), or null. */
    public wt.fc.Persistable getShared() {
        return (sharedVersionRef == null) ? null : sharedVersionRef.getObject();
    }

    public void setSharedVersionRef(VersionReference sharedVersionRef) throws WTPropertyVetoException {
        this.sharedVersionRef = sharedVersionRef;
    }

    /** The container the version is shared to. */
    public wt.inf.container.WTContainerRef getContainerReference() {
        return containerReference;
    }

    /** The container the version is shared to (the target of the share). */
    public wt.inf.container.WTContainerRef getTargetContainerRef() {
        // This returns the same field as getContainerReference.
        return containerReference;
    }

    public void setContainerReference(wt.inf.container.WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    /** The folder of that container the version is shown in, or null. */
    public wt.fc.ObjectReference getFolderReference() {
        return folderReference;
    }

    public void setFolderReference(wt.fc.ObjectReference folderReference) throws WTPropertyVetoException {
        this.folderReference = folderReference;
    }

    /** The folder of the target container the version is shown in, or null. */
    public wt.fc.ObjectReference getTargetFolderRef() {
        // This returns the same field as getFolderReference.
        return folderReference;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public boolean isRevisionShare() {
        return shareType == REVISION_SHARE;
    }

    public boolean isVersionShare() {
        return shareType == VERSION_SHARE;
    }

    /** The id of the share this map belongs to (a folder share keeps the id of its own map). */
    public long getShareKey() {
        return shareKey;
    }

    public void setShareKey(long shareKey) {
        this.shareKey = shareKey;
    }

    /** The shared object itself: the master of a revision share, the folder of a folder share. */
    public wt.fc.ObjectReference getSharedObjectRef() {
        return sharedObjectRef;
    }

    public void setSharedObjectRef(wt.fc.ObjectReference sharedObjectRef) {
        this.sharedObjectRef = sharedObjectRef;
    }

    /** The member of the target container's baseline that holds the shared iteration, or null. */
    public wt.fc.ObjectReference getBaselineMemberRef() {
        return baselineMemberRef;
    }

    public void setBaselineMemberRef(wt.fc.ObjectReference baselineMemberRef) {
        this.baselineMemberRef = baselineMemberRef;
    }

    /**
     * Fields are written in a fixed order that readExternal reads back; both methods must change
     * together.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(creatorRef);
        output.writeObject(sharedVersionRef);
        output.writeObject(containerReference);
        output.writeObject(folderReference);
        output.writeInt(shareType);
        output.writeLong(shareKey);
        output.writeObject(sharedObjectRef);
        output.writeObject(baselineMemberRef);
    }

    /**
     * Reads must follow the order of writeExternal exactly, or fields receive the wrong values.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        creatorRef = (WTPrincipalReference) input.readObject();
        sharedVersionRef = (VersionReference) input.readObject();
        containerReference = (wt.inf.container.WTContainerRef) input.readObject();
        folderReference = (wt.fc.ObjectReference) input.readObject();
        shareType = input.readInt();
        shareKey = input.readLong();
        sharedObjectRef = (wt.fc.ObjectReference) input.readObject();
        baselineMemberRef = (wt.fc.ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("creatorRef", creatorRef, WTPrincipalReference.class, true);
        output.writeObject("sharedVersionRef", sharedVersionRef, VersionReference.class, true);
        // The column is named targetContainerRef, not after the field; findMaps queries this name,
        // so renaming it breaks those lookups.
        output.writeObject("targetContainerRef", containerReference, wt.inf.container.WTContainerRef.class, true);
        // StandardDataSharingService queries folderReference.key.id and
        // sharedVersionRef.key.branchId, so these column names must stay.
        output.writeObject("folderReference", folderReference, wt.fc.ObjectReference.class, true);
        output.setInt("shareType", shareType);
        output.setLong("shareKey", shareKey);
        output.writeObject("sharedObjectRef", sharedObjectRef, wt.fc.ObjectReference.class, true);
        output.writeObject("baselineMemberRef", baselineMemberRef, wt.fc.ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        creatorRef = (WTPrincipalReference) input.readObject("creatorRef", creatorRef, WTPrincipalReference.class, true);
        sharedVersionRef = (VersionReference) input.readObject("sharedVersionRef", sharedVersionRef, VersionReference.class, true);
        // Reads the targetContainerRef column, matching the name written by writeExternal.
        containerReference = (wt.inf.container.WTContainerRef) input.readObject("targetContainerRef", containerReference,
                wt.inf.container.WTContainerRef.class, true);
        folderReference = (wt.fc.ObjectReference) input.readObject("folderReference", folderReference, wt.fc.ObjectReference.class, true);
        shareType = input.getInt("shareType");
        shareKey = input.getLong("shareKey");
        sharedObjectRef = (wt.fc.ObjectReference) input.readObject("sharedObjectRef", sharedObjectRef, wt.fc.ObjectReference.class, true);
        baselineMemberRef = (wt.fc.ObjectReference) input.readObject("baselineMemberRef", baselineMemberRef, wt.fc.ObjectReference.class, true);
    }
}
