package wt.query.specification;

/**
 * A value criteria of one value.
 */
public interface UnaryValue extends AttributeValueCriteria {

    /**
     * The single value of the criteria; SimpleValue holds a plain one.
     */
    Object getValue();

    void setValue(Object value);
}
