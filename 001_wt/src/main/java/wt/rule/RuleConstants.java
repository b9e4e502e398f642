package wt.rule;

import wt.util.WTProperties;

/**
 * Switches shared by the rule packages, read from wt.properties.
 */
public final class RuleConstants {

    /**
     * wt.rule.verbose: print the stack of unexpected failures.
     */
    public static final boolean VERBOSE;

    /**
     * wt.rule.verbose.xml: log the processing of rule XML at debug level.
     */
    public static final boolean VERBOSE_XML;

    static {
        try {
            // Local properties, so each VM reads its own switches. Both default to off.
            WTProperties properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.rule.verbose", false);
            VERBOSE_XML = properties.getProperty("wt.rule.verbose.xml", false);
        }
        catch (Throwable t) {
            // Any failure leaves the class unusable, since the final fields must be set here.
            throw new ExceptionInInitializerError(t);
        }
    }

    private RuleConstants() {
    }
}
