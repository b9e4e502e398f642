package wt.pds;

import wt.fc.Persistable;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * Builds the join of a link to a class whose objects are not found by a plain reference (the
 * delegate knows which columns hold the key).
 */
public interface JoinDelegate {

    /**
     * @return the condition joining the parent table to the data table
     */
    WhereExpression buildWhereExpression(Class parentClass, Class dataClass, int parentIndex, int dataIndex,
            String parentAlias, String dataAlias, boolean outer, boolean right, String joinField) throws WTException;

    /**
     * @return the condition selecting the rows that join to the given object
     */
    WhereExpression buildWhereExpression(Class persistableClass, Persistable persistable, int index, boolean outer,
            String fieldName) throws WTException;

    /**
     * @return the condition selecting the rows that join to any of the given keys
     */
    WhereExpression buildArrayWhereExpression(Class persistableClass, Object value, int index, boolean outer,
            String fieldName) throws WTException;
}
