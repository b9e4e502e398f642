/*
 * Maintains a substring index table for one string attribute of a persistent class. Each source
 * object gets one index row per character position; that row holds every substring of length one
 * up to the index length starting there, and the position-zero row also holds the full value.
 * Filling runs on a caller's connection or the method context connection, either from an indexed
 * list of source objects or by streaming query results through result processors that queue
 * batches and flush every hundred objects. Synchronization handles three cases: objects with no
 * index rows, objects whose current value differs from the stored full value, and index rows whose
 * id is gone from every source table. Statements are wrapped in a logging decorator only when
 * trace timing or SQL debug logging is on, and the batch logging code tests the same condition
 * before casting.
 */
package wt.pds.subStringIndex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.dataservice.PostgreSQL;
import wt.dataservice.SQLServer;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.profiling.DatastoreProfilingHelper;
import wt.introspection.ClassInfo;
import wt.introspection.TableInfo;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PreparedStatementLogger;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.DateExpression;
import wt.query.ExternalTableExpression;
import wt.query.LogicalOperator;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableColumn;
import wt.util.TraceTimingHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SynchronizeHelper
{
	/**
	 * Class name recorded as the source of the trace-timing begin and end entries.
	 */
	private static final String CLASSNAME = SynchronizeHelper.class.getName();
	private static final Logger LOGGER = LogR.getLogger("wt.pds.subStringIndex.general");
	/**
	 * Batch statements are logged here at info level, with their bind parameters appended when
	 * this logger is at debug level.
	 */
	private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");

	/**
	 * Indexed view of source objects used by processDelete and processInsert; indices run from
	 * zero to getCount() minus one, and both methods read index zero before testing the count, so
	 * a list passed to them must hold at least one element.
	 */
	public static interface SourceObjectList {
		long getId(int index) throws WTException;
		String getValue(int index) throws WTException;
		int getCount();
	}

	/**
	 * Flush threshold counted in source objects, not index rows: one object whose value has n
	 * characters adds n rows, so 100 objects with 20-character values queue 2000 rows in one
	 * batch.
	 */
	private static final int BATCH_OBJECT_CHUNK_SIZE = 100;
	private static final int DELETE_BATCH_OBJECT_CHUNK_SIZE = 100;
	/**
	 * From-clause index of the source class table, which every query built here appends first.
	 */
	private static final int[] ZERO_FROM_INDEX = { 0 };
	/**
	 * Tolerance in milliseconds subtracted from a last-checked time, so a check made at 1,000,000
	 * ms also picks up rows stamped after 400,000 ms.
	 */
	private static final long LAST_CHECKED_TIME_OFFSET = 600000L;//10 min.

	/**
	 * Selects the id and then each info's attribute, in list order, for the given ids. Every
	 * attribute is read from the first info's source class without descendant tables, so the infos
	 * must share that class, and both the list and the id array must be non-empty.
	 */
	public static QuerySpec buildSourceInsertQuery(List<SubStringIndexInfo> infos, long[] ids) throws WTException
	{
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("buildSourceInsertQuery(): infos="+infos);
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		Class sourceClass = infos.get(0).getSourceClass();
		ClassTableExpression source = new ClassTableExpression(sourceClass);
		source.setDescendantsIncluded(false);
		qs.appendFrom(source);
		ClassAttribute id = new ClassAttribute(sourceClass, "thePersistInfo.theObjectIdentifier.id");
		qs.appendSelect(id, ZERO_FROM_INDEX, false);
		for(int i=0; i < infos.size(); i++)
		{
			SubStringIndexInfo ssi = infos.get(i);
			ClassAttribute value = new ClassAttribute(sourceClass, ssi.getAttributeName());
			qs.appendSelect(value, ZERO_FROM_INDEX, false);
		}
		SearchCondition sc;
		// A single id gives an equality test instead of a one-element IN list.
		if(ids.length == 1)
			sc = new SearchCondition(id, "=", new ConstantExpression(new Long(ids[0])));
		else
        	sc = new SearchCondition(id, "IN", new ArrayExpression(ids));
		qs.appendWhere(sc, ZERO_FROM_INDEX);
		return qs;
	}

	/**
	 * Public form with no last-checked time, so only the id list and the changed-value join
	 * restrict the rows.
	 */
	public static QuerySpec buildSourceSyncQuery(SubStringIndexInfo info, long[] ids, Class beforeRelease181Class) throws WTException
	{
		return buildSourceSyncQuery(info, ids, null, beforeRelease181Class);
	}
	private static QuerySpec buildSourceSyncQuery(SubStringIndexInfo info, long[] ids, Timestamp lastCheckedTime, Class beforeRelease181Class) throws WTException
	{
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("buildSourceSyncQuery(): info="+info+" lastCheckedTime="+lastCheckedTime+" ids="+Arrays.toString(ids));
		/* Build query:
		 * 
		 *   SELECT
		 *     A.idA1 AS S0,
		 *     A.attribute
		 *   FROM
		 *     SourceClass A,
		 *     indexTable B
		 *   WHERE
		 *     (A.idA1 IN (ids)) AND
		 *     (A.updateStamp > lastCheckedTime - 10 minutes) AND
		 *     (A.idA1 = B.id) AND
		 *     (B.pos = 0) AND
		 *     (A.attribute <> B.value)
		 *   ORDER BY
		 *	   S0 ASC
		 *
		 *  where the ids and updateStamp conditions are only added when given.
		 */
		Class sourceClass = beforeRelease181Class == null ? info.getSourceClass() : beforeRelease181Class;
		// When beforeRelease181Class is given, it replaces the info's source class and descendant
		// tables are left out; otherwise descendants of the source class are included.
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		ClassTableExpression source = new ClassTableExpression(sourceClass );
		source.setDescendantsIncluded(beforeRelease181Class == null);//included so all the rows are returned.
		qs.appendFrom(source);
		// The index table is joined as an external table; its alias is the from-clause prefix
		// followed by its from index, and the TableColumn conditions below refer to it by that
		// alias.
		int fromIdx = qs.appendFrom(new ExternalTableExpression(info.getIndexTableName()));
		String tableB = qs.getFromClause().getAliasPrefix()+fromIdx;
		ClassAttribute id = new ClassAttribute(sourceClass, "thePersistInfo.theObjectIdentifier.id");
		try
		{
			// The id column is selected under the alias S0, matching the query sketched above.
			id.setColumnAlias("S0");
		}
		catch(WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		ClassAttribute value = new ClassAttribute(sourceClass, info.getAttributeName());
		qs.appendSelect(id, ZERO_FROM_INDEX, false);
		qs.appendSelect(value, ZERO_FROM_INDEX, false);
		// Ascending id order, as in the ORDER BY of the sketch.
		qs.appendOrderBy(new OrderBy(id, false), ZERO_FROM_INDEX);
		CompositeWhereExpression cwe = new CompositeWhereExpression(LogicalOperator.AND);
		//Restrict to the given ids.
		if(ids != null)
		{
			SearchCondition sc;
			if(ids.length == 1)
				sc = new SearchCondition(id, "=", new ConstantExpression(new Long(ids[0])));
			else
            	sc = new SearchCondition(id, "IN", new ArrayExpression(ids));
			cwe.append(sc, ZERO_FROM_INDEX);
		}
		//Restrict to rows updated since the last check.
		if(lastCheckedTime != null)
		{
			// Moves the cutoff back by the tolerance: a check at 1,000,000 ms keeps rows whose
			// update stamp is after 400,000 ms.
			lastCheckedTime = new Timestamp(lastCheckedTime.getTime()-LAST_CHECKED_TIME_OFFSET);//10 min. less.
        	cwe.append(new SearchCondition(new ClassAttribute(sourceClass,
        			"thePersistInfo.updateStamp"), ">",
            		DateExpression.newExpression(lastCheckedTime)), ZERO_FROM_INDEX);
		}
		//Optimize by using only rows that are different.
		cwe.append(new SearchCondition(id, "=", new TableColumn(tableB, "id")), ZERO_FROM_INDEX);
		cwe.append(new SearchCondition(new TableColumn(tableB, "pos"), "=", new ConstantExpression(new Integer(0))));
		cwe.append(new SearchCondition(value, "<>", new TableColumn(tableB, "value")), ZERO_FROM_INDEX);
		// The composite's own from indices are passed so each condition keeps the table it was
		// built against.
		qs.appendWhere(cwe, cwe.getFromIndicies());
		return qs;
	}

	/**
	 * Delete rows as needed for sync.
	 */
	public static void processDelete(Connection conn, SubStringIndexInfo info, SourceObjectList listSource) throws WTException, SQLException
	{
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("processDelete(): info="+info);
		// Binds each listed id as the delete statement's first parameter and runs the batch every
		// 100 ids and after the last one; 250 ids give batches of 100, 100 and 50. No commit is
		// issued here, so the caller owns the transaction.
		PreparedStatement deleteSt = null;
		String deleteSQL = SchemaHelper.buildDeleteSQL(info.getIndexTableName());
		try
		{
			deleteSt = conn.prepareStatement(deleteSQL);
			// Wrapping happens only under this test, and the cast to PreparedStatementLogger below
			// relies on the same test, so the two must change together.
			if(DBProperties.TRACE_TIMING_ENABLED || SQL_LOGGER.isDebugEnabled())
				deleteSt = new PreparedStatementLogger(deleteSt);
			int count = 0;
			do
			{
				deleteSt.setLong(1, listSource.getId(count));
				deleteSt.addBatch();
				count++;
				// Flushes after every hundredth id and after the final id, so the batch never
				// carries over past the loop.
				if(count >= listSource.getCount() || count%DELETE_BATCH_OBJECT_CHUNK_SIZE == 0)
				{
					//For enable levels: trace profiling: build sql (bind parameters).
					//For info: log sql (bind parameters).
					if(LOGGER.isTraceEnabled())
						LOGGER.trace("processDelete(): sourceObjectCount="+count);
					String sql = deleteSQL;
					List bindParameters = DBProperties.TRACE_TIMING_ENABLED || SQL_LOGGER.isDebugEnabled() ?
						((PreparedStatementLogger)deleteSt).getBatchBindParameters() : null;
					if(SQL_LOGGER.isDebugEnabled())
					{
						StringBuilder buf = new StringBuilder();
						buf.append(deleteSQL).append(';').append("Bind Parameters=").append(bindParameters);
						sql = buf.toString();
					}
					if(SQL_LOGGER.isInfoEnabled())
						SQL_LOGGER.info("Delete(Batch) Statement="+sql);
					// The end entry sits in the finally block so it is recorded even when the
					// batch throws.
					if(DBProperties.TRACE_TIMING_ENABLED)
						DatastoreProfilingHelper.addBeginEntry(CLASSNAME, "DB DELETE", deleteSQL, bindParameters, TraceTimingHelper.getInstance());
					try
					{
						deleteSt.executeBatch();
					}
					finally
					{
						if(DBProperties.TRACE_TIMING_ENABLED)
							TraceTimingHelper.addEndEntry(CLASSNAME, "DB DELETE", null);
					}
				}
			}
			while(count < listSource.getCount());
			if(LOGGER.isInfoEnabled())
				LOGGER.info("processDelete() complete: delete="+count);
		}
		finally
		{
			if(deleteSt != null)
				deleteSt.close();
		}
	}

	/**
	 * Insert all rows in the list as needed for initialize|synchronize.
	 * No need determine if rows already exist (we're creating a new index or have already done delete|synchronize).
	 */
	public static void processInsert(Connection conn, Datastore ds, SubStringIndexInfo info, SourceObjectList listSource) throws WTException, SQLException
	{
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("processInsert(): info="+info);
		int indexLength = info.getIndexLength();
		// One buffer serves every value in the list; processValue overwrites each row completely
		// before reading it.
		char[][] subStringBuffer = buildSubStringBuffer(indexLength);
		String insertSQL = SchemaHelper.buildInsertSQL(info.getIndexTableName(), indexLength);
		long inserted = 0;
		long lastInserted = 0;
		//Upper-case values only for case insensitive indexes that have no string case set.
		boolean toUpper = info.isCaseSensitive() ? false : info.getStringCase() == null;
		PreparedStatement insertSt = null;
		try
		{
			insertSt = conn.prepareStatement(insertSQL);
			if(DBProperties.TRACE_TIMING_ENABLED || SQL_LOGGER.isDebugEnabled())
				insertSt = new PreparedStatementLogger(insertSt);
			int count = 0;
			do
			{
				long id = listSource.getId(count);
				String attr = listSource.getValue(count);
				// Unicode (NVARCHAR/NCHAR) null types are used for every datastore except Oracle and PostgreSQL.
				inserted += processValue(id, attr, !(ds instanceof Oracle || ds instanceof PostgreSQL), toUpper, insertSt, subStringBuffer);
				count++;
				// Flushes at every hundredth object or at the last one, but only when rows were
				// queued since the previous flush. A chunk made up entirely of null or empty
				// values queues nothing, so no flush runs for it.
				if((count >= listSource.getCount() || count%BATCH_OBJECT_CHUNK_SIZE == 0) && (inserted > lastInserted))
				{
					lastInserted = inserted;
					//For enable levels: trace profiling: build sql (bind parameters).
					//For info: log sql (bind parameters).
					if(LOGGER.isTraceEnabled())
						LOGGER.trace("processInsert(): sourceObjectCount="+count);
					executeBatch(insertSt, insertSQL, true);
				}
			}
			while(count < listSource.getCount());
			if(LOGGER.isInfoEnabled())
				LOGGER.info("processInsert() complete: inserted="+inserted);
		}
		finally
		{
			if(insertSt != null)
				insertSt.close();
		}
	}

	public static void processNonExists(String className, Timestamp tsLastChecked) throws WTException
	{
		// An unconfigured class name returns without doing anything.
		SubStringIndexInfo info = StandardSubStringIndexService.getConfiguration().getInfo(className);
		if(LOGGER.isInfoEnabled())
			LOGGER.info("processNonExists(): lastUpdateTime="+tsLastChecked+" key="+className+" info="+info);
		if(info == null)
			return;
		// Selects source objects that have no index rows; with a last-checked time it also keeps
		// only objects created after that time minus the tolerance.
		QuerySpec qs = buildSourceQuery(info, tsLastChecked);
		String insertSQL = null;
		insertSQL = SchemaHelper.buildInsertSQL(info.getIndexTableName(), info.getIndexLength());
		//Upper-case values only for case insensitive indexes that have no string case set.
		boolean toUpper = info.isCaseSensitive() ? false : info.getStringCase() == null;
		PreparedStatement insertSt = null;
		try
		{
			// Uses the method context's connection; only the statement prepared here is closed in
			// the finally block, not the connection.
			WTConnection wtConn = (WTConnection)MethodContext.getContext().getConnection();
			Connection conn = wtConn.getConnection();
			insertSt = conn.prepareStatement(insertSQL);
			if(DBProperties.TRACE_TIMING_ENABLED || SQL_LOGGER.isDebugEnabled())
				insertSt = new PreparedStatementLogger(insertSt);
			Datastore ds = DataServiceFactory.getDefault().getDatastore();
			InsertResultProcessor irp = new InsertResultProcessor(insertSt, insertSQL, !(ds instanceof Oracle || ds instanceof PostgreSQL), toUpper, buildSubStringBuffer(info.getIndexLength()));
			// The query hands each row to addElement, which flushes every hundred rows; execute
			// then flushes the final partial chunk, and without it the rows queued after the last
			// multiple of a hundred would never be sent.
			PersistenceServerHelper.manager.query(qs, irp);
			irp.execute();
		}
		catch(PersistenceException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new PersistenceException(e);
		}
		finally
		{
			if(insertSt != null)
			{
				try
				{
					insertSt.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn("processNonExists() exception", e);
				}
			}
		}
	}

	public static void processExists(String className, Timestamp tsLastChecked) throws WTException
	{
		SubStringIndexInfo info = StandardSubStringIndexService.getConfiguration().getInfo(className);
		if(LOGGER.isInfoEnabled())
			LOGGER.info("processExists(): lastUpdateTime="+tsLastChecked+" key="+className+" info="+info);
		if(info == null)
			return;
		// Passes the last-checked time, so only objects updated after that time minus the
		// tolerance and whose value no longer matches the stored copy are returned.
		QuerySpec qs = buildSourceSyncQuery(info, null, tsLastChecked, null);
		String insertSQL = null;
		//get a prepared statement to be reused.
		insertSQL = SchemaHelper.buildInsertSQL(info.getIndexTableName(), info.getIndexLength());
		String deleteSQL = SchemaHelper.buildDeleteSQL(info.getIndexTableName());
		//Upper-case values only for case insensitive indexes that have no string case set.
		boolean toUpper = info.isCaseSensitive() ? false : info.getStringCase() == null;
		PreparedStatement insertSt = null;
		PreparedStatement deleteSt = null;
		try
		{
			WTConnection wtConn = (WTConnection)MethodContext.getContext().getConnection();
			Connection conn = wtConn.getConnection();
			insertSt = conn.prepareStatement(insertSQL);
			deleteSt = conn.prepareStatement(deleteSQL);
			if(DBProperties.TRACE_TIMING_ENABLED || SQL_LOGGER.isDebugEnabled())
			{
				insertSt = new PreparedStatementLogger(insertSt);
				deleteSt = new PreparedStatementLogger(deleteSt);
			}
			Datastore ds = DataServiceFactory.getDefault().getDatastore();
			// For each changed object, this processor queues a delete of that id's old rows and an
			// insert of its new rows, and it runs the deletes first at every flush.
			UpdateResultProcessor urp = new UpdateResultProcessor(insertSt, insertSQL, !(ds instanceof Oracle || ds instanceof PostgreSQL), toUpper,
				buildSubStringBuffer(info.getIndexLength()), deleteSt, deleteSQL);
			PersistenceServerHelper.manager.query(qs, urp);
			urp.execute();
		}
		catch(PersistenceException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new PersistenceException(e);
		}
		finally
		{
			// The nested finally closes the delete statement even when closing the insert
			// statement fails.
			try
			{
				if(insertSt != null)
					insertSt.close();
			}
			catch(SQLException e)
			{
				LOGGER.warn("processExists() exception", e);
			}
			finally
			{
				try
				{
					if(deleteSt != null)
						deleteSt.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn("processExists() exception", e);
				}
			}
		}
	}

	public static void processOrphaned(String className) throws WTException
	{
		SubStringIndexInfo info = StandardSubStringIndexService.getConfiguration().getInfo(className);
		if(LOGGER.isInfoEnabled())
			LOGGER.info("processOrphaned(): key="+className+" info="+info);
		if(info == null)
			return;
		// Builds a single DELETE that removes index rows whose id appears in none of the source
		// subclass base tables.
		String deleteSQL = buildIndexDeleteSQL(info);
		PreparedStatement st;
		try
		{
			WTConnection wtConn = (WTConnection)MethodContext.getContext().getConnection();
			Connection conn = wtConn.getConnection();
			st = conn.prepareStatement(deleteSQL);
		}
		catch(SQLException e)
		{
			throw new DatastoreException(e);
		}
		catch(Exception e)
		{
			throw new PersistenceException(e);
		}
		if(SQL_LOGGER.isInfoEnabled())
			SQL_LOGGER.info("Delete Statement="+deleteSQL);
		if(DBProperties.TRACE_TIMING_ENABLED)
			DatastoreProfilingHelper.addBeginEntry(CLASSNAME, "DB DELETE", deleteSQL, null, TraceTimingHelper.getInstance());
		try
		{
			// Runs as one statement rather than a batch; the returned count is logged only at info
			// level.
			int deletedCount = st.executeUpdate();
			if(LOGGER.isInfoEnabled())
				LOGGER.info("processOrphaned(): deleted="+deletedCount);
		}
		catch(SQLException e)
		{
			throw new DatastoreException(e);
		}
		finally
		{
			// The profiling end entry is recorded before the statement is closed, and a failure
			// while closing is logged rather than thrown.
			try
			{
				if(DBProperties.TRACE_TIMING_ENABLED)
					TraceTimingHelper.addEndEntry(CLASSNAME, "DB DELETE", null);
			}
			finally
			{
				try
				{
					st.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn("processOrphaned() exception closing", e);
				}
			}
		}
	}

	public static void processNonExists(Connection conn, Datastore ds, SubStringIndexInfo info) throws WTException, SQLException
	{
			// Reads every row of each valid subclass base table and inserts index rows for all of
			// them, without checking for existing rows. The statement here is never wrapped, and
			// the private helper calls executeBatch directly, so the logging cast is never
			// reached.
			int indexLength = info.getIndexLength();
			char[][] subStringBuffer = buildSubStringBuffer(indexLength);
			String insertSQL = SchemaHelper.buildInsertSQL(info.getIndexTableName(), indexLength);
			//Upper-case values only for case insensitive indexes that have no string case set.
			boolean toUpper = info.isCaseSensitive() ? false : info.getStringCase() == null;
			PreparedStatement insertSt = null;
			try
			{
				insertSt = conn.prepareStatement(insertSQL);
				List subClassInfos = DatabaseInfoUtilities.getValidSubClassInfos(info.getSourceClass());
				for(int i=0; i < subClassInfos.size(); i++)
				{
					ClassInfo subClassInfo = (ClassInfo)subClassInfos.get(i);
					TableInfo baseTableInfo = DatabaseInfoUtilities.getBaseTableInfo(subClassInfo);
					// The id and attribute columns are resolved per subclass, so each table is
					// queried with its own column names.
					String querySQL = buildSourceQuerySQL(DatabaseInfoUtilities.getPersistableColumnName(subClassInfo.getBusinessClass(),
						"thePersistInfo.theObjectIdentifier.id"), //id attribute.
						DatabaseInfoUtilities.getValidColumnName(baseTableInfo, info.getAttributeName(), true, subClassInfo),
						baseTableInfo.getTablename());
					processNonExists(conn, querySQL, insertSt, insertSQL, !(ds instanceof Oracle || ds instanceof PostgreSQL), toUpper, subStringBuffer);
				}
			}
			finally
			{
				if(insertSt != null)
					insertSt.close();
			}
	}
	/**
	 * Streams one plain SQL query and commits on the given connection after every hundred source
	 * rows and after the final partial chunk; an empty result set commits nothing.
	 */
	private static void processNonExists(Connection conn, String querySQL, PreparedStatement insertSt, String insertSQL, boolean useUnicode, boolean toUpper, char[][] subStringBuffer) throws SQLException
	{
		PreparedStatement querySt = null;
		ResultSet rs = null;
		try
		{
			querySt = conn.prepareStatement(querySQL);
			if(LOGGER.isInfoEnabled())
				LOGGER.info("processNonExists(): query="+querySQL);
			rs = querySt.executeQuery();
			long rsCount = 0;
			long inserted = 0;
			while(rs.next())
			{
				if(rsCount == 0)//first
				{
					if(LOGGER.isInfoEnabled())
						LOGGER.info("processNonExists(): insert="+insertSQL);
				}
				inserted += processValue(rs.getLong(1)/*id*/,rs.getString(2)/*value*/, useUnicode, toUpper, insertSt, subStringBuffer);
				rsCount++;
				if(rsCount%BATCH_OBJECT_CHUNK_SIZE == 0)
				{
					if(LOGGER.isTraceEnabled())
						LOGGER.trace("processNonExists(): sourceRowCount="+rsCount);
					// Each hundred-row chunk is committed immediately, so rows already committed
					// stay in place if a later chunk fails.
					insertSt.executeBatch();
					conn.commit();
				}
				// Progress is logged at debug level every thousand source rows.
				if (rsCount % (BATCH_OBJECT_CHUNK_SIZE * 10) == 0) {
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("processNonExists(): inserted=" + inserted);
				}
			}
			// With 250 rows, flushes happen at rows 100 and 200 inside the loop and the last 50
			// are sent here; with exactly 200 rows or none, this block is skipped.
			if(rsCount%BATCH_OBJECT_CHUNK_SIZE != 0)
			{
				insertSt.executeBatch();
				conn.commit();
			}
			if(LOGGER.isInfoEnabled())
				LOGGER.info("processNonExists() inserts complete: inserted="+inserted);
		}
		finally
		{
			try
			{
				if(rs != null)
					rs.close();
			}
			finally
			{
				if(querySt != null)
					querySt.close();
			}
		}
	}

	/**
	 * Row i holds i+1 characters, one row per substring length; an index length of 3 gives rows of
	 * lengths 1, 2 and 3. Each caller builds its own buffer.
	 */
	private static char[][] buildSubStringBuffer(int indexLength)
	{
		char[][] subStringBuffer = new char[indexLength][];
		for(int i=0; i < indexLength; i++)
			subStringBuffer[i] = new char[i+1];
		return subStringBuffer;
	}

	private static QuerySpec buildSourceQuery(SubStringIndexInfo info, Timestamp tsLastChecked) throws WTException
	{
		/* Build generalized query using subquery (not in); single exec:
		 * 
		 *   SELECT
		 *     A.idA1,
		 *     A.attribute
		 *   FROM
		 *     SourceClass A
		 *   WHERE
		 *     A.idA1 NOT IN(SELECT id FROM indexTable)
		 */
		Class sourceClass = info.getSourceClass();
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		qs.appendClassList(sourceClass, false);
		qs.appendSelect(new ClassAttribute(sourceClass, "thePersistInfo.theObjectIdentifier.id"), ZERO_FROM_INDEX, false);
		qs.appendSelect(new ClassAttribute(sourceClass, info.getAttributeName()), ZERO_FROM_INDEX, false);
		//Build the subquery:
		QuerySpec subquerySpec = new QuerySpec();
		subquerySpec.appendFrom(new ExternalTableExpression(info.getIndexTableName()));
		// The subquery's column is qualified with the alias of the index table in the subquery.
		String alias = subquerySpec.getFromClause().getAliasAt(0);
		subquerySpec.appendSelect(new TableColumn(alias, "id"), true);
		SearchCondition notExists = new SearchCondition(new ClassAttribute(sourceClass, "thePersistInfo.theObjectIdentifier.id"), "NOT IN", new SubSelectExpression(subquerySpec));
		if(tsLastChecked == null)
			qs.appendWhere(notExists, ZERO_FROM_INDEX);
		else//only rows created since the last check.
		{
			long targetTime = tsLastChecked.getTime();
			targetTime -= LAST_CHECKED_TIME_OFFSET;//10 min. less.
			SearchCondition createdAfterLastChecked = new SearchCondition(new ClassAttribute(sourceClass, "thePersistInfo.createStamp"),
				">",
				DateExpression.newExpression(new Timestamp(targetTime)));
			CompositeWhereExpression cwe = new CompositeWhereExpression(LogicalOperator.AND);
			cwe.append(createdAfterLastChecked);
			cwe.append(notExists);
			// Both conditions refer to the source class at from index 0.
			qs.appendWhere(cwe, new int[] {0,0});//share the classlist
		}
		return qs;
	}

	/**
	 * Plain SQL with no WHERE clause, so every row of the table is returned.
	 */
	private static String buildSourceQuerySQL(String idColumn, String attrColumn, String table) throws WTException
	{
		/* Build per table:
		 * 
		 *   SELECT
		 *     id,
		 *     attr
		 *   FROM
		 *     table
		 */
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT ").append(idColumn);
		buf.append(',').append(attrColumn);
		buf.append(" FROM ").append(table);
		return buf.toString();
	}

	private static String buildIndexDeleteSQL(SubStringIndexInfo info) throws WTException
	{
		// The id column name is resolved once from the source class and reused for every subclass
		// table.
		String idCol = DatabaseInfoUtilities.getPersistableColumnName(info.getSourceClass(), "thePersistInfo.theObjectIdentifier.id");
		StringBuilder buf = new StringBuilder();
		buf.append("DELETE FROM ").append(info.getIndexTableName());
		buf.append(" WHERE ").append("id");
		buf.append(" NOT IN (");
		List subClassInfos = DatabaseInfoUtilities.getValidSubClassInfos(info.getSourceClass());
		int count = 0;
		// Requires at least one valid subclass, since element zero is read before the size is
		// checked. For two tables T1 and T2 this builds DELETE FROM idx WHERE id NOT IN (SELECT
		// col FROM T1 UNION SELECT col FROM T2).
		do
		{
			ClassInfo subClassInfo = (ClassInfo)subClassInfos.get(count);
			buf.append("SELECT ").append(idCol);
			buf.append(" FROM ").append(subClassInfo.getDatabaseInfo().getBaseTableInfo().getTablename());
			count++;
			if(count == subClassInfos.size())
				buf.append(")");
			else
				buf.append(" UNION ");
		}
		while(count < subClassInfos.size());
		return buf.toString();
	}

	/**
	 * @return the number of rows added to the batch.
	 */
	private static int processValue(long id, String value, boolean useUnicode, boolean toUpper, PreparedStatement st, char[][] subString) throws SQLException
	{
		// Queues one row per character position and returns the count. Columns are id, position,
		// the full value (only at position 0), then one column per substring length. For "ABC"
		// with index length 2 the rows are: (0, "ABC", "A", "AB"), (1, null, "B", "BC") and (2,
		// null, "C", null), and 3 is returned.
		int rc = 0;
		// A null value and an empty value both queue no rows and return zero.
		short valueLength = (short)(value == null ? 0 : value.length());
		if(valueLength > 0)
		{
			//The substrings are built from the upper-cased value when requested; the full value is stored as is.
			String workValue = toUpper ? value.toUpperCase() : value;
			char[] indexChar = new char[valueLength];
			workValue.getChars(0, valueLength, indexChar, 0);
			for(short position=0; position < valueLength; position++)
			{
				st.setLong(1, id);
				st.setShort(2, position);
				if(position == 0)//create a full string copy.
					st.setString(3, value);
				else
					st.setNull(3, useUnicode ? Types.NVARCHAR : Types.VARCHAR);
				for(int substringIndex=0; substringIndex < subString.length; substringIndex++)
				{
					// A substring of length substringIndex+1 fits only while it ends within the
					// value; past the end, the column gets a typed null.
					if(position + substringIndex < valueLength)
					{
						//rebuild (copy) the substring.
						for(int indexBasedPosition=0; indexBasedPosition <= substringIndex; indexBasedPosition++)
							subString[substringIndex][indexBasedPosition] = indexChar[position+indexBasedPosition];
						st.setString(4+substringIndex, new String(subString[substringIndex]));
					}
					else
					{
						//no substring of this length at this position.
						st.setNull(4+substringIndex, useUnicode ? Types.NCHAR : Types.CHAR);
					}
				}
				st.addBatch();
				rc++;
			}
		}
		return rc;
	}

	private static String buildWhereUpdateStamp(Datastore dbs, String updateStampColumn)
	{
		StringBuilder strBuf = new StringBuilder();
		strBuf.append("(").append(updateStampColumn);
		if(dbs instanceof SQLServer)
			strBuf.append(">DATEADD(day,-1*?,GETDATE())");//where updateStamp > getdate-tolerate(in days)
		else//Oracle
        	strBuf.append(">(SYSDATE-?)");//where updateStamp > sysdate-tolerate(in days)
		strBuf.append(")");
		return strBuf.toString();
	}

	private static void executeBatch(PreparedStatement pst, String sql, boolean isInsert) throws SQLException
	{
		String qlessSQL = sql;
		// The cast is valid only because callers wrap the statement under this same condition.
		List bindParameters = DBProperties.TRACE_TIMING_ENABLED || SQL_LOGGER.isDebugEnabled() ?
			((PreparedStatementLogger)pst).getBatchBindParameters() : null;
		if(SQL_LOGGER.isDebugEnabled())
		{
			StringBuilder buf = new StringBuilder();
			buf.append(sql).append(';').append("Bind Parameters=").append(bindParameters);
			qlessSQL = buf.toString();
		}
		if(SQL_LOGGER.isInfoEnabled())
		{
			if(isInsert)
				SQL_LOGGER.info("Insert(Batch) Statement="+qlessSQL);
			else
				SQL_LOGGER.info("Delete(Batch) Statement="+qlessSQL);
		}
		// The same category names the profiling begin and end entries so they pair up.
		String traceCategory = isInsert ? "DB INSERT" : "DB DELETE";
		if(DBProperties.TRACE_TIMING_ENABLED)
			DatastoreProfilingHelper.addBeginEntry(CLASSNAME, traceCategory, sql, bindParameters, TraceTimingHelper.getInstance());
		try
		{
			pst.executeBatch();
		}
		finally
		{
			if(DBProperties.TRACE_TIMING_ENABLED)
				TraceTimingHelper.addEndEntry(CLASSNAME, traceCategory, null);
		}
	}

	/**
	 * Receives query rows as two-element arrays holding the id and the value. It queues index rows
	 * through process and flushes them through doExecute every hundred rows; after the query, the
	 * caller must call execute once more to send the remainder.
	 */
	private static abstract class AbstractResultProcessor implements ResultProcessor
	{
		/**
		 * elementCount counts rows received, totalCount counts index rows queued, and
		 * lastTotalCount is the value of totalCount at the last flush.
		 */
		private int elementCount = 0;
		private long totalCount = 0;
		private long lastTotalCount = 0;

		protected abstract long process(long id, String value) throws WTException;
		protected abstract void doExecute() throws WTException;

		public void addElement(Object currentObject) throws WTException
		{
			Object[] objArray = (Object[])currentObject;
			long id = ((Number)objArray[0]).longValue();
			String value = (String)objArray[1];
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("AbstractResultProcessor.addElement(): id="+id+" value="+value);
			// process returns the number of index rows queued, which is zero for a null or empty
			// value.
			totalCount += process(id, value);
			elementCount++;
			if(elementCount%BATCH_OBJECT_CHUNK_SIZE == 0)
				execute();
		}

		public int size()
		{
			return elementCount;
		}

		public void execute() throws WTException
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("AbstractResultProcessor.execute(): totalCount="+totalCount+" lastTotalCount="+lastTotalCount);
			// Skips the flush when nothing was queued since the last one, so a chunk of empty
			// values runs no batch.
			if(totalCount > lastTotalCount)
			{
				doExecute();
				lastTotalCount = totalCount;
			}
		}
	}

	/**
	 * Queues index rows for objects that have none yet, and sends only insert batches.
	 */
	private static class InsertResultProcessor extends AbstractResultProcessor
	{
		private PreparedStatement insert;
		private String insertSQL;
		private boolean useUnicode;
		private boolean toUpper;
		private char[][] subStringBuffer;

		public InsertResultProcessor(PreparedStatement insert, String insertSQL, boolean useUnicode, boolean toUpper, char[][] subStringBuffer)
		{
			this.insert = insert;
			this.insertSQL = insertSQL;
			this.useUnicode = useUnicode;
			this.toUpper = toUpper;
			this.subStringBuffer = subStringBuffer;
		}
		/**
		 * SQL failures while binding are converted to DatastoreException because the
		 * ResultProcessor methods throw WTException.
		 */
		protected long process(long id, String value) throws WTException
		{
			long rc = 0;
			try
			{
				rc = processValue(id, value, useUnicode, toUpper, insert, subStringBuffer);
			}
			catch(SQLException e)
			{
				throw new DatastoreException(e);
			}
			return rc;
		}
		protected void doExecute() throws WTException
		{
			try
			{
				executeBatch(insert, insertSQL, true);
			}
			catch(SQLException e)
			{
				throw new DatastoreException(e);
			}
		}
	}

	/**
	 * Used for objects whose value changed: it replaces each object's index rows by deleting the
	 * old ones and inserting new ones.
	 */
	private static class UpdateResultProcessor extends AbstractResultProcessor
	{
		private PreparedStatement insert;
		private String insertSQL;
		private boolean useUnicode;
		private boolean toUpper;
		private char[][] subStringBuffer;

		private PreparedStatement delete;
		private String deleteSQL;
		/**
		 * Set when a delete is queued; it lets doExecute skip an empty delete batch.
		 */
		private boolean deleteNeeded = false;

		public UpdateResultProcessor(PreparedStatement insert, String insertSQL,
			boolean useUnicode, boolean toUpper, char[][] subStringBuffer,
			PreparedStatement delete, String deleteSQL)
		{
			this.insert = insert;
			this.insertSQL = insertSQL;
			this.useUnicode = useUnicode;
			this.toUpper = toUpper;
			this.subStringBuffer = subStringBuffer;
			this.delete = delete;
			this.deleteSQL = deleteSQL;
		}
		protected long process(long id, String value) throws WTException
		{
			long rc = 0;
			try
			{
				// The delete for an id is queued before its new rows, so that every flush removes
				// old rows before any new rows are added.
				delete.setLong(1, id);
				delete.addBatch();
				deleteNeeded = true;
				rc = processValue(id, value, useUnicode, toUpper, insert, subStringBuffer);
			}
			catch(SQLException e)
			{
				throw new DatastoreException(e);
			}
			return rc;
		}
		protected void doExecute() throws WTException
		{
			//remove the old rows before inserting the new ones.
			try
			{
				// The deletes run before the inserts; in the opposite order, the new rows for the
				// same ids would be removed.
				if(deleteNeeded)
				{
					executeBatch(delete, deleteSQL, false);
					deleteNeeded = false;
				}
				executeBatch(insert, insertSQL, true);
			}
			catch(SQLException e)
			{
				throw new DatastoreException(e);
			}
		}
	}
}
