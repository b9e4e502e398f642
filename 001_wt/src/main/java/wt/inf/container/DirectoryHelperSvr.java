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
        // The principal is not read: every principal gets the same User domain.
        return AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);
    }

    /** Creates the group as an internal group (stored, not in a directory) of the exchange container. */
    public static wt.org.WTGroup createInternalGroup(wt.org.WTGroup group, ExchangeContainer exchange) throws WTException {
        try {
            // Both properties are set before createPrincipal so the group is created with them.
            group.setInternal(true);
            group.setContainer(exchange);
        } catch (wt.util.WTPropertyVetoException e) {
            // The veto is wrapped so callers handle one checked exception.
            throw new WTException(e);
        }
        return (wt.org.WTGroup) wt.org.OrganizationServicesHelper.manager.createPrincipal(group);
    }

    /** Creates the group in the directory, as a group of the container. */
    public static wt.org.WTGroup save(wt.org.WTGroup group, WTContainer container) throws WTException {
        try {
            // Unlike createInternalGroup, internal is not set here.
            group.setContainer(container);
        } catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (wt.org.WTGroup) wt.org.OrganizationServicesHelper.manager.createPrincipal(group);
    }
}
