package wt.introspection;

/**
 * The table in which the instances of a class are stored.
 */
public class BaseTableInfo extends TableInfo {

    private static final long serialVersionUID = 1L;

    /**
     * The columns are the table's own ColumnDescriptors, not aliases.
     */
    public BaseTableInfo(String tablename, ColumnDescriptor[] columns) {
        super(tablename, columns);
    }
}
