package wt.admin;

import wt.util.WTException;

/**
 * The administrative domain service.
 */
public interface AdministrativeDomainManager {

    /**
     * Returns the reference to the domain at the given path (for example "/User") in the site
     * context, or null when there is none.
     */
    AdminDomainRef getDomainRef(String path) throws WTException;

    /** The domain at the given path in the site context. */
    AdministrativeDomain getDomain(String path) throws WTException;

    /** The path of the domain ("/System/..."). */
    String getDomainPath(AdminDomainRef domain) throws WTException;

    /** The path of the domain as shown to users, with the container it belongs to. */
    String getDisplayDomainPath(AdminDomainRef domain) throws WTException;

    /** Moves the object to the domain. */
    void changeAdministrativeDomain(DomainAdministered object, AdminDomainRef domain) throws WTException;
}
