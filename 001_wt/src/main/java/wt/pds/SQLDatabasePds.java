package wt.pds;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.DatastoreAssociationUtilities;
import wt.dataservice.SQLServer;
import wt.fc.AbstractFilterResultProcessor;
import wt.fc.BinaryLink;
import wt.fc.ExtendedPageResults;
import wt.fc.FilterResultProcessor;
import wt.fc.LinkVector;
import wt.fc.LobLocator;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectMappable;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectVectorIfc;
import wt.fc.PageResults;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.batch.AbstractBatchSpec;
import wt.fc.batch.BatchSpec;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.batch.InsertBatchSpec;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.WTArrayList;
import wt.fc.jmx.DatastoreMonitor;
import wt.fc.profiling.DatastoreProfilingHelper;
import wt.fc.profiling.SQLProfilingKey;
import wt.feedback.ProgressCountFeedback;
import wt.introspection.BaseTableInfo;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.ConnectionLostException;
import wt.pom.DBProperties;
import wt.pom.DataServicesRegistry;
import wt.pom.DatastoreException;
import wt.pom.DeadlockDetectedException;
import wt.pom.ObjectIsPersistentException;
import wt.pom.ObjectIsStaleException;
import wt.pom.ObjectLockedException;
import wt.pom.ObjectNotPersistentException;
import wt.pom.POMHandler;
import wt.pom.PersistenceException;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.pom.WTConnection;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompoundComponentStatementSpec;
import wt.query.CompoundQuerySpec;
import wt.query.ConditionsClause;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.NavigateSpec;
import wt.query.NegatedExpression;
import wt.query.PagingSessionSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.WhereExpression;
import wt.services.applicationcontext.ApplicationContextException;
import wt.tools.profiler.ProfilerServerHelper;
import wt.util.TraceTimingResource;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
   This class is the common base class for any Windchill PDS
   mechanism which connects to a DBMS using SQL. This base class has
   the responsibility of translating various PDS <code>delete</code>,
   <code>update</code>, <code>insert</code>, and <code>execute</code>
   calls into SQL statements and using the connection provided to it
   by Windchill to process SQL requests.

 **/

public abstract class SQLDatabasePds implements PDSIfc
{
  private static final String RESOURCE = "wt.pds.pdsResource";
  private static final String CLASSNAME = SQLDatabasePds.class.getName();
  
  /** The <code>AttributeMapInfo</code> contains useful
      information for persistable object attributes. **/
  private AttributeMapInfo attributeMapInfo = new AttributeMapInfo();

  /** The <code>LobHandler</code> for the datastore. This is determined
   *  when this class constructor is called. */
  private LobHandler lobHandler = DataServicesRegistry.getDefault().getLobHandler(getClass());

  private static final org.apache.log4j.Logger PDS_LOGGER = LogR.getLogger("wt.pds.general");
  private static final org.apache.log4j.Logger EXCEPTION_LOGGER = LogR.getLogger("wt.pds.exception");
  private static final org.apache.log4j.Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");
  private static final org.apache.log4j.Logger BLOB_LOGGER = LogR.getLogger("wt.pom.blob");
  private static final org.apache.log4j.Logger ROW_COUNT_LOGGER = LogR.getLogger("wt.pom.rowCount");
  private static final org.apache.log4j.Logger RESULT_SET_LENGTH_LOGGER = LogR.getLogger("wt.pom.resultSetLength");
  private static final org.apache.log4j.Logger SQL_CACHE_LOGGER = LogR.getLogger("wt.pds.sqlCache");

  private static final TraceTimingResource DB_INSERT = new TraceTimingResource(CLASSNAME, "DB INSERT");
  private static final TraceTimingResource DB_UPDATE = new TraceTimingResource(CLASSNAME, "DB UPDATE");
  private static final TraceTimingResource DB_DELETE = new TraceTimingResource(CLASSNAME, "DB DELETE");
  private static final TraceTimingResource DB_SEQUENCE = new TraceTimingResource(CLASSNAME, "DB SEQUENCE");
  private static final TraceTimingResource DB_LOCK = new TraceTimingResource(CLASSNAME, "DB LOCK");
  private static final TraceTimingResource DB_EXECUTE = new TraceTimingResource(CLASSNAME, "DB EXECUTE");

  private static final String LOCATOR_TYPE = "LobLocator";

  private static final int ORACLE_TYPES_8_0_BLOB = -11;

  /** A table used for caching SQL used for refresh by oid
      operations. **/
  private static final ConcurrentHashMap<String, String> REFRESH_SQL_CACHE = new ConcurrentHashMap<String, String>();
  private static final String REFRESH_SQL_KEY_LOCK_PREFIX = ":";

  /** This contains only those mapped lob columns for the class
      information. **/
  private static Hashtable mapCacheLobOnly = new Hashtable();

  /** The <code>DMLGenerator</code> is used to build DML statements. **/
  protected static final DMLGenerator DMLGENERATOR;

  /** The DataSource used for Connection management **/
  protected static final DataSource DATASOURCE;

  /** HashSet containing connection return codes for lost connection **/
  private static final HashSet LOST_CONNECTION_CODES = new HashSet();

  /** HashSet containing connection return codes for recoverable connection **/
  private static final HashSet RECOVERABLE_CONNECTION_CODES = new HashSet();

  /** Flag to indicate this JVM has shutdown - used to prevent reconnect when shutting down **/
  private static final AtomicBoolean SHUT_DOWN = new AtomicBoolean(false);
  
  static {
    DMLGENERATOR = (DMLGenerator)DataServiceFactory.getDefault().get(DMLGenerator.class);

    DATASOURCE = (DataSource)DataServiceFactory.getDefault().get(DataSource.class);

    // connection lost
    String[] lostCodes = WTStringUtilities.toArray(DBProperties.LOST_CONNECTION_CODES, ",");
    // An unset property gives no codes, so no error code counts as a lost connection.
    int len = lostCodes == null ? 0 : lostCodes.length;
    for (int i=0; i<len; i++) {
      LOST_CONNECTION_CODES.add(lostCodes[i].trim());
    }

    // connection can be recovered
    String[] recoverableCodes = WTStringUtilities.toArray(DBProperties.RECOVERABLE_CONNECTION_CODES, ",");
    len = recoverableCodes == null ? 0 : recoverableCodes.length;
    for (int i=0; i<len; i++) {
      RECOVERABLE_CONNECTION_CODES.add(recoverableCodes[i].trim());
    }

    try {
        REFERENCE_TIMEZONE = TimeZone.getTimeZone(WTProperties.getLocalProperties().getProperty("wt.method.timezone","GMT"));
    } catch (IOException e) {
        throw new ExceptionInInitializerError(e);
    }

    // Each thread gets its own calendar because GregorianCalendar is not thread-safe. All of them
    // share the configured zone, GMT by default.
    LOCAL_CALENDAR = new ThreadLocal<GregorianCalendar>() {
      protected GregorianCalendar initialValue() {
        return new GregorianCalendar(REFERENCE_TIMEZONE);
      }
    };
  }

  private static final TimeZone REFERENCE_TIMEZONE;
  private static final ThreadLocal<GregorianCalendar> LOCAL_CALENDAR;

  /**
   * Returns the per-thread Calendar set up for the standard Method Server time zone.
   *
   * @return  java.util.Calendar
   **/
  public static Calendar getReferenceCalendar() {
    return LOCAL_CALENDAR.get();
  }
  
  /**
    Return the <code>LobHandler</code> for the descriptor. The
    <code>lobLocater</code> parameter determines if a LobLocator is used to
    access the lob.
   
    @param attributeName The name of the lob attribute.
    @param lobLocator If true, the <code>LobHandler</code> which
      uses locators should be returned.
   **/
  public LobHandler getLobHandler(String attributeName, boolean lobLocator) throws PersistenceException {
    DataServiceFactory factory = DataServiceFactory.getDefault();
    LobHandler lh = null;

    // use LobLocator if available
    try {
      // A missing locator-based handler falls back to the instance default instead of failing.
      lh = lobLocator
          ? (LobHandler) factory.get(LobHandler.class, LOCATOR_TYPE)
          : (LobHandler) factory.get(LobHandler.class);

    } catch (ApplicationContextException ace) {
      if (BLOB_LOGGER.isTraceEnabled()) {
        BLOB_LOGGER.trace("getLobHandler() exception", ace);
      }

      lh = null;
    }

    // no LobLocator available
    if (lh == null) {
      BLOB_LOGGER.debug("getLobHandler() using default");
      lh = lobHandler;
    }

    if (BLOB_LOGGER.isDebugEnabled()) {
      String msg = "getLobHandler(): attribute=" + attributeName + 
        " lobLocator="+lobLocator+" lobHandler="+lh;
      BLOB_LOGGER.debug(msg);
    }

    return lh;
  }

  /**
    Insert a list of persistables into the database.
  **/
  public void insert(WTConnection connection, Object persistable, boolean hasPersistInfo) throws PersistenceException {
	try 
	{
		insertList(connection, (PersistableList)persistable, hasPersistInfo);
	} 
	catch (PersistenceException pe) 
	{
		throw pe;
    } 
	catch(WTException we)
	{
		// Convert WTException to a PersistenceException
		throw new PersistenceException(we);
	}
  }

  /**
    Remove a persistable from the database by performing a SQL DELETE statement on the corresponding table in the database.
  **/
  public void remove(WTConnection connection, Persistable persistable) throws PersistenceException 
  {
    validateExists(persistable);

	try 
	{
		ClassInfo classInfo = DatabaseInfoUtilities.getClassInfoFor(persistable);
	    ClassTableExpression target = new ClassTableExpression(classInfo.getBusinessClass());
	    target.setDescendantsIncluded(false);
		DeleteBatchSpec batchSpec = new DeleteBatchSpec(target, null);
    
		WTArrayList list = new WTArrayList();
		list.add(persistable);
	
		batchSpec.appendWhere(list, true, LogicalOperator.AND);
    
		int i = execute(connection, (AbstractBatchSpec)batchSpec);
		// Zero deleted rows means either the row is gone or its update count no longer matches. A
		// refresh without access checks tells which case applies, and the matching exception is
		// thrown.
		if (i == 0)
		{
			// Check if persistable does exists or stale
			Persistable current = refresh(connection, persistable, false, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, false);
			if (current == null) {
				throw new ObjectNotPersistentException(persistable.getPersistInfo().getObjectIdentifier().getStringValue());
			} else {
				throw new ObjectIsStaleException(persistable, "16");
			}
		}
    } 
	catch (PersistenceException pe) 
	{
		throw pe;
    } 
	catch(WTException we)
	{
		// Convert WTException to a PersistenceException
		throw new PersistenceException(we);
    } catch (WTPropertyVetoException e) {
      throw new PersistenceException(e);
    }
  }

  /**
    Update a persistable or a list of persistables in the database.
  **/
    public void update(WTConnection connection,
                       Object persistable,
                       boolean currentSchema)
	throws PersistenceException 
	{
		try {
		  updateList(connection, persistable instanceof Persistable ? new SinglePersistableList((Persistable)persistable, null, null) : (PersistableList)persistable, currentSchema);
		} 
		catch (PersistenceException pe) 
		{
			throw pe;
		} 
		catch(WTException we) 
		{
			// Convert WTException to a PersistenceException
			throw new PersistenceException(we);
		}
	}

  public Persistable update(WTConnection connection,
                            Persistable persistable,
                            String attributeName,
                            ObjectMappable value)
  throws PersistenceException
  {

    ClassInfo classInfo = DatabaseInfoUtilities.getClassInfoFor(persistable);
    ClassInfo update = (value == null) ? 
      DatabaseInfoUtilities.getClassInfoFor(classInfo, attributeName) : DatabaseInfoUtilities.getClassInfoFor(value);
    validateExists(persistable);
    boolean required = true;
    try {
      required = DatabaseInfoUtilities.getValidColumnDescriptor(classInfo, attributeName).isRequired();
    }
    catch (PersistenceException pe){}

    StringBuffer sql = new StringBuffer(2048);
    // The return value is the number of SET placeholders written. The timestamp, oid and update
    // count are bound right after them, at size+1, size+2 and size+3, in that order to match
    // buildPartialUpdate.
    int size = buildPartialUpdate(classInfo, attributeName, update, required, sql, persistable);

    String updateSql = sql.toString();
    Map map = attributeMapInfo.getUpdateAttributeIndexMap(update);
    PreparedStatement ps = null;
    int index = 0;

    try {
      ps = connection.prepareStatement(updateSql);
      WTPreparedStatement wtps = buildPreparedStatement(ps, map);
      Class businessClass = update.getBusinessClass();
      wtps.writeObject(businessClass.getName(), value, businessClass, required);

      long temp = System.currentTimeMillis();
      // The timestamp is truncated to whole seconds, e.g. 1234567 ms becomes 1234000 ms. The same
      // value is stored in the row and in PersistInfo, so they compare equal after a reload.
      Timestamp updateStamp = new Timestamp((temp / 1000L) * 1000L);
      if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
        ps.setTimestamp(size+1, updateStamp, getReferenceCalendar());
      else
        ps.setTimestamp(size+1, updateStamp);
      if( SQL_LOGGER.isDebugEnabled() || (DBProperties.TRACE_TIMING_ENABLED && DatastoreProfilingHelper.isBindParameterLoggingEnabled()) )
        wtps.getBindParameters().add(updateStamp);

      long oid = persistable.getPersistInfo().getObjectIdentifier().getId();
      int count = persistable.getPersistInfo().getUpdateCount();
      ps.setLong(size+2, oid);
      ps.setInt(size+3, count);
      if( SQL_LOGGER.isDebugEnabled() || (DBProperties.TRACE_TIMING_ENABLED && DatastoreProfilingHelper.isBindParameterLoggingEnabled()) )
      {
        List bindParams = wtps.getBindParameters();
        bindParams.add(new Long(oid));
        bindParams.add(new Integer(count));
      }

      String updateSqlLogString = updateSql;
      if( SQL_LOGGER.isDebugEnabled() )
        updateSqlLogString +=";Bind Parameters=" + wtps.getBindParameters();

      if( SQL_LOGGER.isInfoEnabled() )
        SQL_LOGGER.info("Update Statement=" + updateSqlLogString);

      TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_UPDATE.open(updateSql, wtps.getBindParameters(), null) : null;
      try (TraceTimingResource t = tr) {
        index = ps.executeUpdate();
      }

      // The WHERE clause matches both oid and update count. Any result other than exactly one row
      // means another writer bumped the count first, or the row is gone.
      if( index != 1 )
        throw new ObjectIsStaleException(persistable,"5");
      // PersistInfo is advanced only after a successful write, keeping it in step with the SQL
      // "updateCount+1".
      persistable.getPersistInfo().setUpdateCount(persistable.getPersistInfo().getUpdateCount()+1);
      persistable.getPersistInfo().setUpdateStamp(updateStamp);
    } catch (PersistenceException e) {
        throw e;
    } catch (WTException e) {
        throw new PersistenceException(e);
    } catch (SQLException sqle) {
        throw processSQLException(connection, sqle, persistable, "5", updateSql);
    } finally {
        connection.freeStatement(updateSql, ps, false);
    }
    return persistable;
  }


  /** 
    Expand the link to the appropriate side given a role. A <code>QueryResult</code> is
    returned containing the target persistable objects. For a foreign key link
    navigated from the non-reference side, the objects are retrieved directly
    through the foreign key.
   @param persistable The persistable object to navigate from.
   @param rolename The role to expand on.
   @param cls The link class to expand on.
   @param canNavigateFromRoleA If true, only the other side objects are selected.
   @param accessProcessor the access controller processor
   **/ 

  public QueryResult expand(WTConnection connection,
                            Persistable persistable,
                            String rolename,
                            Class cls,
                            boolean canNavigateFromRoleA,
                            AccessControllerProcessor accessProcessor) throws PersistenceException 
{
    if (cls == null) 
	{
      throw new InvalidAssociationException(cls);
    }
    if (rolename == null) 
	{
      throw new InvalidAssociationException(rolename);
    }
    validateExists(persistable);

    // In case if the refernece only query is possible
    QuerySpec refQuery = null;
    QueryResult result = null;

    try 
	{
      LinkInfo link = WTIntrospector.getLinkInfo(cls);
      RoleDescriptor roleDesc = link.getRole(rolename);
      if(roleDesc == null) 
	  { 
		  throw new InvalidAssociationException(cls, rolename);
	  }
      Class cls1 = roleDesc.getValidClassInfo().getBusinessClass();

      // check if the link class used for traversing is a reference link
      if(!link.isLinkTable() && canNavigateFromRoleA) {
        // Check if the rolename same as the reference name or not
        String targetRole = link.getReferenceName();
        if(!targetRole.equals(rolename)) {
          refQuery = NavigateUtil.createQuerySpec(cls1, cls, persistable, targetRole);
        }
      }
      if(refQuery == null) {
        QuerySpec qs = new QuerySpec(cls1, cls);
        qs.setSelect(0, true);
        qs.setSelect(1, !canNavigateFromRoleA);
        result = expandLink(connection, persistable, rolename, canNavigateFromRoleA, qs, link, accessProcessor);
      } else {
        result = new QueryResult();
        query(connection, refQuery, accessProcessor, result.getObjectVectorIfc());
      }
    } // end of try
    catch (QueryException qe){
      throw new PersistenceException(qe);
    }
    catch (WTIntrospectionException wtie){
      throw new PersistenceException(wtie);
    }
    return(result);
  }
  
  /** 
    Expand the link given a query spec. A <code>QueryResult</code> is returned
    containing the target persistable objects. For a foreign key link navigated
    from the non-reference side, the objects are retrieved directly through the
    foreign key.
   @param persistable The persistable object to navigate from.
   @param mapping The role from which the forward traverse is being done
   @param qs The query spec for the link.
   @param selectRoleA If true, only the other side objects are selected.
   @param accessProcessor the access controller processor
   **/
   public QueryResult expand(WTConnection connection,
                           Persistable persistable,
                           String mapping, 
                           QuerySpec qs,
                           boolean selectRoleA,
                           AccessControllerProcessor accessProcessor) throws PersistenceException 
  {
    validateExists(persistable);
    LinkInfo link = DatabaseInfoUtilities.getValidLinkInfo(qs.getFromClause(), 1);
   
    QueryResult queryResult = null;
    try 
	{   
      // The caller's QuerySpec is changed only for this call. The finally block puts back its
      // original role-B selection.
      boolean savedSelect = qs.getSelect(1);
      try {
        qs.setSelect(1, !selectRoleA);
        
        // Check if the rolename same as the reference name or not
        String targetRole = link.getReferenceName();
        // A foreign-key link navigated from the non-reference side, when the spec selects only the
        // other side, is read straight through the key column and skips the link join.
        if(!link.isLinkTable() && targetRole != null && targetRole.trim().length()>0 && selectRoleA &&
          !targetRole.equals(mapping) && NavigateUtil.isOnlyOtherSideQuerySpec(qs)){
          queryResult = new QueryResult();
          query(connection, NavigateUtil.createForeignKeyQuerySpec(qs, persistable, targetRole), accessProcessor, queryResult.getObjectVectorIfc());
        } else {
          queryResult = expandLink(connection, persistable, mapping, selectRoleA,qs, link,  accessProcessor);
        }
      } // try
      finally {
        qs.setSelect(1, savedSelect);
      }
      return(queryResult);
    } // try
    catch(PersistenceException pe) 
	{
		throw pe;
    } 
	catch(WTException we) 
	{
		// Convert WTException to a PersistenceException
		throw new PersistenceException(we);
    }
  }

  /** Override of {@link PDSIfc#query(WTConnection, StatementSpec, AccessControllerProcessor, ResultProcessor)}
*/
  public void query(WTConnection connection, StatementSpec statement,
                    AccessControllerProcessor accessProcessor, 
                    ResultProcessor resultProcessor) throws PersistenceException {
    QueryContext queryContext = new QueryContext(connection);
    AccessController accessController = accessProcessor.getAccessController();
    accessController.checkQuery(statement);
    boolean checkAdvQuery = false;
    try {
      checkAdvQuery = statement.isAdvancedQuery();
    } catch (WTException we) {
      throw new PersistenceException(we);
    }
    if(checkAdvQuery) {
      if(!statement.isAdvancedQueryEnabled()) throw new AdvancedQueryAccessException();
    }

    StatementBuilder builder = statement.getStatementBuilder();
    ResultBuilder rsb = statement.getResultBuilder();
    ResultCursor cursor = statement.getResultCursor();

    if (builder == null || rsb == null || cursor == null)
      throw new PersistenceException(RESOURCE,
                                     "18",
                                     null);

    ResultSetThreadPoolManager.ConcurrencyInfo info = null;
    ResultProcessor aRP = resultProcessor;

    // set when all rows were read or the result limit was reached
    boolean completed = false;
    try {
      // Hold the connection, we don't want it to be reclaimed until we've
      // finished with it.
      connection.hold();

      // use concurrent threads for ResultSet processing if possible
      info = ResultSetThreadPoolManager.buildConcurrencyInfo(statement, accessController, resultProcessor);
      if (info != null) {
        cursor = info.getResultCursor();
      }

      // If there's a filter, wrap the resultProcessor with it
      FilterResultProcessor aFRP = accessController.getFilter();
      if(aFRP != null) {
        aFRP.setResultProcessor(aRP);
        aRP = aFRP;
      } // if aFRP

      rsb.reset();
      rsb.setAttributeMapInfo(attributeMapInfo);
      rsb.setAccessControllerProcessor(accessProcessor);
      CompoundQuerySpec compoundQuerySpec = null;

      // Get the CompoundQuerySpec for a PagingSessionSpec
      if (statement instanceof PagingSessionSpec) {
        StatementSpec stmt = ((PagingSessionSpec)statement).getPrimaryStatement();
        if(stmt instanceof CompoundQuerySpec)
          compoundQuerySpec = (CompoundQuerySpec)stmt;
      } // if PagingSessionSpec

      // Get the CompoundQuerySpec for CompoundQuerySpec
      if (statement instanceof CompoundQuerySpec) {
        compoundQuerySpec = (CompoundQuerySpec)statement;
      } // if CompoundQuerySpec

      if(compoundQuerySpec != null) {
        Vector comps = compoundQuerySpec.getComponents();
        int size = comps.size();
        // Homoegeneous compound query requires uniform class types, so only the first
        // component statement is necessary
        if(compoundQuerySpec.getSetOperator().toString().equals(SetOperator.UNION_ALL.toString())) {
          CompoundResultBuilder crb = (CompoundResultBuilder)rsb;
          int offset = 0;
          for(int i=0; i<size; i++) {
            CompoundComponentStatementSpec cc = (CompoundComponentStatementSpec)comps.elementAt(i);
            offset = cc.assignCompoundUnionAllPrefix(crb, offset);
          } // for each component statement
        } else { // homoegeneous
          HomogeneousCompoundResultBuilder hcrb = (HomogeneousCompoundResultBuilder)rsb;
          CompoundComponentStatementSpec cc = (CompoundComponentStatementSpec)comps.elementAt(0);

          cc.assignCompoundNonUnionAllResultBuilder(hcrb);
        } // if homoegeneous
      } // if compoundQuerySpec

      // Build sql and execute using the connection
      builder.buildSQL(rsb, connection, false, false);

      // if there are no statements available, don't bother going any furtehr
      if(builder.getStatementCount() <= 0) {
        return;
      } // if no statements

      cursor.setReset(true);
      cursor.setConnection(connection);
      cursor.setStatementBuilder(builder);
      cursor.setResultBuilder(rsb);
      cursor.setAccessController(accessController);

      // the result cursor retrieves the information and the filter can and
      // will discard anything that is no longer needed while the processor
      // can aggregate the rsults

      MethodContext mc = MethodContext.getContext();
      if (aRP instanceof FilterResultProcessor)
        ((FilterResultProcessor) aRP).clear();

      int i = 0;
      Object[] result = null;
      for(;;) {
        // The interrupt check runs only every INTERRUPT_INTERVAL rows, including row 0.
        // Thread.interrupted() also clears the flag.
        if (i % DBProperties.INTERRUPT_INTERVAL == 0 && Thread.interrupted()) {
        	throw new DBOperationInterruptedException("29");
        }
        result = cursor.next();
        if(result == null) {
          completed = true;
          break;
        }else {
          aRP.addElement(result);
          i++;

          // send feedback every FEEDBACK_INTERVAL number of rows
          if(i % DBProperties.FEEDBACK_INTERVAL == 0) {
            mc.sendFeedback(new ProgressCountFeedback(i));
          }
        }
      }
    } catch (PartialResultException pex) {
      // Reaching the result limit counts as a finished read, so the filter still runs in finally.
      completed = true;
      if (aRP instanceof AbstractFilterResultProcessor) {
        ((AbstractFilterResultProcessor)aRP).setAtLimit(true);
      }
      // if resultProcessor is an ObjectVectorIfc, then we can wrap it in a QueryResult
      // and use it, otherwise we just have to throw the PartialResultException
      if(resultProcessor instanceof ObjectVectorIfc) {
        throw new PartialResultException(resultProcessor.size(), new QueryResult((ObjectVectorIfc)resultProcessor));
      }
      else {
        throw pex;
      }
    } catch (WTException we) {
      throw handleException(connection, we);
    } catch (WTPropertyVetoException pve) {
      throw new PersistenceException(pve);
    } finally {
      try {
        cursor.close();
        try {
          cursor.setConnection(null);
        }
        catch (WTPropertyVetoException e) {
          PDS_LOGGER.warn("query(): ", e);
        }
      }
      finally {
        try {
          queryContext.complete();
        } catch (PersistenceException e) {
          throw e;
        } catch (WTException e) {
          throw new PersistenceException(e);
        } finally {
          ResultSetThreadPoolManager.releaseConcurrencyResources(info);
          connection.release();
        }
      }

      try {
        rsb.setObjectTable(null);
      } catch (WTPropertyVetoException e) {
        throw new PersistenceException(e);
      }

      if (aRP instanceof FilterResultProcessor) {
        // Filtering runs only on a full or limit-bounded read. After an error the buffered rows
        // are cleared without filtering.
        if (completed) {
          try {
            ((FilterResultProcessor) aRP).filter();
          } catch (PersistenceException e) {
            throw e;
          }  catch (WTException we) {
            throw new PersistenceException(we);
          }
        }
        try {
          ((FilterResultProcessor)aRP).clear();
        } catch (WTException e) {
          PDS_LOGGER.warn("query(): ", e);
        }
        if (aRP instanceof AbstractFilterResultProcessor) {
          ((AbstractFilterResultProcessor)aRP).clearResultProcessor();
        }
      } // if aRP
    } // finally
  }

  /** Check if this object is a LOB.
      This method checks for BLOB columns.

      @param columnDescriptor The column descriptor associated to the object.
   */
  public boolean isLob(ColumnDescriptor columnDescriptor) {
    int type = columnDescriptor.getSQLType();
    switch(type) {
      case Types.BLOB:
      case ORACLE_TYPES_8_0_BLOB:
        return true;
      default: return false;
    }
  }

  /** Creates a SQLDatabasePds */
  public SQLDatabasePds(){
    try{
      attributeMapInfo.setPds(this);
    }
    catch (WTPropertyVetoException pve){
      pve.printStackTrace();
    }
  }

  public PersistenceException handleException(WTConnection connection,
                                              Exception e) {
												  
	// Unwrap nested WTExceptions
	Throwable t = e;
	// Unwraps nested WTExceptions down to the first non-WTException cause, which may be the
	// SQLException from the driver.
	while ((t != null) && (t instanceof WTException))
	    t = ((WTException)t).getNestedThrowable();

      if( t instanceof SQLException ) {
          PersistenceException newE = handleSQLException(connection, (SQLException)t, null, null, e);
          if (newE != null)
              e = newE;

      } else {
          EXCEPTION_LOGGER.info("handleException() non SQLException", t);
      }

    PersistenceException ret = null;
    // Exceptions carrying secure information are always wrapped again, even when they are already
    // PersistenceExceptions.
    if (PersistenceException.isSecureInformation(e)) {
      ret = new PersistenceException(e);
    } else {
        if (e instanceof PersistenceException)
            ret = (PersistenceException)e;
        else
            ret = new PersistenceException(e);
    }
    return ret;
  }

  /** Handle a <code>SQLException</code> using a detailed process:
      <OL>
      <LI>Log the exception to the logger</LI>
      <LI>Attempt to reconnect to recover from connection exceptions</LI>
      <LI>Attempt to rollback when the exception requires it</LI>
      <LI>Return a new persistence exception for the various handled exceptions:
      <UL>
      <LI>uniqueness validation</LI>
      <LI>row lock and deadlock</LI>
      <LI>recoverable connection loss</LI>
      <LI>unrecoverable connection loss</LI>
      </UL>
      </OL>
   */
  public PersistenceException handleSQLException(WTConnection connection, SQLException se, Object obj, String sql, Exception trace)
  {
    logSQLException(se, obj, sql);

    PersistenceException ret = null;

    // Handle connection exception by forcing a reconnect
    if( isConnectionLost(se) || isConnectionRecoverable(se) )
    {
      EXCEPTION_LOGGER.warn("Lost Connection SQLException: errorCode=" + se.getErrorCode() + " state=" + se.getSQLState() );
      MethodContext mc = MethodContext.getContext();

      // Attempting reconnect is not a recommended operation for any sort of interrupt
      // return NO connection (throw exception)
      if( !mc.isInterrupted() && !Thread.currentThread().isInterrupted() ) {
        if( (se instanceof SQLRecoverableException || isConnectionRecoverable(se)) && !isShutDown() ) {
          // return the recoverable exception
          try {
            EXCEPTION_LOGGER.warn("Attempting to reconnect...");
            WTConnection wtc = (WTConnection)mc.getConnection();
            if(EXCEPTION_LOGGER.isInfoEnabled() && wtc.isTransactionActive()) {
              EXCEPTION_LOGGER.info("Reconnect will rollback transaction");
            }

            wtc.reconnect();
            // An error code of 0 on this datastore also triggers a reset notice for the other
            // pooled connections.
            if( DataServiceFactory.getDefault().getDatastore() instanceof SQLServer && se.getErrorCode() == 0 ) {
              POMHandler.notifyDbConnectionsReset();
            }

            // Add new connection to MethodContext
            mc.setConnection(wtc);

            Exception e = (trace instanceof PersistenceException) ? (PersistenceException)trace : (Exception)se;
            ret = new ConnectionLostException(e, true);
            EXCEPTION_LOGGER.warn("Recoverable exception reconnected successfully.");
          } catch (Exception ex) {
            EXCEPTION_LOGGER.error("Reconnect failed", ex);
          }
        }
        //If you ARE NOT able to reconnect, return an unrecoverable exception
        if( ret == null ) {
          ret = new ConnectionLostException(se);
          EXCEPTION_LOGGER.error("Shutting down", ret);
          try {
            WTConnection wtc = (WTConnection)MethodContext.getContext().getConnection();
            wtc.disconnect();
          } catch( Exception disc ) {
            EXCEPTION_LOGGER.warn("Disconnect failed", disc);
          } finally {
            shutDown();
          }
        }
      } else{
        // otherwise just return the exception
        ret = (trace instanceof PersistenceException) ? (PersistenceException)trace : new PersistenceException(se);
      }
    } // end of connection lost
    else {
      if( isRollbackRequired(se) ) {
        try {
          EXCEPTION_LOGGER.info("handleSQLException() rollback required");
          boolean active = Transaction.forceRollback();
          if(EXCEPTION_LOGGER.isInfoEnabled()) {
            EXCEPTION_LOGGER.info("handleSQLException() force rollback: active="+active);
          }
          // Transaction.forceRollback reported no active transaction, so the raw JDBC connection
          // is rolled back directly.
          if( !active ) {
            // If force rollback fails, get the connection to rollback
            WTConnection wtc = connection;
            wtc.getConnection().rollback();
          }
        } catch (WTException we) {
          EXCEPTION_LOGGER.error("handleSQLException() exception rolling back transaction", we);
        } catch (SQLException se2) {
          EXCEPTION_LOGGER.error("handleSQLException() exception rolling back transaction", se2);
        }
      }

      Persistable per = getPersistable(obj);

      if( isUniquenessViolation(se) ) {
        if (per == null && obj instanceof PersistableList) {
          // We have a list.  We can attempt to resolve which objects
          // in the list are responsible for the exception.
          // We don't get the benefit of having the persistable object
          // itself available, though.
          int[] codes = getValidUpdateCounts(se);
          // Only a BatchUpdateException yields per-row counts. Without them the exception falls
          // back to the single-object form below.
          if (codes != null)
            ret = new UniquenessException(trace, (PersistableList)obj, codes);
        }
        if (ret == null) {
          ret = new UniquenessException(trace, per);
        }

      } else if( isRowLocked(se) ) {
        // unable to acquire row lock
        if( per != null ) {
          ret = new ObjectLockedException(se, per);
        } else {
          String className = getClassName(obj);
          ret = new ObjectLockedException( se, className);
        }
      } else if( isDeadLocked(se) ) {
        // dead locked detected
        ret = new DeadlockDetectedException(trace, obj);
        try {
          // Loaded by reflection, so a missing class only logs at info level.
          Class stacks = Class.forName("wt.util.jmx.GetClusterStacks");
          Method dumpStacks = stacks.getMethod("outputClusterStacks", new Class[]{java.io.PrintWriter.class});

          dumpStacks.invoke(null, new Object[]{new PrintWriter(System.out)});
        } catch( Exception jmx ) {
          EXCEPTION_LOGGER.info("Exception dumping stacktraces", jmx);
        }
      }
    } // end of not connection lost

    return ret;
  }

  /** Lock a given persistable in the database.
   **/
  public Persistable lock(WTConnection connection,
                          Persistable persistable,
                          boolean forUpdate) throws PersistenceException,
                                                    ObjectNoLongerExistsException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    String sql = null;
    boolean closeStatement = true;

    ClassInfo info = DatabaseInfoUtilities.getClassInfoFor(persistable);
    validateLock(persistable);
    sql = DMLGENERATOR.buildLockStatement(info, forUpdate);
    long oid = persistable.getPersistInfo().getObjectIdentifier().getId();
    String sqlNew = null;
    if( SQL_LOGGER.isInfoEnabled() )
      sqlNew = sql + "; Bind Parameters=[" + oid + "]";
    try{
      ps = connection.prepareStatement(sql,1);
      ps.setLong(1, oid);
      if( SQL_LOGGER.isInfoEnabled() )
        SQL_LOGGER.info("Lock Statement="+sqlNew);
      TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_LOCK.open(sql, new Long(oid), null) : null;
      try (TraceTimingResource t = tr) {
        rs = ps.executeQuery();
      }
      // The statement may be kept cached only when the cache's result-set limit permits one row. A
      // failed close forces it to be closed.
      closeStatement = DBProperties.isStatementCacheResultSetLimit(1);
      // No row means the object was deleted since it was read.
      if (!rs.next()) {
        ObjectIdentifier ooi = persistable.getPersistInfo().getObjectIdentifier();
        Object[] obj = {"lock", ooi.getClassname(), Long.toString(ooi.getId())};
        throw new ObjectNoLongerExistsException(null,
                                                "wt.fc.fcResource",
                                                "7",
                                                obj);
      }
    }
    catch (SQLException sqle) {
      throw processSQLException(connection, sqle, persistable, null, sql);
    }
    finally{
      try {
        if( rs != null )
          rs.close();
      }
      catch (SQLException se){
        closeStatement = true;
      }
      finally{
        connection.freeStatement(sql, ps, closeStatement);
      }
    }
    return persistable;
  }

  /** Get the current sequence number associated to the persistable requested.
   @param connection The connection to the database.
   @param frn The frn specifying the sequence name.
   @return The current sequence number. 
  **/
  public String getCurrentSequence(WTConnection connection, String frn)
      throws PersistenceException {
    return getCurrentSequence(connection, frn, false);
  }



  /** Get the current sequence number associated to using the persistable
   * requested. from the sequence.
   @param connection The connection to the database.
   @param frn The frn specifying the sequence name.
   @param needSuffix specifing whether the corresponding sequence 
    name requires an suffix, such as _seq, to be added.
   @return The current sequence number. 
  **/
  public String getCurrentSequence(WTConnection connection, 
                                   String frn,
                                   boolean needSuffix)
      throws PersistenceException {
 
    String sql = null;
    String sequence = null;
    Statement stmt = null;
    ResultSet rs = null;

    sql = getCurrentSequenceSQL(frn, needSuffix);
    if( SQL_LOGGER.isInfoEnabled() )
      SQL_LOGGER.info("EXECUTE:" + sql);

    try{
      stmt = connection.getConnection().createStatement();
      TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_SEQUENCE.open(sql) : null;
      try (TraceTimingResource t = tr) {
        rs = stmt.executeQuery(sql);
      }
      if (rs.next()){
          // Null is returned when the sequence query yields no row; only a warning is logged.
          sequence = Long.toString(rs.getLong(1));
      } else{
          PDS_LOGGER.warn("getNextSequence() no rows for sequence: name="+frn);
      }
    } catch (SQLException sqle){
      throw processSQLException(connection, sqle, null, null, sql);
    } finally {
      try{
        if( rs != null )
          rs.close();
        if( stmt != null )
          stmt.close();
      } catch (SQLException se){
        throw processSQLException(connection, se, null, null, null);
      }
    }
    return sequence;
  }

  /** Get the next sequence number associated to using the persistable
      requested. from the sequence.
   @param connection The connection to the database.
   @param frn The frn specifying the sequence name.
   @return The next sequence number. 
  **/
  public String getNextSequence(WTConnection connection, String frn)
      throws PersistenceException {
    return getNextSequence(connection, frn, false);
  }



  /** Get the next sequence number associated to using the persistable
      requested. from the sequence.
   @param connection The connection to the database.
   @param frn The frn specifying the sequence name.
   @param needSuffix specifing whether the corresponding sequence 
    name requires an suffix, such as _seq, to be added.
   @return The next sequence number. 
  **/
  public String getNextSequence(WTConnection connection, 
                                String frn,
                                boolean needSuffix)
      throws PersistenceException {
 
    String sql = null;
    String sequence = null;
    Statement stmt = null;
    ResultSet rs = null;

    sql = getNextSequenceSQL(frn, needSuffix);
    if( SQL_LOGGER.isInfoEnabled() )
      SQL_LOGGER.info("EXECUTE:" + sql);

    try{
      stmt = connection.getConnection().createStatement();
      TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_SEQUENCE.open(sql) : null;
      try (TraceTimingResource t = tr) {
        rs = stmt.executeQuery(sql);
      }
      if (rs.next()){
        sequence = Long.toString(rs.getLong(1));
      } else{
          PDS_LOGGER.warn("getNextSequence() no rows for sequence: name="+frn);
      }
    } catch (SQLException sqle){
      throw processSQLException(connection, sqle, null, null, sql);
    } finally {
      try{
        if( rs != null )
          rs.close();
        if( stmt != null )
          stmt.close();
      } catch (SQLException se){
        throw processSQLException(connection, se, null, null, null);
      }
    }
 
    return sequence;
  }

  /** 
   * Return the default transaction isolation value to be used for
   * connections created in Windchill.
   */
  public int getDefaultTransactionIsolation(){
      return Connection.TRANSACTION_READ_COMMITTED;
  }

  /** Set a LOB from a stream of the given length, using the
      <code>LobHandler</code> which uses locators.

      @param connection The connection to the database.
      @param locater The LobLocator.
      @param stream The stream representing the lob.
      @param length The length of the stream.
      @param varbin Unused.
   */
  public void setLob(WTConnection connection, LobLocator locater, InputStream stream,
                     long length, boolean varbin)
      throws PersistenceException{
    LobHandler lh = getLobHandler(locater.getAttributeName(), true);
    lh.setLob(connection, locater, stream, length);
  }
  
  /** Set a LOB from a stream without a known length, using the
      <code>LobHandler</code> which uses locators.

      @param connection The connection to the database.
      @param locater The LobLocator.
      @param stream The stream representing the lob.
      @param isBinary Unused.
      @return the value returned by the <code>LobHandler</code>.
   */
  public long setLob(WTConnection connection,
                    LobLocator locater,
                    InputStream stream,
                    boolean isBinary) throws PersistenceException{
    LobHandler lh = getLobHandler(locater.getAttributeName(), true);
    return lh.setLob(connection, locater, stream);
  }

  /** This method handling setting LOB (BLOB) from a serializable object.

      @param connection The connection to the database.
      @param locator The LobLocator.
      @param obj The serializable object to be stored in BLOB.

  */
  public void setObjectAsLob(WTConnection connection,
                             LobLocator locator,
                             Object obj) throws PersistenceException {
    lobHandler.setObjectAsLob(connection, locator, obj);
  }

  /** This returns a LOB.

      @param rs The result set from the database.
      @param column The column index in the <code>ResultSet</code> for the column to read.
   */
  public Object getLob(ResultSet rs, int column) throws SQLException {
    return lobHandler.getBlob(rs, column);
  }
  
  /** This retrieves the LOB corresponding to the <code>LobLocator</code>
      and returns it as an <code>InputStream</code>

      @param connection The connection to the database.
      @param locater The LobLocator
      @return the input stream.
   */
  public InputStream getLob(WTConnection connection, LobLocator locater) 
      throws PersistenceException{
    LobHandler lh = getLobHandler(locater.getAttributeName(), true);
    return lh.getLob(connection, locater);
  }

  /** This returns a LOB with the <code>LobLocator</code> as a byte array.

      @param wtc The <code>WTConnection</code> to read the lob.
      @param locatorObj The LobLocator
   */
  public byte[] getLobAsByteArray(WTConnection wtc, Object locatorObj) throws PersistenceException {
    return lobHandler.getLobAsByteArray(wtc, locatorObj);
  }

  /** This returns a LOB as an Object.

      @param wtc The <code>WTConnection</code> to read the lob.
      @param locatorObj The LobLocator
   */
  public Object getLobAsObject(WTConnection wtc, Object locatorObj) throws PersistenceException {
    return lobHandler.getLobAsObject(wtc, locatorObj);
  }

  /**
   * Return the datasource that can be used to get a connection.
   */
  public DataSource getDataSource() {
    return DATASOURCE;
  }

  /** Insert a list of <code>PageResults</code>. 
      <P>
      Determine the number of OIDs per row. Build the INSERT statement
      by using the required column names. Rows with more than ten OIDs
      are continued in the extended page results table.
      <P>
      NOTE: no validation is done.
      <P>
      The group order can be obtain from the OID array. The list 
      passed contains an OID array and the second last position
      is set to the group order.
      <P>

     @param connection the connection to the database
     @param start the row start number in the list (inclusive).
     @param end the row end number in the list (exclusive).
     @param sessionId the session Id for the result sets.
     @param theResults the list of result. Only insert the range start
       to end. Also, this assumes the list contains OID arrays.
     @param groupIndex the index of the group in the OIDs.
     @return the number of rows inserted.
   */
  public int insertPageResults(WTConnection connection,
                               int start,
                               int end,
                               long sessionId,
                               List theResults,
                               int groupIndex)
      throws PersistenceException {
    // The first element fixes the layout for every row in start..end. All rows must have the same
    // length. An empty list throws here.
    int validOids = ((Object[])theResults.get(0)).length;
    // Entries come in OID/class pairs, so there are length/2 pairs. When grouping is on, the
    // trailing group slots cost one pair. Example: length 8 with grouping gives 4-1 = 3 pairs.
    int count = validOids / 2;
    if (groupIndex >= 0) count--;
    boolean hasGroup = groupIndex >= 0 && groupIndex < count;
    boolean hasCls = false;
    if (validOids%2 > 0) hasCls = true;
    boolean extend = false;
    if (count > 10) extend = true;
    // Extended rows hold five OID/class pairs each, beyond the first ten. lastExt is the highest
    // extension index, and the loop below runs from 0 to lastExt inclusive. Example: count 21
    // gives (21-10-1)/5 = 2, which is at least 1, so lastExt = 3 and indices 0..3 are written.
    // Count 15 gives 0, so lastExt stays 0 and one extension row is written.
    boolean lastRow = (count - 10 - 1)/5 >= 1;
    int lastExt = 0;
    if (lastRow) lastExt = (count - 10 - 1)/5 + 1;
    // A leading class entry makes the row array odd in length. It takes one more slot in the main
    // row, so the thresholds are worked out again with count+1.
    if (hasCls) {
      extend = false;
      if (count+1 > 10) extend = true;
      lastRow = (count+1 - 10 - 1)/5 >= 1;
      lastExt = 0;
      if (lastRow) lastExt = (count+1 - 10 - 1)/5 + 1;
    }

    StringBuffer sb = new StringBuffer(2048);
    StringBuffer sbExt = null;
    StringBuffer sbIndex = new StringBuffer(2048);
    StringBuffer sbExtIndex = null;
    if (extend) {
      sbExt = new StringBuffer(2048);
      sbExtIndex = new StringBuffer(2048);
    }
    sb.append("INSERT INTO ").append("PageResults");
    sb.append(" (").append("sessionId").append(", ");
    sbIndex.append("?");
    sb.append("rowOrder");
    sbIndex.append(',').append("?");
    PreparedStatement ps = null;
    PreparedStatement psExt = null;

    // attach group order
    if (hasGroup) {
      sb.append(", ").append("groupOrder");
      sbIndex.append(',').append("?");
    }

    // insert rows
    if (!extend) {
      for (int i=0; i<count; i++) {
        sb.append(", ").append(PageResults.OID_NAMES[i]);
        sb.append(", ").append(PageResults.CLASSNAMES[i]);
        sbIndex.append(',').append("?").append(',').append("?");
      }
      if (hasCls) {
        sb.append(", ").append(PageResults.OID_NAMES[count]);
        sb.append(", ").append(PageResults.CLASSNAMES[count]);
        sbIndex.append(',').append("?").append(',').append("?");
      }
    } else {
      for (int i=0; i<10; i++) {
        sb.append(", ").append(PageResults.OID_NAMES[i]);
        sb.append(", ").append(PageResults.CLASSNAMES[i]);
        sbIndex.append(',').append("?").append(',').append("?");
      }
      // set up for extended page results table
      sbExt.append("INSERT INTO ").append("ExtendedPageResults");
      sbExt.append(" (").append("sessionId").append(", ");
      sbExtIndex.append("?");
      sbExt.append("rowOrder");
      sbExtIndex.append(',').append("?");
      sbExt.append(", ").append("rowExtension");
      sbExtIndex.append(',').append("?");
      for (int j=0; j<5; j++) {
        sbExt.append(", ").append(ExtendedPageResults.OID_NAMES[j]);
        sbExt.append(", ").append(ExtendedPageResults.CLASSNAMES[j]);
        sbExtIndex.append(',').append("?").append(',').append("?");
      }
    }

    sb.append(" ) VALUES (");
    if (!extend) {
      sb.append(sbIndex.toString()).append(")");
    } else {
      sb.append(sbIndex.toString()).append(")");
      sbExt.append(" ) VALUES (");
      sbExt.append(sbExtIndex.toString()).append(")");
    }

    // set the values for each row
    int numRows = end - start;
    int nr = 0;
    int order = -1;
    int oidStart = 3;
    if (hasGroup) oidStart++;
    String sql = null;
    String ext = sb.toString();
    String extExt = null;

    if (extend) extExt = sbExt.toString();
    try {
        ps = connection.prepareStatement(ext);
        if (extend) {
          psExt = connection.prepareStatement(extExt);
           
        }
        Object[] oids = null;
        do {
          ps.setLong(1, sessionId);
          ps.setInt(2, start+nr+1);
          if (hasGroup) {
            // With grouping, the last slot of the stored row holds the list index of the row whose
            // OIDs are actually written. Rows are therefore emitted in group order, while rowOrder
            // stays sequential.
            oids = (Object[])theResults.get(start+nr);
            order = ((Integer)oids[oids.length-1]).intValue();
            oids = (Object[])theResults.get(order);
          } else {
            oids = (Object[])theResults.get(start+nr);
          }
          nr++;
          Number oid = null;
          String className = null;
          if (!extend) {
            // The first OID parameter follows sessionId, rowOrder and any group or class
            // parameters. Group plus class uses parameters 3 and 4 and a null classname at 5, so
            // OIDs start at 6.
            oidStart = 3;
            if (hasGroup && hasCls) oidStart = 6;
            else if (hasGroup) oidStart = 4;
            else if (hasCls) oidStart = 5;
            if (hasGroup && hasCls) {
              ps.setInt(3, ((Number)oids[oids.length-2]).intValue());
              ps.setInt(4, ((Number)oids[0]).intValue());
              ps.setNull(5, Types.VARCHAR);
            } else if (hasGroup) {
              ps.setInt(3, ((Number)oids[oids.length-2]).intValue());
            } else if (hasCls) {
              ps.setInt(3, ((Number)oids[0]).intValue());
              ps.setNull(4, Types.VARCHAR);
            }
            for (int i=0; i<count; i++) {
              if (hasCls) {
                oid = (Number)oids[2*i+1];
                className = (String)oids[2*i+1+1];
              } else {
                oid = (Number)oids[2*i];
                className = (String)oids[2*i+1];
              }
              if (oid == null) {
                ps.setNull(oidStart+2*i, Types.BIGINT);
              } else {
                ps.setLong(oidStart+2*i, oid.longValue());
              }
              if (className == null) {
                ps.setNull(oidStart+2*i+1, Types.VARCHAR);
              } else {
                ps.setString(oidStart+2*i+1, className);
              }
            }
            // A batch is used only when there is more than one row. A single row runs through
            // executeUpdate below, and the two paths must agree on numRows.
            if (numRows > 1) ps.addBatch();
          } else {
            if (hasGroup) {
              ps.setInt(3, ((Number)oids[oids.length-2]).intValue());
            }
            for (int i=0; i<10; i++) {
              if (hasCls) {
                // In the extended layout, the leading class value fills the first OID column with
                // a null classname. Every later pair is shifted by one array slot.
                if (i == 0) {
                  oid = (Number)oids[0];
                  className = null; 
                } else {
                  oid = (Number)oids[2*(i-1)+1];
                  className = (String)oids[2*(i-1)+1+1];
                }
              } else {
                oid = (Number)oids[2*i];
                className = (String)oids[2*i+1];
              }
              if (oid == null) {
                ps.setNull(oidStart+2*i, Types.BIGINT);
              } else {
                ps.setLong(oidStart+2*i, oid.longValue());
              }
              if (className == null) {
                ps.setNull(oidStart+2*i+1, Types.VARCHAR);
              } else {
                ps.setString(oidStart+2*i+1, className);
              }
            }
            if (numRows > 1) ps.addBatch();
            for (int i=0; i<=lastExt; i++) {
              psExt.setLong(1, sessionId);
              // Here nr has already been incremented, so start+nr equals the rowOrder bound to the
              // main row (start+nr+1 before the increment).
              psExt.setInt(2, start+nr);
              psExt.setInt(3, i);
              for (int j=0; j<5; j++) {
                int actualIndex = 10+i*5+j;
                if (hasCls) {
                  int if1 = actualIndex - 1;
                  int if2 = 2*if1 + 1;
                  // Pairs past the real data are written as nulls, so the last extension row is
                  // padded to the full five pairs.
                  if (if2 <= 2*count) {
                    oid = (Number)oids[if2];
                    className = (String)oids[if2+1];
                  } else {
                    oid = null;
                    className = null;
                  }
                } else {
                  if (actualIndex*2 <= 2*count-1) {
                    oid = (Number)oids[actualIndex*2];
                    className = (String)oids[actualIndex*2+1];
                  } else {
                    oid = null;
                    className = null;
                  }
                }
                // extended rows start their oid/class pairs at parameter 4
                if (oid == null) {
                  psExt.setNull(4+2*j, Types.BIGINT);
                } else {
                  psExt.setLong(4+2*j, oid.longValue());
                }
                if (className == null) {
                  psExt.setNull(4+2*j+1, Types.VARCHAR);
                } else {
                  psExt.setString(4+2*j+1, className);
                }
              }
              if (numRows > 1 || lastExt > 0) psExt.addBatch();
            }
          }
        } while (nr != numRows);

        // execute the query
        if (hasGroup) {
          // With grouping, the returned count is taken from the group slot of the last row
          // processed. Execution uses nr, the number of rows actually bound.
          numRows = ((Integer)oids[oids.length-2]).intValue();
        }
        sql = ext;
        if( SQL_LOGGER.isInfoEnabled() ) {
          SQL_LOGGER.info("Insert Statement=" + ext);
        }

        TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_INSERT.open(ext) : null;
        try (TraceTimingResource t = tr) {
          if (nr > 1) {
            ps.executeBatch();
          } else {
            ps.executeUpdate();
          }
        }

        if (extend) {
          sql = extExt;
          if( SQL_LOGGER.isInfoEnabled() ) {
            SQL_LOGGER.info("Insert Statement=" + extExt);
          }
          TraceTimingResource tre = DBProperties.TRACE_TIMING_ENABLED ? DB_INSERT.open(extExt) : null;
          try (TraceTimingResource t = tre) {
            if (nr > 1 || lastExt > 0) {
              psExt.executeBatch();
            } else {
              psExt.executeUpdate();
            }
          }
        }
      } catch (SQLException sqle) {
        throw processSQLException(connection, sqle, null, null, sql);
      } finally {
        if( ps != null )
          connection.freeStatement(sb.toString(), ps, false, numRows == 1);
        if (psExt != null)
          connection.freeStatement(extExt, psExt, false, numRows == 1);
      }
    return numRows;
  }

  /**
   Calls stored procedure specified by statement.
   @param connection The connection to the database.
   @param statement The call specification
   @param arguments The arguments to pass.
   @param aValue The value to return.
   @return the Value from aValue.
   */
  public Object executeCall(WTConnection connection,
			    String statement,
			    StatementParameter[] arguments,
			    StatementParameter aValue)
    throws PersistenceException {
    int count = (arguments == null) ? 0 : arguments.length;
    boolean hasValue = aValue != null;
    String sql = DMLGENERATOR.buildCall(statement, count, hasValue);

    String sqlLogString = sql;
    if( SQL_LOGGER.isInfoEnabled() ) {
    	StringBuffer buf = new StringBuffer(1024);
		buf.append(sql).append("; [ ");
		if(aValue != null) buf.append(aValue).append(", ");
		for(int i = 0; i < count; i++) {
		  buf.append(arguments[i]).append(", ");
		}
		buf.append("]");
		sqlLogString = buf.toString();
    }

    if( SQL_LOGGER.isInfoEnabled() ) {
      SQL_LOGGER.info("EXECUTE: " + sqlLogString);
    }

    Object ret = null;
    CallableStatement cs = null;
    try {
      cs = connection.prepareCall(sql);
      int offset = 1;
      if (hasValue) {
        aValue.registerOutput(cs, offset);
        offset++;
      }
      for (int i=0; i<count; i++) {
        if( arguments[i] == null ) {
          cs.setNull(offset, java.sql.Types.OTHER);
        }
        else {
          arguments[i].setArgumentValue(connection, cs, offset);
        }
        offset++;
      }

      TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_EXECUTE.open(sql, arguments == null ? null : Arrays.asList(arguments), null) : null;
      try (TraceTimingResource t = tr) {
        cs.execute();
      }
      if (hasValue) {
        aValue.getArgumentValue(connection, cs, 1);
        ret = aValue.getValue();
      }
    } catch (SQLException sqle) {
      throw processSQLException(connection, sqle, null, null, sql);
    } catch (PersistenceException pe) {
      throw pe;
    } catch (WTException pe) {
      throw new PersistenceException(pe);
    } finally {
      if( cs != null )
        connection.freeStatement(sql, cs, true);
    }
    return ret;
  }

  /**
   * Initialize the statement parameter types for the connection.
   **/
  public void initializeConnection(WTConnection connection) throws WTException {
    // This is for setting STATEMENTS PROCEDURES type from Statement Paramaters
    StatementParameterFactory.getInstance().initializeTypes(connection);
  }


  /** Check if this object is a LOB locator.
      This method checks if the object is a <code>LobLocator</code>.

      @param descriptor The column descriptor associated to the object.
   */
  public boolean isLobLocator(ColumnDescriptor descriptor) {
    String type = descriptor.getJavaType();
    return type.endsWith(LOCATOR_TYPE);
  }

  /**
   * Lock an entire table.
   * @param connection The connection to the datastore.
   * @param obj either a fully procecesed class name or a Class to lock.
   * @param forUpdate True when the lock is for an update.
   * @exception PersistenceException thrown if there is a database access error
   * or the class is not a concrete persistable class.
   **/
  public void lock(WTConnection connection, Object obj, boolean forUpdate) 
      throws PersistenceException {
    PreparedStatement ps = null;
    String sql = null;
    boolean closeStatement = true;
    ClassInfo info = null;

    try {
      if (obj instanceof String) {
        info = WTIntrospector.getClassInfo((String)obj);
      } else {
        info = WTIntrospector.getClassInfo((Class)obj);
      }
    } catch (WTIntrospectionException ie) {
      throw new PersistenceException(ie);
    }
    if(!info.isPersistable()|| !info.isConcrete()) {
      Object[] objs = new Object[1];
      objs[0] = info.getClassname();
      throw new PersistenceException(RESOURCE,
                                     "2",
                                     objs);
    }
    sql = DMLGENERATOR.buildTableLockStatement(info, forUpdate);
    try {
      ps = connection.prepareStatement(sql);
      if( SQL_LOGGER.isInfoEnabled() ) {
        SQL_LOGGER.info("Lock Statement="+sql);
      }
      TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_LOCK.open(sql) : null;
      try (TraceTimingResource t = tr) {
        if (ps.execute()) {
          ps.getResultSet().next();
        }
      }
      closeStatement = DBProperties.isStatementCacheResultSetLimit(1);
    } catch (SQLException sqle) {
      throw processSQLException(connection, sqle, obj, null, sql);
    } finally {
      connection.freeStatement(sql, ps, closeStatement);
    }
  }

  /**
   * Determine if a class contains sequence numbered columns. If it
   * does return true;
   * @param classInfo the class information to be checked.
   * @exception PersistenceException thrown if there is an exception occured
   * during processing and searching for column that is sequenced.
   * @return true if at least one sequenced column is found, false otherwise;
   **/
  public boolean containSequenceColumn(ClassInfo classInfo) throws PersistenceException {
    return getAttributeMapInfo().containSequenceColumn(classInfo);
  }


  /** Refresh a persistable given its OID.
   **/
  public Persistable refresh(WTConnection connection,
                             ObjectIdentifier theOID, 
                             AccessControllerProcessor accessProcessor,
                             boolean forUpdate) throws WTException {
    return refresh(connection, theOID, null, false, accessProcessor, forUpdate);
  }

  /** Refresh a persistable given its OID.
   **/
  public Persistable refresh(WTConnection connection,
                             Persistable persistable,
                             boolean refreshInPlace, 
                             AccessControllerProcessor accessProcessor,
                             boolean forUpdate) throws PersistenceException {
    return refresh(connection, persistable.getPersistInfo().getObjectIdentifier(), persistable, refreshInPlace, accessProcessor, forUpdate);
  }

  private Persistable refresh(WTConnection connection,
                              ObjectIdentifier theOID,
                              Persistable persistable,
                              boolean refreshInPlace,
                              AccessControllerProcessor accessProcessor,
                              boolean forUpdate) throws PersistenceException {
    Persistable aPersistable = null;
    String theClass = theOID.getClassname();
    Long theId = new Long( theOID.getId() );

    PersistableItemBuilder pib = new PersistableItemBuilder();

    // Locking and non-locking refresh SQL differ, so they are cached under separate keys. The ':'
    // prefix keeps the two apart for the same class name.
    String theSql = forUpdate ? REFRESH_SQL_KEY_LOCK_PREFIX+theClass : theClass;
    theSql = REFRESH_SQL_CACHE.get(theSql);
    
    try {
      // The SQL is built once per class and lock mode. The OID is bound at run time, so the cached
      // text fits any id. Two threads may both miss and build; the later put simply overwrites
      // with equivalent SQL.
      if (theSql == null) {
        Class directClass = Class.forName(theClass);

        // The top level query spec
        QuerySpec qs = new QuerySpec();
        qs.setUseBind(true);

        // Fill in the from clause
	     ClassTableExpression classTable =
			new ClassTableExpression(directClass);
        qs.appendFrom(classTable);
        pib.setClassIndex(0);
        qs.setDescendantQuery(false);
        qs.getResultBuilder().getItemBuilders().addElement(pib);

        // Add the oid to the select list
        ClassAttribute allAttrib =
            new ClassAttribute(directClass,
                               "thePersistInfo.theObjectIdentifier.id");

        // Fill in the where clause
        SearchCondition sc = new SearchCondition(allAttrib,
                                                 "=",
                                                 new ConstantExpression(theId));
        qs.appendWhere(sc, new int[]{0});
        qs.setLock(forUpdate);

        StatementBuilder builder = qs.getStatementBuilder();
        ResultBuilder rsb = qs.getResultBuilder();

        rsb.setAttributeMapInfo(attributeMapInfo);
        rsb.setAccessControllerProcessor(StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR);
        String[] statements = builder.buildSQL(rsb, connection, 
                                               false, false);

        theSql = (statements != null && statements.length>0)? statements[0] : null;
        if(theSql == null) {
          if( PDS_LOGGER.isInfoEnabled() ) {
            PDS_LOGGER.info("refresh() no sql built: oid="+theOID);
          }
          // No statement could be built, so the refresh reports "not found" as null instead of
          // throwing.
          return null;
        }

        REFRESH_SQL_CACHE.put( (forUpdate ? REFRESH_SQL_KEY_LOCK_PREFIX+theClass : theClass), theSql);
        if( SQL_CACHE_LOGGER.isInfoEnabled() ) {
          SQL_CACHE_LOGGER.info("refresh() sql cache miss: key="+ ( forUpdate ? REFRESH_SQL_KEY_LOCK_PREFIX + theClass : theClass) +" sql="+theSql);
        }
      } else {
        if( SQL_CACHE_LOGGER.isDebugEnabled() ) {
          SQL_CACHE_LOGGER.debug("refresh() sql cache hit: key="+ ( forUpdate ? REFRESH_SQL_KEY_LOCK_PREFIX +theClass : theClass));
        }
      }
      // Set after the cache lookup because the item builder is fresh each call, even when the SQL
      // came from the cache.
      if (refreshInPlace) pib.setRefreshObject(persistable);
      QueryContext queryContext = new QueryContext(connection);
      
      // Query the database
      AbstractResultCursor.QueryInfo qi = new AbstractResultCursor.QueryInfo();
      try {        
        // hold the connection so it doesn't get reclaimed during query operation
        connection.hold();
        final String theSQL = theSql;
        AbstractResultCursor.executeQuery(connection,
        		new AbstractResultCursor.StatementPreparer() {

		  			public PreparedStatement getStatement() throws PersistenceException {												
						return BasicStatementBuilder.getStatement(connection, theSQL, theId, 0, 1, this.getClass());
					}

					public String getSql() {
						return theSQL;
					}

					public Object getBindParameters() throws PersistenceException {
						return theId;
					}
        	
        	
        		}, qi);  
        long startNs = 0;
        long start = 0;
        if (DBProperties.TRACE_TIMING_ENABLED) {
          start = System.currentTimeMillis();
          startNs = System.nanoTime();
        }
        boolean found = qi.resultSet.next();
        if (DBProperties.TRACE_TIMING_ENABLED) {
          long endNs = System.nanoTime();
          long end = System.currentTimeMillis();
          long elapsedNanos = endNs - startNs;
          if (elapsedNanos > 0) {
            DatastoreMonitor.incrementJdbcElapsedTime(elapsedNanos, connection.getInfo());
          }

          SQLProfilingKey key = SQLProfilingKey.getInstance();
          if( key != null && key.isEnabled() ) {
            StringBuilder sb = new StringBuilder();
            sb.append("DB FETCH: ");
            sb.append(theSql);
            ProfilerServerHelper.service.reportOpData(key, sb.toString(), (int)(end-start), theId);
          }
        }
        if (ROW_COUNT_LOGGER.isTraceEnabled()) {
          ROW_COUNT_LOGGER.trace("rowCount=" + (found ? 1 : 0));
          ROW_COUNT_LOGGER.trace("stackTrace=", new Throwable());
        }
        if (RESULT_SET_LENGTH_LOGGER.isTraceEnabled()) {
          int length = 0;
          if (found) {
              length = ItemBuilderUtilities.getColumnLength(pib, attributeMapInfo);
          }
          RESULT_SET_LENGTH_LOGGER.trace("resultSetLength=" + length);
          RESULT_SET_LENGTH_LOGGER.trace("stackTrace=", new Throwable());
        }
        if(found) {
          pib.createPersistentRetrieve(qi.resultSet, null, 0, attributeMapInfo);
          aPersistable = (Persistable)pib.build();

          // get the access controller
          boolean allowed = accessProcessor.getAccessController().checkAccess(aPersistable);
          if( SQL_CACHE_LOGGER.isDebugEnabled() ) {
            SQL_CACHE_LOGGER.debug("refresh() found: access="+allowed);
            if( PDS_LOGGER.isTraceEnabled() )
              SQL_CACHE_LOGGER.trace("refresh() found: object="+aPersistable);
          }
          // A row the access controller rejects is returned as null, the same as a missing row.
          // Callers cannot tell the two apart.
          if(!allowed) aPersistable = null;
        } // if found
      } catch( WTException we ) {
        throw handleException(connection, we);
      } catch( SQLException se ) {
        // processing SQLExceptions pushes off handleSQLException
        throw handleException(connection, se);
      } finally {        
        // Close the resultset, statement, connection
        boolean cacheStatement = DBProperties.isStatementCacheResultSetLimit(1);
        try {          
          if(qi.resultSet != null) {
            try {
              qi.resultSet.close();
            } catch(SQLException se1) {
              // if close fails, mark statement invalid
              EXCEPTION_LOGGER.info("ResultSet.close() exception", se1);
              cacheStatement = true;
            }
          }
        } finally {          
          try {
            if(qi.statement != null) {
              connection.freeStatement(theSql, qi.statement, cacheStatement);
            }
          } finally {
            try {
              queryContext.complete();
            } catch (PersistenceException e) {
              throw e;
            } catch (WTException e) {
              throw new PersistenceException(e);
            } finally {
              connection.release();
            }
          }
        }
      } // finally
    } catch (ClassNotFoundException cnfe) {
      throw new PersistenceException(cnfe);
    } catch (WTPropertyVetoException wtpve) {
      throw new PersistenceException(wtpve);
    } catch (DeadlockDetectedException dle) {
      // Deadlocks are rethrown with the refreshed object attached, when there is one, so the lock
      // owner can be reported.
      if (persistable != null) {
        dle.setLockObject(persistable);
      }
      throw dle;
    } catch (QueryException qe) {
      throw new PersistenceException(qe);
    }
    return aPersistable;
  }

  public int execute(WTConnection connection, BatchSpec batchSpec) throws WTException {
    QueryContext queryContext = new QueryContext(connection);
    int count = 0;
    try {    	
	    if (batchSpec instanceof  InsertBatchSpec) {
	      count = execute(connection, (InsertBatchSpec)batchSpec);
	    } else {
	      count = execute(connection, (AbstractBatchSpec)batchSpec);
	    }
    } finally {	
    	queryContext.complete();    	
    }
    return count;
  }   

  /** Close any resources related to a JDBC connection. Some persistence mechansims may have their own
   * resources (such as prepared statements) associated to a connection. This should be called when the
   * <i>real</i> JDBC connection is actually being closed. This will allow the persistence mechanism to
   * close any resources they want to save when the JDBC connection is returned to the connection pool.
   **/
  public void closeConnection(WTConnection connection) throws WTException {
  }

  public int delete(WTConnection connection, Object deletes)
	throws PersistenceException
  {
      try {
          return deleteList(connection, (DeleteInfoList)deletes);
      }
      catch (PersistenceException pe) {
          throw pe;
      }
      catch (WTException ie) {
          throw new PersistenceException(ie);
      }
  }

  public Object getSessionId(WTConnection connection) throws PersistenceException {
    Object retObj = null;
    String sql = getSessionIdSQL();

    if (sql != null) {
      Statement st = null;
      try {
        st = connection.getConnection().createStatement();

        ResultSet rs = st.executeQuery(sql);
        try (ResultSet r = rs) {
          if (rs.next()) {
            retObj = rs.getObject(1);
          }
        }
      } catch (SQLException se) {
        throw processSQLException(connection, se, null, null, sql);
      } finally {
        try {
          if (st != null) st.close();
        } catch (SQLException sqe) {
          throw processSQLException(connection, sqe, null, null, sql);
        }
      }
    }
    return retObj;
  }

  public abstract String getSessionIdSQL();

  protected String getNextSequenceSQL(String frn, boolean needSuffix){
    throw new UnsupportedOperationException();
  }

  protected String getSequenceName(String name, boolean needSuffix) {
    return needSuffix ? name + "_seq" : name;
  }

  protected String getCurrentSequenceSQL(String frn, boolean needSuffix){
    throw new UnsupportedOperationException();
  }

  /** Has this JVM been shut down **/
  public static boolean isShutDown() {
    return SHUT_DOWN.get();
  }

  /**
   * Sets a flag indicating this JVM has been shut down. This is used to decide
   * whether to allow reconnection logic. No reconnects when shutting down.
   */
  private void shutDown() {
    boolean setNow = !SHUT_DOWN.getAndSet(true);
    if( setNow ) {
      try {
        MethodContext.getContext().freeConnection();
      } catch( Exception ex ) {
        PDS_LOGGER.warn("shutdown() free connection exception", ex);
      } finally {
        WTContext.getContext().stop();
      }
    }
  }

  private int execute(WTConnection connection, InsertBatchSpec batchSpec) throws WTException {
    int iRet = 0;

    String sql = DMLGENERATOR.buildInsertStatement(batchSpec.getTargetTableName(),
                                                   batchSpec.getColumns(),
                                                   batchSpec.getStatement(),
                                                   connection);
    List bindParams = BindParameterUtil.buildBindParameterList(batchSpec.getStatement());
    PreparedStatement ps = null;
    try {
      ps = connection.prepareStatement(sql);

      // Set bind variable values
      BindParameterUtil.bindStatementParameters(connection, ps, 1, bindParams, 1);

      if( SQL_LOGGER.isInfoEnabled() ) {
        String sqlLogString = sql;
        sqlLogString +=";Bind Parameters=" + bindParams;
        SQL_LOGGER.info("Insert=" + sqlLogString);
      }

      TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_INSERT.open(sql, bindParams, null) : null;
      try (TraceTimingResource t = tr) {
        iRet = ps.executeUpdate();
      }
    } catch (SQLException se) {
      throw processSQLException(connection, se, null, null, sql);
    } finally {
      if(ps != null) connection.freeStatement(sql, ps, false);
    }

    return iRet;
  }

  private int execute(WTConnection connection, AbstractBatchSpec batchSpec) throws WTException {
    int count = 0;
    ClassTableExpression target = batchSpec.getTarget();
    ClassInfo classInfo = WTIntrospector.getClassInfo(batchSpec.getTarget().getTableClass());
    boolean isUpdate = batchSpec instanceof UpdateBatchSpec;

    // Handle null assignment for foreign key
    if(!isUpdate && DatabaseInfoUtilities.isForeignKeyLink(classInfo)) {
      // UPDATE instead of DELETE
      UpdateBatchSpec updateSpec = buildNullForeignKeyBatchSpec(batchSpec, (LinkInfo)classInfo);
      count = execute(connection, (AbstractBatchSpec)updateSpec);
    } else {
      Vector tables = target.getTables();
      int size = tables == null ? 0 : tables.size();
      if(size > 0) {
        String sql = null;

        WhereExpression where = batchSpec.getWhere();
        UpdateColumnExpression[] columns = null;
        Object whereBindParam = null;
        List bindParams = null;
        if(isUpdate) {
          columns = ((UpdateBatchSpec)batchSpec).getUpdateColumns();
        }
        if(DBProperties.USE_BIND) {
          bindParams = BindParameterUtil.buildBindParameterList(columns);
          whereBindParam = where == null ? null : where.getBindParameter();
        }
        boolean bindTimestamp = false;
        int chunks = 1;
        if(batchSpec.isChunkingEnabled()) {
          List chunkProcessors = null;
          List wheres = new ArrayList(1);
          wheres.add(where);
          List searchConditions = ConditionsClause.getAllSearchConditions(wheres, where instanceof NegatedExpression);
          chunkProcessors = QuerySpecStatementBuilder.filterArrayChunkProcessors(searchConditions, DBProperties.DEFAULT_CHUNK_SIZE, chunkProcessors);
          // Only handle by chunking when there is only one search condition with chunking
          int cpSize = (chunkProcessors == null ? 0 : chunkProcessors.size());
          // Chunking applies only with exactly one chunkable condition. Otherwise chunks stays 1
          // and each table runs once.
          boolean hasOneCrit = cpSize == 1;
          if(hasOneCrit) {
            ArrayChunkProcessor processor = (ArrayChunkProcessor)chunkProcessors.get(0);
            try {
              processor.setChunkSize(DBProperties.DEFAULT_CHUNK_SIZE);
              chunks = processor.getChunkCount();
            } catch(WTPropertyVetoException pve) {
              throw new WTException(pve);
            }
          } // if hasOneCrit
        }
        // Every table gets one copy of its SQL per chunk. The where-parameter chunk index is taken
        // later as i % chunks.
        String[] sqls = new String[size * chunks];

        int index3 = 0;
        for(int i = 0; i < size; i++) {
          ClassTableExpression table = (ClassTableExpression)tables.elementAt(i);
          Class cls = table.getTableClass();
          StringBuffer sb = new StringBuffer(2048);

          ClassInfo baseInfo = WTIntrospector.getClassInfo(cls);
          if(isUpdate) {
            bindTimestamp = DMLGENERATOR.buildUpdateStatement(baseInfo, where, DBProperties.USE_BIND, columns, sb);
          }else {
            DMLGENERATOR.buildDeleteStatement(baseInfo, where, DBProperties.USE_BIND, sb);
          }
          for(int chunk = 0; chunk < chunks; chunk++) {
            sql = sb.toString();
            sqls[index3] = sql;
            index3++;
          } // for each chunk
        }
        count = execute(connection, sqls, bindParams, whereBindParam, isUpdate, bindTimestamp, chunks);
      } // if there are tables to process
    }

    return count;
  } // execute

  private int execute(WTConnection connection,
                      String[] sqls,
                      Object updateBindParam,
                      Object whereBindParam,
                      boolean isUpdate,
                      boolean bindTimestamp,
                      int chunks) throws WTException {
    int totalCount = 0;
    int size = sqls == null ? 0 : sqls.length;
    if(size > 0) {
      int i = 0;
      PreparedStatement[] ps = new PreparedStatement[size];
      try {
        Calendar cal = null;
        if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
          cal = getReferenceCalendar();
        for(i = 0; i < size; i++) {
          ps[i] = connection.prepareStatement(sqls[i]);
          int index = 1;
          index = BindParameterUtil.bindStatementParameters(connection, ps[i], index, updateBindParam, index);
          Timestamp stamp = null;
          if(bindTimestamp) {
            long temp = System.currentTimeMillis();
            stamp = new Timestamp((temp / 1000L) * 1000L);
            if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
              ps[i].setTimestamp(index, stamp, cal);
            else
              ps[i].setTimestamp(index, stamp);
            index++;
          }
          // With a single chunk the parameter chunk index is 1. Otherwise it is i % chunks, which
          // for a given table runs 0..chunks-1.
          BindParameterUtil.bindStatementParameters(connection, ps[i], chunks == 1 ? 1 : i % chunks, whereBindParam, index);

          String sqlLogString = null;
          ArrayList arrayList = null;
          if( SQL_LOGGER.isInfoEnabled() || DBProperties.TRACE_TIMING_ENABLED ) {
            arrayList = new ArrayList();
            if(updateBindParam instanceof List) {
              arrayList.addAll((List)updateBindParam);
            } else if(updateBindParam != null) {
              arrayList.add(updateBindParam);
            }
            if(bindTimestamp) {
              arrayList.add(stamp);
            }
            if(whereBindParam instanceof List) {
              arrayList.addAll((List)whereBindParam);
            } else if(whereBindParam != null) {
              arrayList.add(whereBindParam);
            }
            sqlLogString = sqls[i] + ";Bind Parameters=" + arrayList;
          }
          if( SQL_LOGGER.isInfoEnabled() )
            SQL_LOGGER.info((isUpdate ? "Update=" : "Delete=") + sqlLogString);

          TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? (isUpdate ? DB_UPDATE.open(sqls[i], arrayList, null) : DB_DELETE.open(sqls[i], arrayList, null)) : null;
          try (TraceTimingResource t = tr) {
            // Row counts from every table and chunk are summed. A failure stops the loop, and
            // processSQLException receives the SQL of the statement that failed.
            totalCount += ps[i].executeUpdate();
          }
        }
      } catch(SQLException se) {
        throw processSQLException(connection, se, null, null, sqls[i]);
      } finally {
        if(ps != null) {
          for(i = 0; i < size; i++) {
            if(ps[i] != null) {
              connection.freeStatement(sqls[i], ps[i], false);
            }
          }
        }
      }
    } // if there were sqls to process

    return totalCount;
  } // execute

  public AttributeMapInfo getAttributeMapInfo(){
    return attributeMapInfo;
  }

  private void insertList(WTConnection connection,
                           PersistableList thePersistableList,
                           boolean hasPersistInfo)
      throws WTException {
    ClassInfo classInfo = thePersistableList.getClassInfo();
    int theCount = thePersistableList.getCount();

    /* check for foreign key */
    if( DatabaseInfoUtilities.isForeignKeyLink(classInfo) ) {
      for (int i = 0; i < theCount; i++) {
        setForeignKey((BinaryLink)thePersistableList.getObject(i), (LinkInfo)classInfo);
      }
      updateList(connection, thePersistableList, false);
    } else {
      Timestamp updateStamp = null;

      long temp = System.currentTimeMillis();
      updateStamp = new Timestamp((temp / 1000L) * 1000L);

      String insertClause = attributeMapInfo.getInsertStatement(classInfo);
      Map map = attributeMapInfo.getInsertAttributeIndexMap(classInfo);
      // Columns bound by writeObject take 1..map.size(). The stamps and oid follow from here, in
      // the order the insert SQL lists them.
      int startIndex = map.size() + 1; // offset

      Map lobMap = buildLobMap(classInfo);

      String logSql = insertClause;
      List bindParameters = null;

      WTPreparedStatement[] wtPss = null;
      PreparedStatement ps = null;
      try {
        Calendar cal = null;
        if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
          cal = getReferenceCalendar();

        ps = connection.prepareStatement(insertClause);
        wtPss = new WTPreparedStatement[theCount];

        for (int i = 0; i < theCount; i++) {
          Persistable persistable = thePersistableList.getObject(i);
          validateInsert(persistable, hasPersistInfo);
          wtPss[i] = buildPreparedStatement(ps, map);

          ObjectIdentifier oid = null;
          long oidValue = 0;
          Timestamp createStamp = null;
          Timestamp modifyStamp = null;
          // New objects get a fresh id. Stamps given by the list take priority, and the batch time
          // is the default.
          if (!hasPersistInfo) {
            oidValue = PersistentObjectManager.newId();
            oid = new ObjectIdentifier(classInfo.getBusinessClass(), oidValue);
            createStamp = thePersistableList.getCreateStamp(i);
            if (createStamp == null) {
              createStamp = updateStamp;
            }
            modifyStamp = thePersistableList.getModifyStamp(i);
            if (modifyStamp == null) {
              modifyStamp = updateStamp;
            }
          }
          // Runs before the write, so the bound values and the in-memory PersistInfo agree. The
          // update count becomes 1.
          assignPersistInfo(persistable, oid, createStamp, updateStamp, modifyStamp);
          if (hasPersistInfo) {
            oidValue = persistable.getPersistInfo().getObjectIdentifier().getId();
            createStamp = persistable.getPersistInfo().getCreateStamp();
            modifyStamp = persistable.getPersistInfo().getModifyStamp();
          }
          writeToInsertStatement(wtPss[i], persistable, classInfo, createStamp, updateStamp, modifyStamp, oidValue, startIndex, cal);

          if(theCount > 1) ps.addBatch();

          if( SQL_LOGGER.isDebugEnabled() || (DBProperties.TRACE_TIMING_ENABLED && DatastoreProfilingHelper.isBindParameterLoggingEnabled())) {
            if (theCount == 1) {
              bindParameters = wtPss[i].getBindParameters();
            } else {
              if (i == 0) {
                bindParameters = new ArrayList();
              }
              ((ArrayList) bindParameters).add(wtPss[i].getBindParameters());
            }
          }
        }

        if (SQL_LOGGER.isDebugEnabled()) {
          logSql += ";Bind Parameters=" + bindParameters;
        }
        if( SQL_LOGGER.isInfoEnabled() )
          SQL_LOGGER.info("Insert" + (theCount > 1 ? "(Batch)" : "") + " Statement=" + logSql);

        TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_INSERT.open(insertClause, bindParameters, null) : null;
        try (TraceTimingResource t = tr) {
          if (theCount > 1) {
            ps.executeBatch();
          } else {
            ps.executeUpdate();
          }
        }

        // Mapped LOBs are written after the row exists. For batches, a locator cache is built
        // first so each statement can find its locator.
        if (!lobMap.isEmpty()) {
          if (theCount > 1) {
            int skip = classInfo.getClassname().length() + 1;
            AbstractLobHandler.buildLobLocatorCache(connection, classInfo.getBusinessClass(), skip, lobMap, wtPss);
          }

          for (int i = 0; i < theCount; i++) {
            wtPss[i].postProcessLobs(connection, lobMap);
          }
        }
      } catch (PersistenceException e) {
        throw e;
      } catch (WTException e) {
        throw new PersistenceException(e);
      } catch (SQLException sqle) {
        throw processSQLException(connection, sqle, thePersistableList, null, insertClause);
      } finally {
        if (theCount > 1) 
        	AbstractLobHandler.clearLobLocatorCache();
        if (ps != null) {
          boolean cacheSensitive = false;
          // Very large batches ask the connection to treat the statement as cache-sensitive when
          // it is freed.
          if ( theCount > DBProperties.CLOSE_BATCH_PREPAREDSTATEMNT_THRESHOLD)
              cacheSensitive = true;
          connection.freeStatement(insertClause, ps, cacheSensitive, true);
        }
      }
    } // else
  } // insertList

  private void updateList(WTConnection connection,
                          PersistableList thePersistableList,
                          boolean currentSchema)
      throws WTException {
    ClassInfo classInfo = thePersistableList.getClassInfo();
    int theCount = thePersistableList.getCount();

    String updateClause = attributeMapInfo.getUpdateStatement(classInfo, currentSchema);
    Map map = attributeMapInfo.getUpdateAttributeIndexMap(classInfo);
    int startIndex = map.size() + 1; // offset
    Map lobMap = buildLobMap(classInfo);

    Timestamp updateStamp = null;
    long temp = System.currentTimeMillis();
    updateStamp = new Timestamp((temp / 1000L) * 1000L);

    String logSql = updateClause;
    List bindParameters = null;
    WTPreparedStatement[] wtPss = null;
    PreparedStatement ps = null;

    try {
      Calendar cal = null;
      if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
        cal = getReferenceCalendar();

      ps = connection.prepareStatement(updateClause);
      wtPss = new WTPreparedStatement[theCount];

      for (int i = 0; i < theCount; i++) {
        Persistable theObj = thePersistableList.getObject(i);
        validateExists(theObj);

        PersistInfo pInfo = theObj.getPersistInfo();
        long anObjlongIdentifier = pInfo.getObjectIdentifier().getId();
        int anObjUpdateCount = pInfo.getUpdateCount();

        Timestamp modifyStamp = null;
        if (currentSchema) {
          modifyStamp = thePersistableList.getModifyStamp(i);
          if (modifyStamp == null) {
            modifyStamp = updateStamp;
          }
        }

        wtPss[i] = buildPreparedStatement(ps, map);
        writeToUpdateStatement(wtPss[i], theObj, classInfo, updateStamp, modifyStamp, anObjUpdateCount, anObjlongIdentifier, startIndex, cal);

        // update persistinfo here
        int newUpdateCount = anObjUpdateCount + 1;
        // PersistInfo is advanced before execution. If the batch fails, these in-memory counts are
        // already incremented.
        pInfo.setUpdateCount(newUpdateCount);
        pInfo.setUpdateStamp(updateStamp);
        if (currentSchema)
          pInfo.setModifyStamp(updateStamp);

        if(theCount > 1) ps.addBatch();

        if( SQL_LOGGER.isDebugEnabled() || (DBProperties.TRACE_TIMING_ENABLED && DatastoreProfilingHelper.isBindParameterLoggingEnabled())) {
          if (theCount == 1) {
            bindParameters = wtPss[i].getBindParameters();
          } else {
            if (i == 0) {
              bindParameters = new ArrayList();
            }
            ((ArrayList) bindParameters).add(wtPss[i].getBindParameters());
          }
        }
      }

      if (SQL_LOGGER.isDebugEnabled()) {
        logSql += ";Bind Parameters=" + bindParameters;
      }
      if( SQL_LOGGER.isInfoEnabled() )
        SQL_LOGGER.info("Update" + (theCount > 1 ? "(Batch)" : "") + " Statement=" + logSql);

      int[] theCounts = null;

      TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_UPDATE.open(updateClause, bindParameters, null) : null;
      try (TraceTimingResource t = tr) {
        if (theCount > 1) {
          theCounts = ps.executeBatch();
        } else {
          theCounts = new int[1];
          theCounts[0] = ps.executeUpdate();
        }
      }

      // The first object whose batch count shows no update is checked by refresh, to tell a
      // missing row from a stale one.
      Persistable stale = thePersistableList.getNonUpdated(theCounts);
      if (stale != null) {
        // Check if persistable does exists or stale
        Persistable persistable = refresh(connection, stale, false, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, false);
        if (persistable == null)
          throw new ObjectNotPersistentException(stale.getPersistInfo().getObjectIdentifier().getStringValue());
        else {
          throw new ObjectIsStaleException(stale, "5");
        }
      }

      if (!lobMap.isEmpty()) {
        if (theCount > 1) {
          int skip = classInfo.getClassname().length() + 1;
          AbstractLobHandler.buildLobLocatorCache(connection, classInfo.getBusinessClass(), skip, lobMap, wtPss);
        }

        for (int i = 0; i < theCount; i++) {
          wtPss[i].postProcessLobs(connection, lobMap);
        }
      }
    } catch (PersistenceException e) {
        throw e;
    } catch (WTException e) {
        throw new PersistenceException(e);
    } catch (SQLException sqle) {
        throw processSQLException(connection, sqle, thePersistableList, null, updateClause);
    } finally {
      if (theCount > 1) {
        AbstractLobHandler.clearLobLocatorCache();
      }
      boolean cacheSensitive = false;
      if ( theCount > DBProperties.CLOSE_BATCH_PREPAREDSTATEMNT_THRESHOLD)
          cacheSensitive = true;
      connection.freeStatement(updateClause, ps, cacheSensitive, true);
    }
  } // end of updateList

  private int deleteList(WTConnection connection, DeleteInfoList dil)
      throws WTException {
    ClassInfo classInfo = dil.getClassInfo();
    int count = dil.getCount();
    int totalCount = 0;

 
    if( count > 0 ) {
      StringBuffer sb = new StringBuffer(2048);
      String sql = null;
      PreparedStatement ps = null;
      ArrayList arrayList = null;
      if( SQL_LOGGER.isInfoEnabled() || DBProperties.TRACE_TIMING_ENABLED )
        arrayList = new ArrayList();

      // If foreign key, just flush out the foreign key column
      if(DatabaseInfoUtilities.isForeignKeyLink(classInfo)) {
        UpdateColumnExpression[] columns = buildUpdateColumnExpression((LinkInfo)classInfo);

        // Since only the base table has the foreign key reference, the foreign key columns
        // are only accessible from the base table.
        DMLGENERATOR.buildUpdateStatement(classInfo, dil.getWhere(), true, columns, sb);
        sql = sb.toString();
        try {
          ps = connection.prepareStatement(sql);
          Calendar cal = null;
          if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
            cal = getReferenceCalendar();

          long temp = System.currentTimeMillis();
          Timestamp updateStamp = new Timestamp((temp / 1000L) * 1000L);
          
          for(int i = 0; i < count; i++) {
            if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
            	ps.setTimestamp(1, updateStamp, cal);
            else
            	ps.setTimestamp(1, updateStamp);
            long oid = dil.getId(i);
            ps.setLong(2, oid);
            int updateCount = dil.getUpdateCount(i);
            // A negative update count means no optimistic check is applied. Parameter 3 is then
            // left unbound, which matches SQL built without that predicate.
            if(updateCount >= 0) {
              ps.setInt(3, updateCount);
            }

            if(count > 1) ps.addBatch();
            if( SQL_LOGGER.isInfoEnabled() || DBProperties.TRACE_TIMING_ENABLED ) {
              ArrayList tmp;
              if (count == 1) {
                tmp = arrayList;
              } else {
                tmp = new ArrayList();
              }
              tmp.add(updateStamp);
              tmp.add(new Long(oid));
              if( updateCount >= 0 )
                tmp.add(new Integer(updateCount));
              if (count > 1) {
                arrayList.add(tmp);
              }
            }
          } // for
          
          if( SQL_LOGGER.isInfoEnabled() ) {          	
		    String sqlLogString = sql+";Bind Parameters=" + arrayList;
            SQL_LOGGER.info("Update" + (count > 1 ? " (Batch)" : "") + " Statement=" + sqlLogString);
		  }

          TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_DELETE.open(sql, arrayList, null) : null;
          try (TraceTimingResource t = tr) {
            if(count > 1) {
              int[] retCount = ps.executeBatch();
              for(int i = 0; i < retCount.length; i++) {
                // Negative batch entries, such as SUCCESS_NO_INFO, are left out of the total.
                if( retCount[i] >= 0 )
                  totalCount += retCount[i];
              }
            } else {
              totalCount = ps.executeUpdate();
            }
          }
        } catch(SQLException se) {
          throw processSQLException(connection, se, null, null, sql);
        } finally {
          if(ps != null) {
            boolean cacheSensitive = false;
            if ( count > DBProperties.CLOSE_BATCH_PREPAREDSTATEMNT_THRESHOLD)
                cacheSensitive = true;                
            connection.freeStatement(sql, ps, cacheSensitive, (count == 1));
          }
        }
      } else {
        DMLGENERATOR.buildDeleteStatement(classInfo, dil.getWhere(), true, sb);
        sql = sb.toString();
        try {
          ps = connection.prepareStatement(sql);
          for(int i = 0; i < count; i++) {
            long oid = dil.getId(i);
            int updateCount = dil.getUpdateCount(i);
            ps.setLong(1, oid);
            if(updateCount >= 0) {
              ps.setInt(2, updateCount);
            }
            if( SQL_LOGGER.isInfoEnabled() || DBProperties.TRACE_TIMING_ENABLED && DatastoreProfilingHelper.isBindParameterLoggingEnabled() ) {
              if (count == 1) {
                arrayList.add(new Long(oid));
                if (updateCount >= 0)
                  arrayList.add(new Integer(updateCount));
              } else {
                ArrayList tmp = new ArrayList();
                tmp.add(new Long(oid));
                if (updateCount >= 0)
                  tmp.add(new Integer(updateCount));
                arrayList.add(tmp);
              }
            }
            if(count > 1) ps.addBatch();
          } // for

          if( SQL_LOGGER.isInfoEnabled() ) {          	
		    String sqlLogString = sql+";Bind Parameters=" + arrayList;
            SQL_LOGGER.info("Delete" + (count > 1 ? "(Batch)" : "") + " Statement=" + sqlLogString);
		  }

          TraceTimingResource tr = DBProperties.TRACE_TIMING_ENABLED ? DB_DELETE.open(sql, arrayList, null) : null;
          try (TraceTimingResource t = tr) {
            if(count > 1) {
              int[] retCount = ps.executeBatch();
              for(int i = 0; i < retCount.length; i++) {
                if( retCount[i] >= 0 )
                  totalCount += retCount[i];
              }
            	
              if( SQL_LOGGER.isInfoEnabled() ) {
                ArrayList rowCount = new ArrayList();
                for(int i = 0; i < retCount.length; i++) {
                  rowCount.add(new Integer(retCount[i]));
                }
                if(rowCount != null) {
                  SQL_LOGGER.info("Delete" + (count > 1 ? "(Batch)" : "") + " row count =" + rowCount);
                }
              }

            } else {
              totalCount = ps.executeUpdate();
            }
          }
        } catch (SQLException e) {
          throw processSQLException(connection, e, null, null, sql);
        } finally {
          if(ps != null) {
        	boolean cacheSensitive = false;
        	if ( count > DBProperties.CLOSE_BATCH_PREPAREDSTATEMNT_THRESHOLD)
        		cacheSensitive = true;                
        	connection.freeStatement(sql, ps, cacheSensitive, (count == 1));
          }
        }
      }
    } // if there are persistable objects

    return totalCount;
  }

  private void assignPersistInfo(Persistable persistable, ObjectIdentifier oid,
                                 Timestamp createStamp, Timestamp updateStamp, 
                                 Timestamp modifyStamp) throws WTException {
    PersistInfo pInfo = null;
    if(oid == null) {
      pInfo = persistable.getPersistInfo();
    } else {
      PersistInfo oldPersistInfo = persistable.getPersistInfo();
      pInfo = new PersistInfo(oid);
      
      // If assignPersistInfo is called, the object is persistent object in the db.
      try {
        // A fresh PersistInfo keeps the delete mark of the replaced one.
        pInfo.setVerified(true);
        if (oldPersistInfo != null) {
          pInfo.setMarkForDelete(oldPersistInfo.getMarkForDelete());
        }
      } catch (WTPropertyVetoException e) {
        throw new PersistenceException(e);
      }
      persistable.setPersistInfo(pInfo);
    }

    // The update count is always reset to 1, even when an existing PersistInfo is reused.
    pInfo.setUpdateCount(1);

    if(createStamp != null) {
      pInfo.setCreateStamp(createStamp);
    }
    if(updateStamp != null) {
      pInfo.setUpdateStamp(updateStamp);
    }
    if(modifyStamp != null) {
      pInfo.setModifyStamp(modifyStamp);
    }
  }

  private void writeToInsertStatement(WTPreparedStatement wtPs,
                                      Persistable persistable,
                                      ClassInfo classInfo,
                                      Timestamp createStamp,
                                      Timestamp updateStamp,
                                      Timestamp modifyStamp,
                                      long oidValue,
                                      int startIndex, Calendar cal) 
      throws SQLException, WTException {
      // write columns
      wtPs.writeObject(classInfo.getClassname(), persistable, classInfo.getBusinessClass(), true);

      // writeObject will advance the offset to the last index
      PreparedStatement ps = wtPs.getStatement();
      int index = startIndex;
      if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC ) {
        ps.setTimestamp(index++, updateStamp, cal);
        ps.setTimestamp(index++, createStamp, cal);
        ps.setTimestamp(index++, modifyStamp, cal);
      } else {
        ps.setTimestamp(index++, updateStamp);
        ps.setTimestamp(index++, createStamp);
        ps.setTimestamp(index++, modifyStamp);
      }
      ps.setLong(index++,oidValue);
  }

  private void writeToUpdateStatement(WTPreparedStatement wtPs,
                                      Persistable persistable,
                                      ClassInfo classInfo,
                                      Timestamp updateStamp,
                                      Timestamp modifyStamp,
                                      int anObjUpdateCount,
                                      long anObjlongIdentifier,
                                      int startIndex, Calendar cal)
      throws SQLException, WTException {
      // write columns
      wtPs.writeObject(classInfo.getClassname(), persistable, classInfo.getBusinessClass(), true);
      // writeObject will advance the offset to the last index
      PreparedStatement ps = wtPs.getStatement();
      int index = startIndex;
      if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
    	  ps.setTimestamp(index++, updateStamp, cal);
      else
    	  ps.setTimestamp(index++, updateStamp);
      if (modifyStamp != null) {
        if( DBProperties.USE_EXPLICIT_TIMEZONE_FOR_JDBC )
          ps.setTimestamp(index++, modifyStamp, cal);
        else
          ps.setTimestamp(index++, modifyStamp);
      }
      ps.setLong(index++, anObjlongIdentifier);
      ps.setInt(index++, anObjUpdateCount);
  }

  private WTPreparedStatement buildPreparedStatement(PreparedStatement ps, Map map) {
    WTPreparedStatement wtps = (WTPreparedStatement)
        DataServiceFactory.getDefault().get(ps instanceof CallableStatement ? WTCallableStatement.class : WTPreparedStatement.class);
    wtps.setAttributeMap(map);
    wtps.setStatement(ps);
    wtps.setLoggingEnabled( SQL_LOGGER.isDebugEnabled() || (DBProperties.TRACE_TIMING_ENABLED && DatastoreProfilingHelper.isBindParameterLoggingEnabled()));
    return wtps;
  }

  private QueryResult expandLink(WTConnection connection,
                                 Persistable persistable,
                                 String mapping,
                                 boolean canNavigateFromRoleA,
                                 QuerySpec qs,
                                 LinkInfo link,
                                 AccessControllerProcessor accessProcessor) throws PersistenceException {
    LinkVector lv = null;
    try {
      // NavigateSpec requires rolename and the arguments.
       NavigateSpec ns = new NavigateSpec(qs,mapping, persistable);
       ns.setSelect(0, true);
       ns.setSelect(1, !canNavigateFromRoleA);

       // Create a LinkVector based on the role information.
       lv = new LinkVector(persistable, canNavigateFromRoleA, link, mapping);

       // Query the database into the LinkVector.
       query(connection, ns, accessProcessor, lv);
    } catch (PersistenceException pe) {
        throw pe;
    } catch (WTException we) {
        throw new PersistenceException(we);
    } catch (WTPropertyVetoException wtpve) {
        throw new PersistenceException(wtpve);
    }
    return new QueryResult(lv);
  }

  /** Validate whether the object is valid for insert. With a PersistInfo,
      the object must have an identifier, a create stamp and a modify stamp;
      without, the object must not be persistent yet.

      @param obj Object for validation.
      @param hasPersistInfo The persistable contains a PersistInfo.
      @throws PersistenceException The object is not valid for insert.
   */
  protected void validateInsert(Persistable obj, boolean hasPersistInfo) 
      throws PersistenceException {
    if (hasPersistInfo) {
      PersistInfo oldPersistInfo = obj.getPersistInfo();
      if (oldPersistInfo == null || oldPersistInfo.getObjectIdentifier() == null || 
          oldPersistInfo.getCreateStamp() == null || oldPersistInfo.getModifyStamp() == null)
        throw new PersistenceException(RESOURCE,"41",new Object[] { obj });
    } else if (isPersistent(obj)) {
      throw new ObjectIsPersistentException(obj);
    }
  }

  /** Validate whether the object is valid for remove or update.
      Remove the persistable only if it has a knowned <code>PersistInfo</code>.

      @param obj The persistable object for remove and update.
      @throws PersistenceException The object does not have a PersistInfo.
   */
  protected void validateExists(Persistable obj) throws PersistenceException {
    if (!isPersistent(obj)) {
      throw new ObjectNotPersistentException(obj.getConceptualClassname());
    }
  }

  /** Validate whether the object is valid for lock.
      Lock the persistable only if it has a knowned <code>PersistInfo</code>.

      @param obj The persistable object to lock.
      @throws ObjectNotPersistentException The object does not have a PersistInfo.
   */
  protected void validateLock(Persistable obj) 
      throws ObjectNotPersistentException {
    if (!isPersistent(obj)) {
      throw new ObjectNotPersistentException(obj.getConceptualClassname());
    }
  }

  private int buildPartialUpdate(ClassInfo classInfo,
                                 String attributeName,
                                 ClassInfo classInfoForAttribute,
                                 boolean required,
                                 StringBuffer sql,
                                 Persistable obj) throws PersistenceException {
    sql.append("UPDATE ");
    ColumnDescriptor[] cds = null;
    try {
      cds = classInfoForAttribute.getDatabaseInfo().getBaseTableInfo().getColumnDescriptors();        
      sql.append(classInfo.getDatabaseInfo().getBaseTableInfo()
                 .getTablename());
    } catch (WTIntrospectionException wtie) {
      throw new PersistenceException(wtie);
    }
    sql.append(" SET");

    String seperator = " ";
    int count = 0;
    for (int i = 0; i < cds.length; i++) {
      if (!cds[i].isUpdatable())
        continue;

      sql.append(seperator);
      sql.append(DatabaseInfoUtilities.getValidColumnName(classInfo,
                   attributeName + "." + cds[i].getName()));
      sql.append("=?");
      // The separator becomes a comma after the first column, so no leading comma is written. If
      // there are no updatable columns, the updateStamp clause is appended after the initial
      // space.
      if (++count == 1) {
        seperator = ",";
      }
    }

    // A nullable reference also gets its own column set. It is bound together with the component
    // columns by writeObject, and it adds one to the placeholder count.
    if (!required) {
      sql.append(seperator);
      sql.append(DatabaseInfoUtilities.getValidColumnName(classInfo, 
                                                          attributeName));
      sql.append("=?");
      if (++count == 1)
        seperator = ",";
    }

    sql.append(seperator);
    sql.append(DatabaseInfoUtilities.getValidColumnName(classInfo,
                                                        "thePersistInfo.updateStamp"))
       .append("=?");
    sql.append(",");
    sql.append(DatabaseInfoUtilities.getValidColumnName(classInfo,
                                                        "thePersistInfo.updateCount"))
       .append("=");
    sql.append(DatabaseInfoUtilities.getValidColumnName(classInfo,
                                                        "thePersistInfo.updateCount"))
       .append("+1");

    sql.append(" WHERE (");
    sql.append(DatabaseInfoUtilities.getValidColumnName(classInfo,
                                                        "thePersistInfo.theObjectIdentifier.id"));
    sql.append("=?");
    sql.append(" AND ");
    sql.append(DatabaseInfoUtilities.getValidColumnName(classInfo,
                                                        "thePersistInfo.updateCount"));
    sql.append("=?)");

    return count;
  }

  /** Check if the Persistable is persistent or not.

      @param obj Object for check.
      @return true if the object is persisted.
   */
  protected boolean isPersistent(Persistable obj) {
    return PersistenceHelper.isPersistent(obj);
  }

  protected Map buildLobMap(ClassInfo info) throws PersistenceException {
    Map retValue = (Map)mapCacheLobOnly.get(info);
    if (retValue == null) {
      retValue = new HashMap(10, (float)0.5);
      String classname = null;
      ColumnDescriptor[] cds = null;
      String cn = "";
      String tn = null;
      try {
        classname = info.getClassname();
        BaseTableInfo bti = info.getDatabaseInfo().getBaseTableInfo();
        tn = bti.getTablename();
        cds = bti.getColumnDescriptors();

        // Get the name of the object identifier
        cn = bti.getColumnDescriptor("thePersistInfo.theObjectIdentifier.id")
             .getBaseColumnName();
      } catch (WTIntrospectionException wtie) {
        throw new PersistenceException(wtie);
      }

      for (int i=0; i<cds.length; i++) {
        if (!isMappedLob(cds[i])) continue;

        String key = classname+"."+cds[i].getName();
        key = key.intern();

        retValue.put(key, DatabaseInfoUtilities.buildLobLocator(tn, cn, key, 
                cds[i].getBaseColumnName()));
      }
      mapCacheLobOnly.put(info, retValue);
    }
    return retValue;
  }

  private void setForeignKey(BinaryLink link, LinkInfo info) throws PersistenceException {
    // Identify the reference direction and set the foreign key value
    String referenceName = info.getReferenceName();
    PersistInfo srcPersistInfo = null;
    if(info.getRoleA().getName().equals(referenceName)) {
      Persistable roleBObject = link.getRoleBObject();
      srcPersistInfo = roleBObject.getPersistInfo();
    } else {
      Persistable roleAObject = link.getRoleAObject();
      srcPersistInfo = roleAObject.getPersistInfo();
    }
    try {
      // Create a new PersistInfo using the link identifier Id and the source
      // object identifier id, set the link value to the new link identifier
      PersistInfo newPersistInfo = PersistInfo.newPersistInfo(ObjectIdentifier.newObjectIdentifier(info.getBusinessClass(), srcPersistInfo.getObjectIdentifier().getId()));
      newPersistInfo.setCreateStamp(srcPersistInfo.getCreateStamp());
      newPersistInfo.setUpdateStamp(srcPersistInfo.getUpdateStamp());
      newPersistInfo.setModifyStamp(srcPersistInfo.getModifyStamp());
      newPersistInfo.setUpdateCount(srcPersistInfo.getUpdateCount());

      newPersistInfo.setVerified(srcPersistInfo.isVerified());
      link.setPersistInfo(newPersistInfo);
    } catch (WTPropertyVetoException pve) {
      throw new PersistenceException(pve);
    } catch (WTException we) {
      throw new PersistenceException(we);
    }
  }

  private UpdateBatchSpec buildNullForeignKeyBatchSpec(AbstractBatchSpec sourceBatchSpec, LinkInfo info) 
    throws WTException {
    Class cls = info.getBusinessClass();
    UpdateBatchSpec updateBatchSpec = new UpdateBatchSpec();
      try {
        updateBatchSpec.setTarget(new ClassTableExpression(cls));
        updateBatchSpec.setWhere(sourceBatchSpec.getWhere());

        // Update the foreign key value to null
        UpdateColumnExpression[] updateColumns = buildUpdateColumnExpression(info);    
        updateBatchSpec.setUpdateColumns(updateColumns);
      } catch (WTPropertyVetoException pve) {
        throw new PersistenceException(pve);
      } 
      
      return updateBatchSpec;
  }

  private UpdateColumnExpression[] buildUpdateColumnExpression(LinkInfo info) throws WTException {
    Class cls = info.getBusinessClass();
    String referenceName = info.getReferenceName();
    boolean isRoleA = info.getRoleA().getName().equals(referenceName);

    PropertyDescriptor pd = null;
    try {
      // The column to null is the reference-side role's object reference, given by its query name.
      String roleName = info.isRoleA(referenceName) ? "roleAObjectRef" : "roleBObjectRef";
      pd = info.getPropertyDescriptor(roleName);

      Object queryName = pd.getValue("QueryName");

      Class refClass = DatastoreAssociationUtilities.getReferenceType(pd);
      ClassInfo refInfo = WTIntrospector.getClassInfo(refClass);
      ColumnDescriptor[] cds = DatabaseInfoUtilities.getBaseColumnDescriptors(refInfo);

      UpdateColumnExpression[] uces = new UpdateColumnExpression[cds.length];
      
    // Update the foreign key value to null
      for (int i = 0; i < cds.length; i++) {
        StringBuffer sb = new StringBuffer(64);
        sb.append(queryName).append('.');
        sb.append(cds[i].getName());
        uces[i] = new UpdateColumnExpression(new ClassAttribute(cls, sb.toString()),
                                                KeywordExpression.newKeywordExpression(KeywordExpression.NULL));
      }
      
      return uces;
    } catch (WTPropertyVetoException pve) {
      throw new PersistenceException(pve);
    }
  }

  private void nullForeignKey(BinaryLink link, LinkInfo info) {
    // Identify the reference direction and set the foreign key value
    String referenceName = info.getReferenceName();
    if(info.getRoleA().getName().equals(referenceName)) {
      link.setRoleAObjectRef(null);
    } else {
      link.setRoleBObjectRef(null);
    }
  }

  private boolean isMappedLob(ColumnDescriptor cd) {
    return (isLob(cd) && !isLobLocator(cd));
  }

  protected PersistenceException processSQLException(WTConnection connection, SQLException e, Object obj, String sql, String trace) {
      PersistenceException pe = handleSQLException(connection, e, obj, sql, e);

      // if not detected, the exception will be null
      if( PersistenceException.isSecureInformation(pe) ) {
          pe = new PersistenceException(pe);
      } else if( pe == null ) {
          pe = new PersistenceException(new DatastoreException(e, trace));
      }

      return pe;
  }
  
  protected abstract boolean isUniquenessViolation(SQLException se);

  protected abstract boolean isRowLocked(SQLException se);
  
  protected abstract boolean isDeadLocked(SQLException se);

  /** Does the SQLException require the transaction to be rolled back?
   */
  protected boolean isRollbackRequired(SQLException e) {
    return false;
  }

  /** Is the SQLException to the database an unrecoverable connection loss?
   */
  protected boolean isConnectionLost(SQLException e) {
    return _isConnectionLost(Integer.toString(e.getErrorCode()));
  }

  /** Is the SQLException to the database something to restart the connection?
   */
  protected boolean isConnectionRecoverable(SQLException e) {
    return _isConnectionRecoverable(Integer.toString(e.getErrorCode()));
  }

  /** Workhorse to determine if code reflects unrecoverable connection loss
   */
  protected boolean _isConnectionLost(String code) {
    EXCEPTION_LOGGER.warn("Testing for lost connection: code="+code+" checkCodes="+LOST_CONNECTION_CODES);
    return LOST_CONNECTION_CODES.contains(code);
  }

  /** Workhorse to determine if code reflects recoverable connection loss
   */
  protected boolean _isConnectionRecoverable(String code) {
    EXCEPTION_LOGGER.warn("Testing for recoverable connection: code="+code+" checkCodes="+RECOVERABLE_CONNECTION_CODES);
    return RECOVERABLE_CONNECTION_CODES.contains(code);
  }

  /**
   * Build valid update counts. Subclasses may adjust the update counts
   * based on driver implementations.
   * @param rvs the row(s) being processed.
   * @param isUpdate true if the operation is an update.
   * @return the valid update counts.
   */
  protected int[] buildValidUpdateCounts(int[] rvs, boolean isUpdate) {
    return rvs;
  }

  /** Copy the update counts and append a failed entry at the end.
   * @param rvs the row(s) being processed.
   */
  protected static int[] buildUpdateCountsWithLastFailed(int[] rvs) {
    int[] counts = null;
    if (rvs != null) {
      int sz = rvs.length;
      counts = new int[sz+1];
      if (sz > 0) {
        System.arraycopy(rvs, 0, counts, 0, sz);
      }
      // One extra EXECUTE_FAILED entry is appended. Example: {1,1} becomes {1,1,-3}. A null input
      // returns null.
      counts[sz] = Statement.EXECUTE_FAILED;
    }
    return counts;
  }


  private int[] getValidUpdateCounts(SQLException se) {
    int[] ret = null;
      // A batch update exception is a SQLException
      if (se instanceof BatchUpdateException) {
        BatchUpdateException be = (BatchUpdateException)se;
        int[] updateCounts = be.getUpdateCounts();
        if( EXCEPTION_LOGGER.isDebugEnabled() ) {
            EXCEPTION_LOGGER.debug("getValidUpdateCounts() processing BatchUpdateException: updateCounts="+Arrays.toString(updateCounts));
        }

        // validate the counts
        ret = buildValidUpdateCounts(updateCounts, true);
      }
      if( EXCEPTION_LOGGER.isDebugEnabled() ) {
          EXCEPTION_LOGGER.debug("getValidUpdateCounts(): updateCounts="+Arrays.toString(ret));
      }
    return ret;
  }

  protected void logSQLException(SQLException se, Object oid, String sql) {
      // Log a debug exception with the top level stack trace
      EXCEPTION_LOGGER.debug("SQLException thrown:", se);

      // Output the SQLException if we're in INFO mode.
      if( EXCEPTION_LOGGER.isInfoEnabled() ) {
        SQLException current = se;
        EXCEPTION_LOGGER.info("*** SQLException caught ***");
        while(current != null) {
            EXCEPTION_LOGGER.info("SQLState: " + current.getSQLState());
            EXCEPTION_LOGGER.info("Message:  " + current.getMessage());
            EXCEPTION_LOGGER.info("ErrorCode:   " + current.getErrorCode());
            EXCEPTION_LOGGER.info(" ");
            current = current.getNextException();
        }
        EXCEPTION_LOGGER.info("Key="+sql+" object="+oid, new Throwable());
      }
  }

  /**
   * Only a lone Persistable or a list of exactly one is resolved. Anything else gives null.
   */
  public static Persistable getPersistable(Object obj) {
    Persistable ret = null;
    // Process the object as a persistable object
    if (obj instanceof Persistable) {
      ret = (Persistable)obj;
    } else if(obj instanceof PersistableList &&
              ((PersistableList)obj).getCount() == 1) {
      // Grab the first object from the list
      try {
        ret = ((PersistableList)obj).getObject(0);
      } catch (WTException wte) {
        // Log the exception but we don't actually care right now
        if( PDS_LOGGER.isDebugEnabled() ) {
          PDS_LOGGER.debug(wte);
        }
      }
    }
    return ret;
  }

  public static String getClassName(Object obj) {
    String className = null;
    if (obj instanceof Class) {
      className = ((Class)obj).getName();
    } else if(obj instanceof PersistableList) {
      try {
        className = ((PersistableList)obj).getClassInfo().getClassname();
      } catch (WTException we) {
        // Ignore
      }
    } else if(obj instanceof String) {
      className = (String)obj;
    } else if(obj != null) {
      className = obj.getClass().getName();
    }
    return className;
  }
}
