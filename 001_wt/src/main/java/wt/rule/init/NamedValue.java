package wt.rule.init;

/**
 * A rule element declared under an id: an attribute value, an attribute constraint or a variable.
 */
public interface NamedValue {

    public String getId();

    /**
     * When a rule is applied to an object, an ignored attribute value is skipped.
     */
    public boolean isIgnore();

    public boolean isFinalAttr();
}
