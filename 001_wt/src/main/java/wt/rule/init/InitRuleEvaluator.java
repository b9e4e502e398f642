package wt.rule.init;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * Evaluates rule values; the implementation is named by the property wt.rule.init.evaluator.
 */
public interface InitRuleEvaluator {

    public Object getValue(AlgoValue aValue, Object context, WTContainerRef container) throws WTException;

    /**
     * Reflection failures are thrown as they are, for the caller to wrap.
     */
    public Object[] getArgs(AlgoValue aValue, Object context, WTContainerRef container)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException, WTException;

    public Object getValue(Attr attr, Object context) throws WTException;
}
