/*
 * Holds the names of the process variables whose values give an activity template's assignees.
 */
package wt.workflow.definer;

import wt.pom.DatastoreException;
import wt.workflow.work.WfVariableAssignee;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.work.WfAssignee;

/**
 * The variables holding the assignees of an activity template.
 */
public class VariableRefVector extends AssigneeVector {
    static final long serialVersionUID = 1;

    public VariableRefVector() {
    }

    public VariableRefVector(String form) throws DatastoreException {
        super(form);
    }

    /**
     * The identifier is passed unchanged to the variable assignee and is not looked up here.
     */
    WfAssignee newAssignee(String identifier) throws WTException, WTPropertyVetoException {
        return new WfVariableAssignee(identifier);
    }
}
