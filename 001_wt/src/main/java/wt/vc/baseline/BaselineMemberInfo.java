package wt.vc.baseline;

/**
 * What the baseline service knows of a member to add or replace: its baselineable.
 */
public class BaselineMemberInfo {

    /**
     * Set only in the constructor, which does not check for null.
     */
    private final Baselineable baselineable;

    public BaselineMemberInfo(Baselineable baselineable) {
        this.baselineable = baselineable;
    }

    public Baselineable getBaselineable() {
        return baselineable;
    }
}
