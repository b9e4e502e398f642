/*
 * Builds the where clause that links the table at the source from index to the table at the target
 * from index through the source's reference attribute and, when SQL99 outer join syntax is
 * enabled, the join index that marks the outer side. Both indices are positions in the same table
 * vector that getExpression receives. The outer join flags are read each time getExpression or
 * getJoinIndex is called, so they must be set before those calls.
 */
package wt.pds;

import java.io.Serializable;
import java.util.Vector;

import wt.pom.DBProperties;
import wt.query.JoinIndex;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Joins a source table to a target table through a reference of the source: the id of the
 * reference equals the id of the target object.
 */
public class ReferenceJoinCondition implements JoinCondition, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TARGET_ID = "thePersistInfo.theObjectIdentifier.id";

    private final int sourceFromIndex;
    private final int targetFromIndex;
    private final String referenceName;
    private boolean sourceOuterJoin;
    private boolean targetOuterJoin;

    public ReferenceJoinCondition(int sourceFromIndex, int targetFromIndex, String referenceName) {
        this.sourceFromIndex = sourceFromIndex;
        this.targetFromIndex = targetFromIndex;
        this.referenceName = referenceName;
    }

    public int getSourceFromIndex() {
        return sourceFromIndex;
    }

    public int getTargetFromIndex() {
        return targetFromIndex;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setSourceOuterJoin(boolean sourceOuterJoin) {
        this.sourceOuterJoin = sourceOuterJoin;
    }

    public void setTargetOuterJoin(boolean targetOuterJoin) {
        this.targetOuterJoin = targetOuterJoin;
    }

    /** @return {source index, target index}, -1 for a side that is not outer joined */
    public int[] getOuterJoinFromIndicies() {
        // With source index 2 outer joined and target index 5 not, this returns {2, -1}.
        return new int[] { sourceOuterJoin ? sourceFromIndex : -1, targetOuterJoin ? targetFromIndex : -1 };
    }

    public WhereExpression getExpression(Vector<TableExpression> tables) throws WTException {
        Class sourceClass = tables.elementAt(sourceFromIndex).getTableClass();
        Class targetClass = tables.elementAt(targetFromIndex).getTableClass();
        // Compares the key id of the source's reference with the target's own object id, taking
        // each table's class from its position in the vector.
        SearchCondition where = new SearchCondition(sourceClass, referenceName + ".key.id", targetClass, TARGET_ID);
        where.setFromIndicies(new int[] { sourceFromIndex, targetFromIndex }, 0);
        // Without either flag the condition stays an inner join; if both flags are set, the target
        // flag wins and 2 is passed, while the source flag alone gives 1.
        if (sourceOuterJoin || targetOuterJoin) {
            try {
                where.setOuterJoin(targetOuterJoin ? 2 : 1);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
        return where;
    }

    public JoinIndex getJoinIndex(int fromCount) {
        // Returns null unless SQL99 outer join syntax is enabled and at least one side is outer
        // joined.
        if (!DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX || !(sourceOuterJoin || targetOuterJoin)) {
            return null;
        }
        JoinIndex index = new JoinIndex(new int[] { sourceFromIndex, targetFromIndex });
        // If both flags are set, the source index is recorded here, whereas getExpression lets the
        // target flag decide.
        index.setOuterJoinFromIndex(sourceOuterJoin ? sourceFromIndex : targetFromIndex);
        return index;
    }
}
