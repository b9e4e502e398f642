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
    private boolean firstMatchOnly = true;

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

    public void setFirstMatchOnly(boolean firstMatchOnly) throws WTPropertyVetoException {
        this.firstMatchOnly = firstMatchOnly;
    }
}
