package wt.org;

import wt.util.WTException;

/**
 * Static shortcuts to the organization service (OrganizationServicesHelper.manager).
 */
public class OrganizationServicesMgr {

    /** The principal (user, group or organization) of that name, null if there is none. */
    public static WTPrincipal getPrincipal(String name) throws WTException {
        // With StandardOrganizationServicesManager as the manager, a name held by more than one
        // principal throws AmbiguousPrincipalException.
        return OrganizationServicesHelper.manager.getPrincipal(name);
    }
}
