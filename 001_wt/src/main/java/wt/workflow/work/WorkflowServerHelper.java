package wt.workflow.work;

import wt.services.ServiceFactory;

/**
 * Gives server side code access to the server interface of the workflow service.
 */
public class WorkflowServerHelper {

    /**
     * Looked up once, when the class loads; every caller shares this instance.
     */
    public static final WorkflowServiceSvr service = (WorkflowServiceSvr) ServiceFactory.getService(WorkflowServiceSvr.class);
}
