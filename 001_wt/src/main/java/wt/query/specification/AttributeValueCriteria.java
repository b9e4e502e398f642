package wt.query.specification;

/**
 * The value side of an attribute search expression.
 */
public interface AttributeValueCriteria extends java.io.Serializable {
}
