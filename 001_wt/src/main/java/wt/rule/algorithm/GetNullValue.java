/*
 * Supplies a rule algorithm whose calculate ignores its arguments and container and returns null,
 * logging entry and exit at debug level.
 */
package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

public final class GetNullValue implements RuleAlgorithm {

    /** Class full name for logging */
    protected static final String  CLASSNAME = GetNullValue.class.getName();
    /**  Logger instance for logging */
    private static final Logger LOGGER;

    static {
        // If the logger lookup throws, the trace is printed and rethrown as
        // ExceptionInInitializerError, so the class fails to load instead of keeping a null
        // logger.
        try {
            LOGGER = LogR.getLogger(CLASSNAME);
        } catch ( Throwable thr ) {
            thr.printStackTrace(System.err);
            throw new ExceptionInInitializerError(thr);
        }
    }

    /**
     * Creates a GetNullValue object
     */
    public GetNullValue() {
        super();
    }

    /**
     * NO OP
     * @param args
     * @param wtcr
     * @return (null)
     * @throws WTException
     */
    @Override
    public Object calculate( Object[] args, WTContainerRef wtcr ) throws WTException {
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("==> GetNullValue.calculate");        
        }
        
        try{
            if( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("Just return null");
            }
            // args is never read, so a null array, an empty one or any other input gives null.
            return null;
        } catch ( Throwable t ){
            t.printStackTrace(System.err);
            throw new WTException(t);
        } finally {
            // Runs after the return or a throw, so the exit line always follows the entry line
            // when debug is on.
            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("<== GetNullValue.calculate");
            }
        }  
    }
}
