/*
 * Rule algorithm that reports whether two calculated rule arguments are equal as text, returning a
 * Boolean. The calculate method requires exactly two arguments and settles the null cases
 * directly. Otherwise it converts both values with toString and compares them ignoring case. The
 * logger is created once in the static block, and the class fails to load if that step throws.
 */
package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This algorithm compares two string objects to see if they are the same. 
 * 
 * The arguments calculated by the ruleset are expected to be initialized with strings, but
 * if they are not strings an object's toString() is called to compare both values as strings.
 */
public final class StringEqualsTest implements RuleAlgorithm {
    protected static final String CLASSNAME = StringEqualsTest.class.getName();
    private static final Logger logger;
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";
    
    static {
        // A failure to get the logger is printed and rethrown as ExceptionInInitializerError, so
        // the class never loads with a null logger.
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
            logger.debug("==> StringEqualsTest.calculate");
            logger.debug("  arg length: " + (args == null ? "null" : Integer.toString(args.length)));
        }

        // Any other count, such as one or three arguments, is rejected before any argument is
        // read.
        if (args.length != 2) {
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE, "320", null); 
        }

        // Two nulls count as equal and give true, while exactly one null gives false. toString is
        // therefore only ever called on non-null values.
        if (args[0] == null)
        {
          if (args[1] != null) 
          {
            if (logger.isDebugEnabled()) 
            {
              logger.debug("====args[0] is null and args[1] NOT null return false directly====");
            }
            return false;
          }
          else 
          {
              if (logger.isDebugEnabled()) 
              {
                logger.debug("====args[0] and args[1] both null return true directly====");
              }
              return true;
          }
        }
        else 
        {
          if (args[1] == null) {
            if (logger.isDebugEnabled()) {
              logger.debug("====args[0] is NOT null and args[1] is null return false directly====");
            }
            return false;
          }
        }

        String v1 = args[0].toString();
        String v2 = args[1].toString();
        if (logger.isDebugEnabled()) {
            logger.debug("  args[0]: " + args[0]);
            logger.debug("  args[1]: " + args[1]);
            logger.debug("  args[0] string value: " + v1);
            logger.debug("  args[1] string value:  " + v2);
        }
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Force everything using toString() first, then compare the two string using \u003D\u003D, and return the result!");
            }
            // Case is ignored, so "ABC" and "abc" give true, and the boolean is autoboxed to
            // Boolean. The finally block logs the exit whether the method returns or throws.
            return v1.equalsIgnoreCase(v2);
        }
        finally {
            if (logger.isDebugEnabled()) {
                logger.debug("<== StringEqualsTest.calculate");
            }
        }
    }
}
