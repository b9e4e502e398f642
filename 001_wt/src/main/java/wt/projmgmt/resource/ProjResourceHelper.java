package wt.projmgmt.resource;

import wt.services.ServiceFactory;

/**
 * Entry point to the project resource service.
 */
public class ProjResourceHelper {

    /** Working hours in a day, used to turn durations into work. */
    public static final int DEFAULT_HOURS_PER_DAY = 8;

    /** The project resource service. */
    public static final ProjResourceService service = ServiceFactory.getService(ProjResourceService.class);
}
