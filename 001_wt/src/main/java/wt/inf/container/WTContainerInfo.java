/*
 * Holds the data of a container: name, description, three flags and eight references to
 * principals, cabinets and domains. writeExternal and readExternal map this data to and from a
 * persistent store under fixed column names. Each setter that takes an object wraps a non-null
 * value in a new reference and stores null for null. The matching getter resolves the object
 * through that reference and casts it. The setters ending in Ref store the reference exactly as
 * given. getIdentificationObject delegates to the container service.
 */
package wt.inf.container;

import java.io.Serializable;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectMappable;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The information every container keeps: its name and description, its creator, owner and
 * administrators, its cabinets and domains, and its namespace and sharing settings. Stored in line
 * with the container.
 */
public class WTContainerInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private boolean businessNamespace;
    private boolean privateAccess;
    /**
     * For a newly built info, sharingEnabled starts as true, while businessNamespace and
     * privateAccess start as false. readExternal overwrites all three with the stored values.
     */
    private boolean sharingEnabled = true;
    private WTPrincipalReference administratorsRef;
    private WTPrincipalReference creatorRef;
    private CabinetReference defaultCabinetRef;
    private AdminDomainRef defaultDomainRef;
    private WTPrincipalReference ownerRef;
    /**
     * Has getters but no setter here, so within this class it changes only through readExternal.
     */
    private AdminDomainRef publicParentDomainRef;
    private CabinetReference systemCabinetRef;
    private AdminDomainRef systemDomainRef;

    public WTContainerInfo() {
    }

    public static WTContainerInfo newWTContainerInfo() throws WTException {
        return new WTContainerInfo();
    }

    public String getName() {
        return name;
    }

    /** Sets the name of the container this information belongs to. */
    public void setName(WTContainer container, String name) throws WTPropertyVetoException {
        // The container argument is not used. Only the name is stored, and this method never
        // raises the declared veto itself.
        this.name = name;
    }

    /**
     * The identification object of the container (its name within its parent container), as the
     * container service makes it.
     */
    public wt.fc.IdentificationObject getIdentificationObject(WTContainer container) throws WTException {
        // The result comes wholly from the container service, which is handed the same container.
        return WTContainerHelper.service.getIdentificationObject(container);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public boolean isBusinessNamespace() {
        return businessNamespace;
    }

    public void setBusinessNamespace(boolean businessNamespace) throws WTPropertyVetoException {
        this.businessNamespace = businessNamespace;
    }

    public boolean isPrivateAccess() {
        return privateAccess;
    }

    public void setPrivateAccess(boolean privateAccess) throws WTPropertyVetoException {
        this.privateAccess = privateAccess;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setSharingEnabled(boolean sharingEnabled) throws WTPropertyVetoException {
        this.sharingEnabled = sharingEnabled;
    }

    public WTGroup getAdministrators() {
        // Returns null when no reference is held. Otherwise it returns the referenced object cast
        // to WTGroup, so a reference to a principal that is not a group throws ClassCastException
        // here, not when the reference is set.
        return (administratorsRef == null) ? null : (WTGroup) administratorsRef.getObject();
    }

    public void setAdministrators(WTGroup value) throws WTPropertyVetoException, WTException {
        // A null group clears the reference. A non-null group gets a fresh WTPrincipalReference,
        // which replaces the earlier reference object rather than changing it.
        this.administratorsRef = (value == null) ? null : WTPrincipalReference.newWTPrincipalReference(value);
    }

    public WTPrincipalReference getAdministratorsRef() {
        return administratorsRef;
    }

    public void setAdministratorsRef(WTPrincipalReference value) throws WTPropertyVetoException {
        // Stores the reference without checking what it points to. getAdministrators later
        // resolves it and casts the result to WTGroup.
        this.administratorsRef = value;
    }

    public WTPrincipal getCreator() {
        // Same pattern as getAdministrators, but casts to WTPrincipal, so any principal is
        // accepted.
        return (creatorRef == null) ? null : (WTPrincipal) creatorRef.getObject();
    }

    public void setCreator(WTPrincipal value) throws WTPropertyVetoException, WTException {
        this.creatorRef = (value == null) ? null : WTPrincipalReference.newWTPrincipalReference(value);
    }

    public WTPrincipalReference getCreatorRef() {
        return creatorRef;
    }

    public void setCreatorRef(WTPrincipalReference value) throws WTPropertyVetoException {
        this.creatorRef = value;
    }

    public Cabinet getDefaultCabinet() {
        return (defaultCabinetRef == null) ? null : (Cabinet) defaultCabinetRef.getObject();
    }

    public void setDefaultCabinet(Cabinet value) throws WTPropertyVetoException, WTException {
        // Same wrap-or-null rule as setAdministrators. Passing null leaves the container with no
        // default cabinet, and getDefaultCabinet then returns null.
        this.defaultCabinetRef = (value == null) ? null : CabinetReference.newCabinetReference(value);
    }

    public CabinetReference getDefaultCabinetRef() {
        return defaultCabinetRef;
    }

    public void setDefaultCabinetRef(CabinetReference value) throws WTPropertyVetoException {
        this.defaultCabinetRef = value;
    }

    public AdministrativeDomain getDefaultDomain() {
        return (defaultDomainRef == null) ? null : (AdministrativeDomain) defaultDomainRef.getObject();
    }

    public void setDefaultDomain(AdministrativeDomain value) throws WTPropertyVetoException, WTException {
        this.defaultDomainRef = (value == null) ? null : AdminDomainRef.newAdminDomainRef(value);
    }

    public AdminDomainRef getDefaultDomainRef() {
        return defaultDomainRef;
    }

    public void setDefaultDomainRef(AdminDomainRef value) throws WTPropertyVetoException {
        this.defaultDomainRef = value;
    }

    public WTPrincipal getOwner() {
        return (ownerRef == null) ? null : (WTPrincipal) ownerRef.getObject();
    }

    public void setOwner(WTPrincipal value) throws WTPropertyVetoException, WTException {
        this.ownerRef = (value == null) ? null : WTPrincipalReference.newWTPrincipalReference(value);
    }

    public WTPrincipalReference getOwnerRef() {
        return ownerRef;
    }

    public void setOwnerRef(WTPrincipalReference value) throws WTPropertyVetoException {
        this.ownerRef = value;
    }

    public AdministrativeDomain getPublicParentDomain() {
        // Resolves through the reference filled only by readExternal. It returns null if the
        // stored column held no reference.
        return (publicParentDomainRef == null) ? null : (AdministrativeDomain) publicParentDomainRef.getObject();
    }

    public AdminDomainRef getPublicParentDomainRef() {
        return publicParentDomainRef;
    }

    public Cabinet getSystemCabinet() {
        return (systemCabinetRef == null) ? null : (Cabinet) systemCabinetRef.getObject();
    }

    public void setSystemCabinet(Cabinet value) throws WTPropertyVetoException, WTException {
        this.systemCabinetRef = (value == null) ? null : CabinetReference.newCabinetReference(value);
    }

    public CabinetReference getSystemCabinetRef() {
        return systemCabinetRef;
    }

    public void setSystemCabinetRef(CabinetReference value) throws WTPropertyVetoException {
        this.systemCabinetRef = value;
    }

    public AdministrativeDomain getSystemDomain() {
        return (systemDomainRef == null) ? null : (AdministrativeDomain) systemDomainRef.getObject();
    }

    public void setSystemDomain(AdministrativeDomain value) throws WTPropertyVetoException, WTException {
        this.systemDomainRef = (value == null) ? null : AdminDomainRef.newAdminDomainRef(value);
    }

    public AdminDomainRef getSystemDomainRef() {
        return systemDomainRef;
    }

    public void setSystemDomainRef(AdminDomainRef value) throws WTPropertyVetoException {
        this.systemDomainRef = value;
    }

    /**
     * Writes the five scalar columns first, then the eight references, each with its declared
     * reference class and the same trailing flag. Column names and classes must match those in
     * readExternal exactly, or stored values will not be read back.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString("name", name);
        output.setString("description", description);
        output.setBoolean("businessNamespace", businessNamespace);
        output.setBoolean("privateAccess", privateAccess);
        output.setBoolean("sharingEnabled", sharingEnabled);
        output.writeObject("administratorsRef", administratorsRef, WTPrincipalReference.class, true);
        output.writeObject("creatorRef", creatorRef, WTPrincipalReference.class, true);
        output.writeObject("defaultCabinetRef", defaultCabinetRef, CabinetReference.class, true);
        output.writeObject("defaultDomainRef", defaultDomainRef, AdminDomainRef.class, true);
        output.writeObject("ownerRef", ownerRef, WTPrincipalReference.class, true);
        output.writeObject("publicParentDomainRef", publicParentDomainRef, AdminDomainRef.class, true);
        output.writeObject("systemCabinetRef", systemCabinetRef, CabinetReference.class, true);
        output.writeObject("systemDomainRef", systemDomainRef, AdminDomainRef.class, true);
    }

    /**
     * Reads the same columns in the same order as writeExternal writes them. Each readObject call
     * also receives the field's current value and reference class, and its result replaces the
     * field.
     */
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        name = input.getString("name");
        description = input.getString("description");
        businessNamespace = input.getBoolean("businessNamespace");
        privateAccess = input.getBoolean("privateAccess");
        // Replaces the default of true with the stored value, so a stored false disables sharing
        // after a read.
        sharingEnabled = input.getBoolean("sharingEnabled");
        // The cast fails with ClassCastException if the store yields an object of another type.
        administratorsRef = (WTPrincipalReference) input.readObject("administratorsRef", administratorsRef, WTPrincipalReference.class, true);
        creatorRef = (WTPrincipalReference) input.readObject("creatorRef", creatorRef, WTPrincipalReference.class, true);
        defaultCabinetRef = (CabinetReference) input.readObject("defaultCabinetRef", defaultCabinetRef, CabinetReference.class, true);
        defaultDomainRef = (AdminDomainRef) input.readObject("defaultDomainRef", defaultDomainRef, AdminDomainRef.class, true);
        ownerRef = (WTPrincipalReference) input.readObject("ownerRef", ownerRef, WTPrincipalReference.class, true);
        publicParentDomainRef = (AdminDomainRef) input.readObject("publicParentDomainRef", publicParentDomainRef, AdminDomainRef.class, true);
        systemCabinetRef = (CabinetReference) input.readObject("systemCabinetRef", systemCabinetRef, CabinetReference.class, true);
        systemDomainRef = (AdminDomainRef) input.readObject("systemDomainRef", systemDomainRef, AdminDomainRef.class, true);
    }
}
