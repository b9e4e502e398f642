/*
 * A search expression whose appendTo looks up the class at classIndex and appends an IS_TRUE
 * condition on its iterationInfo.latest attribute.
 */
package wt.query.specification;

import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Keeps only the latest iterations of an iterated target class.
 */
public class LatestIterationExp implements SearchExpression, java.io.Serializable {

    static final long serialVersionUID = 1;

    @Override
    public void appendTo(QuerySpec spec, int classIndex) throws WTException {
        Class target = spec.getClassAt(classIndex);
        // The condition is bound to classIndex alone, so in a query with several classes only that
        // one class is filtered.
        spec.appendWhere(new SearchCondition(target, "iterationInfo.latest", SearchCondition.IS_TRUE), new int[] { classIndex });
    }
}
