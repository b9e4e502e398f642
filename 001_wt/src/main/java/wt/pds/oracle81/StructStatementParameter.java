/*
 * Binds an Oracle object-type parameter, whose name is the type name and whose value is an
 * Object[] of attribute values. Setting it builds an Oracle STRUCT from the type looked up by name
 * on the connection. Registering it as an output and reading it back turns the returned Struct
 * into its attribute array.
 */
package wt.pds.oracle81;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;

import oracle.sql.STRUCT;

import wt.pds.AbstractStructStatementParameter;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A structured (object type) parameter of an Oracle statement: the name is the type's name, the
 * value its attributes (an Object[]), bound through the connection's StructDescriptor.
 */
public class StructStatementParameter extends AbstractStructStatementParameter {
    private static final long serialVersionUID = 1L;

    public StructStatementParameter() {
    }

    public StructStatementParameter(String name, Object value) throws WTPropertyVetoException {
        super(name, value);
    }

    public void setArgumentValue(WTConnection connection, PreparedStatement statement, int index) throws SQLException, WTException {
        Object value = getValue();
        // A null value is bound as a typed SQL null; the type name tells the driver which object
        // type the null stands for.
        if (value == null)
            statement.setNull(index, Types.STRUCT, getName());
        else
            statement.setObject(index, new STRUCT(OracleStatementParameterFactory.getStructType(getName(), connection), statement.getConnection(), (Object[]) value));
    }

    public void registerOutput(CallableStatement statement, int index) throws SQLException {
        statement.registerOutParameter(index, Types.STRUCT, getName());
    }

    public void getArgumentValue(WTConnection connection, CallableStatement statement, int index) throws SQLException, WTException {
        Struct struct = (Struct) statement.getObject(index);
        try {
            // A null Struct leaves the value null; otherwise the value becomes the attributes in
            // the type's declared order.
            setValue(struct == null ? null : struct.getAttributes());
        }
        catch (WTPropertyVetoException e) {
            // A veto from setValue is wrapped, so callers only have to handle SQLException or
            // WTException.
            throw new WTException(e);
        }
    }
}
