package wt.templateutil.table;

import wt.templateutil.processor.HTTPState;

/**
 * Tells which columns of a table the user collapsed: the query parameter
 * "collapse.TABLE.COLUMN" of the page is "true" for a collapsed column.
 */
public class ColumnCollapseService {

    private final HTTPState state;

    public ColumnCollapseService(HTTPState state) {
        this.state = state;
    }

    public boolean isCollapsed(String tableName, String columnName) {
        // Missing state or query data, or any value but "true" (case ignored), means not
        // collapsed. "collapse.parts.name=TRUE" collapses column name of table parts.
        return state != null && state.getQueryData() != null
                && "true".equalsIgnoreCase(state.getQueryData().getProperty("collapse." + tableName + "." + columnName));
    }
}
