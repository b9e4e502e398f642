package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class is a calculator implementation, which returns one of the values based on the value of the boolean parameters.
 *
 * The calculate method of this class takes in a list of Boolean conditions and values. It will loop through and evaluates the conditions.
 * When one of the case conditions is met, it will return the corresponding value.
 * There is a default value in case when all of the Boolean conditions are false.
 */
public final class CaseBranch implements RuleAlgorithm {

    /** Class full name for logging */
    protected static final String  CLASSNAME = CaseBranch.class.getName();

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
     * Creates a CaseBranch object
     *
     */
    public CaseBranch() {
        super();
    }

    /**
     * Returns the value based on which of the case statements is true
     * They are expected to be in the form a1, v1, a2, v2, a3, v3, ..., defaultValue.
     *
     * @param  args  this is an array of objects.  The first, third, 5th ... are Boolean conditions.
     *               The second, fourth, 6th ... and the defaultValue (the last one) are the values.
     * @exception   InvalidAlgorithmArgumentException   is thrown if the number of parameters is even
     *              or if a condition is not a Boolean type.
     */
    @Override
    public Object calculate( Object[] args, WTContainerRef wtcr ) throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("==> CaseBranch.calculate");
            LOGGER.debug("  arg length: " + ((args == null) ? "null" : Integer.toString(args.length)));
        }

        // An odd length means condition/value pairs plus one default; a single argument is just
        // the default. A null args array throws a NullPointerException here.
        if ( args.length % 2 == 0 ) {
            // the param length should be an odd number
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "340", null);
        }

        try {


            int sum =0;

            // The loop stops before the last index so the default is never read as a condition.
            // Odd indices are skipped, because values are read through ii+1.
            for ( int ii=0; ii<args.length-1; ii++ ) {
                if (LOGGER.isDebugEnabled()){
                    LOGGER.debug("Inside the for loop now.");
                }
                //Even positions hold the case conditions.
                if (ii%2==0) {
                    if (LOGGER.isDebugEnabled()){
                        LOGGER.debug("Parameter value is : "+ii);
                    }

                    Object inputElement = args[ii];
                    // The 1-based case number for the message; index 4 gives case "3".
                    Object[] place = {Integer.toString((ii/2)+1)};

                    if ( inputElement instanceof Boolean ) {

                        if (LOGGER.isDebugEnabled()){
                            LOGGER.debug("The case number is : "+((ii/2)+1));
                        }

                        // Goes through toString and back, which gives the same result as
                        // booleanValue() for a Boolean.
                        boolean sumOfboolean = Boolean.valueOf(inputElement.toString()).booleanValue();
                        if (LOGGER.isDebugEnabled()){
                            LOGGER.debug("The case is true/fase : "+sumOfboolean);
                        }

                        if (sumOfboolean==true) {
                            if (LOGGER.isDebugEnabled()){
                                LOGGER.debug("The case number :"+((ii/2)+1)+"is true : "+sumOfboolean);
                                LOGGER.debug("The corresponding return value is"+args[ii+1]);
                                LOGGER.debug("\n");
                            }

                            // The first true condition wins; later conditions are not
                            // type-checked, so a bad one after a match does not throw.
                            return args[ii+1];

                        }//end if

                    } else {
                        // the boolean conditions should be a boolean type
                        throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                                "370", place);
                    }

                }//end if

            }//end for loop

            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("Default case : "+"\n");
                LOGGER.debug("Default case value is : "+args[args.length-1]);
            }

            // Reached only when every condition is false, or when only the default is given.
            return args[args.length-1];

        } finally {
            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("<== CaseBranch.calculate");
            }
        }
    }
}
