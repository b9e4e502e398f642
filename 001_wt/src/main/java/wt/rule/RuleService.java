package wt.rule;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Finds the rule that applies to an object in a container, and applies it.
 */
@RemoteInterface
public interface RuleService {

    public Rule getRule(Object targetObject, RuleType ruleType, WTContainerRef wtcRef) throws WTException;

    public Object applyRule(Object targetObject, Rule rule, WTContainerRef wtcRef) throws WTException, WTPropertyVetoException;
}
