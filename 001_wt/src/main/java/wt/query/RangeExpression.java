/*
 * Gives the right side of a BETWEEN condition from an AttributeRange. Both ends become constant
 * expressions, so the range refers to no FROM table and needs no validation or alias.
 */
package wt.query;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import wt.pds.BasicStatementBuilder;
import wt.util.WTException;

/**
 * The two ends of a range, for the right hand side of a BETWEEN condition: "start AND end".
 */
public class RangeExpression implements RelationalExpression, Serializable {

    static final long serialVersionUID = 1;

    private ColumnExpression start;
    private ColumnExpression end;

    public RangeExpression(AttributeRange range) {
        // Each end is wrapped as a constant, so both are fixed when the expression is built.
        start = ConstantExpression.newExpression(range.getStart());
        end = ConstantExpression.newExpression(range.getEnd());
    }

    /** @return the bind parameters of both ends, or null if there are none */
    public Object getBindParameter() throws WTException {
        // Capacity two, one for each end.
        Vector parameters = new Vector(2);
        BasicStatementBuilder.appendBindParameter(start.getBindParameter(), parameters);
        BasicStatementBuilder.appendBindParameter(end.getBindParameter(), parameters);
        // Null rather than an empty vector when neither end added a parameter.
        return parameters.isEmpty() ? null : parameters;
    }

    public int getFromCount() {
        return 0;
    }

    public int validate(TableExpression[] tables, int position) throws QueryException {
        return 0;
    }

    public int setFromAlias(String[] aliases, int position) {
        return 0;
    }

    public String getExpression(boolean useBind, Vector tables, Vector aliases, boolean outerJoin) throws QueryException {
        // Both ends are rendered without outer join and joined by " AND ", ready to follow
        // BETWEEN.
        return start.getExpression(useBind, tables, aliases, false) + " AND " + end.getExpression(useBind, tables, aliases, false);
    }

    public List getClassAttributes() {
        return null;
    }

    @Override
    public String toString() {
        return start + " AND " + end;
    }
}
