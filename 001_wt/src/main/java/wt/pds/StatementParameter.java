package wt.pds;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A value bound to a parameter of a statement or of a stored procedure call; as the return value of
 * a call it also reads the value back.
 */
public interface StatementParameter {

    /** Binds the value to the parameter of the given index. */
    void setArgumentValue(WTConnection connection, PreparedStatement statement, int index) throws SQLException, WTException;

    /** Registers the parameter of the given index as an output parameter. */
    void registerOutput(CallableStatement statement, int index) throws SQLException;

    /** Reads the value of the output parameter of the given index. */
    void getArgumentValue(WTConnection connection, CallableStatement statement, int index) throws SQLException, WTException;

    /**
     * This is the value that is bound. For an output parameter, after getArgumentValue, it is the
     * value read back.
     */
    Object getValue();

    /**
     * A value the parameter cannot hold may be vetoed with WTPropertyVetoException.
     */
    void setValue(Object value) throws WTPropertyVetoException;
}
