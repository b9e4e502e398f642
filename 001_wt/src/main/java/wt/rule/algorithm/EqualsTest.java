package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class is a calculator implementation used to call to determine whether two
 * objects are equivalent.
 * The registered calculator logic for calling the calculate method needs to populate the
 * two objects.
 *
 */
public final class EqualsTest implements RuleAlgorithm {

    /** Class full name for logging */
    protected static final String  CLASSNAME = EqualsTest.class.getName();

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
     * Creates an EqualsTest object
     *
     */
    public EqualsTest() {
        super();
    }

    /**
     * Returns the result of a method call to determine if the two objects are equivalent.
     * Two nulls are equal; a null and a non-null are not.
     *
     * @param  args  this is an array of objects. The length of the array needs to be two.
     * @param  wtcr  the container to which data belong
     *
     * @exception InvalidAlgorithmArgumentException     is thrown if the array size is not two
     *            or if the two objects are of unrelated types.
     */
    @Override
    public Object calculate( Object[] args, WTContainerRef wtcr ) throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("==> EqualsTest.calculate");
            LOGGER.debug("  arg length: " + ((args == null) ? "null" : Integer.toString(args.length)));
        }

        // A null args array throws a NullPointerException here rather than the count message.
        if ( args.length != 2 ) {
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "320", null);
        }

        // Nulls are settled first, so the getClass calls below never see null. Unlike the other
        // paths, these returns skip the finally exit trace.
        if ( args[0] == null ) {
            if ( args[1] == null ) {
                if( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("====args[0] and args[1] both null return true directly====");
                }
                return true;
            } else {
                if( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("====args[0] is null and args[1] NOT null return false directly====");
                }
                return false;
            }
        } else {
                if ( args[1] == null ) {
                    if ( LOGGER.isDebugEnabled() ) {
                        LOGGER.debug("====args[0] is NOT null and args[1] is null return false directly====");
                    }
                    return false;
                }
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("  args[0]: "+args[0]);
            LOGGER.debug("  args[1]: "+args[1]);

            LOGGER.debug("  args[0] fully-qualified name of the entity: " + args[0].getClass().getName());
            LOGGER.debug("  args[1] fully-qualified name of the entity:  " + args[1].getClass().getName());
        }

        try {
            // Either class must accept the other object, so a subclass compared with its
            // superclass is allowed in either order. Integer 1 against Long 1 throws instead of
            // returning false.
            if ( args[0].getClass().isInstance(args[1]) || args[1].getClass().isInstance(args[0]) ) {

                if ( LOGGER.isDebugEnabled() ) {

                    LOGGER.debug("The two arguments passed in are of same type,call and return args[0].equals(args[1]) ");
                }
                return Boolean.valueOf(args[0].equals(args[1]));
            }

            if( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("The two arguments passed in are of different type, throw exception.");
            }

            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "310", null);
        } finally {
            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("<== EqualsTest.calculate");
            }
        }
    }
}
