package wt.pds;

import java.io.Serializable;
import java.util.Vector;

import wt.fc.PageResults;
import wt.query.ClassAttribute;
import wt.query.JoinIndex;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * Joins a table of a paged query to the row of its paging table: the object id of the table
 * equals the id held in the paging table's column for that table's place in the row.
 */
public class PagingJoinCondition implements JoinCondition, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String OBJECT_ID = "thePersistInfo.theObjectIdentifier.id";

    private final int fromIndex;
    private final int oidPosition;
    private final int pagingFromIndex;

    /**
     * @param fromIndex        the from clause index of the table
     * @param oidPosition      the place of the table among the ids of a paging row
     * @param pagingFromIndex  the from clause index of the paging table
     */
    public PagingJoinCondition(int fromIndex, int oidPosition, int pagingFromIndex) {
        this.fromIndex = fromIndex;
        this.oidPosition = oidPosition;
        this.pagingFromIndex = pagingFromIndex;
    }

    /**
     * Null: this join is never outer, so rows without a matching paging row are left out.
     */
    public int[] getOuterJoinFromIndicies() {
        return null;
    }

    public WhereExpression getExpression(Vector<TableExpression> tables) throws WTException {
        // oidPosition picks the column of PageResults; it must lie within OID_NAMES or the lookup
        // throws ArrayIndexOutOfBoundsException.
        Class tableClass = tables.elementAt(fromIndex).getTableClass();
        return new SearchCondition(new ClassAttribute(tableClass, OBJECT_ID), SearchCondition.EQUAL,
                new ClassAttribute(PageResults.class, PageResults.OID_NAMES[oidPosition]), fromIndex, pagingFromIndex);
    }

    /**
     * No join index is given for any from count; fromCount is not used.
     */
    public JoinIndex getJoinIndex(int fromCount) {
        return null;
    }
}
