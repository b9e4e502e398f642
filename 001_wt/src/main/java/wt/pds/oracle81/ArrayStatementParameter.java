package wt.pds.oracle81;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import oracle.sql.ARRAY;

import wt.pds.AbstractArrayStatementParameter;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A collection (nested table) parameter of an Oracle statement: the name is the collection type's
 * name, the value its elements (an array or a collection), bound through the connection's
 * ArrayDescriptor. A start value, when given, is the one element bound for a null value.
 */
public class ArrayStatementParameter extends AbstractArrayStatementParameter {
    private static final long serialVersionUID = 1L;

    private String initValue;

    public ArrayStatementParameter() {
    }

    public ArrayStatementParameter(String name, Object value) throws WTPropertyVetoException {
        super(name, value);
    }

    public ArrayStatementParameter(String name, Object value, String initValue) throws WTPropertyVetoException {
        super(name, value);
        this.initValue = initValue;
    }

    public void setArgumentValue(WTConnection connection, PreparedStatement statement, int index) throws SQLException, WTException {
        Object value = getValue();
        // A null value with a start value binds a one-element array of that value. With no start
        // value, a typed SQL null of the named type is bound.
        if (value == null && initValue != null)
            value = new Object[] { initValue };
        if (value == null) {
            statement.setNull(index, Types.ARRAY, getName());
            return;
        }
        // A Collection is copied to an array. Any other non-null value must be an Object[], or the
        // cast fails.
        Object[] elements = (value instanceof Collection) ? ((Collection) value).toArray() : (Object[]) value;
        // The array type is looked up by the parameter's name. The ARRAY is built on the
        // statement's own connection.
        statement.setArray(index, new ARRAY(OracleStatementParameterFactory.getArrayType(getName(), connection), statement.getConnection(), elements));
    }

    public void registerOutput(CallableStatement statement, int index) throws SQLException {
        statement.registerOutParameter(index, Types.ARRAY, getName());
    }

    public void getArgumentValue(WTConnection connection, CallableStatement statement, int index) throws SQLException, WTException {
        Array array = statement.getArray(index);
        try {
            // A null output leaves the value null. Otherwise the value becomes the array's
            // elements.
            setValue(array == null ? null : array.getArray());
        }
        catch (WTPropertyVetoException e) {
            // A veto of the value read back is rethrown as a WTException.
            throw new WTException(e);
        }
    }
}
