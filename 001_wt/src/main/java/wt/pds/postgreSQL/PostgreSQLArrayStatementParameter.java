package wt.pds.postgreSQL;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import wt.introspection.ClassInfo;
import wt.pds.AbstractArrayStatementParameter;
import wt.pds.pdsResource;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * An array bound to one parameter of a PostgreSQL statement: the name is the SQL name of the
 * element type (varchar, numeric, timestamp, ...), the value the elements (an array or a
 * collection).
 */
public class PostgreSQLArrayStatementParameter extends AbstractArrayStatementParameter {
    private static final long serialVersionUID = 1L;
    private static final String RESOURCE = "wt.pds.pdsResource";

    /** The PostgreSQL element types of the arrays of base values, by array class. */
    private static final Map<String, String> BASE_TYPES = new HashMap<String, String>();

    static {
        // Keys are compared with ClassInfo.getClassname(); a class listed here is always a base
        // type, even if it also has an ObjectName.
        BASE_TYPES.put("wt.fc.TableOfNumber", "bigint");
        BASE_TYPES.put("wt.fc.TableOfVarchar2", "varchar");
        BASE_TYPES.put("wt.fc.TableOfDate", "timestamp");
    }

    /** The element type of a datastore array: its PostgreSQL name, and whether it is a base type. */
    public static class ElementTypeInfo {
        public final String name;
        public final boolean baseType;

        public ElementTypeInfo(String name, boolean baseType) {
            this.name = name;
            this.baseType = baseType;
        }
    }

    /**
     * @param arrayType the class of a datastore array
     * @return the element type: a base type for the arrays of numbers, strings and dates, else the
     *         composite type named by the class's "ObjectName"
     * @throws WTException if the class names no element type
     */
    public static ElementTypeInfo getElementType(ClassInfo arrayType) throws WTException {
        String base = BASE_TYPES.get(arrayType.getClassname());
        if (base != null) {
            return new ElementTypeInfo(base, true);
        }
        // Any other array class needs an ObjectName naming its composite element type.
        Object objectName = arrayType.getValue("ObjectName");
        if (objectName == null) {
            // A class with neither a base type nor an ObjectName cannot be bound.
            throw new WTException(RESOURCE, pdsResource.NO_ELEMENT_TYPE, new Object[] { arrayType.getClassname() });
        }
        return new ElementTypeInfo(objectName.toString(), false);
    }

    public PostgreSQLArrayStatementParameter() {
    }

    public PostgreSQLArrayStatementParameter(String name, Object value) throws WTPropertyVetoException {
        super(name, value);
    }

    public void setArgumentValue(WTConnection connection, PreparedStatement statement, int index)
            throws SQLException, WTException {
        Object value = getValue();
        // A null value binds SQL NULL of type ARRAY, not an empty array.
        if (value == null) {
            statement.setNull(index, Types.ARRAY);
            return;
        }
        // A Collection is copied into an Object[]; any other value must already be an Object[], or
        // the cast throws ClassCastException (an int[] fails, for example).
        Object[] elements = (value instanceof Collection) ? ((Collection) value).toArray() : (Object[]) value;
        // The name must be an element type PostgreSQL knows, such as "varchar". The array is built
        // on the statement's own JDBC connection, not on the WTConnection.
        Array array = statement.getConnection().createArrayOf(getName(), elements);
        statement.setArray(index, array);
    }

    public void registerOutput(CallableStatement statement, int index) throws SQLException {
        statement.registerOutParameter(index, Types.ARRAY);
    }

    public void getArgumentValue(WTConnection connection, CallableStatement statement, int index)
            throws SQLException, WTException {
        Array array = statement.getArray(index);
        try {
            // A null output array leaves the value null; otherwise the value becomes the Java
            // array of the elements.
            setValue(array == null ? null : array.getArray());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
