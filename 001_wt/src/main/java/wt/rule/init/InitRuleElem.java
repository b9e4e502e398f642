package wt.rule.init;

/**
 * An element of a parsed initialization rule.
 */
public interface InitRuleElem {

    /**
     * The type of object the rule applies to, or null when not known.
     */
    public String getObjType();
}
