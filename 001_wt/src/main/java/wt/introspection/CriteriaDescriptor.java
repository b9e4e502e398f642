package wt.introspection;

import java.io.Serializable;

/**
 * A join criterion of a database view: column 1 of the table with alias 1, an operator, and
 * column 2 of the table with alias 2.
 */
public class CriteriaDescriptor implements Serializable {

    /**
     * Instances are immutable. No field, including the operator, is checked.
     */
    private static final long serialVersionUID = 1L;

    private final String tableName1;
    private final String columnName1;
    private final String operator;
    private final String tableName2;
    private final String columnName2;

    /**
     * Fields ending in 1 describe one side of the criterion and fields ending in 2 the other, and
     * they are kept in that order.
     */
    public CriteriaDescriptor(String tableName1, String columnName1, String operator, String tableName2, String columnName2) {
        this.tableName1 = tableName1;
        this.columnName1 = columnName1;
        this.operator = operator;
        this.tableName2 = tableName2;
        this.columnName2 = columnName2;
    }

    public String getTableName1() {
        return tableName1;
    }

    public String getColumnName1() {
        return columnName1;
    }

    public String getOperator() {
        return operator;
    }

    public String getTableName2() {
        return tableName2;
    }

    public String getColumnName2() {
        return columnName2;
    }
}
