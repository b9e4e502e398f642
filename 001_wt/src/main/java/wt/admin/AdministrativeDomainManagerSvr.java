package wt.admin;

import wt.util.WTException;

/**
 * The server-side operations of the administrative domain service.
 */
public interface AdministrativeDomainManagerSvr {

    /**
     * The path of the domain as written in logs and reports.
     */
    String getLogDomainPath(AdminDomainRef domain) throws WTException;
}
