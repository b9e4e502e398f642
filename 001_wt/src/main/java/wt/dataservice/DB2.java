/*
 * Adapts the generic datastore to DB2. The constructor maps the generic SQL function names to DB2
 * names, getSQLTypeString turns JDBC types into column definitions, and the two overrides write
 * DB2's form of temporary table creation.
 */
package wt.dataservice;

import java.sql.Types;

/**
 * The DB2 datastore.
 */
public class DB2 extends Datastore {

    public DB2() {
        // These five function names are the same in DB2, so each maps to itself.
        for (String name : new String[] { "CEIL", "LOG", "MOD", "LENGTH", "TRUNC" }) {
            function(name, name);
        }
        function("SUB_STRING", "SUBSTR");
        function("IN_STRING", "LOCATE");
        function("NULL_VALUE", "COALESCE");
        // SYSDATE maps to DB2's CURRENT TIMESTAMP register.
        function("SYSDATE", "CURRENT TIMESTAMP");
        function("STDDEV", "STDDEV");
    }

    @Override
    public String getSQLTypeString(int sqlType, int length) {
        switch (sqlType) {
        case Types.VARCHAR:
            return "VARCHAR(" + length(sqlType, length) + ")";
        case Types.CHAR:
            // The length is raised to at least 1, so a length of 0 gives CHAR(1).
            return "CHAR(" + Math.max(length, 1) + ")";
        case Types.BIT:
            // A BIT column is kept as a SMALLINT.
            return "SMALLINT";
        case Types.INTEGER:
            return "INTEGER";
        case Types.BIGINT:
            return "BIGINT";
        case Types.DOUBLE:
            return "DOUBLE";
        case Types.DECIMAL:
            return "DECIMAL(31,10)";
        case Types.TIMESTAMP:
            return "TIMESTAMP";
        case Types.VARBINARY:
            return "VARCHAR(" + length(sqlType, length) + ") FOR BIT DATA";
        case Types.CLOB:
            return "CLOB";
        // Any type not listed above, for example LONGVARBINARY, becomes a BLOB.
        default:
            return "BLOB";
        }
    }

    @Override
    protected void appendCreateTemporaryTable(String tableName, StringBuffer buffer) {
        buffer.append("DECLARE GLOBAL TEMPORARY TABLE ").append(tableName);
    }

    @Override
    protected void appendTemporaryTableOptions(StringBuffer buffer) {
        // The rows are emptied at each commit, and their changes are not logged.
        buffer.append(" ON COMMIT DELETE ROWS NOT LOGGED");
    }
}
