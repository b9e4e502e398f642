/*
 * Remote service interface over the parsing and evaluation of initialization rules; its methods
 * match those of InitRuleEvaluator, plus parsing and lookup by id.
 */
package wt.rule.init;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.rule.Rule;
import wt.util.WTException;

/**
 * Parses initialization rules and evaluates their values for an object in a container.
 */
@RemoteInterface
public interface InitRuleEvalService {

    public AttributeValues getAttributeValues(Rule rule) throws WTException;

    public Object getValue(String id, Object context, WTContainerRef container) throws WTException;

    public Object getValue(AlgoValue aValue, Object context, WTContainerRef container) throws WTException;

    public Object[] getArgs(AlgoValue aValue, Object context, WTContainerRef container)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException, WTException;

    /**
     * Takes no container: an attribute reference is read from the context object alone.
     */
    public Object getValue(Attr attr, Object context) throws WTException;
}
