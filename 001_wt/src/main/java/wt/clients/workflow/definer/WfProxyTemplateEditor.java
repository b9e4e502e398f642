package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;

/**
 * Edits a proxy template (a step that runs another process definition) of a container template.
 */
public class WfProxyTemplateEditor extends WfTemplateObjectEditor {
    static final long serialVersionUID = 1;

    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        // Made from the container reference alone. newWfTemplate then adds the parent reference
        // and the step link.
        return WfProxyTemplate.newWfProxyTemplate(containerRef);
    }
}
