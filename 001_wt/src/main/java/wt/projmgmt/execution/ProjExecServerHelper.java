package wt.projmgmt.execution;

import wt.services.ServiceFactory;

/**
 * Entry point to the server-side project execution service.
 */
public class ProjExecServerHelper {

    /** The server-side project execution service. */
    public static final ProjExecServiceSvr service = ServiceFactory.getService(ProjExecServiceSvr.class);
}
