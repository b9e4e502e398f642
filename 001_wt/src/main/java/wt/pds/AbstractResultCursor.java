/*
 * Tracks the shared state of a query result cursor: the query limit, reset flag, row count, the
 * statement and result builders, connection and access controller. It also measures how much
 * result data is read and runs SQL with retries. Only queryLimit and reset are externalized; the
 * rest is transient and must be set again after deserialization. Row and length counters feed the
 * MethodContext result-set area while rows are read, and close() logs them once per reset cycle.
 * The static executeQuery methods run a prepared statement on behalf of subclasses and retry
 * selected SQLException failures.
 */
package wt.pds;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.jmx.Log4jTraceTimingLogger;
import wt.introspection.PropertyDisplayName;
import wt.jmx.core.AttributeListWrapper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.ConnectionLostException;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.TraceTimingResource;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Note if new data members are added then the clone() method must be updated
 * to copy all new members.
 */
public abstract class AbstractResultCursor implements ResultCursor, Externalizable
{
  private static final String CLASSNAME = BasicResultCursor.class.getName();

  /**
   * Starts true, so a new cursor counts as reset until setReset(false) is called.
   */
  private boolean reset = true;
  private int queryLimit = DBProperties.getQueryLimit();
  /**
   * Row counter read by getCount(), the close() logging and the reporting interval in
   * incrementResultSetLength(); setReset(true) sets it back to 0.
   */
  protected transient int count;
  private transient StatementBuilder statementBuilder;
  private transient ResultBuilder resultBuilder;
  private transient WTConnection connection;
  private transient AccessController accessController;


  static final long serialVersionUID = 1L;

  /**
   * Externalization version UID written by writeExternal.
  **/
  public static final long EXTERNALIZATION_VERSION_UID = 1595993889211171671L;

  /** Externalization version UID of the older format, which can still be read.
   **/
  protected static final long OLD_FORMAT_VERSION_UID = 4346259310425193590L;

  private static final Logger EXCEPTION_LOGGER = LogR.getLogger("wt.pds.exception");
  private static final Logger ROW_COUNT_LOGGER = LogR.getLogger("wt.pom.rowCount");
  private static final Logger RESULT_SET_LENGTH_LOGGER = LogR.getLogger("wt.pom.resultSetLength");

  private static final TraceTimingResource DB_SELECT = new TraceTimingResource(CLASSNAME, "DB SELECT");

  /**
   * Running total of per-row lengths since the last reset; close() logs it and it is published to
   * MethodContext.
   */
  private transient long resultSetLength = 0;
  /**
   * Cached length of one row from the current result builder; -1 means not yet computed for that
   * builder.
   */
  private transient long currentResultSetLength = -1;
  /**
   * Set once close() has logged for this reset cycle, so repeated close() calls log once;
   * setReset(true) clears it.
   */
  private transient boolean logged = false;


  @Override
  public void writeExternal(ObjectOutput output) throws IOException
  {
    // The version UID goes first because readExternal reads it first to pick a layout; the field
    // order after it must match readVersion1595993889211171671L.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeInt(queryLimit);
    output.writeBoolean(reset);
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
  {
    long classVersion = input.readLong();
    readVersion(this, input, classVersion, false, false);
  }

  /**
   * Reads the fields written for the given externalization version UID.
   * Data in the old format is read as well and, when read from a
   * PDSObjectInput, a rewrite of the evolved object is requested.
   * Any other version UID throws an InvalidClassException.
   **/
  protected boolean readVersion(AbstractResultCursor o, ObjectInput input, long versionUid, boolean isOldUid, boolean isSuperClass) throws IOException, ClassNotFoundException
  {
    final int last = 1;
    boolean result = false;

    // Both known UIDs read the same two fields, queryLimit then reset; any other UID makes
    // readOldVersion return false, which throws InvalidClassException.
    if(versionUid == EXTERNALIZATION_VERSION_UID)
    {
      result = readVersion1595993889211171671L(input, versionUid, isSuperClass);
    }
    else if(!(result = readOldVersion(input, versionUid, isOldUid, isSuperClass)))
    {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
                                      " stream classdesc externalizationVersionUID=" + versionUid +
                                      " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    // Old format data read from the persistence layer is rewritten in the current format.
    if((versionUid != EXTERNALIZATION_VERSION_UID) && (input instanceof PDSObjectInput))
    {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return result;
  }

  /**
   * Returns false for any UID other than OLD_FORMAT_VERSION_UID and reads nothing from the stream
   * in that case.
   */
  private boolean readOldVersion(ObjectInput input, long versionUid, boolean isOldUid, boolean isSuperClass) throws IOException, ClassNotFoundException
  {
    boolean result = true;

    if(versionUid == OLD_FORMAT_VERSION_UID)
    {
      queryLimit = input.readInt();
      reset = input.readBoolean();
    }
    else
    {
      result = false;  //read old version failed to read
    }

    return result;
  }

  protected void clearCurrentResultSetLength()
  {
    currentResultSetLength = -1;
  }

  /**
   * Adds one row's length to the running total. The length is computed from the result builder's
   * attribute map only on the first call after the cache is cleared, and a WTException from that
   * step is wrapped in a PersistenceException.
   */
  protected void incrementResultSetLength() throws PersistenceException
  {
    if(currentResultSetLength < 0)
    {
      try
      {
        currentResultSetLength = ItemBuilderUtilities.getColumnLength(resultBuilder, resultBuilder.getAttributeMapInfo());
      } catch(WTException e)
      {
        throw new PersistenceException(e);
      }
    }

    resultSetLength += currentResultSetLength;

    // Publishes the total only when count is a multiple of 100, for example at count 0, 100 and
    // 200, rather than on every row.
    if((count % METHOD_CONTEXT_CURRENT_RESULT_SET_LENGTH_UPDATE_INTERVAL) == 0)
    {
      MethodContext.getContext().setResultSetArea(resultSetLength);
    }
  }

  @Override
  public int getCount()
  {
    return count;
  }

  @Override
  public int getQueryLimit()
  {
    return queryLimit;
  }

  public void setQueryLimit(int queryLimit)
  {
    this.queryLimit = queryLimit;
  }

  @Override
  public StatementBuilder getStatementBuilder()
  {
    return statementBuilder;
  }

  @Override
  public void setStatementBuilder(StatementBuilder statementBuilder) throws WTPropertyVetoException
  {
    statementBuilderValidate(statementBuilder);
    this.statementBuilder = statementBuilder;
  }

  private void statementBuilderValidate(StatementBuilder statementBuilder) throws WTPropertyVetoException
  {
    if(statementBuilder == null)
    {
      Object[] objs = new Object[1];
      objs[0] = new PropertyDisplayName(CLASSNAME, "statementBuilder");
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", objs,
                                        new PropertyChangeEvent(this, "statementBuilder", this.statementBuilder, statementBuilder));
    }
  }

  @Override
  public ResultBuilder getResultBuilder()
  {
    return resultBuilder;
  }

  @Override
  public void setResultBuilder(ResultBuilder resultBuilder) throws WTPropertyVetoException
  {
    resultBuilderValidate(resultBuilder);
    this.resultBuilder = resultBuilder;
    // A new result builder may have different columns, so the cached row length is cleared and
    // computed again on the next row.
    currentResultSetLength = -1;
  }

  private void resultBuilderValidate(ResultBuilder resultBuilder) throws WTPropertyVetoException
  {
    if(resultBuilder == null)
    {
      Object[] objs = new Object[1];
      objs[0] = new PropertyDisplayName(CLASSNAME, "resultBuilder");
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", objs,
                                        new PropertyChangeEvent(this, "resultBuilder", this.resultBuilder, resultBuilder));
    }
  }

  @Override
  public AccessController getAccessController()
  {
    return accessController;
  }

  @Override
  public void setAccessController(AccessController accessController) throws WTPropertyVetoException
  {

    if(accessController == null)
    {
      Object[] objs = new Object[1];
      objs[0] = new PropertyDisplayName(CLASSNAME, "accessController");
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", objs,
                                        new PropertyChangeEvent(this, "accessController", this.accessController, accessController));
    }

    this.accessController = accessController;
  }

  @Override
  public boolean isReset()
  {
    return reset;
  }

  @Override
  public void setReset(boolean reset) throws WTPropertyVetoException
  {
    this.reset = reset;
    // Resetting clears the count, the length total and the MethodContext area, and re-arms close()
    // logging; setting false leaves all of them unchanged.
    if(this.reset)
    {
      count = 0;
      resultSetLength = 0;
      MethodContext.getContext().setResultSetArea(0);
      logged = false;
    }
  }

  @Override
  public WTConnection getConnection()
  {
    return connection;
  }

  @Override
  public void setConnection(WTConnection connection) throws WTPropertyVetoException
  {
    this.connection = connection;
  }

  @Override
  public void close()
  {
    // The MethodContext area is cleared on every close, even when nothing is logged.
    MethodContext.getContext().setResultSetArea(0);

    // Logs only on the first close after a reset and only if at least one row was counted.
    if((!logged) && (count > 0))
    {
      // The level comes from the row count, the ordered level list and the row-count thresholds;
      // the message is built only when that logger is enabled for the level.
      Level level = Log4jTraceTimingLogger.getLevel(count, LEVEL_ORDER_LIST, ROW_COUNT_LEVEL_MAP);
      if(ROW_COUNT_LOGGER.isEnabledFor(level))
      {
        ROW_COUNT_LOGGER.log(level, buildLogData("rowCount", Integer.valueOf(count)));
      }

      level = Log4jTraceTimingLogger.getLevel(resultSetLength, LEVEL_ORDER_LIST, RESULT_SET_LENGTH_LEVEL_MAP);
      if(RESULT_SET_LENGTH_LOGGER.isEnabledFor(level))
      {
        RESULT_SET_LENGTH_LOGGER.log(level, buildLogData("resultSetLength", Long.valueOf(resultSetLength)));
      }

      // Marked after both loggers are tried, whether or not either one was enabled.
      logged = true;
    }
  }

  private Object buildLogData(String resourceKey, Object resourceValue)
  {
    AttributeList attributeList = new AttributeList();
    attributeList.add(new Attribute(resourceKey, resourceValue));

    // Log data holds the measured value, one sql[i] attribute per SQL statement (none when there
    // is no statement builder) and a call stack.
    String[] sqlStatements = (statementBuilder == null) ? null : statementBuilder.getSqlStatements();
    int sqlStatementCount = (sqlStatements == null) ? 0 : sqlStatements.length;
    for(int sqlStatementNumber = 0; sqlStatementNumber < sqlStatementCount; ++sqlStatementNumber)
    {
      attributeList.add(new Attribute("sql[" + sqlStatementNumber + "]", sqlStatements[sqlStatementNumber]));
    }

    StringBuilder callStack = new StringBuilder();
    StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
    int stackElementCount = (stackElements == null) ? 0 : stackElements.length;
    // The first four frames, those nearest this call, are left out of the stack text.
    for(int stackElementNumber = 4; stackElementNumber < stackElementCount; ++stackElementNumber)
    {
      callStack.append('\n').append(stackElements[stackElementNumber]);
    }
    attributeList.add(new Attribute("stacktrace", callStack.toString()));

    return AttributeListWrapper.newInstance(attributeList);
  }

  /**
   * Reads the current layout in the order writeExternal wrote it: queryLimit, then reset.
   */
  private boolean readVersion1595993889211171671L(ObjectInput input, long versionUid, boolean isSuperClass) throws IOException, ClassNotFoundException
  {
    queryLimit = input.readInt();
    reset = input.readBoolean();
    return true;
  }

  /**
   * Lets the retry loop get a statement again after a recovered connection, without knowing where
   * the statement comes from.
   */
  interface StatementPreparer
  {
    public PreparedStatement getStatement() throws PersistenceException;

    public String getSql();

    public Object getBindParameters() throws PersistenceException;
  }

  /**
   * Mutable holder filled by executeQuery: the statement used, its result set, and the bind
   * parameter text, set only when trace timing is on.
   */
  static class QueryInfo
  {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    String bindParameterDisplay = null;
  }

  //error codes that are retried without connection recovery
  private static final int INVALID_DATATYPE_ERROR_CODE = 902;
  private static final int INVALID_IDENTIFIER_ERROR_CODE = 904;

  static void executeQuery(final WTConnection connection, final StatementBuilder statementBuilder, final int sqlIndex, QueryInfo queryInfo) throws SQLException, PersistenceException
  {
    executeQuery(connection, new StatementPreparer()
    {
      @Override
      public PreparedStatement getStatement() throws PersistenceException
      {
        PreparedStatement statement = null;
        // An sqlIndex at or past the builder's statement count yields null, and executeQuery then
        // leaves the statement unrun.
        if(sqlIndex < statementBuilder.getStatementCount())
        {
          statement = statementBuilder.getStatement(connection, sqlIndex);
        }
        return statement;
      }

      @Override
      public String getSql()
      {
        return statementBuilder.getSqlStatements()[sqlIndex];
      }

      @Override
      public Object getBindParameters() throws PersistenceException
      {
        return statementBuilder.getStatementBindParameters(sqlIndex);
      }
    }, queryInfo);
  }

  /**
   * Does nothing beyond storing a null statement when the preparer returns none. Otherwise it runs
   * the statement, registering it on the current QueryContext while it runs and clearing it
   * afterwards, even when an exception escapes.
   */
  static void executeQuery(WTConnection connection, StatementPreparer statementPreparer, QueryInfo queryInfo) throws SQLException, PersistenceException
  {
    queryInfo.statement = statementPreparer.getStatement();

    if(queryInfo.statement != null)
    {
      QueryContext queryContext = QueryContext.getCurrent();

      // Bind parameters are read only for trace timing; when timing is off the resource is null,
      // and try-with-resources skips closing a null resource.
      if(DBProperties.TRACE_TIMING_ENABLED)
      {
        Object bindParameters = statementPreparer.getBindParameters();
        if(bindParameters != null)
        {
          queryInfo.bindParameterDisplay = bindParameters.toString();
        }
      }

      try(TraceTimingResource openResource = DBProperties.TRACE_TIMING_ENABLED ? DB_SELECT.open(statementPreparer.getSql(), statementPreparer.getBindParameters(), queryInfo.bindParameterDisplay) : null)
      {
        queryContext.setStatement(queryInfo.statement);

        int attemptCount = 0;

        while(true)
        {
          try
          {
            queryInfo.resultSet = queryInfo.statement.executeQuery();
            break;
          } catch(SQLException e)
          {
            int errorCode = e.getErrorCode();

            EXCEPTION_LOGGER.info("Checking SQLException error code: " + errorCode);

            // These two codes are retried with the same statement and no connection recovery, but
            // still count toward the retry limit.
            if((errorCode == INVALID_DATATYPE_ERROR_CODE) || (errorCode == INVALID_IDENTIFIER_ERROR_CODE))
            {
              // Retried with the same statement.
            } else
            {
              boolean doRetry = false;

              // Recovery is tried only on the first failure and never inside an active
              // transaction; otherwise the exception is rethrown at once.
              if((attemptCount == 0) && !connection.isTransactionActive())
              {
                PersistenceException persistenceException = ((SQLDatabasePds) (connection.getPds())).handleSQLException(connection, e, null, null, null);

                // Retry only when the handled exception is a ConnectionLostException that reports
                // it was recovered.
                doRetry = (persistenceException instanceof ConnectionLostException) && ((ConnectionLostException) persistenceException).isRecovered();

                EXCEPTION_LOGGER.info("Checking for database recovered failure: retry=" + doRetry + " exception=" + persistenceException);

                if(doRetry)
                {
                  try
                  {
                    // A fresh statement is fetched for the retry; if it is null or preparing it
                    // fails, the original SQLException is thrown.
                    queryInfo.statement = statementPreparer.getStatement();
                    if(queryInfo.statement == null)
                    {
                      doRetry = false;
                    }

                    EXCEPTION_LOGGER.info("Prepared statement after recovered failure: retry=" + doRetry);
                  } catch(PersistenceException persistenceException1)
                  {
                    doRetry = false;
                    EXCEPTION_LOGGER.trace("Failure during prepare statement for retry", persistenceException1);
                  }
                }
              }

              if(!doRetry)
              {
                throw e;
              }
            }

            // Caps the total number of executions. If MAX_QUERY_RETRY_COUNT were 3 and every run
            // failed with code 902, attemptCount would go 1 and 2 with retries, then reach 3 and
            // throw on the third failure.
            ++attemptCount;
            if(attemptCount >= DBProperties.MAX_QUERY_RETRY_COUNT)
            {
              throw e;
            }

            EXCEPTION_LOGGER.warn("Retrying for SQLException: ", e);
          }
        }
      } finally
      {
        queryContext.setStatement(null);
      }
    }
  }

  /**
   * Copies state into an existing instance, including transient builders, connection and length
   * counters; objects are shared, not copied.
   */
  protected void clone(AbstractResultCursor clone)
  {
    clone.reset = this.reset;
    clone.queryLimit = this.queryLimit;
    clone.count = this.count;
    clone.statementBuilder = this.statementBuilder;
    clone.resultBuilder = this.resultBuilder;
    clone.connection = this.connection;
    clone.accessController = this.accessController;
    clone.resultSetLength = this.resultSetLength;
    clone.currentResultSetLength = this.currentResultSetLength;
  }

  /**
   * Levels from lowest to highest; close() passes this list with a threshold map to
   * Log4jTraceTimingLogger.getLevel.
   */
  private static final ArrayList<Level> LEVEL_ORDER_LIST;
  static
  {
    LEVEL_ORDER_LIST = new ArrayList<Level>();
    LEVEL_ORDER_LIST.add(Level.TRACE);
    LEVEL_ORDER_LIST.add(Level.DEBUG);
    LEVEL_ORDER_LIST.add(Level.INFO);
    LEVEL_ORDER_LIST.add(Level.WARN);
  }

  /**
   * Row-count thresholds rise tenfold per level, 100, 1000 and 10000 for TRACE, DEBUG and INFO;
   * WARN has no entry.
   */
  private static final HashMap<Level, Long> ROW_COUNT_LEVEL_MAP;
  static
  {
    ROW_COUNT_LEVEL_MAP = new HashMap<Level, Long>();
    ROW_COUNT_LEVEL_MAP.put(Level.TRACE, Long.valueOf(100));
    ROW_COUNT_LEVEL_MAP.put(Level.DEBUG, Long.valueOf(1000));
    ROW_COUNT_LEVEL_MAP.put(Level.INFO, Long.valueOf(10000));
  }

  /**
   * Length thresholds are ten times the row-count ones: 1000, 10000 and 100000.
   */
  private static final HashMap<Level, Long> RESULT_SET_LENGTH_LEVEL_MAP;
  static
  {
    RESULT_SET_LENGTH_LEVEL_MAP = new HashMap<Level, Long>();
    RESULT_SET_LENGTH_LEVEL_MAP.put(Level.TRACE, Long.valueOf(1000));
    RESULT_SET_LENGTH_LEVEL_MAP.put(Level.DEBUG, Long.valueOf(10000));
    RESULT_SET_LENGTH_LEVEL_MAP.put(Level.INFO, Long.valueOf(100000));
  }

  private static final int METHOD_CONTEXT_CURRENT_RESULT_SET_LENGTH_UPDATE_INTERVAL = 100;
}
