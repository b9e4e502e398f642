package wt.org;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of UserPrefixAndSuffix: the display of each is the comma separated list of the allowed
 * name prefixes or suffixes.
 */
@RBUUID("wt.org.UserPrefixAndSuffixRB")
public class UserPrefixAndSuffixRB extends WTListResourceBundle {

    @RBEntry("PREFIX")
    public static final String PREFIX_VALUE = "PREFIX.value";

    /**
     * Split on commas this list gives six prefixes, so no single prefix may contain a comma.
     */
    @RBEntry("Mr.,Mrs.,Ms.,Miss,Dr.,Prof.")
    public static final String PREFIX_DISPLAY = "PREFIX.display";

    /**
     * Order 10 against 20 puts PREFIX before SUFFIX.
     */
    @RBEntry("10")
    public static final String PREFIX_ORDER = "PREFIX.order";

    /**
     * Only PREFIX is marked as the default value, because SUFFIX has no defaultValue entry.
     */
    @RBEntry("true")
    public static final String PREFIX_DEFAULT = "PREFIX.defaultValue";

    @RBEntry("SUFFIX")
    public static final String SUFFIX_VALUE = "SUFFIX.value";

    @RBEntry("Jr.,Sr.,II,III,IV,PhD")
    public static final String SUFFIX_DISPLAY = "SUFFIX.display";

    @RBEntry("20")
    public static final String SUFFIX_ORDER = "SUFFIX.order";
}
