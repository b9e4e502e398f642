package wt.query;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Identifies a join between two tables of a FROM clause by their positions. The pair is
 * unordered: {1,0} equals {0,1}. A second position of -1 stands for a condition on one table
 * only (an outer non-join condition). The outer join from index, when set, names the table on
 * the outer side.
 */
public class JoinIndex implements Serializable, Cloneable {

    static final long serialVersionUID = 1;

    private int[] fromIndicies;
    private int outerJoinFromIndex = -1;

    public JoinIndex() {
    }

    public JoinIndex(int[] fromIndicies) {
        setFromIndicies(fromIndicies);
    }

    public int[] getFromIndicies() {
        // The held array is returned as is. Changing its entries changes equals and hashCode.
        return fromIndicies;
    }

    public void setFromIndicies(int[] fromIndicies) {
        // The array is copied, so a later change to the caller's array does not alter this index.
        this.fromIndicies = (fromIndicies == null) ? null : fromIndicies.clone();
    }

    public int getOuterJoinFromIndex() {
        return outerJoinFromIndex;
    }

    public void setOuterJoinFromIndex(int outerJoinFromIndex) {
        this.outerJoinFromIndex = outerJoinFromIndex;
    }

    /**
     * @return true if this index stands for a condition on a single table
     */
    public boolean isOuterNonJoin() {
        // Only the second position as given is checked, not the sorted pair.
        return fromIndicies != null && fromIndicies.length > 1 && fromIndicies[1] == -1;
    }

    private int[] sorted() {
        if (fromIndicies == null) {
            return null;
        }
        // A copy is sorted, so the order held, with a -1 in second place, stays as given.
        int[] s = fromIndicies.clone();
        Arrays.sort(s);
        return s;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JoinIndex)) {
            return false;
        }
        // The outer join from index is not compared, so two indexes that differ only in it are
        // equal. Two null arrays are equal.
        return Arrays.equals(sorted(), ((JoinIndex) obj).sorted());
    }

    @Override
    public int hashCode() {
        // The hash is taken over the sorted positions, matching equals, so {1,0} and {0,1} hash
        // alike.
        return Arrays.hashCode(sorted());
    }

    @Override
    public Object clone() {
        try {
            JoinIndex clone = (JoinIndex) super.clone();
            // The array is copied, so the clone's positions are independent of this one's.
            clone.fromIndicies = (fromIndicies == null) ? null : fromIndicies.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public String toString() {
        return "JoinIndex" + Arrays.toString(fromIndicies) + (outerJoinFromIndex == -1 ? "" : "(outer " + outerJoinFromIndex + ")");
    }
}
