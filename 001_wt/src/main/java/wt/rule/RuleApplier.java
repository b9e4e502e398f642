package wt.rule;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Applies a rule of one type to an object; registered per rule type in the application context.
 */
public interface RuleApplier {

    /**
     * Applies the rule it is given; choosing the rule is the selector's task.
     */
    public Object applyRule(Object targetObject, Rule rule, WTContainerRef wtcRef) throws WTException, WTPropertyVetoException;
}
