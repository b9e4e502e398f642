package wt.dataservice;

import java.sql.Types;

/**
 * The PostgreSQL datastore.
 */
public class PostgreSQL extends Datastore {

    public PostgreSQL() {
        for (String name : new String[] { "TO_CHAR", "TO_NUMBER", "TRUNC", "CEIL", "LOG", "MOD", "LENGTH", "LPAD", "COALESCE", "PREFIX400" }) {
            function(name, name);
        }
        function("SUB_STRING", "SUBSTR");
        function("IN_STRING", "STRPOS");
        // NULL_VALUE takes exactly two arguments, which COALESCE accepts as well.
        function("NULL_VALUE", "COALESCE");
        function("SYSDATE", "LOCALTIMESTAMP");
        // PostgreSQL's to_date drops the time of day; to_timestamp keeps it
        function("TO_DATE", "TO_TIMESTAMP");
        function("SOUNDEX", null);
        // PostgreSQL reports errors by SQLSTATE: connection failure, connection does not exist,
        // administrator shutdown.
        propertyDefault("wt.pom.lostConnectionCodes", "08006,08003,57P01");
    }

    @Override
    public int getMaxLength(int sqlType) {
        // VARBINARY is stored as BYTEA (the default case below), which takes no length.
        return sqlType == Types.VARBINARY ? 0 : super.getMaxLength(sqlType);
    }

    @Override
    public String getSQLTypeString(int sqlType, int length) {
        switch (sqlType) {
        case Types.VARCHAR:
            return "VARCHAR(" + length(sqlType, length) + ")";
        case Types.CHAR:
            // A length of 0 or less still gives CHAR(1).
            return "CHAR(" + Math.max(length, 1) + ")";
        case Types.BIT:
            // a boolean is stored and compared as the number 1 or 0
            return "SMALLINT";
        case Types.INTEGER:
            return "INTEGER";
        case Types.BIGINT:
            return "BIGINT";
        case Types.DOUBLE:
            return "DOUBLE PRECISION";
        case Types.DECIMAL:
            return "NUMERIC";
        case Types.TIMESTAMP:
            return "TIMESTAMP";
        case Types.CLOB:
            return "TEXT";
        default:
            // VARBINARY and BLOB both become BYTEA.
            return "BYTEA";
        }
    }

    @Override
    protected void appendTemporaryTableOptions(StringBuffer buffer) {
        buffer.append(" ON COMMIT DELETE ROWS");
    }
}
