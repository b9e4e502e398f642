/*
 * Adapts the generic Datastore to one database dialect. The constructor registers how each
 * portable function name is spelled in that dialect. The overrides choose column type strings,
 * return fixed date and time format values, and begin the table statement.
 */
package wt.dataservice;

import java.sql.Types;

/**
 * The SQL Server datastore.
 */
public class SQLServer extends Datastore {

    public SQLServer() {
        // LOG and SOUNDEX keep their names, so the loop registers each one under the same name on
        // both sides.
        for (String name : new String[] { "LOG", "SOUNDEX" }) {
            function(name, name);
        }
        // The remaining portable names map to native names that differ; CONVERT and DATEDIFF are
        // still registered even though their spelling is unchanged.
        function("CEIL", "CEILING");
        function("LENGTH", "LEN");
        function("SUB_STRING", "SUBSTRING");
        function("IN_STRING", "CHARINDEX");
        function("NULL_VALUE", "ISNULL");
        function("SYSDATE", "GETDATE");
        function("STDDEV", "STDEV");
        function("CONVERT", "CONVERT");
        function("DATEDIFF", "DATEDIFF");
        // CONCAT and MOD are registered through infix with an operator symbol, not through
        // function with a native function name.
        infix("CONCAT", "+");
        infix("MOD", "%");
    }

    @Override
    public String getSQLTypeString(int sqlType, int length) {
        // Chooses the column type by JDBC type code; any code not listed here, such as Types.BLOB,
        // falls to the default VARBINARY(MAX).
        switch (sqlType) {
        case Types.VARCHAR:
            return "NVARCHAR(" + length(sqlType, length) + ")";
        // A zero or negative length is raised to 1, so a length of 0 gives NCHAR(1).
        case Types.CHAR:
            return "NCHAR(" + Math.max(length, 1) + ")";
        case Types.BIT:
            return "TINYINT";
        case Types.INTEGER:
            return "INT";
        case Types.BIGINT:
            return "BIGINT";
        case Types.DOUBLE:
            return "FLOAT";
        case Types.DECIMAL:
            return "DECIMAL(38,10)";
        case Types.TIMESTAMP:
            return "DATETIME";
        case Types.VARBINARY:
            return "VARBINARY(" + length(sqlType, length) + ")";
        case Types.CLOB:
            return "NVARCHAR(MAX)";
        default:
            return "VARBINARY(MAX)";
        }
    }

    @Override
    public Object getDateSQLFormat() {
        // The three format getters return fixed integers, boxed because the overridden methods
        // return Object.
        return Integer.valueOf(23);
    }

    @Override
    public Object getTimeSQLFormat() {
        return Integer.valueOf(108);
    }

    @Override
    public Object getTimeStampSQLFormat() {
        return Integer.valueOf(120);
    }

    @Override
    protected void appendCreateTemporaryTable(String tableName, StringBuffer buffer) {
        // Appends a plain CREATE TABLE and the name; no temporary keyword is added to the buffer.
        buffer.append("CREATE TABLE ").append(tableName);
    }
}
