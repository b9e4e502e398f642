package wt.workflow.delegate;

import wt.fc.WTObject;
import wt.util.WTException;

/**
 * Gives the name under which the subject of an assignment (the primary business object of a
 * work item) is shown.
 */
public interface AssignmentSubjectNameDelegate {

    /**
     * The object passed is the business object itself, not the work item.
     */
    public String getAssignmentSubject(WTObject object) throws WTException;
}
