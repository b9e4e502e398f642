/*
 * Rule algorithm that checks whether the text of the first argument matches, in full, the regular
 * expression given as the second argument, returning a Boolean. The calculate method requires
 * exactly two arguments and treats a null value as no match. It then requires the pattern to be a
 * String, compiles it with java.util.regex and answers with Matcher.matches.
 */
package wt.rule.algorithm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This algorithm compares two string objects represented by a regular expression. 
 * 
 * The arguments calculated by the ruleset are expected to be initialized with strings, but
 * if they are not strings an object's toString() is called to compare both values as strings.
 */
public final class StringRegExEqualsTest implements RuleAlgorithm {
    protected static final String CLASSNAME = StringRegExEqualsTest.class.getName();
    private static final Logger logger;
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";
    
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
            logger.debug("==> StringRegExEqualsTest.calculate");
            logger.debug("  arg length: " + (args == null ? "null" : Integer.toString(args.length)));
        }

        // Any count other than two is rejected before either argument is read.
        if (args.length != 2) {
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE, "320", null); 
        }

        // This check comes before the pattern check, so a null value paired with a non-String
        // pattern still gives false and not an exception.
        if (args[0] == null)
        {
          if (logger.isDebugEnabled()) 
          {
            logger.debug("args[0] is null, returning false for no matches");
          }
          return false;
        }

        String v = args[0].toString();
        if (logger.isDebugEnabled()) {
            logger.debug("  args[0]: " + args[0]);
            logger.debug("  Force args[0] using toString() first before comparison! \n");
            logger.debug("  args[0] string value: " + v);
        }
        // The pattern must really be a String instance, and a null pattern also fails this
        // instanceof test and raises the exception.
        if (!(args[1] instanceof String))
        {
          throw new InvalidAlgorithmArgumentException(RULE_RESOURCE, "360", null); 
        }
        try {
          if (logger.isDebugEnabled()) {
              logger.debug("args[1] is a String, it is : " + args[1]);
                  }
                  // The expression is compiled on every call. An invalid expression raises the
                  // unchecked PatternSyntaxException, which passes out of the method.
                  Pattern pat = Pattern.compile(args[1].toString());
                  if (logger.isDebugEnabled()) {
                logger.debug("The Pattern is:" + pat);
                }
                Matcher mat = pat.matcher(v);
                if(logger.isDebugEnabled()) {
              logger.debug("The Matcher is:" + mat);
              logger.debug("The Matcher's matches() is true, if and only if \n");
              logger.debug("The entire inupt sequence(args[0]) matches this matcher's pattern(args[1]) \n");
              logger.debug("The Matcher's matches() result is true/false = " + mat.matches());
                }
                // The whole value must match the pattern. With pattern "ab.*", the value "abc"
                // gives true but "xabc" gives false. Matching is case-sensitive unless the
                // expression sets a flag.
                return mat.matches();
        }
        finally {
            if (logger.isDebugEnabled()) {
                logger.debug("<== StringRegExEqualsTest.calculate");
            }
        }
    }
}
