/*
 * Declares organization ownership: the organization is held as a principal reference, with getters
 * for the resolved organization and for its name, unique identifier and coding system.
 */
package wt.org;

/**
 * An object owned by an organization.
 */
public interface OrganizationOwned {

    WTPrincipalReference getOrganizationReference();

    void setOrganizationReference(WTPrincipalReference organizationReference) throws wt.util.WTPropertyVetoException;

    WTOrganization getOrganization();

    String getOrganizationName();

    String getOrganizationUniqueIdentifier();

    String getOrganizationCodingSystem();

    void setOrganization(WTOrganization organization) throws wt.util.WTPropertyVetoException;
}
