package wt.pds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import wt.fc.profiling.DatastoreProfilingHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.util.TraceTimingHelper;
import wt.util.WTException;

/**
 * A collection of common methods for retrieving metadata from the database.
 */
public abstract class AbstractDatastoreMetaData implements DatastoreMetaData
{
	private static final String CLASSNAME = AbstractDatastoreMetaData.class.getName();
	private static final Logger LOGGER = LogR.getLogger ("wt.pds.meta");
	private static final Logger SQL_LOGGER = LogR.getLogger ("wt.pom.sql");

	//
	// start: index column function expressions cache
	//

	/**
	 * Data for functional indexes.  This maps a table name to a list of index column function
	 * expressions on that table.
	 */
	private static final ConcurrentHashMap<String, List<String>> INDEX_COLUMN_FUNCTION_EXPRESSIONS =
		new ConcurrentHashMap<String, List<String>>();

	/**
	 * Time of the last full cache clear, shared by every instance. Starts at class load, so the
	 * first clear can come no sooner than one refresh period later.
	 */
	private static final AtomicLong INDEX_COLUMN_FUNCTION_EXPRESSIONS_LAST_CLEAR =
		new AtomicLong (System.currentTimeMillis());

	/**
	 * The number of seconds before all of the cached function expression data is cleared.
	 */
	private static final long INDEX_COLUMN_FUNCTION_EXPRESSIONS_REFRESH_SECONDS = 30 * 60;

	//
	// end: index column function expressions cache
	//

	//
	// start: index column function keys
	//
	/**
	 * REVERSE function names.
	 */
	private static final String [] REVERSE_FUNCTIONS = { "REVERSE" };

	/**
	 * PREFIX function names.
	 */
	private static final String [] PREFIX_FUNCTIONS  = { "PREFIX400", "PREFIX" };
	//
	// end: index column function keys
	//

	/**
	 * Returns an object indicating the type of prefix present on this column index or null
	 * if no such prefix index was found.
	 */
	public PrefixType getIndexColumnPrefixType (Connection connection, Class clazz, String attributeName)
		throws WTException, SQLException
	{
		// A non-null result is one of the PREFIX_FUNCTIONS entries. "PREFIX400" is listed before
		// "PREFIX", so a column that has both is reported as 400.
		String functionName = isIndexColumn (connection, clazz, attributeName, PREFIX_FUNCTIONS);
		PrefixType prefixType = null;
		if (functionName != null)
			prefixType = functionName.endsWith ("400") ? PrefixType.Prefix_400 : PrefixType.Prefix_200;
		return prefixType;
	}

	/**
	 * Returns true if the column is a REVERSE index.
	 */
	public boolean isIndexColumnReverse (Connection connection, Class clazz, String attributeName)
		throws WTException, SQLException
	{
		return isIndexColumn (connection, clazz, attributeName, REVERSE_FUNCTIONS) != null;
	}

	/**
	 * Returns the name of the function support if any on the column.
	 */
	public String isIndexColumn (
		Connection connection, Class clazz, String attributeName, String [] functionNames)
		throws WTException, SQLException
	{
		//
		// determine the index column function expressions of the attribute's source table
		//
		String functionName = null;
		ClassInfo classInfo = WTIntrospector.getClassInfo (clazz);
		String tableName = DatabaseInfoUtilities.getSourceTableName (classInfo, attributeName);
		List<String> expressions = _getIndexColumnFunctionExpressions
			(connection, DBProperties.DB_SCHEMA_USER, tableName);
		// A null or empty list from the cache means the loop runs zero times, and the result stays
		// null.
		for (int i = 0, length = expressions == null ? 0 : expressions.size(); i < length && functionName == null; i++)
		{
			//
			// parse index column expression for function name and column name; the exact case
			// of the column name is not known, so both are compared in uppercase.
			//
			String expression = expressions.get (i).toUpperCase();
			for (int j = 0; j < functionNames.length; j++)
			{
				// Plain substring matching, with no parsing of the expression. "PREFIX" also
				// occurs inside "PREFIX400", which is why the longer name must stay first in
				// PREFIX_FUNCTIONS.
				int functionNameIndex = expression.indexOf (functionNames [j]);
				if (functionNameIndex >= 0)
				{
					// The column name is only searched for after the position where the function
					// name was found. A column named before the function in the expression does
					// not count.
					int columnNameIndex = expression.indexOf
						(DatabaseInfoUtilities.getSourceColumnName (classInfo, attributeName).toUpperCase(), functionNameIndex);
					// Using > 0 rather than >= 0 has no effect here: the column name cannot start
					// at index 0 once the function name was found at or after it.
					if (columnNameIndex > 0)
					{
						functionName = functionNames [j];
						break;
					}
				}
			}
		}
		if (LOGGER.isInfoEnabled()) LOGGER.info ("isIndexColumn(): class=" + clazz + " attribute=" + attributeName + " functionName=" + functionName);
		return functionName;
	}

 	/**
 	 * Return all function keys defined on the supplied table.
 	 */
 	protected abstract List<String> getIndexColumnFunctionExpressions (Connection connection,
 		String schemaName, String tableName) throws SQLException, WTException;

 	/**
 	 * Get the function key expressions for the supplied table using the supplied query.
	 *
 	 * @param	connection
 	 * 			the database connection to use when querying the database.
 	 * @param	query
 	 * 			the query to produce the list of function key expressions.
 	 * @param	schemaName
 	 * 			the schema of the table, bound as the first query parameter.
 	 * @param	tableName
 	 * 			the table or view name to collect the function key expressions for.
 	 *
 	 * @return	the list of function key expressions if any exist; null otherwise.
 	 */
	protected List<String> getIndexColumnFunctionExpressions (Connection connection, String query,
		String schemaName, String tableName) throws SQLException, WTException
	{
		List<String> expressions = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			// Each timing begin entry is paired with an end entry in a finally block. The trace
			// stays balanced even when prepare, execute or next throws.
			if (DBProperties.TRACE_TIMING_ENABLED)
				TraceTimingHelper.addBeginEntry (CLASSNAME, "DB PREPARE", query);
			try
			{
				statement = connection.prepareStatement (query);
			}
			finally
			{
				if (DBProperties.TRACE_TIMING_ENABLED)
					TraceTimingHelper.addEndEntry (CLASSNAME, "DB PREPARE", null);
			}

			String bindParameters = null;
			// The bind text is only built when tracing or SQL logging will use it. For example,
			// schema "S" and table "T" give "[S, T]".
			if (DBProperties.TRACE_TIMING_ENABLED || SQL_LOGGER.isInfoEnabled())
			{
				StringBuffer out = new StringBuffer();
				out.append ('[').append (schemaName).append (", ");
				out.append (tableName).append (']');
				bindParameters = out.toString();
			}
			if (SQL_LOGGER.isInfoEnabled())
				SQL_LOGGER.info ("MetaDataQuery=" + query + "; BindParameters=" + bindParameters);
			// The supplied query must take exactly two parameters, in this order: schema, then
			// table name.
			statement.setString (1, schemaName);
			statement.setString (2, tableName);

			//
			// issue the query and process all result rows
			//
			if (DBProperties.TRACE_TIMING_ENABLED)
				DatastoreProfilingHelper.addBeginEntry (CLASSNAME, "DB SELECT", query, bindParameters, TraceTimingHelper.getInstance());

			try
			{
				resultSet = statement.executeQuery();
			}
			finally
			{
				if (DBProperties.TRACE_TIMING_ENABLED)
					TraceTimingHelper.addEndEntry (CLASSNAME, "DB SELECT", null);
			}

			boolean hasNext = true;
			while (hasNext)
			{
				if (DBProperties.TRACE_TIMING_ENABLED)
					DatastoreProfilingHelper.addBeginEntry (CLASSNAME, "DB FETCH", query, bindParameters,
						TraceTimingHelper.getInstance());
				try
				{
					hasNext = resultSet.next();
				}
				finally
				{
					if (DBProperties.TRACE_TIMING_ENABLED)
						TraceTimingHelper.addEndEntry (CLASSNAME, "DB FETCH", null);
				}

				if (hasNext)
				{
					// The list is created on the first row only, so a query with no rows returns
					// null rather than an empty list.
					if (expressions == null)
						expressions = new ArrayList<String>();
					expressions.add (resultSet.getString (1));
				}
			}
		}
		finally
		{
			// The nested finally makes sure the statement is closed even if closing the result set
			// throws. Close failures are logged at debug level and never propagated.
			try
			{
				if (resultSet != null)
				{
					try
					{
						resultSet.close();
					}
					catch (SQLException sqlx)
					{
						LOGGER.debug ("Exception closing ResultSet", sqlx);
					}
				}
			}
			finally
			{
				if (statement != null)
				{
					try
					{
						statement.close();
					}
					catch (SQLException sqlx)
					{
						LOGGER.debug ("Exception closing Statement", sqlx);
					}
				}
			}
		}
		if (LOGGER.isInfoEnabled()) LOGGER.info ("getIndexColumnFunctionExpressions(): tableName=" + tableName + " expressions=" + expressions);
		return expressions;
	}

	/**
	 * Cache lookup around the abstract query. The cache key is the table name alone, so the schema
	 * argument does not affect the key.
	 */
	private List<String> _getIndexColumnFunctionExpressions (Connection connection,
		String schemaName, String tableName) throws SQLException, WTException
	{
		//
		// refresh all cached data every INDEX_COLUMN_FUNCTION_EXPRESSIONS_REFRESH_SECONDS seconds
		//
		long currentTime = System.currentTimeMillis();
		// Elapsed seconds are truncated by the division, so the clear happens once more than 1800
		// whole seconds have passed. Several threads can pass this check at once, and each then
		// clears the map.
		if ((currentTime - INDEX_COLUMN_FUNCTION_EXPRESSIONS_LAST_CLEAR.get()) / 1000 > INDEX_COLUMN_FUNCTION_EXPRESSIONS_REFRESH_SECONDS)
		{
			INDEX_COLUMN_FUNCTION_EXPRESSIONS_LAST_CLEAR.set (currentTime);
			LOGGER.info ("_getIndexColumnFunctionExpressions() clearing cache");
			INDEX_COLUMN_FUNCTION_EXPRESSIONS.clear();
		}

		//
		// return cache contents if available, else get from database and cache
		//
		List<String> expressions = INDEX_COLUMN_FUNCTION_EXPRESSIONS.get (tableName);
		if (expressions == null)
		{
			// A lookup is not atomic with the put that follows, so concurrent callers may each
			// query the database for the same table. The last put wins.
			expressions = getIndexColumnFunctionExpressions (connection, schemaName, tableName);
			if (expressions == null)
				expressions = Collections.emptyList();
			INDEX_COLUMN_FUNCTION_EXPRESSIONS.put (tableName, expressions);
		}
		else if (LOGGER.isDebugEnabled())
			LOGGER.debug ("_getIndexColumnFunctionExpressions() cached data: table=" + tableName + " expressions=" + expressions);
		return expressions;
	}
}
