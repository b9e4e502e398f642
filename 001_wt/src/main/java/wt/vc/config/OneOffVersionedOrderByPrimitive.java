/*
 * Ranks iterations in SQL by their one-off version identifier, wrapped in LPAD so that string
 * labels compare by length before content. RelationalConfigSpecBridge adds this ordering for
 * OneOffVersioned classes and passes latestPreferred as descending, so the highest label comes
 * first. No state is kept, so serialization moves nothing.
 */
package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;import wt.util.WTException;
import wt.vc.OneOffVersioned;

/**
 * Orders iterations by their one-off version label.
 */
public class OneOffVersionedOrderByPrimitive implements OrderByPrimitive {

    private final static long serialVersionUID = 1l;

    /**
     * Public and without arguments, as Externalizable requires to rebuild an instance on read.
     */
    public OneOffVersionedOrderByPrimitive() {
    }

    public QuerySpec appendOrderBy(QuerySpec query, int classIndex, boolean descending) throws WTException {
        query.appendOrderBy(getOrderBy(descending), new int[] { classIndex });
        return query;
    }

    /**
     * Example: labels 9 and 10 become 59 blanks plus 9 and 58 blanks plus 10, so 9 sorts first.
     */
    public OrderBy getOrderBy(boolean descending) throws WTException {
        // left-padded to width 60 so that labels of different lengths sort as numbers do
        final ColumnExpression[] padded = new ColumnExpression[]
            { new ClassAttribute(OneOffVersioned.class, "oneOffVersionInfo.identifier.oneOffVersionId"), new ConstantExpression(Integer.valueOf(60)) };
        return new OrderBy(SQLFunction.newSQLFunction("LPAD", padded), descending);
    }

    // Externalizable methods: no state
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
    }
}
