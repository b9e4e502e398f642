package wt.projmgmt.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfTemplateObject;

/**
 * The template of a project proxy: a node that stands for another project plan.
 */
public class ProjectProxyTemplate extends _ProjectProxyTemplate {

    static final long serialVersionUID = 1L;

    /** A new template in the container. */
    public static ProjectProxyTemplate newProjectProxyTemplate(WTContainerRef container) throws WTException {
        ProjectProxyTemplate template = new ProjectProxyTemplate();
        template.initialize(container);
        return template;
    }

    /** A copy of the template in the same container. */
    public WfTemplateObject copy() throws WTException {
        // Copies into this template's own container; the one-argument form does the work.
        return copy(getContainerReference());
    }

    /** A copy of the template in the container. */
    public WfTemplateObject copy(WTContainerRef container) throws WTException {
        // Built through the factory, so the copy is already a proxy template in the target
        // container when the attributes are copied.
        ProjectProxyTemplate template = newProjectProxyTemplate(container);
        copyAttributes(template);
        return template;
    }

    /** The class of the objects executed from this template. */
    public Class getExecObjClass() {
        return wt.projmgmt.execution.ProjectProxy.class;
    }

    /** The connector in front of the node, or null. */
    public wt.workflow.definer.WfConnectorTemplate getInConnector() {
        // A template with no in-connector reference returns null instead of failing on getObject.
        return (getInConnectorRef() == null) ? null : (wt.workflow.definer.WfConnectorTemplate) getInConnectorRef().getObject();
    }

    /** The node executed from this template, in the container. */
    public wt.workflow.engine.WfNode createWfNode(wt.workflow.engine.WfContainer container) throws WTException {
        // The node is created in the running container first, then takes this template's
        // attributes, so it is never left outside a container.
        wt.projmgmt.execution.ProjectProxy node = wt.projmgmt.execution.ProjectProxy.newProjectProxy(container);
        setAttributes(node);
        return node;
    }
}
