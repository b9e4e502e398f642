/*
 * Tracks the database query running on each thread so that another thread can cancel it. Creating
 * a QueryContext pushes it onto a per-thread chain, keeping the previous one, and complete() pops
 * it and then runs any registered cleanup tasks in registration order. Callers bracket each JDBC
 * execution with setStatement(statement) and setStatement(null), so that cancel(Thread) can tell
 * whether to cancel the statement or only interrupt the thread. TimeLimitEnforcer runs on a
 * separate thread: it sleeps for the time limit and then calls cancel on its target unless
 * dismiss() was called first.
 */
package wt.pds;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.ThreadedData;
import wt.util.TraceTimingHelper;
import wt.util.WTException;

public class QueryContext
{
    private static final String CLASSNAME = QueryContext.class.getName();

    private static final Logger LOGGER = LogR.getLogger( "wt.pds.queryContext" );

    private static final Logger SQL_LOGGER = LogR.getLogger( "wt.pom.sql" );

    private static final Logger CANCEL_LOGGER = LogR.getLogger( "wt.pds.queryCancel" );

    /**
     * Holds only the innermost context of each thread; outer contexts are reachable only through
     * the previous links.
     */
    private static final ThreadedData<QueryContext> THREADED_DATA = new ThreadedData<QueryContext>();

    /**
     * NO_QUERY means the thread has no context. EXECUTE_CANCELED means a statement was set and was
     * cancelled. FETCH_CANCELED means a context exists but no statement is set.
     */
    public static enum CancelStatus
    {
        NO_QUERY, EXECUTE_CANCELED, FETCH_CANCELED
    };

    /**
     * Tasks are run by complete() in registration order, and an exception from one task stops the
     * tasks after it.
     */
    public static interface CleanupTask
    {
        public void execute() throws WTException;
    }

    /**
     * This is an inner, non-static class, so it releases the temp table on the enclosing context's
     * connection.
     */
    public class TempTableCleanupTask implements CleanupTask
    {
        String tempTableName;


        public TempTableCleanupTask( String tempTableName )
        {
            this.tempTableName = tempTableName;
        }


        public void execute() throws WTException
        {
            connection.releaseTempTable( tempTableName );
        }
    }

    public class ReinitializeTempTableTask implements CleanupTask
    {
        public void execute() throws WTException
        {
            connection.freeTempTables();
        }
    }

    public class SQLCommandCleanupTask implements CleanupTask
    {
        String sql;

        boolean logException = false;


        public SQLCommandCleanupTask( String sql , boolean logException )
        {
            this.sql = sql;
            this.logException = logException;
        }


        /**
         * Only the first SQLException is kept: a failure in close is recorded only if execute
         * succeeded. The logException flag decides the outcome: true logs a warning and returns
         * normally, false throws DatastoreException, which stops the remaining cleanup tasks.
         */
        public void execute() throws WTException
        {
            SQLException e = null;
            Statement statement = null;

            try
            {
                statement = connection.getConnection().createStatement();

                if( SQL_LOGGER.isInfoEnabled() )
                {
                    SQL_LOGGER.info( "CleanupTask Statement=" + sql );
                }

                if( DBProperties.TRACE_TIMING_ENABLED )
                {
                    TraceTimingHelper.addBeginEntry( CLASSNAME , "DB COMMAND" , sql );
                }
                try
                {
                    statement.execute( sql );
                }
                finally
                {
                    // The end entry sits in finally so every begin entry gets a matching end even
                    // when execute throws.
                    if( DBProperties.TRACE_TIMING_ENABLED )
                    {
                        TraceTimingHelper.addEndEntry( CLASSNAME , "DB COMMAND" , null );
                    }
                }
            }
            catch( SQLException ex )
            {
                e = ex;
            }
            finally
            {
                if( statement != null )
                {
                    try
                    {
                        statement.close();
                    }
                    catch( SQLException ex )
                    {
                        if( e == null )
                        {
                            e = ex;
                        }
                    }
                }

                if( e != null )
                {
                    if( logException )
                    {
                        LOGGER.warn( "SQLCommandCleanupTask.execute() exception:" , e );
                    }
                    else
                    {
                        throw new DatastoreException( e );
                    }
                }
            }
        }
    }

    /**
     * Typical use: start it on another thread, let the target run its query, then call dismiss()
     * and waitForCompletion() from the target.
     */
    public static class TimeLimitEnforcer implements Runnable
    {
        private final Thread target;

        private final long timeLimit;

        /**
         * Set under the monitor in run so that dismiss() can interrupt the enforcer thread while
         * it sleeps.
         */
        private volatile Thread current = null;

        private volatile boolean dismissed = false;

        private volatile boolean completed = false;

        private volatile CancelStatus status = null;


        public TimeLimitEnforcer( Thread target , long timeLimit )
        {
            // A null target defaults to the thread that builds the enforcer.
            this.target = target == null ? Thread.currentThread() : target;
            this.timeLimit = timeLimit;
        }


        public CancelStatus getStatus()
        {
            return status;
        }


        /**
         * If dismiss runs before run has stored current, nothing is interrupted, but the dismissed
         * flag is checked again before and after the sleep.
         */
        public synchronized void dismiss()
        {
            if( current != null )
            {
                current.interrupt();
            }

            dismissed = true;
        }


        /**
         * Polls every 50 ms, ignoring interrupts, because cancel may have interrupted this very
         * thread. The final Thread.interrupted() then clears that flag so it does not leak into
         * later code on the target.
         */
        public void waitForCompletion()
        {
            while( !completed )
            {
                try
                {
                    Thread.sleep( 50 );
                }
                catch( InterruptedException e )
                {
                    CANCEL_LOGGER.info( "TimeLimitEnforcer.waitForCompletion() interrupted" );
                }
            }

            Thread.interrupted();
        }


        public void run()
        {
            synchronized( this )
            {
                current = Thread.currentThread();
            }

            if( CANCEL_LOGGER.isInfoEnabled() )
            {
                CANCEL_LOGGER.info( "TimeLimitEnforcer.run(): target=" + target + " timeLimit=" + timeLimit );
            }

            try
            {
                if( dismissed )
                {
                    CANCEL_LOGGER.info( "TimeLimitEnforcer.run() dismissed" );
                }
                else
                {
                    Thread.sleep( timeLimit );

                    if( dismissed )
                    {
                        CANCEL_LOGGER.info( "TimeLimitEnforcer.run() dismissed after waking up" );
                    }
                    else
                    {
                        // Reached only when the full timeLimit elapsed without dismissal; errors
                        // from cancel are logged, not rethrown.
                        status = QueryContext.cancel( target );

                        if( CANCEL_LOGGER.isInfoEnabled() )
                        {
                            CANCEL_LOGGER.info( "TimeLimitEnforcer.run() query canceled: status=" + status );
                        }
                    }
                }
            }
            catch( InterruptedException e )
            {
                CANCEL_LOGGER.info( "TimeLimitEnforcer.run() interrupted" );
            }
            catch( WTException e )
            {
                CANCEL_LOGGER.warn( "TimeLimitEnforcer.run() exception" , e );
            }
            finally
            {
                // Set in finally so waitForCompletion ends whether run slept fully, was
                // interrupted or failed.
                completed = true;
            }
        }
    }

    private WTConnection connection;

    private QueryContext previous;

    private ArrayList<CleanupTask> cleanupTasks = null;

    private Statement statement = null;

    private long start;

    private long statementStart;

    /**
     * Starts at 1 and post-increments, so successive getUniqueId calls return 1, 2, 3, … within
     * one context.
     */
    private int uniqueId = 1;

    private Map map = null;


    /**
     * previous is taken through getCurrent, which may drop a context whose connection is no longer
     * validly owned, before this context is installed. start is recorded only when trace logging
     * is on, and is read only under the same check.
     */
    public QueryContext( WTConnection connection )
    {
        this.connection = connection;

        previous = getCurrent();

        THREADED_DATA.set( this );

        if( LOGGER.isTraceEnabled() )
        {
            LOGGER.trace( "QueryContext(): " + this );

            start = System.nanoTime();
        }
    }


    public WTConnection getConnection()
    {
        return connection;
    }


    public int getUniqueId()
    {
        return uniqueId++;
    }


    public Map getMap()
    {
        if( map == null )
        {
            map = new HashMap();
        }

        return map;
    }


    /**
     * Synchronized on this, the same lock cancel takes, so cancel sees either the old or the new
     * statement, never a change mid-decision; null marks the end of an execution.
     */
    public void setStatement( Statement statement )
    {
        synchronized( this )
        {
            this.statement = statement;
        }

        if( LOGGER.isTraceEnabled() )
        {
            if( statement == null )
            {
                long duration = System.nanoTime() - statementStart;

                LOGGER.trace( "QueryContext.setStatement() end: duration=" + duration );
            }
            else
            {
                LOGGER.trace( "QueryContext.setStatement() start" );

                statementStart = System.nanoTime();
            }
        }
    }


    public void complete() throws WTException
    {
        // The thread-local is restored first, so the previous context is current again even if a
        // cleanup task throws.
        clearCurrent();

        if( cleanupTasks != null )
        {
            for( CleanupTask task : cleanupTasks )
            {
                task.execute();
            }
        }

        if( LOGGER.isTraceEnabled() )
        {
            long duration = System.nanoTime() - start;

            LOGGER.trace( "QueryContext.complete(): " + this + " duration=" + duration );
        }
    }


    public void registerCleanupTask( CleanupTask task )
    {
        if( cleanupTasks == null )
        {
            cleanupTasks = new ArrayList<CleanupTask>();
        }

        cleanupTasks.add( task );
    }


    public void registerSQLCommandCleanupTask( String sql , boolean ignoreException )
    {
        registerCleanupTask( new SQLCommandCleanupTask( sql , ignoreException ) );
    }


    public void registerTempTableCleanupTask( String tempTableName )
    {
        registerCleanupTask( new TempTableCleanupTask( tempTableName ) );
    }


    public void registerReinitializeTempTableTask()
    {
        registerCleanupTask( new ReinitializeTempTableTask() );
    }


    /**
     * Usually called from another thread. It reads the target thread's innermost context and locks
     * it to agree with setStatement.
     */
    public static CancelStatus cancel( Thread thread ) throws WTException
    {
        CancelStatus status = CancelStatus.NO_QUERY;

        QueryContext context = THREADED_DATA.get( thread );

        if( context != null )
        {
            synchronized( context )
            {
                // the thread is interrupted when no statement is executing, when the context is nested or when cancelling fails
                boolean doInterrupt = false;

                try
                {
                    // No statement is executing, so there is nothing to cancel at the JDBC level;
                    // only interrupting the thread can stop it.
                    if( context.statement == null )
                    {
                        status = CancelStatus.FETCH_CANCELED;

                        doInterrupt = true;
                    }
                    else
                    {
                        status = CancelStatus.EXECUTE_CANCELED;

                        // For a nested context, the thread is interrupted as well as the statement
                        // being cancelled.
                        doInterrupt = context.previous != null;

                        CANCEL_LOGGER.warn( "QueryContext.cancel(): cancelling" );

                        context.statement.cancel();
                    }
                }
                catch( SQLException e )
                {
                    // If Statement.cancel fails, the finally block still interrupts the thread
                    // before the wrapped exception propagates.
                    doInterrupt = true;

                    throw new DatastoreException( e );
                }
                finally
                {
                    if( doInterrupt )
                    {
                        CANCEL_LOGGER.warn( "QueryContext.cancel(): interrupting" );

                        thread.interrupt();
                    }
                }
            }
        }

        if( CANCEL_LOGGER.isInfoEnabled() )
        {
            CANCEL_LOGGER.info( "QueryContext.cancel(): thread=" + thread.getName() + " status=" + status );
        }

        return status;
    }


    /**
     * A stored context whose connection fails isValidOwner(false) is discarded and removed from
     * the thread, so callers get null instead.
     */
    public static QueryContext getCurrent()
    {
        QueryContext current = THREADED_DATA.get();

        if( current != null )
        {
            if( !current.getConnection().isValidOwner( false ) )
            {
                current = null;

                THREADED_DATA.remove();
            }
        }

        return current;
    }


    /**
     * Pops this context: the outer one becomes current again, or the thread is left with none at
     * the outermost level.
     */
    private void clearCurrent() throws WTException
    {
        if( previous == null )
        {
            THREADED_DATA.remove();
        }
        else
        {
            THREADED_DATA.set( previous );
        }
    }
}
