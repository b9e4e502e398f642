package wt.shadow;

/**
 * The part an object plays in a shadow context: a primary object, a secondary (dependent) one,
 * or both; stored as 1, 2 or 3.
 */
public enum ShadowObjectRole {

    /**
     * getVal is the stored value, so these numbers must not change. 3 equals 1 | 2.
     */
    PRIMARY(1), SECONDARY(2), PRIMARYSECONDARY(3);

    private final int val;

    private ShadowObjectRole(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
