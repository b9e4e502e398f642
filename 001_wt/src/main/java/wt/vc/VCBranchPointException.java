package wt.vc;

import wt.fc.collections.WTCollection;

/**
 * Raised when iterations can not be deleted because versions branch from them; it carries the
 * branch points.
 */
public class VCBranchPointException extends VersionControlException {
    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.vc.vcResource";

    private final WTCollection branchPoints;

    public VCBranchPointException(WTCollection branchPoints) {
        // branchPoints must not be null, because its size goes into the message. The collection
        // itself is kept for callers.
        super(RESOURCE, "VC_BRANCH_POINT", new Object[] { Integer.valueOf(branchPoints.size()) });
        this.branchPoints = branchPoints;
    }

    /**
     * Returns the iterations that versions branch from.
     */
    public WTCollection getBranchPoints() {
        return branchPoints;
    }
}
