package wt.pds;

import java.util.Vector;

import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * A condition of a query that depends on the tables each sub-query reads: it gives the where
 * expression for the tables of one sub-query (null, or a false expression, when the sub-query can
 * find nothing).
 */
public interface WhereCondition {

    /** @return the from clause indices of the tables that are outer joined, or null */
    int[] getOuterJoinFromIndicies();

    /** @return the expression for the tables of a sub-query */
    WhereExpression getExpression(Vector<TableExpression> tableExpressions) throws WTException;
}
