package wt.workflow.collaboration;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the collaboration service: templates of collaboration containers (forums, notebooks) and their use.
 */
@RemoteInterface
public interface CollaborationService {

    /**
     * Callers should keep the returned template, which is the saved one.
     */
    public CollaborationTemplate saveTemplate(CollaborationTemplate template) throws WTException;

    /**
     * Fills the container with the structure the template defines.
     */
    public CollaborationContainer populateContainer(CollaborationContainer container, CollaborationTemplate template) throws WTException;
}
