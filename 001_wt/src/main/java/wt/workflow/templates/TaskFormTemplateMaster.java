package wt.workflow.templates;

import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;

/**
 * The master of a task form template: the name, task type, form type and business object class
 * its iterations share. As a task form definition it stands for the latest iteration.
 */
public class TaskFormTemplateMaster extends _TaskFormTemplateMaster {
    static final long serialVersionUID = 1;

    public static TaskFormTemplateMaster newTaskFormTemplateMaster() throws WTException {
        TaskFormTemplateMaster master = new TaskFormTemplateMaster();
        // Masters are made through this factory, so initialize runs before the master is returned.
        master.initialize();
        return master;
    }

    /**
     * Returns the latest iteration of the template, or null when there is none.
     */
    public TaskFormTemplate getTaskFormTemplate() {
        try {
            QueryResult iterations = VersionControlHelper.service.allIterationsOf(this);
            // The first iteration returned is taken as the latest; an empty result gives null.
            return iterations.hasMoreElements() ? (TaskFormTemplate) iterations.nextElement() : null;
        } catch (WTException e) {
            // Wrapped because the interface method declares no checked exception.
            throw new WTRuntimeException(e);
        }
    }

    public ObjectReference getTaskFormTemplateReference() {
        // Queries the iterations again on each call; no iteration gives a null reference.
        TaskFormTemplate template = getTaskFormTemplate();
        try {
            return (template == null) ? null : TaskFormTemplateRef.newTaskFormTemplateRef(template);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }
}
