package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Check whether the first parameter of Object type in the args list is null or not.
 */
public final class IfNullTest implements RuleAlgorithm {
    
    /** Class full name for logging */
    protected static final String  CLASSNAME = IfNullTest.class.getName();
    /**  Logger instance for logging */
    private static final Logger LOGGER;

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
     * Creates an IfNullTest object
     */
    public IfNullTest() {
        super();
    }

    /**
     * @param  args  is an Object array; only the first element is checked
     * @param    wtcr 
     * @return   true if first argument is null, else false
     * @throws WTException when the first argument cannot be read.
     */
    @Override
    public Object calculate( Object[] args, WTContainerRef wtcr ) throws WTException {
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("==> IfNullTest.calculate");
        }
        
        try {
            // A null or empty args array raises an exception that the catch below wraps in a
            // WTException. Any elements after the first are ignored.
            if(args[0] == null){
                if( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("====first parameter is NULL, return true====");
                }
                return true;
            } else {
                if( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("====first parameter isn't NULL, return false====");
                }
                return false;
            }
        } catch ( Throwable t ){
            t.printStackTrace(System.err);
            throw new WTException(t);
        } finally {
            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("<== IfNullTest.calculate");
            }
        }  
    }
}
