package wt.projmgmt.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfTemplateObject;

/**
 * The template of a project activity.
 */
public class ProjectActivityTemplate extends _ProjectActivityTemplate {

    static final long serialVersionUID = 1L;

    /** A new template in the container. */
    public static ProjectActivityTemplate newProjectActivityTemplate(WTContainerRef container) throws WTException {
        ProjectActivityTemplate template = new ProjectActivityTemplate();
        // Initialized before it is returned, so the template is already placed in the given
        // container.
        template.initialize(container);
        return template;
    }

    /** A copy of the template in the same container. */
    public WfTemplateObject copy() throws WTException {
        // The copy is made in this template's own container.
        return copy(getContainerReference());
    }

    /** A copy of the template in the container. */
    public WfTemplateObject copy(WTContainerRef container) throws WTException {
        ProjectActivityTemplate template = newProjectActivityTemplate(container);
        // Attributes are copied only after initialize has placed the new template in the target
        // container.
        copyAttributes(template);
        return template;
    }

    /** The class of the objects executed from this template. */
    public Class getExecObjClass() {
        // Must agree with createWfNode, which builds a ProjectActivity.
        return wt.projmgmt.execution.ProjectActivity.class;
    }

    /** The connector in front of the node, or null. */
    public wt.workflow.definer.WfConnectorTemplate getInConnector() {
        // A null reference yields null, so a node with no connector in front of it is not an
        // error.
        return (getInConnectorRef() == null) ? null : (wt.workflow.definer.WfConnectorTemplate) getInConnectorRef().getObject();
    }

    /** The node executed from this template, in the container. */
    public wt.workflow.engine.WfNode createWfNode(wt.workflow.engine.WfContainer container) throws WTException {
        wt.projmgmt.execution.ProjectActivity node = wt.projmgmt.execution.ProjectActivity.newProjectActivity(container);
        // The node exists in the container before this template's attributes are set on it.
        setAttributes(node);
        return node;
    }
}
