package wt.ownership;

import wt.services.ServiceFactory;

/**
 * Entry point to the server-side ownership service.
 */
public class OwnershipServerHelper {

    /** The server-side ownership service. */
    public static final OwnershipServiceSvr service = ServiceFactory.getService(OwnershipServiceSvr.class);
}
