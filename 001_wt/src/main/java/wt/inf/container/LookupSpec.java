package wt.inf.container;

import wt.query.QuerySpec;
import wt.util.WTPropertyVetoException;

/**
 * A query run through a container and, unless told otherwise, its parent containers: the first
 * container with matches gives the result.
 */
public class LookupSpec implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final QuerySpec querySpec;
    private final WTContainerRef container;
    /**
     * By default a lookup stops at the nearest container that has matches; set false to gather
     * matches from every container up the chain.
     */
    private boolean firstMatchOnly = true;
    private WTContainerRef endPoint;
    /**
     * True by default, but nothing is dropped while no override comparator is set, because
     * StandardWTContainerService.overridden then returns false.
     */
    private boolean filterOverrides = true;
    private java.util.Comparator overrideComparator;

    /**
     * Neither argument is checked; lookup clones the query and walks up from the container, so
     * both must be set before a lookup runs.
     */
    public LookupSpec(QuerySpec querySpec, WTContainerRef container) {
        this.querySpec = querySpec;
        this.container = container;
    }

    public QuerySpec getQuerySpec() {
        return querySpec;
    }

    public WTContainerRef getContainer() {
        return container;
    }

    /** Whether only the matches of the nearest container with matches are returned. */
    public boolean isFirstMatchOnly() {
        return firstMatchOnly;
    }

    /**
     * This and the other setters here never veto; the declared exception only keeps the signature.
     */
    public void setFirstMatchOnly(boolean firstMatchOnly) throws WTPropertyVetoException {
        this.firstMatchOnly = firstMatchOnly;
    }

    /** Whether filterable objects are returned even where their visibility would hide them. */
    private boolean overrideFilterableVisibility;

    public boolean isOverrideFilterableVisibility() {
        return overrideFilterableVisibility;
    }

    public void setOverrideFilterableVisibility(boolean overrideFilterableVisibility) throws WTPropertyVetoException {
        this.overrideFilterableVisibility = overrideFilterableVisibility;
    }

    /** The last container up the parent chain that the lookup visits (null: the top). */
    public WTContainerRef getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(WTContainerRef endPoint) throws WTPropertyVetoException {
        this.endPoint = endPoint;
    }

    /** Whether a match that an equal one (by the override comparator) in a nearer container overrides is dropped. */
    public boolean isFilterOverrides() {
        return filterOverrides;
    }

    public void setFilterOverrides(boolean filterOverrides) throws WTPropertyVetoException {
        this.filterOverrides = filterOverrides;
    }

    /** Tells two matches that override one another (compare gives 0). */
    public java.util.Comparator getOverrideComparator() {
        return overrideComparator;
    }

    /**
     * A comparator that gives 0 for a match and one already gathered drops the new match, which
     * may come from the same container or a nearer one.
     */
    public void setOverrideComparator(java.util.Comparator overrideComparator) throws WTPropertyVetoException {
        this.overrideComparator = overrideComparator;
    }
}
