/*
 * Declares a DB2 temporary table for a structured or array type on a connection, and gives the SQL
 * and reflective accessors used to fill, read and clear that table. Both initializeStruct and
 * initializeArray build a fresh TypeInfo from the type's class info and run its create DDL on the
 * connection. TypeInfo puts an integer parameter-index column in front of the type's valid
 * columns, so the insert, select and delete statements can address the rows of one parameter. The
 * datastore and DML generator are fetched once, when the class loads, from the default data
 * service factory.
 */
package wt.pds.db2;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.log4j.LogR;
import wt.pds.DMLGenerator;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StandardStatementParameterFactory;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.WTException;

/**
 * Statement parameters of a DB2 datastore: a structured type is passed through a declared global
 * temporary table (SESSION.&lt;type's ObjectName&gt;), one row per parameter, tagged by the parameter's
 * index (see DB2StructStatementParameter).
 */
public class DB2StatementParameterFactory extends StandardStatementParameterFactory {

	private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");

	/**
	 * This is the name of the leading column that tags each row with its parameter index, and both
	 * getReturnSQL and getDeleteSQL filter on it.
	 */
	static final String PARAMETER_INDEX = "paramIndex";

	static final Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();

	static final DMLGenerator DML_GENERATOR = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);

	protected void initializeStruct(WTConnection connection, ClassInfo info) throws WTException {
		initializeType(connection, info);
	}

	protected void initializeArray(WTConnection connection, ClassInfo info) throws WTException {
		initializeType(connection, info);
	}

	static TypeInfo getTypeInfo(ClassInfo info) throws WTException {
		return new TypeInfo(info);
	}

	/** Declares the temporary table of the type on the connection. */
	private static void initializeType(WTConnection connection, ClassInfo info) throws WTException {
		String ddl = getTypeInfo(info).getCreateTableDDL();
		try {
			// The statement is closed in the finally block even when execute fails, and a
			// SQLException from creating, running or closing it is rethrown as a
			// DatastoreException.
			Statement statement = connection.getConnection().createStatement();
			try {
				if (SQL_LOGGER.isInfoEnabled())
					SQL_LOGGER.info("Create Statement=" + ddl);
				statement.execute(ddl);
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			throw new DatastoreException(e);
		}
	}

	/**
	 * The temporary table of a structured type: the parameter index column, then the type's columns.
	 */
	static class TypeInfo {

		private static final String SCHEMA = "SESSION.";

		private final String tableName;
		private final ColumnDescriptor[] columns;

		TypeInfo(ClassInfo info) throws WTException {
			tableName = info.getValue("ObjectName").toString();
			ColumnDescriptor[] valids = DatabaseInfoUtilities.getValidColumnDescriptors(info);
			// The array has one slot more than the valid columns because slot 0 holds the index
			// column, so a type with three columns yields a table with four.
			columns = new ColumnDescriptor[valids.length + 1];
			columns[0] = new ColumnDescriptor(PARAMETER_INDEX, int.class.getName(), PARAMETER_INDEX, Types.INTEGER, 0, false, false, false,
					false, null, null);
			System.arraycopy(valids, 0, columns, 1, valids.length);
		}

		String getCreateTableDDL() throws WTException {
			StringBuffer buf = new StringBuffer(256);
			DATASTORE.buildCreateTemporaryTableDDL(SCHEMA + tableName, columns, buf);
			return buf.toString();
		}

		String getArgumentSQL() throws WTException {
			return DML_GENERATOR.buildInsertStatement(SCHEMA + tableName, columns, null);
		}

		/** SELECT of the type's columns of the rows of one parameter index. */
		String getReturnSQL() {
			StringBuilder sql = new StringBuilder("SELECT ");
			// The loop starts at 1 to skip the index column, so with the columns paramIndex, A and
			// B it builds SELECT A,B FROM SESSION.<table> WHERE paramIndex=?.
			for (int i = 1; i < columns.length; i++)
				sql.append(i > 1 ? "," : "").append(columns[i].getColumnName());
			return sql.append(" FROM ").append(SCHEMA).append(tableName).append(" WHERE ").append(PARAMETER_INDEX).append("=?").toString();
		}

		String getDeleteSQL() {
			return "DELETE FROM " + SCHEMA + tableName + " WHERE " + PARAMETER_INDEX + "=?";
		}

		/** PreparedStatement.setObject for each of the type's columns. */
		Method[] getSetMethods() throws WTException {
			return methods(PreparedStatement.class, "setObject", new Class[] { int.class, Object.class });
		}

		/** ResultSet.getObject for each of the type's columns. */
		Method[] getGetMethods() throws WTException {
			return methods(ResultSet.class, "getObject", new Class[] { int.class });
		}

		private Method[] methods(Class type, String name, Class[] argTypes) throws WTException {
			try {
				Method method = type.getMethod(name, argTypes);
				// There is one entry per type column, leaving out the index column, and every
				// entry is the same generic method, so callers can index the array in step with
				// the columns after slot 0.
				Method[] result = new Method[columns.length - 1];
				java.util.Arrays.fill(result, method);
				return result;
			}
			catch (NoSuchMethodException e) {
				throw new WTException(e);
			}
		}
	}
}
