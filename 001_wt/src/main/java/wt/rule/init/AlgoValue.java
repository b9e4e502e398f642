package wt.rule.init;

import java.util.List;

/**
 * A rule element computed by an algorithm from an ordered list of arguments. An argument is a
 * literal (usually a String), a nested Value, or a reference (Attr, VarRef).
 */
public interface AlgoValue extends InitRuleElem {

    public String getAlgorithm();

    public List<Object> getArgs();

    /**
     * The call order is the argument order. A nested Value or reference may get this element as
     * its parent.
     */
    public void addArg(Object arg);
}
