package wt.pds;

import wt.util.WTException;

/**
 * Writes the values of an IN list so that the statement does not change with their number: the
 * values are bound as one array parameter (or loaded into a temporary table) instead of one
 * parameter each.
 */
public interface ArrayBindOptimizationProcessor {

    /** The kind of the values. */
    enum Type {
        /**
         * A call gives one kind for all of its values, so a list of mixed kinds cannot be bound as
         * one array.
         */
        STRING, NUMBER, TIMESTAMP
    }

    /** @return the SQL that stands for the values in the IN list */
    String getExpression(Object[] values, Type type, QueryContext context) throws WTException;

    /** @return the bind parameter that carries the values, or null if they are not bound */
    Object getBindParameter(Object[] values, Type type) throws WTException;
}
