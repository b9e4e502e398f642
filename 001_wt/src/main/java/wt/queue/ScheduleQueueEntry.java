/*
 * Represents a persistent queue entry that runs a static method on a target class, with a stored
 * argument list, at a scheduled time and as the entry's owning principal. When the queue manager
 * serves the entry, execute() loads the class and decodes the arguments through getArgs(). It
 * finds the method by exact parameter types and invokes it with the session principal switched to
 * the owner. It then turns the outcome or any exception into a StatusInfo, which it also stores on
 * the entry. The arguments live in the serialized field args as either a Vector or a byte array,
 * and update() re-encodes the last Vector handed out by getArgs() before persisting. Two settings
 * are read once when the class loads: whether the effective principal is also switched, and the
 * clock tolerance that setScheduleTime applies.
 */
package wt.queue;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectReference;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.services.ManagerServiceFactory;
import wt.session.SessionManager;
import wt.session.StandardSessionManager;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The derived principal property reads and writes through principalReference, so setting a null
 * principal clears the required reference.
 */
@GenAsPersistable(
    superClass=WtQueueEntry.class,
    interfaces={wt.locks.Lockable.class},
    properties={
        @GeneratedProperty(name="scheduleTime", type=java.sql.Timestamp.class),
        @GeneratedProperty(name="args", type=java.io.Serializable.class,
            columnProperties=@ColumnProperties(columnType=ColumnType.BLOB),
            accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE)),
        @GeneratedProperty(name="principalReference", type=wt.fc.ObjectReference.class,
            constraints=@PropertyConstraints(required=true))
            },
    derivedProperties={
        @DerivedProperty(name="principal", type=wt.org.WTPrincipal.class,
            accessors=@PropertyAccessors(setExceptions={wt.util.WTPropertyVetoException.class, wt.util.WTException.class}),
            derivedFrom="principalReference",
            getBody= "if (principalReference == null) return null; else return (wt.org.WTPrincipal)principalReference.getObject();",
            setBody="setPrincipalReference( principal == null ? null : wt.fc.ObjectReference.newObjectReference(principal) );")
    },
    tableProperties=@TableProperties(compositeIndex1="queueRef.key.id+statusInfo.code+entryNumber", oracleTableSize=OracleTableSize.LARGE),
    versions=8582496956781349278L
    )
public class ScheduleQueueEntry extends _ScheduleQueueEntry {

    // Holds the Vector returned by the most recent getArgs() call, and update() writes it back
    // into args, so edits to that Vector are persisted. It is null before any getArgs() call or
    // after a failed decode, and update() then leaves args as it is.
    private transient Vector argsVector;

    private static final long serialVersionUID = 1;

    // This is the stream version whose layout readOldVersion reads field by field, with args
    // stored directly as a Vector.
    protected static final long OLD_FORMAT_VERSION_UID = 1408460772637880032L;



    // When true, execute() also swaps the session's effective principal, not only the session
    // manager's principal.
    private static boolean ENFORCE_SESSION_PRINCIPAL;
    // The tolerance is in milliseconds: the default 30000 is 30 seconds, and the configured value
    // is capped at 900000, which is 15 minutes.
    private static long TIME_WARP = 30000L;

    static{
      try{
      WTProperties props = WTProperties.getLocalProperties();
      // The property defaults to true when it is absent.
      ENFORCE_SESSION_PRINCIPAL = props.getProperty("wt.queue.enforceSessionPrincipal", true);

      //schedule time adjustment, set to 30 seconds by default, so we can allow user's local 
      //time to be up to 30 seconds ahead of the database server time and
      //still be able to schedule a job for current time+1second
      TIME_WARP = props.getProperty("wt.queue.scheduleEntry.timeWarp",30000);
      // A configured value such as 1200000 is reduced to 900000, which limits how far in the past
      // a schedule time may fall.
      if (TIME_WARP>900000L)
          TIME_WARP = 900000L;

      }
      catch(Throwable e) {
        e.printStackTrace(System.err);
        // Rethrowing as ExceptionInInitializerError makes the class unusable after a configuration
        // read failure instead of running with partial settings.
        throw new ExceptionInInitializerError(e);
      }
    }


    @SuppressWarnings("deprecation")
    boolean readOldVersion(ObjectInput in, long version, boolean skip, boolean strict)
    throws IOException, ClassNotFoundException {
      boolean result = true;

      // The fields must be read in the same order they were written: args, lock,
      // principalReference, scheduleTime.
      if (version == OLD_FORMAT_VERSION_UID) {
        args = (Vector)in.readObject();
        lock = (wt.locks.Lock) in.readObject();
        principalReference = (wt.fc.ObjectReference)in.readObject();
        scheduleTime = (java.sql.Timestamp)in.readObject();

      }
      else if (strict)
          throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      else
      {
        // A non-strict read of any other version lets the superclass consume its part first. If
        // that succeeds, the stream is not skipped and the version is not the current one, the
        // next long in the stream is read as a further version number, and this class's fields are
        // read strictly under it.
        result = super_readVersion_ScheduleQueueEntry(this,in,version,false,false);
        if ( result && ! skip && ( version != EXTERNALIZATION_VERSION_UID ))
            readVersion(this,in,in.readLong(),false,true);
      }
      return result;
    }

    public void setScheduleTime(java.sql.Timestamp timestamp)
    throws wt.util.WTPropertyVetoException {
      // The cutoff is now minus TIME_WARP. With a clock reading of 12:00:00.000 and the default
      // 30000, a time of 11:59:45 is accepted and 11:59:29 is vetoed. A null timestamp throws
      // NullPointerException at before().
      Timestamp currentTime = new Timestamp(System.currentTimeMillis() - TIME_WARP);
      if ( timestamp.before(currentTime) )
        throw new WTPropertyVetoException("Invalid time arg passed ("+ timestamp+ "), value is before the adjusted current time ("+ currentTime +")" , new PropertyChangeEvent(timestamp,"scheduleTime",currentTime,timestamp));
      scheduleTime = timestamp;
    }

  /*
   *  Render a newly prepared schedule Entry object ready for persisting.
   */
  public static ScheduleQueueEntry newScheduleQueueEntry( ScheduleQueue newQ)
    throws WTException {
    ScheduleQueueEntry entry = new ScheduleQueueEntry();
    // initialize() must run before the entry is persisted, because it supplies the queue reference
    // and the domain.
    entry.initialize( newQ);
    return entry;
  }

  /*
   *  Called to initialize from parent initialized queue.
   */
  protected void initialize( ScheduleQueue newQ)
    throws WTException {
    super.initialize();
    setQueueRef( ObjectReference.newObjectReference( newQ));
    // Every entry is placed in the system administrative domain, whatever queue it belongs to.
    setDomainRef( AdministrativeDomainHelper.getGlobalDomainRef( AdministrativeDomainHelper.SYSTEM_DOMAIN ) );
  }

  /*
   *  This is the actual method that queue manager executes while serving entries;
   *  invokes the static target method as the entry owner.
   */
  public StatusInfo execute()
    throws WTException {
    // The superclass execute() runs before any of this class's work.
    super.execute();
    if ( getLogger().isDebugEnabled() ) {
      getLogger().debug( "execute() - in: " + this );
    }
    StatusInfo statIn = null;
    WTPrincipal principal  = null;
    try{
      // make sure we have all goodies we need
      Class clObj     = Class.forName( getTargetClass() );
      // getArgs() returns null when args cannot be decoded, which ends as a FAILED status with the
      // queue resource message "0".
      Vector argVec = getArgs();
      if ( argVec == null ){
        throw new QueueException( null, "wt.queue.queueResource", "0", null );
      }
      Enumeration e = argVec.elements();
      // An argument flagged argumentException carries a Throwable recorded in place of a value.
      // Rethrowing it here routes the entry to the matching catch below: a LinkageError gives
      // FAILED, and most other exceptions give SEVERE.
      while ( e.hasMoreElements() ) {
        MethodArgument ma = (MethodArgument)e.nextElement();
        if ( ma.argumentException ) {
          // this is the case where some sort of Throwable has
          // been added to the queue
          if ( ma.exception instanceof LinkageError ) {
            throw (LinkageError)ma.exception;
          }
          throw (Exception)ma.exception;
        }
      }
      // The type and value arrays are built from the same Vector in the same index order, so each
      // value lines up with its declared type.
      Class[] argClasses    = getClassArray( argVec );
      // getMethod matches only public methods whose parameter types equal the recorded argument
      // types exactly. A mismatch throws NoSuchMethodException, which becomes FAILED with the
      // target method named in the message.
      Method methMethod = clObj.getMethod( getTargetMethod(), argClasses );
      if ( methMethod == null ) {
        Object args[] = new Object[2];
        args[0] = getTargetMethod();
        args[1] = getTargetClass();
        throw new QueueException( null, "wt.queue.queueResource", "1", args );
      }
      // check if method static
      if ( ! java.lang.reflect.Modifier.isStatic(methMethod.getModifiers()) ) {
        Object args[] = new Object[1];
        args[0] = getTargetMethod();
        throw new QueueException( null, "wt.queue.queueResource", "8", args );
      }

      Object[] objArray   = getObjectArray( argVec);

      // The target always runs as the entry owner, and a missing owner principal fails the entry
      // with message "2".
      WTPrincipal principalInEntry = getEntryOwner().getPrincipal();

      if ( principalInEntry == null ){
        throw new QueueException( null, "wt.queue.queueResource", "2", null );
      }

      if ( getLogger().isTraceEnabled() ){
        getLogger().trace("queue entry.execute(): "  + principalInEntry.getName() );
        getLogger().trace("method = " + methMethod );
        getLogger().trace("class = " + clObj );
        getLogger().trace("args = " + java.util.Arrays.toString( objArray ) );
        getLogger().trace("execute() invoke method : " + this);
      }

      // The caller's principal is saved here so the finally block can restore it whether invoke
      // returns or throws.
      WTPrincipal currentPrincipal = getSessionManager().getPrincipal();
      getSessionManager().setPrincipal( principalInEntry );
      if(ENFORCE_SESSION_PRINCIPAL)
      {
        // setEffectivePrincipal returns the previous effective principal, which is kept in
        // principal and restored afterwards.
        principal=wt.session.SessionContext.setEffectivePrincipal(principalInEntry);
      }

      Object entryResult=null;
      try
      {
        entryResult = methMethod.invoke( null, objArray);
      }
      finally
      {
        getSessionManager().setPrincipal( currentPrincipal );
        if(ENFORCE_SESSION_PRINCIPAL)
        {
          wt.session.SessionContext.setEffectivePrincipal(principal);
        }
      }

      // A StatusInfo returned by the target becomes the entry status as is. Any other return
      // value, including null from a void method, counts as COMPLETED.
      if ( entryResult instanceof StatusInfo ) {
        statIn = (StatusInfo)entryResult;
        if ( getLogger().isTraceEnabled() ) {
          getLogger().trace("Entry.execute() returned result of type StatusInfo, it will be rescheduled");
        }
      } else {
        statIn = StatusInfo.newStatusInfo( StatusInfo.COMPLETED );
      }
    } catch ( QueueException qee){
      // Each of the following handlers builds a FAILED or SEVERE status with a message and logs
      // the exception. Each also records the exception in the method context only if no exception
      // is already set there.
      statIn = StatusInfo.newStatusInfo( StatusInfo.FAILED );
      statIn.setMessage( qee.getLocalizedMessage() );
      getLogger().error( "", qee);
      MethodContext.getContext().setExceptionIfUnset(qee);
    } catch ( java.lang.NoSuchMethodException no)  {
      statIn = StatusInfo.newStatusInfo( StatusInfo.FAILED );
      statIn.setMessage( "Target method not found: " + getTargetMethod() );
      getLogger().error( "", no);
      MethodContext.getContext().setExceptionIfUnset(no);
    } catch ( SecurityException se) {
      statIn = StatusInfo.newStatusInfo( StatusInfo.FAILED );
      statIn.setMessage( "Security exception thrown." );
      getLogger().error( "", se);
      MethodContext.getContext().setExceptionIfUnset(se);
    } catch ( ClassNotFoundException ce)  {
      statIn = StatusInfo.newStatusInfo( StatusInfo.FAILED );
      statIn.setMessage( "Target class not found: " + getTargetClass() );
      getLogger().error( "", ce);
      MethodContext.getContext().setExceptionIfUnset(ce);
    } catch ( IllegalAccessException ia)  {
      statIn = StatusInfo.newStatusInfo( StatusInfo.FAILED );
      statIn.setMessage( "Method is not accessible: " + getTargetMethod() );
      getLogger().error( "", ia);
      MethodContext.getContext().setExceptionIfUnset(ia);
    } catch ( IllegalArgumentException ie)  {
      statIn = StatusInfo.newStatusInfo( StatusInfo.FAILED );
      statIn.setMessage( "Invalid method argument." );
      getLogger().error( "", ie);
      MethodContext.getContext().setExceptionIfUnset(ie);
    } catch ( InvocationTargetException ite) {
      // getTargetException() is the exception the target method itself threw, and its type decides
      // between FAILED and SEVERE.
      Throwable e = ite.getTargetException();
      if ( e instanceof java.lang.VirtualMachineError ) {
        // escalate Virtual machine Errors even when thrown by target method.
        throw (java.lang.VirtualMachineError)e;
      }
      // Persistence exceptions and WTRuntimeException from the target map to FAILED, while any
      // other exception from the target maps to SEVERE.
      if(e instanceof wt.pom.PersistenceException)
      {
        statIn = StatusInfo.newStatusInfo( StatusInfo.FAILED );
        statIn.setMessage( ite.getLocalizedMessage() );
        getLogger().error( "", ite);
        MethodContext.getContext().setExceptionIfUnset(ite);
      } else if ( e instanceof wt.util.WTRuntimeException ) {
      	statIn = StatusInfo.newStatusInfo ( StatusInfo.FAILED );
        statIn.setMessage ( ite.getLocalizedMessage () );
      	getLogger().error ( "", ite );
        MethodContext.getContext().setExceptionIfUnset(ite);
      } else {
        statIn = StatusInfo.newStatusInfo( StatusInfo.SEVERE );
        statIn.setMessage( e.toString());
        getLogger().error( "", ite);
        MethodContext.getContext().setExceptionIfUnset(ite);
      }
    } catch ( Exception ex) {
      // This is reached by exceptions not caught above, including non-Linkage throwables recorded
      // on arguments, whose cast at the rethrow fails with ClassCastException.
      statIn = StatusInfo.newStatusInfo( StatusInfo.SEVERE );
      statIn.setMessage( "Exception thrown." );
      getLogger().error( "", ex);
      MethodContext.getContext().setExceptionIfUnset(ex);
    } catch ( LinkageError le) {
      statIn = StatusInfo.newStatusInfo( StatusInfo.FAILED );
      statIn.setMessage( "LinkageError thrown." );
      getLogger().error( "", le);
      MethodContext.getContext().setExceptionIfUnset(le);
    } finally{
      // The status is stored even when an error propagates. On a rethrown VirtualMachineError,
      // statIn has not yet been assigned and is still null here.
      setStatusInfo( statIn );
    }

    if ( getLogger().isDebugEnabled() ) {
      getLogger().debug( "execute() - out: " + this );
    }
    return statIn;
  }

  /**
   *  Get string Description that describes the entry.
   */
  public String toString ()  {
    StringBuffer sb = new StringBuffer();
    sb.append( "Entry: ").append( getEntryNumber() ).append( "\n");
    sb.append( "\tQueue: ").append( getQueueRef() ).append( "\n");
    sb.append( "\tOwner: ").append( getEntryOwner() ).append( "\n");
    sb.append( "\tTarget method: ").append( getTargetMethod() ).append( "\n");
    sb.append( "\tTarget class: ").append( getTargetClass() ).append( "\n");
    sb.append( "\tStatus: ").append( getStatusInfo().getCode() ).append( "\n");
    sb.append( "\tMessage: ").append( getStatusInfo().getMessage() ).append( "\n");
    sb.append( "\tSchedule execution time: ").append( getScheduleTime() ).append( "\n");
    sb.append( "\tTime execution started: ").append( getStartExec() ).append( "\n");
    sb.append( "\tTime execution finished: ").append( getEndExec() ).append( "\n");
    return new String(sb);
  }

  /**
   *   Set the status of the entry in the queue.
   */
  public void setStatus( String stat)
    throws WTException {
    // Sets the given code with message "3" from the queue resource bundle in the context locale.
    // Clearing the start and end times makes the entry look as if it has not yet run.
    StatusInfo si = StatusInfo.newStatusInfo( stat);
    ResourceBundle rb = ResourceBundle.getBundle ( "wt.queue.queueResource",
                            WTContext.getContext ().getLocale () );
    si.setMessage( rb.getString( "3"));
    setStatusInfo( si );
    setStartExec( null );
    setEndExec( null );
  }

  /**
   * Get the queue to which this entry belongs
   */
  public ScheduleQueue getQueue() throws WTException{
    // Resolves queueRef on each call, so it throws WTException if the queue cannot be restored.
    return (ScheduleQueue)getQueueRef().getObject();
  }

    /**
     *  Get a string that describes the entry.
     */
    public String getDisplayString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "Schedule Time: ").append( getScheduleTime() ).append( "\n");
        // The queue name comes from resolving queueRef. If the owner's principal cannot be read,
        // the raw owner value is printed instead.
        sb.append( "\tQueue: ").append( ((ScheduleQueue)(getQueueRef().getObject())).getName() ).append( "\n");
        try {
            sb.append( "\tOwner: ").append( getEntryOwner().getPrincipal().getName() ).append( "\n");
        } catch(WTException e) {
            sb.append( "\tOwner: ").append( getEntryOwner() ).append( "\n");
        }
        sb.append( "\tTarget method: ").append( getTargetMethod() ).append( "\n");
        sb.append( "\tTarget class: ").append( getTargetClass() ).append( "\n");
        sb.append( "\tStatus: ").append( getStatusInfo().getCode() ).append( "\n");
        sb.append( "\tMessage: ").append( getStatusInfo().getMessage() ).append( "\n");
        sb.append( "\tTime execution started: ").append( getStartExec() ).append( "\n");
        sb.append( "\tTime execution finished: ").append( getEndExec() ).append( "\n");
        return new String(sb);
    }


  /*
   *  Updates the entry in persistent storage.
   */
  @Deprecated
  public WtQueueEntry update() throws WTException {

         // The check runs before any argument conversion or write.
         doDIcheck();

         WtQueueEntry wtf = null;
         try{
           // Writing back the cached Vector makes changes made through getArgs() part of this
           // update.
           if ( argsVector != null) {
             Vector v = argsVector;
             args = convertFromVector( v );
           }
           wt.fc.PersistenceServerHelper.manager.update(this);
            // The entry is re-read after the update, so the caller gets the stored state rather
            // than this instance.
            wtf = (WtQueueEntry) wt.fc.PersistenceServerHelper.manager.restore(this);
         }
         catch (Exception e){
            e.printStackTrace();
            throw (WTException)e;
         }
         return wtf;
     }

  //* The readVersion ... method(s) are provided for any super class which
  //  is externalizable and which is versioning.  Used for distributing
  //  load (replacing read methods)...
  //*/

  boolean readVersion8582496956781349278L ( ObjectInput in, long version, boolean skipBase )
    throws IOException, ClassNotFoundException {
    // With skipBase false the superclass fields are read first. This class's fields then follow in
    // the fixed order the writer used.
    if (!skipBase) {
      super_readExternal_ScheduleQueueEntry(in);
    }
    args = (java.io.Serializable)in.readObject();
    lock = (wt.locks.Lock) in.readObject();
    principalReference = (wt.fc.ObjectReference)in.readObject();
    scheduleTime = (java.sql.Timestamp)in.readObject();
    return true;
}



  /**
   *  Get an array of the argument types that the entry's target method takes
   */
  private Class[] getClassArray( Vector vec) {
    // Types come from MethodArgument.getArgType(), so a value's declared type, not its runtime
    // class, selects the overload.
    Class[] classes = new Class[ vec.size() ];
      for ( int i = 0; i < vec.size(); i++ ) {
        classes[i] = ((MethodArgument)vec.elementAt( i ) ).getArgType();
      }
    return classes;
  }

  /**
   *  Get an array of arguments that the entry's execute(..) method will see
   */
  private Object[] getObjectArray( Vector vec) {
    Object[] objects = new Object[ vec.size() ];
    for ( int i = 0; i < vec.size(); i++ ) {
      objects[i] = ((MethodArgument)vec.elementAt( i ) ).getObject();
    }
    return objects;
  }

  /**
   *  Get the arguments that the entry's execute(..) method will see
   */
  public Vector getArgs(){
      // The cache is rebuilt on every call. A byte array is decoded through convertFromByteArray.
      // A Vector is returned as the same instance, so edits reach args directly. Any other value,
      // including null, makes the method return null after printing the stack trace.
      argsVector = new Vector();
      try {
            if ( args instanceof byte[] ) {
              argsVector = convertFromByteArray( (byte[])args );
            } else if (args instanceof Vector){
              argsVector = (Vector)args;
            } else {
                throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible");
            }
      } catch (Exception e) {
            argsVector = null;
            e.printStackTrace();
      }
      return argsVector;
  }

  /**
   *  Set the argument list.
   */
  public void setArgs( java.util.Vector a){
        try {
            // A conversion failure is printed and swallowed, leaving args unchanged.
            args = convertFromVector( a );
        }  catch ( WTException e) {
            e.printStackTrace();
        }
  }

  /**
   *  Set the argument list. By this time all other properties must
   *  have been set.
   */
  public void setEntryArgs( Vector a) throws WTException{
    try {
        // Unlike setArgs, this version wraps any conversion failure in a WTException for the
        // caller.
        args = convertFromVector( a );
    } catch (Exception e) {
              throw new WTException( e , "*ERROR* Set entry args failed");
      }
  }

  public String getName(){
    return "ScheduleQueue Entry";
  }

  public String getNumber(){
    // This throws NullPointerException if the entry number has not been assigned.
    return getEntryNumber().toString();
  }

  /**
   * Get the logger for this queue entry
   */
  Logger getLogger()
      throws WTException{
    // Each logging call resolves the queue again, and a queue that cannot be restored throws
    // WTException from here.
    return getQueue().getLogger();
  }

  private static volatile StandardSessionManager sman = null;
  private StandardSessionManager getSessionManager() throws WTException
  {
    if (sman == null) {
      // The double-checked lock on the volatile field looks up the manager once per JVM. The
      // CLASSNAME string serves as the lock object.
      synchronized (CLASSNAME) {
        if (sman == null) {
          // The registered SessionManager must be a StandardSessionManager, because the cast fails
          // otherwise. A missing manager raises WTException.
          sman = (StandardSessionManager)ManagerServiceFactory.getDefault().getManager(SessionManager.class);
          if (sman == null) {
            throw new WTException("ScheduleQueueEntry unable to obtain SessionManager");
          }
        }
      }
    }
    return sman;
  }
}
