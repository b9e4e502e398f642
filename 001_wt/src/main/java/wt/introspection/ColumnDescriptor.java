package wt.introspection;

import java.beans.PropertyDescriptor;
import java.io.Serializable;

/**
 * Describes one column of a table: the attribute path it holds (name), the Java type of the value,
 * the column name, its SQL type and length, and the property it is read from.
 */
public class ColumnDescriptor implements Serializable {

    /**
     * Instances are immutable once built.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String javaType;
    private final String columnName;
    private final int sqlType;
    private final int length;
    private final boolean required;
    private final boolean updatable;
    private final boolean indexed;
    private final boolean unique;
    /**
     * This is null after deserialization, because nothing sets it again.
     */
    private final transient PropertyDescriptor propertyDescriptor;
    private final String defaultValue;

    public ColumnDescriptor(String name, String javaType, String columnName, int sqlType, int length,
            boolean required, boolean updatable, boolean indexed, boolean unique,
            PropertyDescriptor propertyDescriptor, String defaultValue) {
        this.name = name;
        this.javaType = javaType;
        this.columnName = columnName;
        this.sqlType = sqlType;
        this.length = length;
        this.required = required;
        this.updatable = updatable;
        this.indexed = indexed;
        this.unique = unique;
        this.propertyDescriptor = propertyDescriptor;
        this.defaultValue = defaultValue;
    }

    /** @return the attribute path of the column, e.g. "thePersistInfo.createStamp" */
    public String getName() {
        return name;
    }

    /** @return the class name of the Java type held in the column */
    public String getJavaType() {
        return javaType;
    }

    /**
     * This is the name in the table or view that holds the column.
     */
    public String getColumnName() {
        return columnName;
    }

    /** @return the name of the column in the base table */
    public String getBaseColumnName() {
        return columnName;
    }

    /** @return the java.sql.Types code of the column */
    public int getSQLType() {
        return sqlType;
    }

    /**
     * The length is stored as given and not checked against the SQL type.
     */
    public int getLength() {
        return length;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public boolean isUnique() {
        return unique;
    }

    public PropertyDescriptor getPropertyDescriptor() {
        return propertyDescriptor;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        // For example "thePersistInfo.createStamp(CREATESTAMPA2)".
        return name + "(" + columnName + ")";
    }
}
