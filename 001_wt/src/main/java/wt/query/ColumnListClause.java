package wt.query;

import java.io.Serializable;
import java.util.Vector;

/**
 * Base of the clauses that list columns (GROUP BY, ORDER BY): each item is a column expression
 * bound to tables of the FROM clause by position.
 */
abstract class ColumnListClause implements Cloneable, Serializable {

    static final long serialVersionUID = 1;

    private Vector columns = new Vector();
    /**
     * This runs in step with columns: element i holds the FROM positions of column i, or null.
     * Both vectors always grow together.
     */
    private Vector fromIndicies = new Vector();

    public int getCount() {
        return columns.size();
    }

    public ColumnExpression getColumnExpression(int index) {
        return (ColumnExpression) columns.elementAt(index);
    }

    public int[] getFromIndicies(int index) {
        return (int[]) fromIndicies.elementAt(index);
    }

    /**
     * Adds the column for the tables at the given FROM clause positions: the column is validated
     * against those tables and takes their aliases. With no FROM clause or positions the column
     * is added as it is.
     */
    protected void appendColumn(ColumnExpression column, int[] indicies, FromClause fromClause) throws QueryException {
        if (indicies != null && fromClause != null) {
            int count = indicies.length;
            TableExpression[] tables = new TableExpression[count];
            String[] aliases = new String[count];
            for (int i = 0; i < count; i++) {
                tables[i] = fromClause.getTableExpressionAt(indicies[i]);
                // An alias is looked up only where a table exists at that position. An empty
                // position gets a null alias.
                aliases[i] = (tables[i] == null) ? null : fromClause.getAliasAt(indicies[i]);
            }
            // Validation comes before the aliases are set. If either throws, the column is not
            // added, so the two vectors stay the same length.
            column.validate(tables, 0);
            column.setFromAlias(aliases, 0);
        }
        columns.addElement(column);
        fromIndicies.addElement(indicies);
    }

    /** Text of one item of the clause; by default the column's expression. */
    protected String getItemExpression(int index, boolean useBind, Vector tables, Vector aliases) throws QueryException {
        return getColumnExpression(index).getExpression(useBind, tables, aliases, false);
    }

    /**
     * The items are written as the select list writes its columns, with their constants in the
     * text: no bind values are gathered for these clauses, so they hold no bind markers.
     */
    public String getClause(FromClause fromClause, boolean useBind, Vector tables, Vector aliases) throws QueryException {
        // The FROM clause's tables and aliases are used only when the caller passes no tables.
        if (tables == null && fromClause != null) {
            tables = fromClause.getTableExpressions();
            aliases = fromClause.getAliases();
        }
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i < getCount(); i++) {
            if (i > 0) {
                clause.append(',');
            }
            // Always false: items are written with their constants inline, whatever useBind says.
            clause.append(getItemExpression(i, false, tables, aliases));
        }
        return clause.toString();
    }

    /**
     * @param selectBind whether bind markers may be used in the items of this clause
     */
    public String getClause(FromClause fromClause, boolean useBind, Vector tables, Vector aliases, boolean selectBind) throws QueryException {
        // Bind markers are asked for only when both flags allow them.
        return getClause(fromClause, useBind && selectBind, tables, aliases);
    }

    @Override
    public Object clone() {
        try {
            ColumnListClause clone = (ColumnListClause) super.clone();
            // The copy is shallow: the clone shares the column expressions with this clause.
            clone.columns = new Vector(columns);
            clone.fromIndicies = new Vector(fromIndicies.size());
            for (int i = 0; i < fromIndicies.size(); i++) {
                int[] indicies = getFromIndicies(i);
                // The position arrays are copied, so changing one clause's positions leaves the
                // other unchanged.
                clone.fromIndicies.addElement(indicies == null ? null : indicies.clone());
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < getCount(); i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(getColumnExpression(i));
        }
        return text.toString();
    }
}
