package wt.inf.container;

import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;

/**
 * The container of an organization.
 */
public interface OrgContainer extends WTContainer {

    /** The organization this container belongs to. */
    public WTOrganization getOrganization();

    /** The reference to the organization this container belongs to. */
    public WTPrincipalReference getOrganizationReference();

    /** The name of the organization this container belongs to. */
    public String getOrganizationName();

    /** The reference to the group of this organization's administrators. */
    public WTPrincipalReference getAdministratorsReference();
}
