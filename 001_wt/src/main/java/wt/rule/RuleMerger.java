package wt.rule;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Merges several rules of one type into one.
 */
public interface RuleMerger {

    /**
     * Expects all the rules to be of the one type this merger serves.
     */
    public Rule mergeRules(Rule[] rules) throws WTException, WTPropertyVetoException;
}
