package wt.rule;

import wt.util.WTException;

/**
 * Checks the specification of a rule of one type before it is stored.
 */
public interface RuleValidator {

    /**
     * Reports a specification that fails the check by throwing WTException.
     */
    public void validateRule(Rule rule) throws WTException;
}
