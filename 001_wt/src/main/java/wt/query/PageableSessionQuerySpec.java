package wt.query;

import java.util.List;

import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A pageable query whose results are kept in a paging session: a snapshot query first finds the
 * rows, and the paging session spec then fetches them a page at a time.
 */
public interface PageableSessionQuerySpec {

    public StatementSpec getSnapshotSpec() throws WTException;

    public int getGroupFromIndex();

    /**
     * The setters for group index, page threshold and snapshot limit may veto. The boolean and
     * fetch info setters cannot.
     */
    public void setGroupFromIndex(int groupFromIndex) throws WTPropertyVetoException;

    public int getPageThreshold();

    public void setPageThreshold(int pageThreshold) throws WTPropertyVetoException;

    public int getPagingSnapshotQueryLimit();

    public void setPagingSnapshotQueryLimit(int pagingSnapshotQueryLimit) throws WTPropertyVetoException;

    public boolean isLimitModeEnabled();

    public void setLimitModeEnabled(boolean limitModeEnabled);

    public Object getFetchInfo();

    public void setFetchInfo(Object fetchInfo);

    public boolean isBackgroundThreadEnabled();

    public void setBackgroundThreadEnabled(boolean backgroundThreadEnabled);

    public boolean isPagingRuleHintEnabled();

    public void setPagingRuleHintEnabled(boolean pagingRuleHintEnabled);

    public PagingSessionSpec getPagingSessionSpec(long sessionId, int sessionSize, List persistableDataList, int index)
            throws WTException;

    public PagingSessionSpec getPagingSessionSpec(long sessionId, int sessionSize) throws WTException;

    /**
     * These two have the same signatures as in PageableQuerySpec, so a subclass of it already
     * provides them.
     */
    public StatementSpec getPrimaryStatement();

    public void setPrimaryStatement(StatementSpec statement) throws WTPropertyVetoException;
}
