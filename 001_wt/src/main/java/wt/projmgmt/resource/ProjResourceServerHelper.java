package wt.projmgmt.resource;

import wt.services.ServiceFactory;

/**
 * Entry point to the server-side project resource service.
 */
public class ProjResourceServerHelper {

    /** The server-side project resource service. */
    public static final ProjResourceServiceSvr service = ServiceFactory.getService(ProjResourceServiceSvr.class);
}
