package wt.org;

import wt.util.WTPropertyVetoException;

/**
 * An identification object whose identity is unique within its owning organization.
 */
public interface OrganizationOwnedIdentificationObjectNamespace {

    WTPrincipalReference getOrganizationReference();

    /**
     * The organization within which the object's identity must be unique.
     */
    void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException;
}
