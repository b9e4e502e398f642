package wt.query.specification;

import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * One term of a class search: a condition on the target class, or a logical operator or
 * parenthesis between conditions (OperatorSearchExp). QueryBuilder appends the terms in order.
 */
public interface SearchExpression {

    /** Appends this term to the where clause of the spec, on the class at classIndex. */
    void appendTo(QuerySpec spec, int classIndex) throws WTException;
}
