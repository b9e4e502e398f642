package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;

/**
 * Edits an internal method robot template (such as a notification) of a container template.
 */
public class WfInternalMethodTemplateEditor extends WfTemplateObjectEditor {
    static final long serialVersionUID = 1;

    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        return WfInternalMethodTemplate.newWfInternalMethodTemplate(containerRef);
    }
}
