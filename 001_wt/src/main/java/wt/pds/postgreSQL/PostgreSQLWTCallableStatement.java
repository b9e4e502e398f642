package wt.pds.postgreSQL;

import java.sql.SQLException;
import java.sql.Types;

import wt.pds.WTCallableStatement;

/**
 * The callable statement of a PostgreSQL datastore; a boolean is stored as the number 1 or 0, as
 * in PostgreSQLWTPreparedStatement.
 */
public class PostgreSQLWTCallableStatement extends WTCallableStatement {

    public PostgreSQLWTCallableStatement() {
    }

    public void setBoolean(String name, boolean x) throws SQLException {
        // true binds 1 and false 0, matching the SMALLINT column.
        setShort(name, (short) (x ? 1 : 0));
    }

    /** A null boolean is bound as a null number. */
    public void setNull(int idx, int sqlType) throws SQLException {
        // BIT and BOOLEAN become SMALLINT so the null matches the numeric column; other types pass
        // unchanged.
        super.setNull(idx, sqlType == Types.BIT || sqlType == Types.BOOLEAN ? Types.SMALLINT : sqlType);
    }
}
