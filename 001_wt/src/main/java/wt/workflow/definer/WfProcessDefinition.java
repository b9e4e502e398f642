package wt.workflow.definer;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * A definition a workflow process can be started from: a process template or its master (meaning its latest iteration).
 */
public interface WfProcessDefinition extends Persistable {

    /**
     * Returns the name of the template, or of the master's templates.
     */
    public String getName();

    /**
     * Returns the template a process is created from: the template itself, or the latest
     * iteration of a master.
     */
    public WfProcessTemplate getProcessTemplate() throws WTException;

    /**
     * Returns a reference to the template getProcessTemplate answers.
     */
    public ObjectReference getProcessTemplateReference() throws WTException;
}
