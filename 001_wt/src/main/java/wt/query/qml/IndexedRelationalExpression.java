package wt.query.qml;

import wt.query.RelationalExpression;

/**
 * A relational expression built from a QML element, with the from indices of the query that it
 * refers to (none for a constant or a correlated column).
 */
public class IndexedRelationalExpression {

    private final RelationalExpression expression;
    /**
     * Null for an expression that refers to no from index. The array is kept as given.
     */
    private final int[] indicies;

    public IndexedRelationalExpression(RelationalExpression expression) {
        this(expression, (int[]) null);
    }

    public IndexedRelationalExpression(RelationalExpression expression, int index) {
        this(expression, new int[] { index });
    }

    public IndexedRelationalExpression(RelationalExpression expression, int[] indicies) {
        this.expression = expression;
        this.indicies = indicies;
    }

    public RelationalExpression getExpression() {
        return expression;
    }

    public int[] getIndicies() {
        return indicies;
    }

    /** The first from index; -1 when there is none. */
    public int getIndex() {
        // Both null and an empty array answer -1. Only the first index is given here, so a
        // multi-index expression needs getIndicies.
        return (indicies == null || indicies.length == 0) ? -1 : indicies[0];
    }
}
