package wt.query.specification;

import wt.query.SearchCondition;

/**
 * An operator that compares an attribute with a list of values.
 */
public class NaryOperator extends OperatorType {

    static final long serialVersionUID = 1;

    /**
     * Equals any NaryOperator built from the same SQL form, since OperatorType.equals compares
     * class and SQL form.
     */
    public static final NaryOperator IN = new NaryOperator(SearchCondition.IN);
    public static final NaryOperator NOT_IN = new NaryOperator(SearchCondition.NOT_IN);

    protected NaryOperator(String sqlOperator) {
        super(sqlOperator);
    }
}
