package wt.pds.sqlServer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.fc.profiling.DatastoreProfilingHelper;
import wt.log4j.LogR;
import wt.pds.ArrayBindOptimizationProcessor;
import wt.pds.PooledTempTableArrayBindOptimizationProcessor;
import wt.pds.QueryContext;
import wt.pds.UniqueTempTableArrayBindOptimizationProcessor;
import wt.pds.pdsResource;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.TraceTimingHelper;
import wt.util.WTException;
import wt.util.WTStringUtilities;

/**
 * This implementation of the ArrayBindOptimizationProcessor interface
 * provides a way to optimize queries involving possibly large lists of values.
 * It provides a means to insert this list of values into a temporary table which is then joined with the
 * first table in the main query.
 * List values are added to a size restricted (with threshold values) collection of temporary tables.
 */
public class SQLServerArrayBindOptimizationProcessor implements ArrayBindOptimizationProcessor
{
    private static final String CLASSNAME = SQLServerArrayBindOptimizationProcessor.class.getName();
    private static final String PDS_RESOURCE = pdsResource.class.getName();
    
    private static final Logger LOGGER = LogR.getLogger("wt.pds.sqlServer");
    private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");
    private static final Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();
    
    /** size thresholds for determining temp table size to use for each bind **/
    private static final Integer[] TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES = 
        new Integer[DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD];


    /**
     * Parses the comma-separated threshold list into the fixed-size array; more entries than
     * TEMP_TABLE_NUMBER_PER_THRESHOLD throws ArrayIndexOutOfBoundsException during class init, and
     * a non-numeric entry throws NumberFormatException.
     */
    static
    {
        // string represented thresholds
        String[] strValues = WTStringUtilities.toArray(DBProperties.TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES, ",");
        int length = (strValues == null ? 0 : strValues.length);
        for(int inx=0; inx<length; inx++)
        {
            TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES[inx] = new Integer(strValues[inx].trim());
        }
    }


    /**
     * Get the expression to use for this strategy based on the specified parameters
     * @param values object array containing the values
     * @param type the enumerator value representing the type.
     * @param context the context object
     * @return the expression
     * 
     * @throws WTException
     */
    @Override
    @SuppressWarnings("unchecked")
    public String getExpression( Object[] values, ArrayBindOptimizationProcessor.Type type, QueryContext context ) throws WTException
    {
        // The map is keyed by the array instance, so the same array object within one query
        // context reuses its temp table and expression instead of refilling it.
        String expression = null;
        Map map = context.getMap();
        expression = (String)map.get( values );
        if( expression == null )
        {
            expression = _getExpression(values, type, context );
            map.put( values, expression );
            if( LOGGER.isDebugEnabled() ) LOGGER.debug("SQLServerArrayBindOptimizationProcessor:getExpression() adding cached value: expression="+expression);
        }
        else
        {
            if( LOGGER.isDebugEnabled() ) LOGGER.debug("SQLServerArrayBindOptimizationProcessor:getExpression() using cached value: expression="+expression);
        }
        return( expression );
    }
    

    private String _getExpression( Object[] values, ArrayBindOptimizationProcessor.Type type, QueryContext context ) throws WTException
    {
        String tableName = null;
        try
        {
            // Types other than STRING, NUMBER and TIMESTAMP fall through as Types.OTHER.
            int dbType = java.sql.Types.OTHER;
            if (type == ArrayBindOptimizationProcessor.Type.STRING)
                dbType = java.sql.Types.VARCHAR;
            else if (type == ArrayBindOptimizationProcessor.Type.NUMBER)
                dbType = java.sql.Types.BIGINT;
            else if (type == ArrayBindOptimizationProcessor.Type.TIMESTAMP)
                dbType = java.sql.Types.TIMESTAMP;

            
            // calculate the threshold for this data
            int thresholdValue = checkThresholdValue(values.length);
            if(LOGGER.isInfoEnabled()) LOGGER.info("SQLServerArrayBindOptimizationProcessor:getExpression(): thresholdValue="+thresholdValue+" length="+values.length);
                
            WTConnection connection = context.getConnection();
            // check if pooled temp tables should be used.  Otherwise create one based on
            // number of values and toss later.
            if(thresholdValue>0)
            {
                PooledTempTableArrayBindOptimizationProcessor processor = new PooledTempTableArrayBindOptimizationProcessor();
                tableName = processor.getTempTable(dbType, thresholdValue, context);
                if(tableName!=null)
                {                    
                    try
                    {
                        // A pooled table may still hold rows from an earlier use, so it is emptied
                        // before the new values go in.
                        deletePreviousValues(connection, tableName);
                        fillArrayDataIntoTempTable(connection, tableName, values, DBProperties.TEMP_TABLE_ARRAY_INSERT_CHUNK_SIZE);
                    }
                    catch(SQLException ex)
                    {
                        // SQL Server error 208: invalid object name
                        if(LOGGER.isInfoEnabled()) LOGGER.info("getExpression(): errorCode="+ex.getErrorCode());
                        // Only error 208 (invalid object name) is recovered by recreating the
                        // table and taking another from the pool; the second fill is not retried
                        // again and any failure there propagates.
                        if(ex.getErrorCode() == 208)
                        {
                            LOGGER.info("getExpression() invalid object exception so recreate: table="+tableName);
                            // reinitialize this temp table
                            connection.reinitializeTempTable(tableName);
                            // then recycle using spare pool
                            tableName = processor.getTempTable(dbType, thresholdValue, context);                            
                            if(tableName!=null)
                            {
                                deletePreviousValues(connection, tableName);
                                fillArrayDataIntoTempTable(connection, tableName, values, DBProperties.TEMP_TABLE_ARRAY_INSERT_CHUNK_SIZE);
                            }
                        }
                        else
                        {
                            // let the outer catch handle
                            throw ex;
                        }
                        
                    }
                    
                }
                // Only pooled tables are registered for cleanup here; the unique-table path relies
                // on its own processor.
                if (tableName != null)
                    context.registerTempTableCleanupTask(tableName);
            }

            // Reached when no pooled table applies or the pool returned null.
            if(tableName==null)
            {
                // use a unique temp table in case all PooledTempTable's are in use/pending or a thresholdValue
                // > max in the PooledTempTableArrayBindOptimizationProcessor
                UniqueTempTableArrayBindOptimizationProcessor processor = new UniqueTempTableArrayBindOptimizationProcessor();
                tableName = processor.getTempTable(dbType, values.length, context);
                fillArrayDataIntoTempTable(connection, tableName, values, DBProperties.TEMP_TABLE_ARRAY_INSERT_CHUNK_SIZE);
            }            

            // return the expression
            return("SELECT item FROM #"+tableName);
        }
        catch (PersistenceException e)
        {
            // Rethrown as is so it is not rewrapped by the general Exception catch below.
            throw e;
        }
        catch (SQLException e)
        {
            throw new DatastoreException(e);
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * Get the bind parameter object (if applicable) for this strategy based on the specified parameters
     * @param values object array containing the values
     * @param type the enumerator value representing the type.
     * @return always null, the values are bound through a temporary table
     * 
     * @throws WTException
     */
    @Override
    public Object getBindParameter(Object[] values, ArrayBindOptimizationProcessor.Type type) throws WTException
    {
            return( null );
    }
    
    
    
    
    /** 
     * This utility method is used to create an object array of
     * unique values.
     * 
     * @return the unique set of values
     */
    public static Object[] buildUniqueValues(Object[] values)
    {
        // TreeSet both removes duplicates and sorts, so values must be mutually Comparable and
        // non-null or add throws.
        TreeSet<Object> set = new TreeSet<Object>();
        for(int inx=0; inx<values.length; inx++)
        {
            set.add(values[inx]);
        }
        // The original array is returned untouched when there are no duplicates; otherwise the
        // sorted unique values.
        return(set.size()==values.length ? values : set.toArray());
    }
    
    /**
     * Returns the threshold value where length of array will fit.
     * @param length the length of the array
     * @return the size of the temp table to use.  -1 if length
     * greater than last threshold.
     */
    public static int checkThresholdValue(int length)
    {
        int thresholdValue = -1;
        // Thresholds must be ascending for the first match to be the smallest fitting table.
        // Example: thresholds 100,1000 and length 150 give 1000; length 1000 gives -1 because the
        // comparison is strict.
        for(int inx=0; inx<DBProperties.TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD; inx++)
        {
            if(length < TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES[inx].intValue())
            {
                thresholdValue = TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES[inx];
                break;
            }
        }

        // length > last threshold ?
        return(thresholdValue);
    }
    
    /**
     * Inserts the values into a temporary table, in chunks of chunkSize when it is positive.
     */
    private void fillArrayDataIntoTempTable(WTConnection connection, String tableName, Object[] array, 
                                            int chunkSize) throws SQLException, WTException
    {
        // a primary key on the temp table requires a unique set of values
        if(DBProperties.IN_CLAUSE_BIND_OPTIMIZATION_TEMP_TABLE_USE_PRIMARY_KEY)
            array = buildUniqueValues(array);
        int length = array.length;
        
        // Example: 2500 values with chunkSize 1000 insert 1000, 1000, then 500. A chunkSize of
        // zero or less inserts everything in one batch.
        if ((chunkSize > 0) && (length > chunkSize))
        {
            int start = 0;
            int chunk = 0;
            while (true)
            {
                // The last chunk takes whatever is left, which is at most chunkSize.
                if(start+chunkSize>=length)
                    chunk = (length-start);
                else
                    chunk = chunkSize;
                
                fillArrayDataIntoTempTable(connection, tableName, array, start, chunk);
                if (start + chunkSize >= length)
                    break;
                start += chunkSize;
            } // while
        } // if
        else
        {
            fillArrayDataIntoTempTable(connection, tableName, array, 0, length);            
        } // else
        
    } // fillArrayDataIntoTempTable
    
    /**
     * Insert a chunk of elements into a temporary table.
     */
    private void fillArrayDataIntoTempTable(WTConnection connection, String tableName, Object[] array, 
                                            int start, int chunk) throws SQLException, WTException
    {
        String insertStatement = "INSERT INTO #"+tableName+"(item) VALUES(?)";
        PreparedStatement pstatement = connection.getConnection().prepareStatement(insertStatement);
        Throwable primaryException = null;
        try
        {
            ArrayList bindParameters = null;
            // Bound values are collected only when SQL debug logging is on; otherwise the list
            // stays null and is passed as null to profiling.
            if(SQL_LOGGER.isDebugEnabled()) bindParameters = new ArrayList();
            int inserts = 0;
            for(int inx=start; inx<(start+chunk); inx++)
            {
                pstatement.setObject( 1, array[inx] );
                if(SQL_LOGGER.isDebugEnabled()) bindParameters.add(array[inx]);
                pstatement.addBatch();
                ++inserts;
            }
            if(SQL_LOGGER.isInfoEnabled()) SQL_LOGGER.info("Insert(Batch) Statement="+
                (SQL_LOGGER.isDebugEnabled() ?  insertStatement+";Bind Parameters="+bindParameters : insertStatement));
            if(DBProperties.TRACE_TIMING_ENABLED)
                DatastoreProfilingHelper.addBeginEntry(CLASSNAME, "DB INSERT", insertStatement, bindParameters,
                                            TraceTimingHelper.getInstance());
            int[] result = null;
            try
            {
                result = pstatement.executeBatch();
            }
            finally
            {
                if(DBProperties.TRACE_TIMING_ENABLED)
                    TraceTimingHelper.addEndEntry(CLASSNAME, "DB INSERT", null);
            }
            int resultLength = (result==null ? 0 : result.length);
            // verify number executed == inserts
            if(inserts!=resultLength)
            {
                // process error
                Object[] args = {(inserts), (resultLength)};
                throw new PersistenceException(PDS_RESOURCE, "50", args);
            }

            ArrayList errArray = null;
            for (int inx=0; inx<resultLength; inx++)
            {
                // Each single-row insert must report exactly 1; every other count is collected and
                // raised together as message 51.
                if(result[inx] != 1)
                {
                    if(errArray==null)
                    {
                        errArray = new ArrayList();
                    }
                    errArray.add("["+inx+"]"+"="+result[inx]);
                }
            }
            if (errArray != null)
            {
                Object[] args = new Object[] {errArray.toString()};
                throw new PersistenceException(PDS_RESOURCE, "51", args);
            }
        } // try
        catch (Throwable ex) {
            primaryException = ex;
            throw ex;
        } finally {
        // When the body already failed, a close failure is attached as suppressed so the original
        // exception is the one thrown.
        if( pstatement != null ) {
            if( primaryException != null ) {
                try {
                    pstatement.close();
                } catch( Throwable t ) {
                    primaryException.addSuppressed( t );
                }
            } else {
                pstatement.close();
            }
        }
    }
    }
    
    /**
     * Deletes all rows from a temporary table.
     */
    private static void deletePreviousValues(WTConnection connection, String tableName) throws SQLException
    {
        String deleteStatement = "DELETE FROM #"+tableName;
        Statement statement=null;
        try
        {
            statement = connection.getConnection().createStatement(); 
            if(SQL_LOGGER.isInfoEnabled()) SQL_LOGGER.info("Delete Statement="+deleteStatement);
            if(DBProperties.TRACE_TIMING_ENABLED)
                TraceTimingHelper.addBeginEntry(CLASSNAME, "DB DELETE", deleteStatement);
            try
            {
                statement.execute(deleteStatement);
            }
            finally
            {
                if(DBProperties.TRACE_TIMING_ENABLED)
                    TraceTimingHelper.addEndEntry(CLASSNAME, "DB DELETE", null);
            }
        }
        finally
        {
            if(statement!=null)
            {
                // A close failure is only logged so it cannot hide the outcome of the delete.
                try { statement.close(); } catch(SQLException ex) { LOGGER.info("Exception closing statement",ex); }
            }
        }
    }    

}
