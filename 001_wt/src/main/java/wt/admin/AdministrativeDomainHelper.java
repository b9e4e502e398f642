package wt.admin;

import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Entry point to the administrative domain service, and the names of the predefined domains and
 * principals.
 */
public class AdministrativeDomainHelper {

    /** The administrative domain service. */
    public static final AdministrativeDomainManager manager = ServiceFactory.getService(AdministrativeDomainManager.class);

    /** Name of the site administrator user. */
    public static final String ADMINISTRATOR_NAME = "Administrator";

    /** Name of the site administrators group. */
    public static final String ADMIN_GROUP_NAME = "Administrators";

    /** Name of the directory service that holds the administrators group: the default adapter. */
    public static final String ADMIN_GROUP_SERVICE;

    static {
        // Runs when the class loads. An IOException becomes a WTRuntimeException, so loading the
        // class fails.
        try {
            ADMIN_GROUP_SERVICE = wt.federation.PrincipalManager.DirContext.getDefaultJNDIAdapter();
        }
        catch (java.io.IOException e) {
            throw new wt.util.WTRuntimeException(e);
        }
    }

    /** Name of the root of the domain tree, above the System, User and Default domains. */
    public static final String ROOT_DOMAIN = "/";

    /** Name of the domain of the system's own objects. */
    public static final String SYSTEM_DOMAIN = "System";

    /** Name of the domain that holds the principals. */
    public static final String USER_DOMAIN = "User";

    /** Name of the domain of the site for what belongs to no organization (such as the site's role groups). */
    public static final String UNAFFILIATED_DOMAIN = "Unaffiliated";

    /**
     * Returns the reference to a top-level domain of the site context, by name (for example
     * USER_DOMAIN).
     */
    public static AdminDomainRef getGlobalDomainRef(String domainName) throws WTException {
        // The path is '/' plus the name: "User" gives "/User".
        return manager.getDomainRef('/' + domainName);
    }

    /**
     * The reference to the root domain of the site: the topmost domain above the site's System
     * domain (the System domain itself when no domain stands above it).
     */
    public static AdminDomainRef getRootDomainReference() throws WTException {
        // The walk starts from the System domain of the exchange container.
        AdminDomainRef ref = wt.inf.container.WTContainerHelper.service.getExchangeContainer().getSystemDomainReference();
        // Walks up the parents while the reference resolves to a domain, so ref ends on the
        // topmost one that resolves. If the System domain's reference is null or resolves to
        // nothing, it is returned as is.
        for (AdminDomainRef parent = ref; parent != null && parent.getObject() != null;
                parent = ((AdministrativeDomain) parent.getObject()).getParentDomainRef())
            ref = parent;
        return ref;
    }

    /** The reference to a top-level domain of the site context, by name (for example SYSTEM_DOMAIN). */
    public static AdminDomainRef getAdminDomainRef(String domainName) throws WTException {
        // Same result as getGlobalDomainRef.
        return getGlobalDomainRef(domainName);
    }
}
