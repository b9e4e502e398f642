package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class is a calculator implementation used to call when a logic disjunction (OR) of boolean values is needed.
 * The registered logic for calling the calculate method needs to populate the boolean values.
 *
 */
public final class OrTest implements RuleAlgorithm {

    /** Class full name for logging    */
    protected static final String CLASSNAME = OrTest.class.getName();

    /**  Logger instance for logging    */
    private static final Logger LOGGER;

    /** Default rule resource containing the messages */
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";

    static {
        // A logger failure here turns into ExceptionInInitializerError, so the class fails to
        // load.
        try {
            LOGGER = LogR.getLogger(CLASSNAME);
        } catch (Throwable thr) {
            thr.printStackTrace(System.err);
            throw new ExceptionInInitializerError(thr);
        }
    }

    /**
     * Creates an OrTest object
     *
     */
    public OrTest() {
        super();
    }

    /**
     * Returns the disjunction (OR) of the boolean parameters sent in within the Object type array.
     * The return type is Boolean
     *
     * @param  args  This is an array of objects; every element has to be a Boolean.
     * @param  wtcr - container to which data belongs to
     * @return Boolean - the disjunction of all the values, false for an empty array.
     * @exception InvalidAlgorithmArgumentException  is thrown if the input array is null or if any parameter is not a Boolean
     * @exception WTException  is thrown on any other failure.
     */
    @Override
    public Object calculate(Object[] args, WTContainerRef wtcr) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("==> OrTest.calculate");
            LOGGER.debug("  arg length: " + ((args == null) ? "null" : Integer.valueOf(args.length)));
        }

        // A null array is rejected, but an empty array returns false, the identity value for OR.
        if (args == null) {
            // Input is null, throw a exception
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "330", null);
        }

        final int args_length = args.length;

        try {
            // Starts at false; with {FALSE, TRUE} the result is true.
            boolean sum = false;
            for (int ii = 0; ii < args_length; ii++) {
                // all the parameters have to be Boolean values
                Object inputElement = args[ii];

                // Checking continues after sum becomes true, so a non-Boolean or null element
                // later in the array still throws.
                if (inputElement instanceof Boolean) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("args is i=" + ii + "boolean value is:" + args[ii]);
                    }

                    sum = sum || ((Boolean) args[ii]).booleanValue();
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("args is i=" + ii + ", is NOT a Boolean type:" + args[ii]);
                    }
                    
                    throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                            "300", null);
                }
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("return boolean value is:" + sum);
            }
            // box the primitive boolean into a Boolean object
            return Boolean.valueOf(sum);
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("<== OrTest.calculate");
            }
        }
    }
}
