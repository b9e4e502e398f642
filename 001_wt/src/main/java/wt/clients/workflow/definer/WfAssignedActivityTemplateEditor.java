package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;

/**
 * Edits an assigned activity template (a task for people) of a container template.
 */
public class WfAssignedActivityTemplateEditor extends WfTemplateObjectEditor {
    static final long serialVersionUID = 1;

    /**
     * The parent is unused here. newWfTemplate links the new template to it and records it
     * afterwards.
     */
    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        return WfAssignedActivityTemplate.newWfAssignedActivityTemplate(containerRef);
    }
}
