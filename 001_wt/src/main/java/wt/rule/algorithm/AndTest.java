package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class is a calculator implementation used to call when a logic conjunction (AND) of boolean values is needed.
 * The registered logic for calling the calculate method needs to populate the boolean values.
 *
 */
public final class AndTest implements RuleAlgorithm {

    /** Class full name for logging */
    protected static final String  CLASSNAME = AndTest.class.getName();

    /**  Logger instance for logging */
    private static final Logger LOGGER;

    /** Default rule resource containing the messages */
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";

    static {
        // A logger failure here turns into ExceptionInInitializerError, so the class fails to load
        // instead of running with a null LOGGER.
        try {
            LOGGER = LogR.getLogger(CLASSNAME);
        } catch ( Throwable thr ) {
            thr.printStackTrace(System.err);
            throw new ExceptionInInitializerError(thr);
        }
    }

    /**
     * Creates an AndTest object
     *
     */
    public AndTest() {
        super();
    }

    /**
     * Returns the conjunction (AND) of the boolean parameters sent in within the Object type array.
     * The return type is Boolean
     *
     * @param  args  This is an array of objects; every element has to be a Boolean.
     * @param  wtcr - container to which data belongs to
     * @return Boolean - the conjunction of all the values, true for an empty array.
     * @exception InvalidAlgorithmArgumentException  is thrown if the input array is null or if any parameter is not a Boolean
     * @exception WTException  is thrown on any other failure.
     */
    @Override
    public Object calculate( Object[] args, WTContainerRef wtcr ) throws WTException {
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("==> AndTest.calculate");
            LOGGER.debug("  arg length: " + ( (args == null) ? "null" : Integer.valueOf(args.length) ));
        }

        // A null array is rejected here, but an empty array skips the loop and returns true, the
        // identity value for AND.
        if ( args == null ) {
            // Input is null, throw a exception
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "330", null);
        }

        final int args_length = args.length;

        try {
            // Starts at true so that AND-ing in each element gives the conjunction; with args
            // {TRUE, FALSE, TRUE} it ends false.
            boolean sum = true;
            for ( int ii=0; ii<args_length; ii++ ) {
                // all the parameters have to be Boolean values
                Object inputElement = args[ii];
                // Every element is checked, even after sum becomes false, so a non-Boolean
                // anywhere in the array (null included) throws instead of being ignored.
                if ( inputElement instanceof Boolean ) {
                    if ( LOGGER.isDebugEnabled() ) {
                        LOGGER.debug("args is i=" + ii + "boolean value is:" + args[ii]);
                    }

                    sum = sum && ((Boolean)args[ii]).booleanValue();
                } else {
                    if ( LOGGER.isDebugEnabled() ) {
                        LOGGER.debug("args is i="+ii+", is NOT a Boolean type:" + args[ii]);
                    }
                    throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                            "300", null);
                }
            }
            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("return boolean value is:" + sum);
            }
            // box the primitive boolean into a Boolean object
            return Boolean.valueOf(sum);
        } finally {
            // Runs on both the normal return and the exception path, so the exit trace is always
            // logged when debug is on.
            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("<== AndTest.calculate");
            }
        }
    }
}
