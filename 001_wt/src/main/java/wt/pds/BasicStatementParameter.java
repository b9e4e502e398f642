/*
 * Holds one value for a statement parameter. setArgumentValue binds it as input, while
 * registerOutput and getArgumentValue use it as an output parameter and replace the held value. A
 * null is bound with setNull and the getJdbcType code, which subclasses override. A non-null value
 * goes through BindParameterUtil.bindValue without national strings.
 */
package wt.pds;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A statement parameter of a plain value, bound with the JDBC type the driver chooses for it.
 */
public class BasicStatementParameter implements StatementParameter, Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    public BasicStatementParameter(Object value) {
        this.value = value;
    }

    public void setArgumentValue(WTConnection connection, PreparedStatement statement, int index)
            throws SQLException, WTException {
        if (value == null) {
            // setNull needs a type code because there is no value to choose a setter from. Here
            // the code is Types.OTHER unless a subclass overrides getJdbcType.
            statement.setNull(index, getJdbcType());
        } else {
            BindParameterUtil.bindValue(statement, index, value, false);
        }
    }

    public void registerOutput(CallableStatement statement, int index) throws SQLException {
        statement.registerOutParameter(index, getJdbcType());
    }

    public void getArgumentValue(WTConnection connection, CallableStatement statement, int index)
            throws SQLException, WTException {
        // Overwrites the held value with the output value, so getValue and toString then return
        // the result of the call.
        value = statement.getObject(index);
    }

    /** @return the java.sql.Types code the parameter is bound or registered with */
    protected int getJdbcType() {
        return Types.OTHER;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) throws WTPropertyVetoException {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
