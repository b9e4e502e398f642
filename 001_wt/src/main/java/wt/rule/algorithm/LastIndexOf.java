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
 * <li>optional: the index to start looking backward for the substring from. Should be an Integer or a String containing an Integer</li>
 * </ol>
 */

public final class LastIndexOf implements RuleAlgorithm {

    /** Default rule resource containing the messages */
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";

    /**
     * Creates an LastIndexOf object
     */
    public LastIndexOf() {
        super();
    }

    /**
     * Calls the lastIndexOf method on the first parameter
     *
     * @param  input  this is an array of objects.  Their length needs to be 2 or 3.
     * @param    container 
     * @return the index as an Integer, -1 if not found
     * @exception   WTException thrown if there are not two or three values, if any of them has the wrong type,
     *              or if the start index cannot be parsed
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
            // A null element makes getClass throw a NullPointerException while the message is
            // built.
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
                Object[] args = { "2", "java.lang.String or a java.lang.Integer", input[2].getClass().getName() };
                throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                        "401", args);
            }
        }

        String input0 = (String) input[0];
        int idx = -1;

        if ( inputSize == 2 ) {
            idx = input0.lastIndexOf((String)input[1]);
        } else {
            int fromIdx = 0;
            if ( input[2] instanceof String ) {
                try {
                    fromIdx = Integer.parseInt((String)input[2]);
                    int length = input0.length();
                    // For a String index a negative start returns -1 at once, and a start past the
                    // end is clamped to the length; "9" on "abc" searches from 3.
                    if (fromIdx < 0) return Integer.valueOf(idx);
                    if (fromIdx > length) fromIdx = length;
                    idx = input0.lastIndexOf((String)input[1], fromIdx);
                } catch (NumberFormatException nfe){
                    Object[] args = { "3", input[2] };
                    throw new InvalidAlgorithmArgumentException(nfe, RULE_RESOURCE,
                            "403", args);
                }
            } else {
                // Integer starts go straight to String.lastIndexOf, which returns -1 for negatives
                // and treats values past the end as the end.
                fromIdx = ((Integer)input[2]).intValue();
                idx = input0.lastIndexOf((String)input[1], fromIdx);
            }
        }

        return Integer.valueOf(idx);
    }
}
