package wt.workflow.forum;

import wt.services.ServiceFactory;

/**
 * Gives access to the forum service.
 */
public class ForumHelper {

    /**
     * The service is looked up once, when the class loads, and every caller shares it.
     */
    public static final ForumService service = (ForumService) ServiceFactory.getService(ForumService.class);
}
