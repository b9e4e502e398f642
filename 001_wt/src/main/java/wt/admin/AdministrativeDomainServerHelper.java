package wt.admin;

import wt.services.ServiceFactory;

/**
 * Entry point to the server-side operations of the administrative domain service.
 */
public class AdministrativeDomainServerHelper {

    /** The server-side administrative domain service. */
    public static final AdministrativeDomainManagerSvr manager = ServiceFactory.getService(AdministrativeDomainManagerSvr.class);

    /**
     * No instances are made; the class is used only through its static field.
     */
    private AdministrativeDomainServerHelper() {
    }
}
