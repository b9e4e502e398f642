package wt.query;

import java.io.Serializable;

/**
 * One item of an ORDER BY clause: a column expression and its direction.
 */
public class OrderBy implements Cloneable, Serializable {

    static final long serialVersionUID = 1;

    private ColumnExpression expression;
    private boolean descending;

    public OrderBy(ColumnExpression expression, boolean descending) {
        this.expression = expression;
        this.descending = descending;
    }

    public ColumnExpression getExpression() {
        return expression;
    }

    public boolean isDescending() {
        return descending;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public String toString() {
        return expression + (descending ? " DESC" : "");
    }
}
