package wt.query;

import wt.util.WTException;

/**
 * A table expression that can take part in a pageable query: it can be copied for the paging
 * query and can add the id and class name columns of its objects to the snapshot query.
 */
public interface PageableTableExpression extends TableExpression {

    /** @return a copy of this table for the paging query */
    public PageableTableExpression pagingClone() throws WTException;

    /**
     * Both are called with the snapshot query and add their columns to that query, not to this
     * table.
     */
    public void appendSnapshotSelectId(QuerySpec querySpec, int tableId) throws WTException;

    public void appendSnapshotSelectName(QuerySpec querySpec, int tableId) throws WTException;
}
