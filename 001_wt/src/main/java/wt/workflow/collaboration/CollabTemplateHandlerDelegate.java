package wt.workflow.collaboration;

import wt.util.WTException;

/**
 * Reads a collaboration template (XML) and builds its structure in a collaboration container;
 * one delegate per kind of container (notebook, discussion forum).
 */
public interface CollabTemplateHandlerDelegate {

    /**
     * Tells whether this delegate can handle the template before it is used to fill a container.
     */
    public boolean isValidTemplate(CollaborationTemplate template) throws WTException;

    /**
     * Returns the container after it has been filled.
     */
    public CollaborationContainer populateContainer(CollaborationContainer container, CollaborationTemplate template) throws WTException;
}
