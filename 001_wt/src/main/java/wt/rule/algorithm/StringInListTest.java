/*
 * Rule algorithm that tests whether the first argument, taken as text, equals any of the remaining
 * arguments when case is ignored, returning a Boolean. The arguments after the first form the
 * list. Each one is converted with toString and compared in order, stopping at the first match.
 */
package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

public final class StringInListTest implements RuleAlgorithm {
    protected static final String CLASSNAME = StringInListTest.class.getName();
    private static final Logger logger;
    
    static {
        try {
            logger = LogR.getLogger( CLASSNAME );
        }
        catch(Throwable t) {
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    public Object calculate(Object[] args, WTContainerRef container)
    throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("==> StringInListTest.calculate");
            logger.debug("  arg length: " + (args == null ? "null" : Integer.toString(args.length)));
        }
        
        // A null value gives false without looking at the list.
        if (args[0] == null) {
            if (logger.isDebugEnabled()) {
           	  logger.debug("====args[0] is null return false directly====");
            }
            return false;
        }
        
        String v1 = args[0].toString();
        if (logger.isDebugEnabled()) {
            logger.debug("  args[0]: " + args[0]);
            logger.debug("  args[0] string value: " + v1);
        }
        try {
            boolean inlist = false;
            // The list starts at index 1, so with a single argument the loop never runs and false
            // is returned. For example, args {"b", "A", "B"} stops at i=2 with true.
            for (int i=1; i< args.length; i++) {
            	if (logger.isDebugEnabled()) {
            	   logger.debug("Using toString() first before any comparison!\n");
            	}
            	// A null list entry gives a null string value and never matches.
            	String v2 = args[i] == null ? null : args[i].toString();
                if (logger.isDebugEnabled()) {
                	logger.debug("args is i=" + i + " and args[i]:" + args[i]);
            	    logger.debug("args is i=" + i + " and args[i] string value is:" + v2);
            	}
                // The assignment keeps the latest comparison in inlist. After a break it holds
                // true, and after a full pass without a match it holds false.
                if (inlist = v1.equalsIgnoreCase(v2)) {
                	break;
                }
            }
            if (logger.isDebugEnabled()) {
              if(inlist)
                logger.debug("break");
              logger.debug("InList result:" + inlist);
            }
            return inlist;
        }
        finally {
            if (logger.isDebugEnabled()) {
                logger.debug("<== StringInListTest.calculate");
            }
        }
    }
}
