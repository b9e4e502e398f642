/*
 * Specializes the step editor to synchronization robot steps: its createTemplate hook returns a
 * new synchronization robot template made in the given container reference.
 */
package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfSynchRobotTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;

/**
 * Edits a synchronization robot template of a container template.
 */
public class WfSynchRobotTemplateEditor extends WfTemplateObjectEditor {
    static final long serialVersionUID = 1;

    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        // A fresh template is made on each call; nothing is cached between calls.
        return WfSynchRobotTemplate.newWfSynchRobotTemplate(containerRef);
    }
}
