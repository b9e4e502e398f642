package wt.projmgmt.definer;

import wt.services.ServiceFactory;

/**
 * Entry point to the project definer service.
 */
public class ProjDefinerHelper {

    /** The project definer service. */
    public static final ProjDefinerService service = ServiceFactory.getService(ProjDefinerService.class);
}
