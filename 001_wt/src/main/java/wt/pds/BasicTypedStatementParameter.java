/*
 * Binds its value with a java.sql.Types code fixed at construction, both for nulls and for
 * non-null values. The same code is used to register output parameters, through the overridden
 * getJdbcType.
 */
package wt.pds;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import wt.pom.WTConnection;
import wt.util.WTException;

/**
 * A statement parameter of a plain value, bound with a given JDBC type (java.sql.Types).
 */
public class BasicTypedStatementParameter extends BasicStatementParameter {

    private static final long serialVersionUID = 1L;

    private final int jdbcType;

    public BasicTypedStatementParameter(Object value, int jdbcType) {
        super(value);
        this.jdbcType = jdbcType;
    }

    @Override
    public void setArgumentValue(WTConnection connection, PreparedStatement statement, int index)
            throws SQLException, WTException {
        if (getValue() == null) {
            statement.setNull(index, jdbcType);
        } else {
            // Unlike the base class, a non-null value goes to setObject with the type code, and
            // the driver does the conversion.
            statement.setObject(index, getValue(), jdbcType);
        }
    }

    @Override
    protected int getJdbcType() {
        return jdbcType;
    }
}
