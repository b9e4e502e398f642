package wt.rule.algorithm;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * This class is a custom implementation of the RuleAlgorithm interface.
 * This class can be used with the "call algorithm" style rule.
 * <br>
 * It takes two or three parameters:
 * <ol>
 * <li>the input string</li>
 * <li>the substring to look for in the input string</li>
 * <li>optional: the index to start looking for the substring from. Should be an Integer or a String containing an Integer</li>
 * </ol>
 */
public final class IndexOf implements RuleAlgorithm {
    /** Default rule resource containing the messages */
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";

    /**
     * Creates an IndexOf object
     */
    public IndexOf() {
        super();
    }

    /**
     * Calls the indexOf method on the 1st parameter
     *
     * @param  input  this is an array of objects.  There have two or three values,
     *                the first two are Strings and the optional third is a String
     *                or an Integer holding the start index.
     * @return the index as an Integer, -1 if not found.
     * @exception   WTException  is thrown if the input array does not have two or three values,
     *              if any of the parameters has the wrong type, or if the start index cannot be parsed
     */
	@Override
    public Object calculate( Object[] input, WTContainerRef container ) throws WTException {
        // A null input array throws a NullPointerException here.
        int inputSize = input.length;

        if ( inputSize != 2 && inputSize != 3 ) {
            Object[] args = { "2 or 3", String.valueOf( inputSize ) };
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "400", args);
        }

        if ( !( input[0] instanceof String ) ) {
            // A null input[0] makes getClass throw a NullPointerException while the message is
            // built, so nulls never reach the "401" message.
            Object[] args = { "0", "java.lang.String", input[0].getClass().getName() };
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "401", args);
        }

        if ( !( input[1] instanceof String ) ) {
            Object[] args = { "1", "java.lang.String", input[1].getClass().getName() };
            throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                    "401", args);
        }

        if ( inputSize == 3 ) {
            if ( !( input[2] instanceof String ) && !( input[2] instanceof Integer ) ) {
                Object[] args = { "2", "java.lang.String", input[2].getClass().getName() };
                throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                        "401", args);
            }
        }

        String input0 = (String)input[0];
        int idx = -1;

        if ( inputSize == 2 ) {
            idx = input0.indexOf((String)input[1]);
        } else {
            if ( input[2] instanceof String ) {
                int fromIdx = 0;
                try {
                    fromIdx = Integer.parseInt((String)input[2]);
                } catch (NumberFormatException nfe){
                    // The message gives the position 1-based ("3"), while the type messages above
                    // use 0-based positions.
                    Object[] args = { "3", input[2] };
                    throw new InvalidAlgorithmArgumentException(nfe, RULE_RESOURCE,
                            "403",  args );
                }
                // A negative String index is clamped to 0, and one past the end returns -1
                // directly; "10" on "abc" gives -1.
                if (fromIdx < 0) fromIdx = 0;
                if (fromIdx > input0.length()) {
                    return Integer.valueOf(idx);
                }
                idx = input0.indexOf((String)input[1], fromIdx);
            } else {
                // Integer start indexes are passed unclamped; String.indexOf itself treats
                // negatives as 0 and too-large values as not found.
                int fromIdx = ((Integer)input[2]).intValue();
                idx = input0.indexOf((String)input[1], fromIdx);
            }
        }

        return Integer.valueOf(idx);
    }
}
