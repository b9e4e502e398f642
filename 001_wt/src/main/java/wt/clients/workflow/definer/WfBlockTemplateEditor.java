package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;

/**
 * Edits a block template (a group of steps) of a container template.
 */
public class WfBlockTemplateEditor extends ContainerEditorSupport {
    static final long serialVersionUID = 1;

    /**
     * Made in the container only. Its parent reference, step link and recording come from
     * newWfTemplate.
     */
    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        return WfBlockTemplate.newWfBlockTemplate(containerRef);
    }
}
