/*
 * Creates a temporary table for bind-array optimization, named so that each call gets a distinct
 * table, and registers a DROP command as cleanup with the query context. The single column is
 * sized from the given string length. When the primary-key option is on, that column becomes the
 * key, and requiresUniqueValues reports the same option to callers.
 */
package wt.pds;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.PersistentObjectManager;
import wt.util.TraceTimingHelper;
import wt.util.WTException;

public class UniqueTempTableArrayBindOptimizationProcessor extends AbstractTempTableArrayBindOptimizationProcessor
{
  private static final String CLASSNAME = UniqueTempTableArrayBindOptimizationProcessor.class.getName();
  private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");
  private static final Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();

  public String getTempTable(int openSQLStringLength, int queryDataSourceId, QueryContext qContext)
    throws WTException
  {
    Object tempTable = null;
    Statement s = null;
    String retVal;
    try
    {
      StringBuilder temp = new StringBuilder();
      // The name joins the prefix, the query data source id, an underscore and a fresh id from
      // PersistentObjectManager.newId, so for id 2 it reads prefix + "2_" + the new id.
      temp.append(TEMP_TABLE_NAME_PREFIX).append(queryDataSourceId).append('_');

      PersistentObjectManager pom = (PersistentObjectManager) MethodContext.getContext().getPom();
      temp.append(PersistentObjectManager.newId());

      String tempTableName = temp.toString();
      StringBuffer b = new StringBuffer();

      // The DDL goes into b: one column of width openSQLStringLength, with that column named as
      // primary key only when the option is on.
      DATASTORE.buildCreateTemporaryTableDDL(tempTableName, new String[] { TEMP_TABLE_COLUMN_NAME }, new int[] { openSQLStringLength }, 
        null, DBProperties.IN_CLAUSE_BIND_OPTIMIZATION_TEMP_TABLE_USE_PRIMARY_KEY ? TEMP_TABLE_COLUMN_NAME : null, b);

      String sql = b.toString();
      if (SQL_LOGGER.isInfoEnabled())
        SQL_LOGGER.info("Create Statement=" + sql);
      // The statement is created on the connection held by the query context, so the table is made
      // through that same connection.
      s = qContext.getConnection().getConnection().createStatement();
      if (DBProperties.TRACE_TIMING_ENABLED)
        TraceTimingHelper.addBeginEntry(CLASSNAME, "DB CREATE", sql);
      // The timing end entry is recorded even when the CREATE fails.
      try
      {
        s.executeUpdate(sql);
      } finally {
        if (DBProperties.TRACE_TIMING_ENABLED)
          TraceTimingHelper.addEndEntry(CLASSNAME, "DB CREATE", null);
      }
      // Cleanup is registered only after the CREATE has succeeded, so a failed create leaves no
      // DROP command behind.
      qContext.registerSQLCommandCleanupTask("DROP TABLE #" + tempTableName, true);
      retVal = tempTableName;
    }
    catch (PersistenceException pe) {
      // PersistenceExceptions pass through unchanged; any other exception is wrapped in one.
      throw pe;
    } catch (Exception e) {
      throw new PersistenceException(e);
    }
    finally
    {
      // The statement is closed on every path, and a failure to close surfaces as a
      // DatastoreException.
      if (s != null)
        try
        {
          s.close();
        }
        catch (SQLException sqle)
        {
          throw new DatastoreException(sqle);
        }
    }
    return retVal;
  }

  public boolean requiresUniqueValues()
  {
    return DBProperties.IN_CLAUSE_BIND_OPTIMIZATION_TEMP_TABLE_USE_PRIMARY_KEY;
  }
}
