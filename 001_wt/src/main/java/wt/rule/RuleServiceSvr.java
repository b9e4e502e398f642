package wt.rule;

import wt.fc.Persistable;
import wt.rule.algorithm.UnaryFunction;

/**
 * Server-side part of the rule service.
 */
public interface RuleServiceSvr {

    /**
     * Queues an operation to run on the object once it has been stored.
     */
    public void addPostStoreTask(Persistable target, UnaryFunction operation);

    /**
     * Registers a cache to be told of changes to the rules of a type.
     */
    public void addCache(RuleCache cache, RuleType ruleType);
}
