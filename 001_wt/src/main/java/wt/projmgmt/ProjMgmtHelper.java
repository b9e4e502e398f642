package wt.projmgmt;

import wt.services.ServiceFactory;

/**
 * Entry point to the project management service.
 */
public class ProjMgmtHelper {

    /** The project management service. */
    public static final ProjMgmtService service = ServiceFactory.getService(ProjMgmtService.class);
}
