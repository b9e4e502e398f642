package wt.query;

/**
 * The GROUP BY clause of a query.
 */
public class GroupByClause extends ColumnListClause {

    static final long serialVersionUID = 1;

    public void append(ColumnExpression column, int[] fromIndicies, FromClause fromClause) throws QueryException {
        // Only a column is taken here. Unlike OrderByClause.append, there is no direction and no
        // locale.
        appendColumn(column, fromIndicies, fromClause);
    }
}
