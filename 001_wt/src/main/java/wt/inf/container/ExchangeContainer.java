/*
 * Holds the persistent state of the site container: its container info (name, administrators,
 * cabinets, domains), a reference to its parent container, its administrative domain and whether
 * that domain is inherited, and a reference to its owning organization. Most container getters
 * read through containerInfo and give null while it is unset. Context provider, identification
 * object and internet domain are looked up through WTContainerHelper.service. Two externalization
 * pairs save and restore the same five fields after the superclass state: a stream form guarded by
 * a version number, and a datastore form with named fields. The transient federatable info and
 * attribute container are left out of both.
 */
package wt.inf.container;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.WTObject;
import wt.folder.Cabinet;
import wt.iba.value.AttributeContainer;
import wt.org.DirectoryContextProvider;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The site container: the root of the container hierarchy, its own parent. An installation has
 * one; its administrators group holds the site administrators.
 */
@GenAsPersistable
public class ExchangeContainer extends WTObject implements WTContainer {
    static final long serialVersionUID = 1;

    WTContainerInfo containerInfo;
    WTContainerRef containerReference;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    WTPrincipalReference organizationReference;
    transient FederatableInfo federatableInfo;
    transient AttributeContainer attributeContainer;

    /**
     * Builds a container whose only set state is a fresh container info carrying the name; the
     * parent reference, domain and organization stay null until their setters run, so getContainer
     * and getOrganization give null at first.
     */
    public static ExchangeContainer newExchangeContainer(String name) throws WTException {
        ExchangeContainer container = new ExchangeContainer();
        container.containerInfo = WTContainerInfo.newWTContainerInfo();
        try {
            // The info's setName takes the owning container as well as the name; its veto is
            // wrapped in a WTException, so callers handle only the one checked type.
            container.containerInfo.setName(container, name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return container;
    }

    public WTContainerInfo getContainerInfo() {
        return containerInfo;
    }

    public String getName() {
        // An instance made without newExchangeContainer has no container info, so this and the
        // other info-backed getters give null instead of failing.
        return (containerInfo == null) ? null : containerInfo.getName();
    }

    /**
     * The identity shown for the site container is its name, null when no info is set.
     */
    public String getIdentity() {
        return getName();
    }

    public DirectoryContextProvider getContextProvider() throws WTException {
        return WTContainerHelper.service.getContextProvider(this);
    }

    public WTGroup getAdministrators() throws WTException {
        // Unlike the other info-backed getters this may throw, since the info's getAdministrators
        // declares WTException.
        return (containerInfo == null) ? null : containerInfo.getAdministrators();
    }

    public Cabinet getDefaultCabinet() {
        return (containerInfo == null) ? null : containerInfo.getDefaultCabinet();
    }

    public Cabinet getSystemCabinet() {
        return (containerInfo == null) ? null : containerInfo.getSystemCabinet();
    }

    public AdminDomainRef getDefaultDomainReference() {
        return (containerInfo == null) ? null : containerInfo.getDefaultDomainRef();
    }

    public AdminDomainRef getSystemDomainReference() {
        return (containerInfo == null) ? null : containerInfo.getSystemDomainRef();
    }

    public AdministrativeDomain getSystemDomain() {
        return (containerInfo == null) ? null : containerInfo.getSystemDomain();
    }

    public wt.fc.IdentificationObject getIdentificationObject() throws WTException {
        return WTContainerHelper.service.getIdentificationObject(this);
    }

    public String getInternetDomain() throws WTException {
        return WTContainerHelper.service.getInternetDomain(this);
    }

    // ------------------------------------------------------------------ WTContained: the site is its own parent

    public String getContainerName() {
        // The name comes from the parent container that the reference resolves to; no reference,
        // or a reference that resolves to null, gives null.
        WTContainer container = getContainer();
        return (container == null) ? null : container.getName();
    }

    public WTContainer getContainer() {
        return (containerReference == null) ? null : containerReference.getContainer();
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        // Each call wraps the container in a new reference; passing null clears the parent.
        this.containerReference = (container == null) ? null : WTContainerRef.newWTContainerRef(container);
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    // ------------------------------------------------------------------ DomainAdministered

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
    }

    // ------------------------------------------------------------------ OrganizationOwned

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
        this.organizationReference = organizationReference;
    }

    public WTOrganization getOrganization() {
        // The organization is fetched only when the reference, its object id and that id's class
        // name are all present; otherwise this gives null without touching the reference's object.
        return (organizationReference == null || organizationReference.getObjectId() == null
                || organizationReference.getObjectId().getClassname() == null) ? null : (WTOrganization) organizationReference.getObject();
    }

    public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
        try {
            // Building the principal reference can throw a WTException, which the declared veto
            // exception cannot carry, so it is rethrown unchecked; null clears the reference.
            this.organizationReference = (organization == null) ? null : WTPrincipalReference.newWTPrincipalReference(organization);
        } catch (WTException e) {
            throw new wt.util.WTRuntimeException(e);
        }
    }

    /**
     * This and the two getters after it give null when there is no organization, since each goes
     * through getOrganization.
     */
    public String getOrganizationName() {
        WTOrganization organization = getOrganization();
        return (organization == null) ? null : organization.getName();
    }

    public String getOrganizationUniqueIdentifier() {
        WTOrganization organization = getOrganization();
        return (organization == null) ? null : organization.getUniqueIdentifier();
    }

    public String getOrganizationCodingSystem() {
        WTOrganization organization = getOrganization();
        return (organization == null) ? null : organization.getCodingSystem();
    }

    // ------------------------------------------------------------------ Federatable, attributes (not stored)

    public FederatableInfo getFederatableInfo() {
        // Transient and written by neither writeExternal, so a copy read back from a stream or the
        // datastore does not carry it from the saved object; the same holds for the attribute
        // container.
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }

    public AttributeContainer getAttributeContainer() {
        return attributeContainer;
    }

    public void setAttributeContainer(AttributeContainer attributeContainer) {
        this.attributeContainer = attributeContainer;
    }

    // ------------------------------------------------------------------ externalization

    public static final long EXTERNALIZATION_VERSION_UID = 4716823907745120375L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version number goes first so that readExternal can reject a stream written with a
        // different field layout before it reads anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The superclass state comes before this class's fields, and readExternal reads the same
        // sequence: info, reference, domain, inherited flag, organization. Changing the order in
        // only one method misreads every field after the change.
        super.writeExternal(output);
        output.writeObject(containerInfo);
        output.writeObject(containerReference);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(organizationReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream written with any other number, for example 1 against the local constant, fails
        // here with both values in the message, and no field is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        containerInfo = (WTContainerInfo) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        organizationReference = (WTPrincipalReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Each field is stored under the name given here, and readExternal(PersistentRetrieveIfc)
        // reads it back under the same name, so renaming or adding a field must change both
        // methods.
        output.writeObject("containerInfo", containerInfo, WTContainerInfo.class, true);
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
        output.setBoolean("inheritedDomain", inheritedDomain);
        output.writeObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        // Superclass columns are read first, as writeExternal(PersistentStoreIfc) writes them
        // first.
        super.readExternal(input);
        containerInfo = (WTContainerInfo) input.readObject("containerInfo", containerInfo, WTContainerInfo.class, true);
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        domainRef = (AdminDomainRef) input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean("inheritedDomain");
        organizationReference = (WTPrincipalReference) input.readObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
    }
}
