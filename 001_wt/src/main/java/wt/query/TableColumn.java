package wt.query;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A column given by its name, with the alias of its table (or none, for a column of a compound
 * query's result). Its value is taken as an Object unless its Java type is given.
 */
public class TableColumn implements ColumnExpression, Serializable {

    static final long serialVersionUID = 1;

    private String tableAlias;
    private String columnName;
    /**
     * Object.class unless a type is given to the constructor.
     */
    private Class javaType;
    private String columnAlias;
    private boolean advancedQueryEnabled;

    public TableColumn(String tableAlias, String columnName) {
        this(tableAlias, columnName, Object.class);
    }

    public TableColumn(String tableAlias, String columnName, Class javaType) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.javaType = javaType;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    /**
     * Only stored; getExpression does not write the column alias.
     */
    public void setColumnAlias(String alias) throws WTPropertyVetoException {
        columnAlias = alias;
    }

    public Class getJavaType() throws WTException {
        return javaType;
    }

    /**
     * Always false, whatever advancedQueryEnabled holds; that flag is only stored.
     */
    public boolean isAdvancedQuery() throws WTException {
        return false;
    }

    public boolean isAdvancedQueryEnabled() {
        return advancedQueryEnabled;
    }

    public void setAdvancedQueryEnabled(boolean enabled) {
        advancedQueryEnabled = enabled;
    }

    /**
     * A column has no bind parameter; its name is written into the SQL text.
     */
    public Object getBindParameter() throws WTException {
        return null;
    }

    /**
     * The table alias is fixed at construction, so the column takes no FROM positions and validate
     * and setFromAlias change nothing.
     */
    public int getFromCount() {
        return 0;
    }

    public int validate(TableExpression[] tables, int position) throws QueryException {
        return 0;
    }

    public int setFromAlias(String[] aliases, int position) {
        return 0;
    }

    public String getExpression(boolean useBind, Vector tables, Vector aliases, boolean outerJoin) throws QueryException {
        // The arguments are ignored. Table alias "A0" and column "NAME" give "A0.NAME"; with a
        // null table alias, just "NAME".
        return (tableAlias == null) ? columnName : tableAlias + '.' + columnName;
    }

    public List getClassAttributes() {
        return null;
    }

    @Override
    public String toString() {
        return (tableAlias == null) ? columnName : tableAlias + '.' + columnName;
    }
}
