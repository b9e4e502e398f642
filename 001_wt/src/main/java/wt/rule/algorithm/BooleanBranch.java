package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class is a calculator implementation used when a decision is needed.
 */
public final class BooleanBranch implements RuleAlgorithm {

    /** Class full name for logging */
    protected static final String  CLASSNAME = BooleanBranch.class.getName();

    /**  Logger instance for logging */
    private static final Logger LOGGER;

    /** Default rule resource containing the messages */
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";

    static {
        // A logger failure here turns into ExceptionInInitializerError, so the class fails to
        // load.
        try {
            LOGGER = LogR.getLogger(CLASSNAME);
        } catch ( Throwable thr ) {
            thr.printStackTrace(System.err);
            throw new ExceptionInInitializerError(thr);
        }
    }

    /**
     * Creates a BooleanBranch object
     *
     */
    public BooleanBranch() {
        super();
    }

    /**
     * Returns the second parameter when the first ("condition") parameter is true,
     * otherwise the third parameter. A null condition is treated as false.
     *
     * @exception InvalidAlgorithmArgumentException  is thrown if there are not exactly three parameters
     *            or if the condition is not a Boolean.
     */
    @Override
    public Object calculate( Object[] args, WTContainerRef wtcr ) throws WTException {
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("==> BooleanBranch.calculate");
            LOGGER.debug("  arg length: " + ((args == null) ? "null" : Integer.toString(args.length)));
        }

        // A null args array fails on this line with a NullPointerException, before any
        // argument-count message is built.
        if ( args.length != 3 ) {
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "350", null);
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("  args[0]: "+args[0]);
            LOGGER.debug("  args[1]: "+args[1]);
            LOGGER.debug("  args[2]: "+args[2]);
        }

        // Only the condition is treated specially; args[1] and args[2] are returned as they are,
        // null included, and their types are never checked.
        Object condition = args[0];
        if (condition==null) {
            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("first parameter is null,force set it to false.");
            }

            // With a null condition the result is always args[2].
            condition = Boolean.FALSE;
        }

        boolean decision = false;
        if (condition instanceof Boolean) {
            decision = ((Boolean) condition).booleanValue();

            try {
                if ( decision ) {
                    if ( LOGGER.isDebugEnabled() ) {
                        LOGGER.debug("  decision is true");
                        LOGGER.debug("  return: " + args[1]);
                    }

                    return args[1];
                }
                else {
                    if ( LOGGER.isDebugEnabled() ) {
                        LOGGER.debug("  decision is false");
                        LOGGER.debug("  return:  " + args[2]);
                    }

                    return args[2];
                }
            } finally {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("<== BooleanBranch.calculate");
                }
            }
        } else {
            // A non-null, non-Boolean condition such as the String "true" is rejected rather than
            // being parsed.
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "300", null);
        }
    }
}
