package wt.inf.container;

import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;

/**
 * The container of an organization.
 */
public abstract class OrgContainer implements WTContainer {

    static final long serialVersionUID = 1L;

    /** The organization this container belongs to. */
    public abstract WTOrganization getOrganization();

    /** The reference to the organization this container belongs to. */
    public abstract WTPrincipalReference getOrganizationReference();

    /** The name of the organization this container belongs to. */
    public abstract String getOrganizationName();

    /** The reference to the group of this organization's administrators. */
    public abstract WTPrincipalReference getAdministratorsReference();
}
