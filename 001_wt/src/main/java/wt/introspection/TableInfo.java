package wt.introspection;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table (or view) of the datastore and its columns, keyed by attribute path.
 */
public abstract class TableInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tablename;
    private final ColumnDescriptor[] columns;
    /**
     * Insertion-ordered. A later column with the same attribute path replaces the earlier one in
     * lookups, but both stay in the columns array.
     */
    private final Map<String, ColumnDescriptor> byName = new LinkedHashMap<String, ColumnDescriptor>();

    protected TableInfo(String tablename, ColumnDescriptor[] columns) {
        this.tablename = tablename;
        this.columns = columns;
        for (ColumnDescriptor cd : columns) {
            byName.put(cd.getName(), cd);
        }
    }

    public String getTablename() {
        return tablename;
    }

    public ColumnDescriptor[] getColumnDescriptors() throws WTIntrospectionException {
        // A copy, so callers cannot reorder the table's own array; the descriptors themselves are
        // shared.
        return columns.clone();
    }

    /** Makes the column also found by another attribute path, without listing it twice. */
    void addAlias(String name, ColumnDescriptor cd) {
        // Only the lookup map changes, so getColumnDescriptors never lists an alias. An alias may
        // replace an existing path.
        byName.put(name, cd);
    }

    /** @return the column holding the given attribute path, or null if there is none */
    public ColumnDescriptor getColumnDescriptor(String name) throws WTIntrospectionException {
        return byName.get(name);
    }

    @Override
    public String toString() {
        return tablename;
    }
}
