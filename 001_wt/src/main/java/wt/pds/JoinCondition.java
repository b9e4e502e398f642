package wt.pds;

import wt.query.JoinIndex;

/**
 * A condition that joins tables of the from clause of a statement.
 */
public interface JoinCondition extends WhereCondition {

    /**
     * @param fromCount the number of tables in the from clause
     * @return the indices of the tables joined, or null if the condition joins none of them
     */
    JoinIndex getJoinIndex(int fromCount);
}
