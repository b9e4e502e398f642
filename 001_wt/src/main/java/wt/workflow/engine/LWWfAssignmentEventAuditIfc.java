package wt.workflow.engine;

import wt.fc.Persistable;
import wt.org.WTPrincipalReference;

/**
 * An assignment event audit as seen by the light weight audit classes.
 */
public interface LWWfAssignmentEventAuditIfc extends Persistable {

    /**
     * Returns the principal the work item was assigned to before the reassignment.
     */
    public WTPrincipalReference getOldAssigneeRef();

    public WTPrincipalReference getNewAssigneeRef();

    public String getReassignComment();

    public String getActionPerformed();
}
