package wt.meeting.actionitem;

import wt.services.ServiceFactory;

/**
 * Entry point to the action item service.
 */
public class ActionItemServiceHelper {

    /**
     * The service is looked up once when the class loads, and all callers share that instance.
     */
    public static final ActionItemService service = ServiceFactory.getService(ActionItemService.class);
}
