package wt.query.specification;

import wt.query.SearchCondition;

/**
 * An operator that compares an attribute with two values (a range).
 */
public class BinaryOperator extends OperatorType {

    static final long serialVersionUID = 1;

    /**
     * Shared instances, each wrapping the SearchCondition operator string handed to OperatorType.
     */
    public static final BinaryOperator BETWEEN = new BinaryOperator(SearchCondition.BETWEEN);
    public static final BinaryOperator NOT_BETWEEN = new BinaryOperator(SearchCondition.NOT_BETWEEN);

    /**
     * Protected, so new binary operators come only from subclasses.
     */
    protected BinaryOperator(String sqlOperator) {
        super(sqlOperator);
    }
}
