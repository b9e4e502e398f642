package wt.pds.postgreSQL;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import wt.pds.WTPreparedStatement;

/**
 * The prepared statement of a PostgreSQL datastore. A boolean is stored as the number 1 or 0 (a
 * SMALLINT column), as the statements compare it (see ConstantExpression, SearchCondition.IS_TRUE).
 */
public class PostgreSQLWTPreparedStatement extends WTPreparedStatement {

    public PostgreSQLWTPreparedStatement() {
    }

    /**
     * The wrapped statement and its parameter map are passed on to WTPreparedStatement.
     */
    public PostgreSQLWTPreparedStatement(PreparedStatement statement, Map parameters) {
        super(statement, parameters);
    }

    public void setBoolean(String name, boolean x) throws SQLException {
        // true binds 1 and false 0, the values the generated SQL compares with.
        setShort(name, (short) (x ? 1 : 0));
    }

    /** A null boolean is bound as a null number. */
    public void setNull(int idx, int sqlType) throws SQLException {
        // BIT and BOOLEAN become SMALLINT so the null matches the numeric column; other types pass
        // unchanged.
        super.setNull(idx, sqlType == Types.BIT || sqlType == Types.BOOLEAN ? Types.SMALLINT : sqlType);
    }
}
