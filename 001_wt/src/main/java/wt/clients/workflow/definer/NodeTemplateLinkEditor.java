package wt.clients.workflow.definer;

import java.io.Serializable;

import wt.container.batch.BatchContainer;
import wt.util.WTException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;

/**
 * Edits a link between two node templates of a container template; a new link is recorded as
 * added in the batch container.
 */
public class NodeTemplateLinkEditor implements Serializable {
    static final long serialVersionUID = 1;

    private NodeTemplateLink nodeTemplateLink;

    private WfNodeTemplateEditor source;

    private WfNodeTemplateEditor destination;

    private BatchContainer batchContainer;

    /**
     * Makes a new link from the source editor's template to the destination editor's, inside the
     * container editor's template.
     */
    public NodeTemplateLink newNodeTemplateLink(WfNodeTemplateEditor source, WfNodeTemplateEditor destination, WfContainerTemplateEditor container) throws WTException {
        this.source = source;
        this.destination = destination;
        // A batch container set beforehand is kept. Only a missing one is taken from the container
        // editor, so the link joins the batch of that container's editors.
        if (batchContainer == null) {
            batchContainer = container.getBatchContainer();
        }
        // Each call makes and records a new link and forgets the previous one, which stays
        // recorded in the batch container.
        nodeTemplateLink = NodeTemplateLink.newNodeTemplateLink(source.getWfTemplate(), destination.getWfTemplate());
        // Throws ClassCastException if the container editor's template is not a container
        // template.
        nodeTemplateLink.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference((WfContainerTemplate) container.getWfTemplate()));
        batchContainer.add(nodeTemplateLink);
        return nodeTemplateLink;
    }

    public NodeTemplateLink getNodeTemplateLink() {
        return nodeTemplateLink;
    }

    public WfNodeTemplateEditor getSource() {
        return source;
    }

    public WfNodeTemplateEditor getDestination() {
        return destination;
    }

    public BatchContainer getBatchContainer() {
        return batchContainer;
    }

    public void setBatchContainer(BatchContainer batchContainer) {
        this.batchContainer = batchContainer;
    }
}
