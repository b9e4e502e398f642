package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * The light weight record of a reassignment of a work item.
 */
@GenAsPersistable(superClass = wt.fc.WTObject.class, interfaces = { LWWfAssignmentEventAuditIfc.class }, versions = -7843677223056497572L)
public class LWWfAssignmentEventAudit extends _LWWfAssignmentEventAudit {
    static final long serialVersionUID = 1;

    // Factory used instead of the constructor; the new audit is not stored by this call.
    public static LWWfAssignmentEventAudit newLWWfAssignmentEventAudit() {
        return new LWWfAssignmentEventAudit();
    }
}
