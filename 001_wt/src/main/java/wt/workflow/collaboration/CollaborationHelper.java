package wt.workflow.collaboration;

import wt.services.ServiceFactory;

/**
 * Gives access to the collaboration service.
 */
public class CollaborationHelper {

    /**
     * Looked up once, when the class loads, and shared by all callers.
     */
    public static final CollaborationService service = (CollaborationService) ServiceFactory.getService(CollaborationService.class);
}
