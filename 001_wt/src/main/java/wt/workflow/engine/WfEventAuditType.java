/*
 * Declares the ten kinds of workflow event, each built from its name by toWfEventAuditType.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kind of event a workflow event audit records.
 */
@GenAsEnumeratedType
public class WfEventAuditType extends _WfEventAuditType {
    static final long serialVersionUID = 1;

    /**
     * WfEventConfiguration matches each type by its toString against its own list of these names,
     * in this same order. A type whose string is not in that list gets no bit: reading it returns
     * false, and setting it throws IllegalArgumentException.
     */
    public static final WfEventAuditType PROCESS_CREATED = toWfEventAuditType("PROCESS_CREATED");

    public static final WfEventAuditType PROCESS_STATE_CHANGED = toWfEventAuditType("PROCESS_STATE_CHANGED");

    public static final WfEventAuditType PROCESS_CONTEXT_CHANGED = toWfEventAuditType("PROCESS_CONTEXT_CHANGED");

    public static final WfEventAuditType PROCESS_RESULT_CHANGED = toWfEventAuditType("PROCESS_RESULT_CHANGED");

    public static final WfEventAuditType ACTIVITY_STATE_CHANGED = toWfEventAuditType("ACTIVITY_STATE_CHANGED");

    public static final WfEventAuditType ACTIVITY_CONTEXT_CHANGED = toWfEventAuditType("ACTIVITY_CONTEXT_CHANGED");

    public static final WfEventAuditType ACTIVITY_RESULT_CHANGED = toWfEventAuditType("ACTIVITY_RESULT_CHANGED");

    public static final WfEventAuditType ACTIVITY_ASSIGNMENT_CHANGED = toWfEventAuditType("ACTIVITY_ASSIGNMENT_CHANGED");

    public static final WfEventAuditType DEADLINE = toWfEventAuditType("DEADLINE");

    public static final WfEventAuditType EXECUTION_ERROR = toWfEventAuditType("EXECUTION_ERROR");
}
