package wt.templateutil.table;


/**
 * A data column of a standard HTML table, which knows the table it is in and the service that keeps the collapsed columns.
 */
public class PDMLinkTableColumn extends HTMLTableColumn {

    /**
     * The table name used with ColumnCollapseService's "collapse.TABLE.COLUMN" parameters; null
     * until set.
     */
    private String tableName;
    /**
     * Null until set.
     */
    private ColumnCollapseService columnCollapseService;

    public PDMLinkTableColumn(int modelIndex) {
        super(modelIndex);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public ColumnCollapseService getColumnCollapseService() {
        return columnCollapseService;
    }

    public void setColumnCollapseService(ColumnCollapseService columnCollapseService) {
        this.columnCollapseService = columnCollapseService;
    }
}
