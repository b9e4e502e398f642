package wt.wrmf.logs;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.locks.LockException;
import wt.locks.LockHelper;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.pom.ObjectIsStaleException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

// ---- Log Service Implementation Class ----
// general service, so no transactions anywhere;
// the log is locked while a record is written instead
public class StandardLogService extends StandardManager implements LogService, Serializable {

    private static final String RESOURCE = "wt.wrmf.logs.logsResource";
    private static final String CLASSNAME = StandardLogService.class.getName();

    private static final Logger logger = LogR.getLogger( "wt.wrmf" );
    private static boolean VERBOSE = false;

    static {

                        // turn on this debug
        try {

            VERBOSE = WTProperties.getServerProperties().getProperty( "wt.wrmf.verbose", false );
            if ( VERBOSE ) {
                logger.setLevel( Level.ALL );
            }

        } catch ( Throwable t ) {
            logger.error( "", t );
            throw new ExceptionInInitializerError( t );
        }

    }

    public String getConceptualClassname() { return CLASSNAME; }

    public static StandardLogService newStandardLogService() throws WTException {

        StandardLogService instance = new StandardLogService();
        instance.initialize();

        return instance;

    }

    // locks the log, writes the record to the log file and unlocks the log
    public EventLog writeRecord( EventLog log, LogRecord record ) throws WTException {

        logger.trace( "StandardLogService.writeRecord" );

        // write record to the log file
        try {

            // A null log is ignored and returned as null without locking.
            if ( log == null ) {
                return null;
            }
            // lock the log
            log = lockLog( log );

            LogFilePolicy policy = new LogFilePolicy();
            LogFileManager manager = new LogFileManager( log, policy );
            log = manager.writeRecord( record );

        } catch ( IOException e ) {

            logger.error( "Exception in writeRecord " + log.getName() + " " + e );

        } catch ( WTPropertyVetoException e ) {

            logger.error( "Exception in writeRecord " + log.getName() + " " + e );

        } catch ( InterruptedException e ) {

            logger.error( "Exception in writeRecord " + log.getName() + " " + e );

        } catch ( WTException e ) {

            logger.error( "Exception in writeRecord " + log.getName() + " " + e );

        } finally {

            try {

                // unlock the log
                if ( LockHelper.isLocked( log ) ) {
                    LockHelper.service.unlock( log );
                }

            } catch ( WTPropertyVetoException e ) {

                logger.error( "Exception in writeRecord " + log.getName() + " " + e );
            }

        }

        return log;

    }


    // creation service for instantiation
    // return reference to the new log
    public EventLog createLog( String name ) throws WTException {

        logger.trace( "StandardLogService.createLog" );

        if ( name == null ) {
            return null;
        }

        EventLog log = EventLog.newEventLog( name );

        log = (EventLog)PersistenceHelper.manager.store( log );

        return log;

    }

    // deletes the specified log
    public void deleteLog( EventLog log ) throws WTException {

        logger.trace( "StandardLogService.deleteLog" );

        PersistenceHelper.manager.delete( log );

    }

    // look for the named log
    // return null if non existent
    public EventLog getLog( String name ) throws WTException {

        logger.trace( "StandardLogService.getLog" );

        QuerySpec qv = new QuerySpec( EventLog.class );
        SearchCondition sc = new SearchCondition( EventLog.class, EventLog.NAME, SearchCondition.EQUAL, name );
        qv.appendWhere( sc );

        QueryResult result = PersistenceHelper.manager.find( (StatementSpec)qv );
        // Only the first match is returned if several logs share the name.
        if ( result.size() >= 1 ) {
            return (EventLog)result.nextElement();
        }

        return null;

    }

    // locks a log for write operation by service
    protected EventLog lockLog( EventLog log ) throws WTException, WTPropertyVetoException, InterruptedException {

        logger.trace( "StandardLogService.lockLog" );
                             // get a lock on this object
            int count = 25;
            boolean locked = false;

            // Up to 25 attempts; a lock conflict waits longer each time, e.g. the 10th attempt
            // waits 900 to 949 ms, and a stale object waits a flat 100 ms and is refreshed again.
            for ( int i = 0; i < count; i++ ) {

                try {
                        // get the latest object and lock it
                    log = (EventLog)PersistenceHelper.manager.refresh( log );
                    log = (EventLog)LockHelper.service.lock( log );
                    locked = true;
                    // get lock succeeded
                    break;
                }
                catch ( LockException e ) {
                        // if failed to lock, retry
                        // sleep a bit, longer on each attempt
                        Thread.currentThread();
                        Thread.sleep( 100 * i + (int)( Math.random() * 50 ) );
                }
                catch ( ObjectIsStaleException e ) {
                        Thread.currentThread();
                        Thread.sleep( 100 );
                }

            }

            // Running out of attempts is not an error: the unlocked log is returned and the write
            // goes ahead without the lock.
            if ( !locked && logger.isDebugEnabled() ) {

                logger.debug( "Exception in writeRecord " + log.getName() + " unable to lock the log" );

            }

            return log;

    }

}
