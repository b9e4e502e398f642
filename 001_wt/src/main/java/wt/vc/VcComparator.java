/*
 * Sorts Iterated objects by comparing version sort ids as plain strings when both are Versioned
 * and the ids differ, and otherwise by asking their iteration series which is lower. Descending
 * reuses the same logic by swapping the arguments.
 */
package wt.vc;

import java.io.Serializable;
import java.util.Comparator;

import wt.series.Series;
import wt.util.WTRuntimeException;

/**
 * Orders iterations oldest first: by the sort id of their version label, then by their iteration
 * label. The nested Descending comparator orders them newest first.
 */
public class VcComparator implements Comparator, Serializable {
    static final long serialVersionUID = 1;

    public int compare(Object first, Object second) {
        Iterated a = (Iterated) first;
        Iterated b = (Iterated) second;
        if (a instanceof Versioned && b instanceof Versioned) {
            String sortA = sortIdOf((Versioned) a);
            String sortB = sortIdOf((Versioned) b);
            // A null or equal sort id is not decisive and falls through to the iteration labels.
            // Two iterations of one version, for example, share a sort id and are ordered by
            // iteration alone.
            if (sortA != null && sortB != null && !sortA.equals(sortB)) {
                return sortA.compareTo(sortB);
            }
        }
        try {
            Series iterationA = a.getIterationInfo().getIdentifier().getSeries();
            Series iterationB = b.getIterationInfo().getIdentifier().getSeries();
            if (iterationA.lessThan(iterationB)) {
                return -1;
            }
            // Series that are neither less nor greater than each other, as two labels both 3, give
            // 0.
            return iterationA.greaterThan(iterationB) ? 1 : 0;
        } catch (VersionControlException e) {
            // compare can not throw a checked exception, so a failed series rebuild is rethrown
            // unchecked.
            throw new WTRuntimeException(e);
        }
    }

    private static String sortIdOf(Versioned versioned) {
        VersionIdentifier identifier = versioned.getVersionIdentifier();
        return (identifier == null) ? null : identifier.getVersionSortId();
    }

    /**
     * Orders iterations newest first.
     */
    public static class Descending extends VcComparator {
        static final long serialVersionUID = 1;

        public int compare(Object first, Object second) {
            return super.compare(second, first);
        }
    }
}
