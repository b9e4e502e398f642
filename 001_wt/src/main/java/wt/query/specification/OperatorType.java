package wt.query.specification;

import java.io.Serializable;

/**
 * A comparison operator of a search expression, with its SQL form (see SearchCondition).
 */
public abstract class OperatorType implements Serializable {

    static final long serialVersionUID = 1;

    private final String sqlOperator;

    protected OperatorType(String sqlOperator) {
        this.sqlOperator = sqlOperator;
    }

    /** The operator as SearchCondition writes it, e.g. "=", "LIKE", "IS NULL". */
    public String getSQLOperator() {
        return sqlOperator;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only for the same concrete class and SQL form. A UnaryOperator and a NaryOperator
        // built from one SQL string differ.
        return obj != null && obj.getClass() == getClass() && ((OperatorType) obj).sqlOperator.equals(sqlOperator);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same SQL form gives the same hash.
        return sqlOperator.hashCode();
    }

    @Override
    public String toString() {
        return sqlOperator;
    }
}
