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

    /** The domain at the given path in the context of the container, or null when there is none. */
    AdministrativeDomain getDomain(String path, wt.inf.container.WTContainerRef container) throws WTException;

    /** The path of the domain ("/System/..."). */
    String getDomainPath(AdminDomainRef domain) throws WTException;

    /** The path of the domain as shown to users, with the container it belongs to. */
    String getDisplayDomainPath(AdminDomainRef domain) throws WTException;

    /** Moves the object to the domain; returns the object as moved. */
    DomainAdministered changeAdministrativeDomain(DomainAdministered object, AdminDomainRef domain) throws WTException;
}
