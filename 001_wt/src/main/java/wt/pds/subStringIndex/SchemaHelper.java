package wt.pds.subStringIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.log4j.LogR;

/**
 * The DDL and DML of a substring index table: id (of the source object), pos (position of the
 * substrings in its value), value (the whole value, on the row of position 0) and ss1..ssN (the
 * substrings of length 1..N starting at pos), with an index per substring column.
 */
class SchemaHelper {

	private static final Logger LOGGER = LogR.getLogger("wt.pds.subStringIndex.tool");

	static void drop(Connection connection, Datastore datastore, String tableName) throws SQLException {
		execute(connection, "DROP TABLE " + tableName);
	}

	static void createTable(Connection connection, Datastore datastore, String tableName, int indexLength, int maxStringLength,
			String tableTablespaceName, String tableStorageSize, String indexTablespaceName, String indexStorageSize) throws SQLException {
		boolean oracle = datastore instanceof Oracle;
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
		// Oracle gets NUMBER and VARCHAR2; every other datastore gets BIGINT, SMALLINT and
		// VARCHAR.
		sql.append("id ").append(oracle ? "NUMBER(19)" : "BIGINT").append(" NOT NULL, ");
		sql.append("pos ").append(oracle ? "NUMBER(5)" : "SMALLINT").append(" NOT NULL, ");
		sql.append("value ").append(oracle ? "VARCHAR2(" : "VARCHAR(").append(maxStringLength).append(")");
		for (int i = 1; i <= indexLength; i++)
			sql.append(", ss").append(i).append(oracle ? " NCHAR(" : " CHAR(").append(i).append(")");
		sql.append(")");
		appendStorage(sql, oracle, tableTablespaceName, tableStorageSize);
		execute(connection, sql.toString());
	}

	static void createIndex(Connection connection, Datastore datastore, String tableName, int indexLength,
			String indexTablespaceName, String indexStorageSize) throws SQLException {
		boolean oracle = datastore instanceof Oracle;
		// The (id, pos) index serves the DELETE by id.
		StringBuilder sql = new StringBuilder("CREATE INDEX ").append(tableName).append("$ID ON ").append(tableName).append(" (id, pos)");
		appendStorage(sql, oracle, indexTablespaceName, indexStorageSize);
		execute(connection, sql.toString());
		for (int i = 1; i <= indexLength; i++) {
			sql = new StringBuilder("CREATE INDEX ").append(tableName).append("$SS").append(i).append(" ON ").append(tableName);
			// Each substring index leads with its ssI column and also holds id and pos, so
			// matching ids and positions can be read from the index alone.
			sql.append(" (ss").append(i).append(", id, pos)");
			appendStorage(sql, oracle, indexTablespaceName, indexStorageSize);
			execute(connection, sql.toString());
		}
	}

	/** INSERT of one row: id, pos, value, ss1..ssN as parameters. */
	static String buildInsertSQL(String tableName, int indexLength) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName).append(" (id,pos,value");
		for (int i = 1; i <= indexLength; i++)
			sql.append(",ss").append(i);
		// Parameters are bound in the order id, pos, value, ss1..ssN: 3 + indexLength
		// placeholders, e.g. 6 for length 3.
		sql.append(") VALUES (?,?,?");
		for (int i = 1; i <= indexLength; i++)
			sql.append(",?");
		return sql.append(")").toString();
	}

	/** DELETE of the rows of one source object, its id as parameter. */
	static String buildDeleteSQL(String tableName) {
		return "DELETE FROM " + tableName + " WHERE id=?";
	}

	private static void appendStorage(StringBuilder sql, boolean oracle, String tablespaceName, String storageSize) {
		if (tablespaceName != null)
			sql.append(" TABLESPACE ").append(tablespaceName);
		// A tablespace clause is added on every datastore, but STORAGE only on Oracle.
		if (oracle && storageSize != null)
			sql.append(" STORAGE (INITIAL ").append(storageSize).append(")");
	}

	private static void execute(Connection connection, String sql) throws SQLException {
		// Every DDL statement is logged at info before it runs.
		LOGGER.info("Executing: " + sql);
		Statement statement = connection.createStatement();
		try {
			statement.execute(sql);
		}
		finally {
			// The statement is closed even when execute throws.
			statement.close();
		}
	}
}
