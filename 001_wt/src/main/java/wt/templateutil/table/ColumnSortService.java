package wt.templateutil.table;

import wt.templateutil.processor.HTTPState;

/**
 * Tells by which column a table is sorted: the query parameters "sortColumn.TABLE" (the column
 * name) and "sortAscending.TABLE" ("false" for descending) of the page.
 */
public class ColumnSortService {

    private final HTTPState state;

    public ColumnSortService(HTTPState state) {
        this.state = state;
    }

    /** The name of the column the table is sorted by, or null. */
    public String getSortedColumnName(String tableName) {
        // Null also when there is no state, no query data or no such parameter.
        return (state == null || state.getQueryData() == null) ? null : state.getQueryData().getProperty("sortColumn." + tableName);
    }

    public boolean isSortAscending(String tableName, String columnName) {
        // Ascending unless the parameter is "false", case ignored. No state also means ascending.
        // The lookup uses only the table name, so the direction is per table.
        return state == null || state.getQueryData() == null
                || !"false".equalsIgnoreCase(state.getQueryData().getProperty("sortAscending." + tableName));
    }
}
