package wt.inf.container;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministered;
import wt.fc.Persistable;
import wt.folder.Cabinet;
import wt.iba.value.AttributeContainer;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationOwned;
import wt.org.WTGroup;
import wt.ufid.Federatable;
import wt.util.WTException;

/**
 * A container: an object that holds other objects and gives them a context (their team,
 * policies and principals). Every container but the site lives in a parent container.
 */
public interface WTContainer extends Persistable, WTContained, DomainAdministered, OrganizationOwned, Federatable, wt.access.AccessControlled {

    /**
     * The container's own name. WTContainerRef.getName and WTContainerHelper.getPath both read it.
     */
    String getName();

    /** The display identity of the container (its type and name). */
    default wt.identity.DisplayIdentity getDisplayIdentity() {
        // Built by the identity factory from this container on every call. Nothing is cached here.
        return wt.identity.IdentityFactory.getDisplayIdentity(this);
    }

    /** The information every container keeps (name, administrators, cabinets, domains). */
    WTContainerInfo getContainerInfo();

    /** The directory context in which the principals of this container are kept. */
    DirectoryContextProvider getContextProvider() throws WTException;

    /** The group of this container's administrators. */
    WTGroup getAdministrators() throws WTException;

    /** The cabinet that holds the container's objects. */
    Cabinet getDefaultCabinet();

    /** The cabinet that holds the container's system objects. */
    Cabinet getSystemCabinet();

    /** The domain given to new objects of the container. */
    AdminDomainRef getDefaultDomainReference();

    /** The domain of the container's system objects. */
    AdminDomainRef getSystemDomainReference();

    /** The organization the container belongs to. */
    wt.org.WTOrganization getOrganization();

    /**
     * Sets the organization the container belongs to. The change may be vetoed.
     */
    void setOrganization(wt.org.WTOrganization organization) throws wt.util.WTPropertyVetoException;

    /** The identification object of the container (its name within its parent container). */
    wt.fc.IdentificationObject getIdentificationObject() throws WTException;

    /** The domain of the container's system objects. */
    AdministrativeDomain getSystemDomain();

    /** The internet domain of the container's organization. */
    String getInternetDomain() throws WTException;

    /** The coding system of the identifier of the container's organization. */
    String getOrganizationCodingSystem();

    /** The instance-based attribute values of the container. */
    AttributeContainer getAttributeContainer();

    /**
     * Counterpart of getAttributeContainer. Unlike the other setters here, it declares no veto or
     * service exception.
     */
    void setAttributeContainer(AttributeContainer attributeContainer);
}
