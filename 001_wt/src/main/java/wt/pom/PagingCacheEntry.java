package wt.pom;

import wt.query.PagingSessionSpec;

/**
 * What the paging session cache keeps for a session: the spec that fetches its pages and the
 * fetch information of the snapshot query.
 */
public class PagingCacheEntry {

    private final PagingSessionSpec pagingSpec;
    private final Object fetchInfo;

    /**
     * Both fields are set once here and never changed.
     */
    public PagingCacheEntry(PagingSessionSpec pagingSpec, Object fetchInfo) {
        this.pagingSpec = pagingSpec;
        this.fetchInfo = fetchInfo;
    }

    public PagingSessionSpec getPagingSpec() {
        return pagingSpec;
    }

    public Object getFetchInfo() {
        return fetchInfo;
    }
}
