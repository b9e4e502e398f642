package wt.rule;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * Selects the rule of a type that applies to an object in a container.
 */
public interface RuleSelector {

    /**
     * Returns the rule of the given type that applies to the object in that container.
     */
    public Rule getRule(Object targetObject, RuleType ruleType, WTContainerRef wtcRef) throws WTException;
}
