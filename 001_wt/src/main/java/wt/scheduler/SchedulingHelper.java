package wt.scheduler;

import wt.services.ServiceFactory;

/**
 * Access to the scheduling service.
 */
public class SchedulingHelper {

    /**
     * Resolved once, when the class is loaded, and shared by all callers.
     */
    public static final SchedulingService service = (SchedulingService) ServiceFactory.getService(SchedulingService.class);
}
