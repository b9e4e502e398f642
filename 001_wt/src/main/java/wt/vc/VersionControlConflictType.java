package wt.vc;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The conflicts the version control service can report, which a caller may resolve and retry with.
 */
@GenAsEnumeratedType
public class VersionControlConflictType extends _VersionControlConflictType {
    static final long serialVersionUID = 1;

    /**
     * The name must stay equal to the LATEST_ITERATION_DELETE value in
     * VersionControlConflictTypeRB.
     */
    public static final VersionControlConflictType LATEST_ITERATION_DELETE = toVersionControlConflictType("LATEST_ITERATION_DELETE");
}
