package wt.vc;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The resolutions a caller can give to version control conflicts.
 */
@GenAsEnumeratedType
public class VersionControlResolutionType extends _VersionControlResolutionType {
    static final long serialVersionUID = 1;

    /**
     * The name must stay equal to the ALLOW_LATEST_ITERATION_DELETE value in
     * VersionControlResolutionTypeRB.
     */
    public static final VersionControlResolutionType ALLOW_LATEST_ITERATION_DELETE = toVersionControlResolutionType("ALLOW_LATEST_ITERATION_DELETE");
}
