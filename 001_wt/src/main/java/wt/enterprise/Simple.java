/*
 * Holds the persistent fields of a foldered, domain-administered object: foldering info,
 * administrative domain and the inherited-domain flag. Cabinet, cabinet name and parent folder are
 * derived from the foldering info and answer null while it is absent. Location and folder path
 * come from FolderHelper, which wraps its checked failures unchecked. getCreator and getName give
 * defaults that subclasses can override. The fields are carried two ways, as a version-stamped
 * Java stream and as named values for the persistence layer, and each read must mirror its write.
 */
package wt.enterprise;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.folder.FolderHelper;
import wt.folder.FolderingInfo;
import wt.folder.SubFolderReference;
import wt.folder.Foldered;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The base of simple business objects: filed in folders and administered by a domain, without
 * version or life cycle.
 */
@GenAsPersistable
public abstract class Simple extends WTObject implements Foldered, DomainAdministered {
    static final long serialVersionUID = 1;

    public static final String FOLDERING_INFO = "folderingInfo";
    /**
     * The only source for the cabinet and parent-folder getters; while it is null they answer
     * null.
     */
    FolderingInfo folderingInfo;

    public FolderingInfo getFolderingInfo() {
        return folderingInfo;
    }

    public void setFolderingInfo(FolderingInfo folderingInfo) throws WTPropertyVetoException {
        this.folderingInfo = folderingInfo;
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
    /**
     * A primitive, so it defaults to false until set or read back.
     */
    boolean inheritedDomain;

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) {
        this.inheritedDomain = inheritedDomain;
    }

    /**
     * Simple objects record no creator, so this answers null; subclasses that keep one
     * override it.
     */
    public WTPrincipalReference getCreator() {
        return null;
    }

    /**
     * A simple object is known in its folder by its identity unless a subclass keeps a name.
     */
    public String getName() {
        return getIdentity();
    }

    public CabinetReference getCabinet() {
        return (folderingInfo == null) ? null : folderingInfo.getCabinet();
    }

    public String getCabinetName() {
        CabinetReference cabinet = getCabinet();
        // Resolves the cabinet reference to its Cabinet to read the name; no foldering info or no
        // cabinet gives null.
        return (cabinet == null) ? null : ((Cabinet) cabinet.getObject()).getName();
    }

    public SubFolderReference getParentFolder() {
        return (folderingInfo == null) ? null : folderingInfo.getParentFolder();
    }

    public CabinetReference getCabinetReference() {
        // Same result as getCabinet, offered under a second name.
        return getCabinet();
    }

    /**
     * Folder lookup failures are rethrown unchecked because this getter declares none.
     */
    public String getLocation() {
        try {
            return FolderHelper.getLocation(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public String getFolderPath() {
        // Wrapped like getLocation: a checked WTException from FolderHelper becomes
        // WTRuntimeException.
        try {
            return FolderHelper.getFolderPath(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Compared with the first long of every Java stream read; any change to the stream field
     * layout needs a new value here.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 686189176295988L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The stamp precedes the superclass data so that readExternal can refuse a mismatched
        // stream before reading further.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(folderingInfo);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            // Any other stamp fails with InvalidClassException, and the message reports both
            // numbers; no field of this object is set by then.
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // Read in the order written: foldering info, domain, then the flag.
        folderingInfo = (FolderingInfo) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // No version stamp here; each field goes under its name constant, and the primitive flag
        // is written with setBoolean.
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // The current value goes in with the name and class, and the returned object replaces the
        // field.
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
