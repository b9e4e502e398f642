package wt.introspection;

import java.beans.PropertyDescriptor;

/**
 * A column of a database view: a column of one of the view's tables, named by the alias of that
 * table in the view.
 */
public class AliasDescriptor extends ColumnDescriptor {

    private static final long serialVersionUID = 1L;

    private final String tableAlias;
    private final String baseColumnName;

    /**
     * The view's column name goes to the superclass, and the column's name in the table it comes
     * from is kept in baseColumnName.
     */
    public AliasDescriptor(String name, String javaType, String columnName, int sqlType, int length,
            boolean required, boolean updatable, boolean indexed, boolean unique,
            PropertyDescriptor propertyDescriptor, String defaultValue, String tableAlias, String baseColumnName) {
        super(name, javaType, columnName, sqlType, length, required, updatable, indexed, unique, propertyDescriptor, defaultValue);
        this.tableAlias = tableAlias;
        this.baseColumnName = baseColumnName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    /**
     * This overrides the superclass, which returns the view column name, so callers get the base
     * table's name for a view column.
     */
    @Override
    public String getBaseColumnName() {
        return baseColumnName;
    }
}
