package wt.rule.algorithm;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * One algorithm a rule can name: computes a value from its arguments in a container.
 */
public interface RuleAlgorithm {

    /**
     * RuleAlgorithmHelper shares one instance across calls, so implementations must keep no
     * per-call state.
     */
    public Object calculate(Object[] args, WTContainerRef containerRef) throws WTException;
}
