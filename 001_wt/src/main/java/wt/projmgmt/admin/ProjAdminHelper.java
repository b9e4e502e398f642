package wt.projmgmt.admin;

import wt.services.ServiceFactory;

/**
 * Entry point to the project administration service.
 */
public class ProjAdminHelper {

    /** The project administration service. */
    public static final ProjAdminService service = ServiceFactory.getService(ProjAdminService.class);
}
