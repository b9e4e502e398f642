package wt.projmgmt.definer;

import wt.services.ServiceFactory;

/**
 * Entry point to the server-side project definer service.
 */
public class ProjDefinerServerHelper {

    /** The server-side project definer service. */
    public static final ProjDefinerServiceSvr service = ServiceFactory.getService(ProjDefinerServiceSvr.class);
}
