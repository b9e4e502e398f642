/*
 * Removes the last argument from stored queue entries whose target method is in one of two fixed
 * name lists, then saves each entry. main or doMigrate sends the work to the method server through
 * _doMigrate. _doMigrate queries QueueEntry rows by processingMethods and ScheduleQueueEntry rows
 * by scheduleMethods, and passes each match to migrateEntry. getArgs and setArgs choose the args
 * accessor by the entry's concrete class. Nothing records which entries were already migrated, so
 * each run removes one more argument from every matching entry.
 */
package wt.workflow.engine;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.QueueEntry;
import wt.queue.ScheduleQueueEntry;
import wt.queue.WtQueueEntry;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * Adjusts the args of persisted queue entries to match changed method signatures.
 * For every entry whose target method is in one of the lists below, the last
 * argument is removed from its args vector and the entry is saved again.<P>
 *
 * The methods to migrate are hardcoded in this class. Only entries of those
 * methods are touched, and the only change made is dropping the last arg.
 * <B>So use with caution!!!</B>
 */
public class MigrateWfQueueEntries implements RemoteAccess
{
  private static final Logger logger = LogR.getLogger( MigrateWfQueueEntries.class.getName() );
  /**
   * Each name here is matched against the targetMethod column. "changeState" is in both lists, but
   * each list queries a different entry class, so no entry is selected twice.
   */
  private static final String[] processingMethods = {
    "propagateEvent", "runRobot", "changeState", "completeTransition", "restoreState",
  };
  private static final String[] scheduleMethods = {
    "changeState", "processDeadline", "processTimeToDeadline",
    "processTimePastDeadline", "synchronize",
  };

  /**
   * Runs _doMigrate in the method server. Failures there are logged and rethrown as
   * WTException, so the caller sees them.
   */
  public static void doMigrate()
    throws WTException
  {
    try
    {
      RemoteMethodServer rms = RemoteMethodServer.getDefault();
      // Null target, argument types and arguments call the static, parameterless _doMigrate by
      // name on this class.
      rms.invoke( "_doMigrate",
                 MigrateWfQueueEntries.class.getName(),
                 null, null, null );
    }
    catch ( InvocationTargetException e )
    {
      // Unwraps the exception thrown inside _doMigrate, so a WTException reaches the caller with
      // its own type and anything else is wrapped in one.
      Throwable t = e.getTargetException();
      logger.error( "", t );
      if ( t instanceof WTException )
        throw (WTException) t;
      throw new WTException( t );
    }
    catch ( RemoteException e )
    {
      logger.error( "", e );
      throw new WTException( e );
    }
  }

  /** Intended to be invoked through an RMI remote method call */
  public static void _doMigrate()
    throws WTException
  {
    QueryResult qr_entries = getEntries( QueueEntry.class, processingMethods );
    while ( qr_entries.hasMoreElements() )
    {
      WtQueueEntry entry = (WtQueueEntry) qr_entries.nextElement();
      migrateEntry( entry );
    }
    // Both result sets are walked to the end, processing entries first and schedule entries
    // second.
    qr_entries = getEntries( ScheduleQueueEntry.class, scheduleMethods );
    while ( qr_entries.hasMoreElements() )
    {
      WtQueueEntry entry = (WtQueueEntry) qr_entries.nextElement();
      migrateEntry( entry );
    }
  }

  private static QueryResult getEntries( Class class_entry,
                                         String[] methods )
    throws WTException
  {
    QuerySpec qs = new QuerySpec( class_entry );
    // The first condition is added without appendOr, so methods must hold at least one name; an
    // empty array throws at methods[0]. For three names the query becomes condition OR condition
    // OR condition.
    qs.appendSearchCondition( new SearchCondition( class_entry, "targetMethod",
                                                   "=", methods[0] ) );
    for ( int i = 1, n = methods.length; i < n; i++ )
    {
      qs.appendOr();
      qs.appendSearchCondition( new SearchCondition( class_entry, "targetMethod",
                                                     "=", methods[i] ) );
    }
    QueryResult qr_entries = PersistenceHelper.manager.find( qs );
    return qr_entries;
  }

  private static void migrateEntry( WtQueueEntry entry )
    throws WTException
  {
    Vector args = getArgs( entry );
    // Args [a, b, c] become [a, b]. Empty args give index -1, so removeElementAt throws and the
    // migration loop stops.
    args.removeElementAt( args.size() - 1 );
    setArgs( entry, args );
    // The shortened args exist only in memory until this save writes them back.
    WtQueueEntry entry_new = (WtQueueEntry) PersistenceHelper.manager.save( entry );
  }

  private static Vector getArgs( WtQueueEntry entry )
    throws WTException
  {
         // Only the two queue entry classes are handled. Any other WtQueueEntry throws an
         // unchecked WTRuntimeException, which ends the whole _doMigrate run.
         if ( entry instanceof QueueEntry )
      return ((QueueEntry) entry).getArgs();
    else if ( entry instanceof ScheduleQueueEntry )
      return ((ScheduleQueueEntry) entry).getArgs();
    else
      throw new WTRuntimeException( "Entry class not handled: " + entry.getClass().getName() );
  }

  private static void setArgs( WtQueueEntry entry, Vector args )
    throws WTException
  {
         if ( entry instanceof QueueEntry )
      ((QueueEntry) entry).setArgs( args );
    else if ( entry instanceof ScheduleQueueEntry )
      ((ScheduleQueueEntry) entry).setArgs( args );
    else
      throw new WTRuntimeException( "Entry class not handled: " + entry.getClass().getName() );
  }

  public static void main( String[] args )
  {
    try
    {
      doMigrate();
      System.out.println( "Successfully migrated entries." );
      // Exit status 0 on success and 1 after any exception lets a calling script check the
      // outcome.
      System.exit( 0 );
    }
    catch ( Exception e )
    {
      logger.error( "", e );
      System.exit( 1 );
    }
  }

  private static String show( WtQueueEntry entry )
    throws WTException
  {
    StringBuffer buf = new StringBuffer();
    // Builds the oid and target method, then an indented second line of comma-separated argument
    // values; two args give "x, y", with no trailing separator.
    buf.append( getOid( entry ).toString() );
    buf.append( ", " + entry.getTargetMethod() + "\n      " );
    Vector args = getArgs( entry );
    for ( int i = 0, n = args.size(); i < n; i++ )
    {
      final MethodArgument arg = (MethodArgument) args.get( i );
      buf.append( arg.getArg().toString() );
      if ( i < n - 1 )
        buf.append( ", " );
    }
    return buf.toString();
  }

  private static ObjectIdentifier getOid( Object obj )
    throws WTException
  {
    // A null input returns null. A non-null object must be Persistable, or the cast throws
    // ClassCastException.
    return ( obj == null )
           ? null
           : PersistenceHelper.getObjectIdentifier( (Persistable) obj );
  }
}
