package wt.epm.util;

import java.util.ArrayList;
import java.util.List;

import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * The common filters of iterations, and their chaining.
 */
public class EPMFilters {

    /** Drops working copies (of objects checked out). */
    public static final EPMFilter NO_WORKING = new EPMFilter() {
        public boolean accept(Object object) {
            // Objects that are not Workable are always kept.
            return !(object instanceof Workable) || !WorkInProgressHelper.isWorkingCopy((Workable) object);
        }
    };

    /** Keeps only latest iterations. */
    public static final EPMFilter LATEST = new EPMFilter() {
        public boolean accept(Object object) {
            // Objects that are not Iterated are always kept.
            return !(object instanceof Iterated) || ((Iterated) object).isLatestIteration();
        }
    };

    /** Keeps what every one of its filters keeps. */
    public static class MultiStageFilter implements EPMFilter {
        private final EPMFilter[] filters;

        public MultiStageFilter(EPMFilter[] filters) {
            this.filters = filters;
        }

        public boolean accept(Object object) throws WTException {
            for (EPMFilter filter : filters) {
                // Null entries are skipped, and the first rejection stops the check, so later
                // filters are not asked; an empty array keeps everything.
                if (filter != null && !filter.accept(object))
                    return false;
            }
            return true;
        }
    }

    /** The objects of the list that the filter keeps, in order. */
    public static List filter(List objects, EPMFilter filter) throws WTException {
        // A null filter keeps everything; the result is a new list and the input is left
        // unchanged.
        List kept = new ArrayList(objects.size());
        for (Object object : objects) {
            if (filter == null || filter.accept(object))
                kept.add(object);
        }
        return kept;
    }
}
