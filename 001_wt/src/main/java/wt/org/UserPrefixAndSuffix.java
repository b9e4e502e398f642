package wt.org;

/**
 * The name prefixes and suffixes a user's full name may carry: the display of PREFIX and of
 * SUFFIX is the comma separated list of those allowed.
 */
public class UserPrefixAndSuffix extends _UserPrefixAndSuffix {

    static final long serialVersionUID = 1L;

    /**
     * The string must match an entry ending in .value in UserPrefixAndSuffixRB, which are "PREFIX"
     * and "SUFFIX".
     */
    public static final UserPrefixAndSuffix PREFIX = toUserPrefixAndSuffix("PREFIX");
    public static final UserPrefixAndSuffix SUFFIX = toUserPrefixAndSuffix("SUFFIX");
}
