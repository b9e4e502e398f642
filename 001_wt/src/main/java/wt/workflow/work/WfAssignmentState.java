/*
 * Defines the three assignment states as shared constants, each obtained by passing its key string
 * to toWfAssignmentState; the keys match the values listed in WfAssignmentStateRB.
 */
package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The state of a workflow assignment: potential, accepted or completed.
 */
@GenAsEnumeratedType
public class WfAssignmentState extends _WfAssignmentState {
    static final long serialVersionUID = 1;

    public static final WfAssignmentState POTENTIAL = toWfAssignmentState("POTENTIAL");

    public static final WfAssignmentState ACCEPTED = toWfAssignmentState("ACCEPTED");

    public static final WfAssignmentState COMPLETED = toWfAssignmentState("COMPLETED");
}
