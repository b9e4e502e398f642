package wt.query;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Set operator joining the components of a compound query. There is one instance per operator,
 * also after deserialization. toString gives the SQL text with a blank on each side; datastores
 * that spell an operator otherwise map it in their DML generator.
 */
public final class SetOperator implements Serializable {

    static final long serialVersionUID = 1;

    public static final SetOperator UNION = new SetOperator("UNION");
    public static final SetOperator UNION_ALL = new SetOperator("UNION ALL");
    public static final SetOperator INTERSECT = new SetOperator("INTERSECT");
    public static final SetOperator MINUS = new SetOperator("MINUS");

    /**
     * This array is the lookup table for toSetOperator. An operator left out here cannot be found
     * by name or deserialized.
     */
    private static final SetOperator[] VALUES = { UNION, UNION_ALL, INTERSECT, MINUS };

    private final String value;

    private SetOperator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static SetOperator[] getSetOperatorSet() {
        // Returns a copy, so callers cannot change the shared array.
        return VALUES.clone();
    }

    public static SetOperator toSetOperator(String value) {
        for (SetOperator op : VALUES) {
            // Matching ignores case, so "union all" gives UNION_ALL. Null or unknown text ends in
            // IllegalArgumentException.
            if (op.value.equalsIgnoreCase(value)) {
                return op;
            }
        }
        throw new IllegalArgumentException(value);
    }

    /**
     * Swaps a deserialized copy for the shared constant, so == comparisons keep working.
     */
    private Object readResolve() throws ObjectStreamException {
        return toSetOperator(value);
    }

    @Override
    public String toString() {
        return " " + value + " ";
    }
}
