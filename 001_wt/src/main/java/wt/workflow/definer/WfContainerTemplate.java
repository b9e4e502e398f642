package wt.workflow.definer;

import java.util.Enumeration;

import wt.util.WTException;

/**
 * A template that contains other nodes: a process template or a block template. Its nodes point
 * back to it as their parent template.
 */
public abstract class WfContainerTemplate extends WfTemplateObject {
    static final long serialVersionUID = 1;

    /**
     * Returns the start connector template of this container.
     */
    public WfConnectorTemplate getStartConnector() throws WTException {
        return WfDefinerHelper.service.getStartConnectorTemplate(this);
    }

    /**
     * Returns the end connector templates of this container.
     */
    public Enumeration getEndConnectors() throws WTException {
        return WfDefinerHelper.service.getEndConnectorTemplates(this);
    }
}
