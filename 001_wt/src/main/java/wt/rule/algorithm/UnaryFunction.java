package wt.rule.algorithm;

import wt.util.WTException;

/**
 * An operation on one object.
 */
public interface UnaryFunction {

    /**
     * Failures of the operation are reported as WTException.
     */
    public Object execute(Object arg) throws WTException;
}
