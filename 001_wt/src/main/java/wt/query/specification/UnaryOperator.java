/*
 * Operators that compare with a single value or with none, each built from the matching
 * SearchCondition string. OperatorType.equals compares the class and that string, so any two
 * UnaryOperator instances with the same string are equal.
 */
package wt.query.specification;

import wt.query.SearchCondition;

/**
 * An operator that compares an attribute with one value (or with none: IS NULL, IS NOT NULL).
 */
public class UnaryOperator extends OperatorType {

    static final long serialVersionUID = 1;

    public static final UnaryOperator EQUAL = new UnaryOperator(SearchCondition.EQUAL);
    public static final UnaryOperator NOT_EQUAL = new UnaryOperator(SearchCondition.NOT_EQUAL);
    public static final UnaryOperator GREATER = new UnaryOperator(SearchCondition.GREATER_THAN);
    public static final UnaryOperator GREATER_EQUAL = new UnaryOperator(SearchCondition.GREATER_THAN_OR_EQUAL);
    public static final UnaryOperator LESS = new UnaryOperator(SearchCondition.LESS_THAN);
    public static final UnaryOperator LESS_EQUAL = new UnaryOperator(SearchCondition.LESS_THAN_OR_EQUAL);
    public static final UnaryOperator LIKE = new UnaryOperator(SearchCondition.LIKE);
    public static final UnaryOperator NOT_LIKE = new UnaryOperator(SearchCondition.NOT_LIKE);
    /**
     * IS_NULL and IS_NOT_NULL take no value, and isNullTest checks for exactly these two.
     */
    public static final UnaryOperator IS_NULL = new UnaryOperator(SearchCondition.IS_NULL);
    public static final UnaryOperator IS_NOT_NULL = new UnaryOperator(SearchCondition.IS_NOT_NULL);

    /**
     * Being protected, the constructor lets only subclasses and code in this package create
     * further operators.
     */
    protected UnaryOperator(String sqlOperator) {
        super(sqlOperator);
    }

    /** Whether the operator takes no value. */
    public boolean isNullTest() {
        // Uses equals rather than ==, so a distinct instance with the same string, such as one
        // read back by deserialization, still tests true; an instance of a subclass does not,
        // because equals requires the same class.
        return this.equals(IS_NULL) || this.equals(IS_NOT_NULL);
    }
}
