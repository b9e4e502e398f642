/*
 * Overrides the assigned activity editor's template factory so that the nodes this editor makes
 * are ad hoc activity templates.
 */
package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfAdHocActivityTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;

/**
 * Edits an ad hoc activity template of a container template.
 */
public class WfAdHocActivityTemplateEditor extends WfAssignedActivityTemplateEditor {
    static final long serialVersionUID = 1;

    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        // Only the container reference reaches the factory; the parent template argument is not
        // passed on.
        return WfAdHocActivityTemplate.newWfAdHocActivityTemplate(containerRef);
    }
}
