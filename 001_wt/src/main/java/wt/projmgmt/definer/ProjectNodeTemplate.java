package wt.projmgmt.definer;

import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfNodeTemplateReference;

/**
 * The template of a project node: a workflow node template with the connector in front of it.
 */
public interface ProjectNodeTemplate extends WfNodeTemplate {

    /** The reference to the connector in front of the node. */
    WfNodeTemplateReference getInConnectorRef();

    /**
     * This sets the reference, not the connector. getInConnector resolves it, and the
     * implementations give null while it is unset.
     */
    void setInConnectorRef(WfNodeTemplateReference inConnectorRef);

    /** The connector in front of the node, or null. */
    WfConnectorTemplate getInConnector();
}
