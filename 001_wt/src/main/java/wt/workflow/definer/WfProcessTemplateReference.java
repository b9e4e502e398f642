package wt.workflow.definer;

import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to one iteration of a workflow process template.
 */
public class WfProcessTemplateReference extends ObjectReference {
    static final long serialVersionUID = 1;

    public static WfProcessTemplateReference newWfProcessTemplateReference(WfProcessTemplate template) throws WTException {
        WfProcessTemplateReference reference = new WfProcessTemplateReference();
        reference.initialize(template);
        return reference;
    }

    /**
     * Returns the referenced template.
     */
    public WfProcessTemplate getProcessTemplate() {
        // The factory initializes the reference only with a process template, so the cast holds
        // for references built there.
        return (WfProcessTemplate) getObject();
    }
}
