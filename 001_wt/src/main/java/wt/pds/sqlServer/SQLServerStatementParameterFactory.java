package wt.pds.sqlServer;

import java.io.Serializable;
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
 * <B>SQLServerStatementParameterFactory</B> is a helper class
 * that builds Data structure of StructType data type as well as
 * staging table used for array data type.
 */
public class SQLServerStatementParameterFactory extends StandardStatementParameterFactory implements Serializable {

	private static final String RESOURCE = "wt.pds.sqlServer.sqlServerResource";

	private static final String CLASSNAME = SQLServerStatementParameterFactory.class.getName();

	private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");

	// the following names are on purpose to lower case. Do not use upper case.
	static final String PARAMETER_INDEX = "paramIndex";

	/**
	 * Holds the default datastore.
	 */
	static final Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();

	/**
	 * Holds the default DML generator.
	 */
	static final DMLGenerator DML_GENERATOR = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);

	/**
	 * Constructs an empty instance of <code>SQLServerStatementParameterFactory</code>.
	 */
	public SQLServerStatementParameterFactory() {
		super();
	}

	/**
	 * Initialize structure data types.
	 */
	protected void initializeStruct(WTConnection connection, ClassInfo info) throws WTException {
		initializeType(connection, info);
	}

	/**
	 * Initializes array element type.
	 */
	protected void initializeArray(WTConnection connection, ClassInfo info)
			throws WTException {
		initializeType(connection, info);
	}

	/**
	 * Gets the type infomration for the given class information.
	 */
	static TypeInfo getTypeInfo(ClassInfo info) throws WTException {
		return (new TypeInfo(info));
	}

	/**
	 * Initializes the given information.
	 * @param connection The WTConnection.
	 * @param info The ClassInfo.
	 */
	private static void initializeType(WTConnection connection, ClassInfo info) throws WTException {
		// The DDL builds a temporary table named after the class's ObjectName, with the parameter
		// index column first and then the valid columns.
		String ddl = getTypeInfo(info).getCreateTableDDL();
		Statement statement = null;
		try {
			statement = connection.getConnection().createStatement();
			if (SQL_LOGGER.isInfoEnabled()) {
				SQL_LOGGER.info("Create Statement=" + ddl);
			}

			// A failure to create the table is rethrown as a DatastoreException, while a failure
			// to close the statement is only printed and does not hide the original outcome.
			statement.execute(ddl);
		} catch (SQLException e) {
			throw new DatastoreException(e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * <B>TypeInfo</B> is a helper class that holds type information.
	 */
	static class TypeInfo {

		/** The table name. **/
		private String tableName = null;
		/** The column decriptors. **/
		private ColumnDescriptor[] columns = null;

		/** The get method(s). It is transient and should be initialized lazily **/
		private transient Method[] getMethods = null;

		/** The set methods. It is transient and should be initialized lazily **/
		private transient Method[] setMethods = null;

		/**
		 * Constructs a <code>TypeInfo</code> with the given information.
		 * @param info The ClassInfo.
		 */
		public TypeInfo(ClassInfo info) throws WTException {
			// Initialize name
			tableName = info.getValue("ObjectName").toString();

			// Initialize columns
			ColumnDescriptor[] valids = DatabaseInfoUtilities.getValidColumnDescriptors(info);
			// One extra slot is reserved so that column 0 is always the synthetic parameter index
			// column and the real columns start at position 1.
			columns = new ColumnDescriptor[valids.length + 1];
			// The parameter index column tags each staged row with the parameter it belongs to, so
			// the select and delete statements can filter on it.
			columns[0] = new ColumnDescriptor(PARAMETER_INDEX, int.class.getName(),
					PARAMETER_INDEX, Types.INTEGER, 0, false, false, false,
					false, null, null);
			System.arraycopy(valids, 0, columns, 1, valids.length);
		}

		/**
		 * Gets the DDL statement for creating the table.
		 */
		public String getCreateTableDDL() throws WTException {
			StringBuffer buf = new StringBuffer(256);
			DATASTORE.buildCreateTemporaryTableDDL(tableName, columns, buf);
			return buf.toString();
		}

		/**
		 * Gets the argument SQL string.
		 */
		public String getArgumentSQL() throws WTException {
			// The "#" prefix makes this refer to the temporary table, matching the name used by
			// the select and delete statements.
			return DML_GENERATOR.buildInsertStatement(("#" + tableName), columns, null);

		}

		/**
		 * Gets the return SQL string.
		 */
		public String getReturnSQL() throws WTException {
			StringBuffer STATEMENT = new StringBuffer();
			STATEMENT.append("SELECT ");
			// Starting at 1 leaves out the parameter index column. The loop appends before it
			// checks, so it needs at least one real column; with none, columns[1] is out of
			// bounds.
			int nn = 1; // Skip PARAMETER INDEX column
			for (;;) {
				STATEMENT.append(columns[nn].getColumnName());
				if (++nn == columns.length) {
					break;
				}
				STATEMENT.append(',');
			}

			STATEMENT.append(" FROM ");
			STATEMENT.append("#");
			STATEMENT.append(tableName);
			STATEMENT.append(" WHERE ");
			// For example, with columns paramIndex, A and B, this yields "SELECT A,B FROM #T WHERE
			// paramIndex=?".
			STATEMENT.append(columns[0].getColumnName());
			STATEMENT.append("=?");
			return STATEMENT.toString();
		}

		/**
		 * Gets the delete SQL string.
		 */
		public String getDeleteSQL() throws WTException {
			// This removes only the rows for one parameter index, leaving other parameters' staged
			// rows in the table.
			StringBuffer STATEMENT = new StringBuffer();
			STATEMENT.append("DELETE ").append(" FROM ");
			STATEMENT.append("#");
			STATEMENT.append(tableName);
			STATEMENT.append(" WHERE ");
			STATEMENT.append(columns[0].getColumnName());
			STATEMENT.append("=?");
			return STATEMENT.toString();
		}

		/**
		 * Gets the set methods.
		 */
		public Method[] getSetMethods() throws WTException {
			if (setMethods == null) {
				try {
					Method setObject = PreparedStatement.class.getMethod("setObject",
							new Class[]{int.class, Object.class});
					// There is one entry per real column, excluding the parameter index, and every
					// entry is PreparedStatement.setObject. It is built on first use and then
					// reused.
					setMethods = new Method[columns.length - 1];
					for (int nn = 1; nn < columns.length; nn++) {
						setMethods[nn - 1] = setObject;
					}

				} catch (NoSuchMethodException e) {
					throw new WTException(e);
				}
			}
			return setMethods;
		}

		/**
		 * Gets the get method.
		 */
		public Method[] getGetMethods() throws WTException {
			if (getMethods == null) {
				try {
					Method getObject = ResultSet.class.getMethod("getObject",
							new Class[]{int.class});
					// This mirrors getSetMethods: one ResultSet.getObject entry per real column,
					// cached after the first call.
					getMethods = new Method[columns.length - 1];
					for (int nn = 1; nn < columns.length; nn++) {
						getMethods[nn - 1] = getObject;
					}

				} catch (NoSuchMethodException e) {
					throw new WTException(e);
				}
			}
			return getMethods;
		}
	}

}
