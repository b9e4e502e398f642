/*
 * Gives the Oracle names of query functions, the Oracle column types and the Oracle temporary
 * table DDL.
 */
package wt.dataservice;

import java.sql.Types;

/**
 * The Oracle datastore.
 */
public class Oracle extends Datastore {

    public Oracle() {
        // These functions keep their own names on Oracle, on top of those the base class maps.
        for (String name : new String[] { "TO_CHAR", "TO_DATE", "TO_NUMBER", "TRUNC", "CEIL", "LOG", "MOD", "LENGTH",
                "SYSDATE", "NLSSORT", "DECODE", "BITAND" }) {
            function(name, name);
        }
        function("SUB_STRING", "SUBSTR");
        function("IN_STRING", "INSTR");
        function("NULL_VALUE", "NVL");
        // Read back through getPropertyDefault(String, String).
        propertyDefault("wt.pom.lostConnectionCodes", "17002,17008,17410,28,1012,3113,3114");
    }

    @Override
    public String getSQLTypeString(int sqlType, int length) {
        switch (sqlType) {
        case Types.VARCHAR:
            return "VARCHAR2(" + length(sqlType, length) + ")";
        case Types.CHAR:
            // CHAR has no default longest length here; a length of 0 gives CHAR(1).
            return "CHAR(" + Math.max(length, 1) + ")";
        case Types.BIT:
            return "NUMBER(1)";
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.DOUBLE:
        case Types.DECIMAL:
            return "NUMBER";
        case Types.TIMESTAMP:
            return "DATE";
        case Types.VARBINARY:
            // Capped at 2000 bytes: a length of 0 takes the longest, 4000, and becomes RAW(2000).
            return "RAW(" + Math.min(length(sqlType, length), 2000) + ")";
        case Types.CLOB:
            return "CLOB";
        default:
            // Every other code, OTHER among them, becomes BLOB.
            return "BLOB";
        }
    }

    @Override
    protected void appendCreateTemporaryTable(String tableName, StringBuffer buffer) {
        buffer.append("CREATE GLOBAL TEMPORARY TABLE ").append(tableName);
    }

    @Override
    protected void appendTemporaryTableOptions(StringBuffer buffer) {
        // Rows in the table are deleted at each commit.
        buffer.append(" ON COMMIT DELETE ROWS");
    }
}
