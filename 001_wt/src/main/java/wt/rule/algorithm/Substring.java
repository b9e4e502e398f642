/*
 * Rule algorithm that returns part of a source string, given a start index and an optional end
 * index. Each index may be an Integer or a numeric String. The calculate method first checks the
 * argument count and types, then parses the indices and clamps them into range, and finally calls
 * String.substring.
 */
package wt.rule.algorithm;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

public final class Substring implements RuleAlgorithm {

    //~ Static fields/initializers ----------------------------------------------------------------

    private static final String RULE_RESOURCE = "wt.rule.ruleResource";
    private static final String CLASSNAME = Substring.class.getName();
    private static final Logger logger = LogR.getLogger( CLASSNAME );

    //~ Methods -----------------------------------------------------------------------------------

    public Object calculate(Object[] oaParam, WTContainerRef wtcrRef)
        throws WTException {

        // Two arguments mean source and start, and three add an end index. Any other count fails,
        // with the expected and actual counts passed as message parameters.
        int numArgs = oaParam.length;
        if ((numArgs != 2) && (numArgs != 3)) {
            Object[] oaErrorParams = new Object[] {"2 or 3", String.valueOf(numArgs)};
            throw new InvalidAlgorithmArgumentException(
                    RULE_RESOURCE, "400", oaErrorParams);
        }
        else if (oaParam[0] == null) {
        	if (logger.isDebugEnabled()){
               logger.debug("calculate: the source string is null");
            }
            return "";
        }
        else if (!(oaParam[0] instanceof String)) {
            Object[] oaErrorParams = new Object[] {
                    oaParam[0].getClass().getName(), "0", "java.lang.String"};
            throw new InvalidAlgorithmArgumentException(
                    RULE_RESOURCE, "401", oaErrorParams);
        }
        else if ((!((oaParam[1] instanceof String) || (oaParam[1] instanceof Integer)))) {
            Object[] oaErrorParams = new Object[] {
                    oaParam[1].getClass().getName(), "1", "java.lang.String"};
            throw new InvalidAlgorithmArgumentException(
                    RULE_RESOURCE, "401", oaErrorParams);
        }
        else if ((numArgs == 3) && !((oaParam[2] instanceof String) || (oaParam[2] instanceof Integer))) {
            Object[] oaErrorParams = new Object[] {
                    oaParam[2].getClass().getName(), "2", "java.lang.String or a java.lang.Integer"};
            throw new InvalidAlgorithmArgumentException(
                    RULE_RESOURCE, "401", oaErrorParams);
        }

        String sourceString = (String) oaParam[0];
        // The value -1 marks an index that was not given. With two arguments endIndex stays -1 and
        // later becomes the source length.
        int startIndex = -1;
        int endIndex = -1;

        if (oaParam[1] instanceof String) {
            try {
                // A String index is parsed as a decimal int. Text such as "x" is reported as an
                // invalid argument, with its position and value as parameters.
                startIndex = Integer.parseInt((String)oaParam[1]);
            }
            catch (NumberFormatException nfe) {
                Object[] oaErrorParams = new Object[] {"2", oaParam[1]};
                throw new InvalidAlgorithmArgumentException(
                            nfe, RULE_RESOURCE, "403", oaErrorParams);
            }
        }
        else {
            startIndex = (Integer) oaParam[1];
        }

        if (numArgs == 3) {
            if (oaParam[2] instanceof String) {
                try {
                    endIndex = Integer.parseInt((String)oaParam[2]);
                }
                catch (NumberFormatException nfe) {
                    Object[] oaErrorParams = new Object[] {"3", oaParam[2]};
                    throw new InvalidAlgorithmArgumentException(
                                nfe, RULE_RESOURCE, "403", oaErrorParams);

                }
            }
            else {
                endIndex = (Integer) oaParam[2];
            }
        }
        // A negative start is treated as 0.
        if (startIndex < 0) {
            startIndex = 0;
        }

        int sourceStringLength = sourceString.length();
        // A missing, negative or too-large end becomes the source length. For example, source
        // "abcdef" with start 2 and end 99 gives "cdef", and start -3 with no end gives "abcdef".
        if ((endIndex < 0) || (endIndex > sourceStringLength)) {
            endIndex = sourceStringLength;
        }

        // A start greater than the end or than the length is not adjusted. String.substring then
        // throws StringIndexOutOfBoundsException, as with "abc" and start 5.
        return sourceString.substring(startIndex, endIndex);
    }
}
