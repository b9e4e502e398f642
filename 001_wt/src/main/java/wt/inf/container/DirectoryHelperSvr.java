package wt.inf.container;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * Server-side helpers for the principals that the directory holds.
 */
public class DirectoryHelperSvr {

    /** @return the administrative domain that principals from the directory belong to: the User domain */
    public static AdminDomainRef getDomainForPrincipal(WTPrincipal principal) throws WTException {
        return AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);
    }
}
