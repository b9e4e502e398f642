package wt.workflow.notebook;

import wt.services.ServiceFactory;

/**
 * Gives access to the notebook service.
 */
public class NotebookHelper {

    /**
     * Looked up once when the class loads, and shared by every caller.
     */
    public static final NotebookService service = (NotebookService) ServiceFactory.getService(NotebookService.class);
}
