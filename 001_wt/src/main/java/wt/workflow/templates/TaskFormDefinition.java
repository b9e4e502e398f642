package wt.workflow.templates;

import wt.fc.ObjectReference;
import wt.fc.Persistable;

/**
 * A definition a task form can be made from: a task form template, or its master (meaning its
 * latest iteration).
 */
public interface TaskFormDefinition extends Persistable {

    /**
     * May return null; a master with no iterations gives null.
     */
    public TaskFormTemplate getTaskFormTemplate();

    public ObjectReference getTaskFormTemplateReference();
}
