/*
 * Represents a folder that sits in a cabinet or in another folder. It holds the folder's name,
 * description, placement (cabinet and parent folder, read from folderingInfo), container,
 * ownership and administrative domain. Its path and identity are worked out on demand: the
 * location comes from FolderHelper and the name is appended to it. Its state is saved two ways: as
 * an externalized Java stream guarded by a version number, and through the persistent store under
 * the key constants declared beside each field. In both, the superclass goes first, and fields
 * must be read in the order they were written.
 */
package wt.folder;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.admin.AdminDomainRef;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * A folder inside a cabinet or inside another sub folder.
 */
@GenAsPersistable
public class SubFolder extends WTObject implements Folder, Foldered {
    static final long serialVersionUID = 1;

    /**
     * Key under which name is stored and read by the persistent store methods; the other
     * upper-case field-name constants play the same role for their fields.
     */
    public static final String NAME = "name";
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public static final String DESCRIPTION = "description";
    String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public static final String FOLDERING_INFO = "folderingInfo";
    /**
     * The cabinet and parent folder are read from here; both getters return null while it is
     * unset.
     */
    FolderingInfo folderingInfo;

    public FolderingInfo getFolderingInfo() {
        return folderingInfo;
    }

    public void setFolderingInfo(FolderingInfo folderingInfo) throws WTPropertyVetoException {
        this.folderingInfo = folderingInfo;
    }

    public static final String CONTAINER_REFERENCE = "containerReference";
    WTContainerRef containerReference;

    /**
     * Null when there is no container reference or the reference resolves to no container.
     */
    public String getContainerName() {
        WTContainer container = getContainer();
        return (container == null) ? null : container.getName();
    }

    public WTContainer getContainer() {
        return (containerReference == null) ? null : containerReference.getContainer();
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    /**
     * Wraps the container in a new reference; null clears the reference.
     */
    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        this.containerReference = (container == null) ? null : WTContainerRef.newWTContainerRef(container);
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public static final String OWNERSHIP = "ownership";
    Ownership ownership;

    public Ownership getOwnership() {
        return ownership;
    }

    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
    }

    public static final String DOMAIN_REF = "domainRef";
    AdminDomainRef domainRef;

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) {
        this.domainRef = domainRef;
    }

    public static final String INHERITED_DOMAIN = "inheritedDomain";
    boolean inheritedDomain;

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) {
        this.inheritedDomain = inheritedDomain;
    }

    /**
     * Sets only the name, directly and not through setName; every other field stays null or false
     * until it is set.
     */
    public static SubFolder newSubFolder(String name) throws WTException {
        SubFolder folder = new SubFolder();
        folder.name = name;
        return folder;
    }

    public String getFolderPath() {
        String location = getLocation();
        // A slash is added only when the location lacks one: location "/Site/Docs" with name
        // "Specs" gives "/Site/Docs/Specs", and location "/" gives "/Specs"; a null location gives
        // null.
        return (location == null) ? null : (location.endsWith("/") ? location : location + "/") + name;
    }

    public String getLocation() {
        // FolderHelper's checked WTException is rethrown as an unchecked WTRuntimeException, so
        // this getter and the ones built on it declare no exception.
        try {
            return FolderHelper.getLocation(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public CabinetReference getCabinetReference() {
        return getCabinet();
    }

    public CabinetReference getCabinet() {
        return (folderingInfo == null) ? null : folderingInfo.getCabinet();
    }

    public String getCabinetName() {
        CabinetReference cabinet = getCabinet();
        // Resolves the reference to its object and casts it to Cabinet to read its name; null when
        // there is no foldering info or no cabinet.
        return (cabinet == null) ? null : ((Cabinet) cabinet.getObject()).getName();
    }

    public SubFolderReference getParentFolder() {
        return (folderingInfo == null) ? null : folderingInfo.getParentFolder();
    }

    /**
     * The identity is the folder path, so it is null whenever the location is null.
     */
    public String getIdentity() {
        return getFolderPath();
    }

    public static final long EXTERNALIZATION_VERSION_UID = 4411228536050229L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version number goes first so that readExternal can reject an incompatible stream
        // before it reads any field.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // The order of these fields is the stream format; readExternal reads them in exactly this
        // order, so any change must be made in both methods.
        output.writeObject(name);
        output.writeObject(description);
        output.writeObject(folderingInfo);
        output.writeObject(containerReference);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(ownership);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream written with a different version fails with InvalidClassException, and the
        // fields are left unread.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        folderingInfo = (FolderingInfo) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        ownership = (Ownership) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Each field is stored under its name constant, and readExternal below reads it back under
        // the same key.
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
    }
}
