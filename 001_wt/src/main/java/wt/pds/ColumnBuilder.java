package wt.pds;

import wt.util.WTException;

/**
 * Writes one column of a select list.
 */
public interface ColumnBuilder {

    /**
     * Appends the column.
     *
     * @param alias the qualifier of the column, or null for none
     * @param withAlias true to append the column alias after it
     */
    void append(String alias, StringBuffer builder, boolean withAlias) throws WTException;

    /** Appends the alias of the column. */
    void appendColumnAlias(StringBuffer buffer) throws WTException;
}
