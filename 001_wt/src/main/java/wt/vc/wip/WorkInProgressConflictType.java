package wt.vc.wip;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The conflicts the work in progress service can report, which a caller may resolve and retry with.
 */
@GenAsEnumeratedType
public class WorkInProgressConflictType extends _WorkInProgressConflictType {
    static final long serialVersionUID = 1;

    /**
     * The string must equal the value entry of ALREADY_CHECKED_OUT in
     * WorkInProgressConflictTypeRB.
     */
    public static final WorkInProgressConflictType ALREADY_CHECKED_OUT = toWorkInProgressConflictType("ALREADY_CHECKED_OUT");
}
