/*
 * Holds one persisted queue entry that names a public static method by class and method name,
 * stores its MethodArgument list in the serialized args field, and runs that method when execute
 * is called. Arguments go in through setArgs or setEntryArgs, which pass a Vector through
 * convertFromVector. They come back out through getArgs, which rebuilds a Vector and caches it in
 * argsVector, and update writes that cache back before persisting. execute resolves the method by
 * reflection, runs it as the entry owner, and stores the outcome as a StatusInfo code on the
 * entry. readOldVersion and readVersion1130870142956337703L restore externalized forms of the
 * entry.
 */
package wt.queue;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectReference;
import wt.locks.Lock;
import wt.locks.Lockable;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.pom.PersistenceException;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionManager;
import wt.session.StandardSessionManager;
import wt.util.ClassCache;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This class is a QueueEntry object for the Queue service.
 * These objects are encapsulated copies of the Method objects
 * that are to be executed in the queue.
 */

@GenAsPersistable(superClass=WtQueueEntry.class,
properties={
	@GeneratedProperty(name="args",
		type=Serializable.class,
		accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE),
		columnProperties=@ColumnProperties(
			columnType=ColumnType.INLINE_BLOB,
			oracleTableSize=OracleTableSize.HUGE
			)
	)},
interfaces={Lockable.class},			
versions={1130870142956337703L},
tableProperties=@TableProperties(
	oracleTableSize=OracleTableSize.LARGE,
	compositeIndex1="queueRef.key.id+statusInfo.code+entryNumber"
)
)

public class QueueEntry extends _QueueEntry
{
	static final long serialVersionUID = 1L;
	/*
   * Vector view of args, assembled from and converted back to the
   * persisted form.
   */
  private transient Vector argsVector;
  // Read once when the class loads from wt.queue.enforceSessionPrincipal, defaulting to true; when
  // set, execute switches the SessionContext effective principal as well as the session manager
  // principal.
  private static boolean ENFORCE_SESSION_PRINCIPAL;
  static
  {
    try
    {
    	// If the property is false, queue entries will be executed under the 
    	// thread principal.
    	ENFORCE_SESSION_PRINCIPAL = 
    		WTProperties.getLocalProperties().getProperty(
    			"wt.queue.enforceSessionPrincipal",
    			true);
    }
    catch(Throwable t)
    {
      System.err.println("Error initializing "+QueueEntry.class.getName());
      t.printStackTrace(System.err);
      // Failing class initialization leaves QueueEntry unusable in this JVM; later uses of the
      // class get NoClassDefFoundError.
      throw new ExceptionInInitializerError(t);
    }
  }

  /**
   * Reads from the ObjectInput input a tag of OLD_CLASS_VERSION
   * or a long containing the persistVersion and context blob
   * @param input the ObjectInput to read from.
   * @param persistVersion the persist version to upvert from.
   * @return  true if upversion succeeded, false upversion wasn't needed.
   * @exception java.io.IOException thrown if an I/O error occured.
   * @exception java.lang.ClassNotFoundException thrown if a class in
   * the blob could not be found.
   */
  @Override
  boolean readOldVersion(ObjectInput input, long persistVersion, boolean reorder, boolean localIsNewer) throws IOException, ClassNotFoundException {
	boolean success = true;
	  // This stream layout is read field by field; the values read at 111, 113 and 116 to 120 are
	  // consumed only to advance the stream and are not kept.
	  if(persistVersion == -1830397282538393244L) // the original externalization
	  {
		  // In this layout args was a Vector, and args keeps that form; getArgs returns such a
		  // Vector directly.
		  args = (Vector)input.readObject();
		  input.readObject();
		  // The entry number is stored here as a primitive long and boxed for the setter.
		  setEntryNumber(new Long(input.readLong()));
		  input.readObject();
		  lock=(Lock)input.readObject();
		  
		  input.readObject();
		  input.readObject();
		  input.readObject();
		  input.readObject();		  
		  input.readObject();

	  }
	  else if(localIsNewer) 
		  throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc " + "externalizationVersionUID=" + persistVersion + " local class externalizationVersionUID=" + 1130870142956337703L);	  
	  else {
		  // For other stream versions the parent reader runs first; on success, unless reordered
		  // or already at the current version, the next version long is read and readVersion
		  // continues with this class's own fields.
		  success = super.super_readVersion_QueueEntry(this, input, persistVersion, false, false);
		  if (success && (!reorder) && (persistVersion != EXTERNALIZATION_VERSION_UID))
		  {
			  persistVersion = input.readLong();
			  readVersion(this, input, persistVersion, false, true);
		  }
	  } 
	  return success;
	  
    
  }

  /**
   * To create an object, use an overloaded version of newQueueEntry,
   * which will fill in field values.
   * @param queue - the queue to put this entry in.
   */

  public static QueueEntry newQueueEntry(ProcessingQueue queue)
    throws WTException
  {
    QueueEntry entry = new QueueEntry();
    // initialize must run before the entry is used so its queue and domain references are set.
    entry.initialize(queue);
    return entry;
  }

  protected void initialize(ProcessingQueue queue)
  throws WTException
  {
    super.initialize();
    setQueueRef(ObjectReference.newObjectReference(queue));
    // The entry is put in the global system domain rather than one taken from the queue.
    setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));
  }

  /**
   *
   * Executes this queue entry...
   * @return The <code>StatusInfo</code> for this entry after execution.
   */
  @Override
  public StatusInfo execute()
    throws WTException
  {
	  super.execute();

    Logger logger = getLogger();

    if (logger.isDebugEnabled())
      logger.debug("QueueEntry - in: " + this.getEntryNumber());

    StatusInfo statusInfo = null;
    WTPrincipal principalBeforeExecuting = null;

    try
    {
      // A missing class surfaces as ClassNotFoundException and ends as FAILED with the "Target
      // class not found" message.
      Class executingClass = ClassCache.getClass(this.getTargetClass());

      // getArgs returns null when the stored args cannot be turned into a Vector; that case raises
      // the QueueException with key 0 and the entry ends FAILED.
      Vector targetArgs =  this.getArgs();
      if(targetArgs != null)
      {
        Enumeration e = targetArgs.elements();
        while(e.hasMoreElements())
        {
          MethodArgument ma = (MethodArgument)e.nextElement();
          // An argument flagged argumentException carries an exception captured earlier;
          // rethrowing it routes the entry through the catch clauses below, so a LinkageError ends
          // as FAILED and most other exceptions end as FAILED or SEVERE by type.
          if(ma.argumentException)
          {
            if (ma.exception instanceof LinkageError)
              throw (LinkageError)ma.exception;
            else
              throw (Exception)ma.exception;
          }
        }
      }
      else
      {
        throw new QueueException(null,"wt.queue.queueResource", "0", null);
      }

      // Parameter types come from each MethodArgument's declared argType, not its object's runtime
      // class, so getMethod needs an exact public match; for example declared types (String,
      // Integer) do not find a method taking (Object, int), which throws NoSuchMethodException and
      // gives FAILED.
      Class[] argtypes = getClassArray(targetArgs);
      Method targetMethod = executingClass.getMethod(this.getTargetMethod(), argtypes);

      Object[] largs = null;

      if (targetMethod == null)
        throw new QueueException(null,"wt.queue.queueResource", "1", new Object[] {this.getTargetMethod(), this.getTargetClass()});

      // invoke is called with a null target, so only static methods can run; an instance method
      // gives the QueueException with key 8.
      if (!Modifier.isStatic(targetMethod.getModifiers()))
        throw new QueueException(null,"wt.queue.queueResource", "8", new Object[] {this.getTargetMethod()});

      largs = getObjectArray(targetArgs);

      // The owner principal is the identity the target runs under; a null principal gives the
      // QueueException with key 2.
      WTPrincipal princ = this.getEntryOwner().getPrincipal();

      if (princ == null)
        throw new QueueException(null,"wt.queue.queueResource", "2", null);

      if (logger.isTraceEnabled())
      {
        logger.trace("queue entry.execute: " + princ.getName());
        logger.trace("method = " + targetMethod);
        logger.trace("class = " + executingClass);
        logger.trace("largs = " + Arrays.toString(largs));
      }

      // The previous principal is saved so the finally block restores it even when the target
      // throws; the effective principal is swapped and restored only under the same
      // ENFORCE_SESSION_PRINCIPAL check.
      WTPrincipal previousSessionPrincipal = this.getSessionManager().getPrincipal();
      this.getSessionManager().setPrincipal(princ);
      if (ENFORCE_SESSION_PRINCIPAL)
        principalBeforeExecuting = SessionContext.setEffectivePrincipal(princ);
      try {
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException and are
        // sorted by their cause below.
        targetMethod.invoke(null, largs);
      } finally {
        this.getSessionManager().setPrincipal(previousSessionPrincipal);
        if (ENFORCE_SESSION_PRINCIPAL)
          SessionContext.setEffectivePrincipal(principalBeforeExecuting);
      }

      // COMPLETED is reached only when invoke returns normally.
      statusInfo = StatusInfo.newStatusInfo("COMPLETED");
    }
    catch (QueueException qex)
    {
      // Each failure branch logs against the entry number and hands the exception to the current
      // MethodContext.
      statusInfo = StatusInfo.newStatusInfo("FAILED");
      statusInfo.setMessage(qex.getLocalizedMessage());
      logger.error("Queue entry number: " + this.getEntryNumber(), qex);
      MethodContext.getContext().setExceptionIfUnset(qex);
    }
    catch (NoSuchMethodException nsex)
    {
      statusInfo = StatusInfo.newStatusInfo("FAILED");
      statusInfo.setMessage("Target method not found: " + this.getTargetMethod());
      logger.error("Queue entry number: " + this.getEntryNumber(), nsex);
      MethodContext.getContext().setExceptionIfUnset(nsex);
    }
    catch (SecurityException se)
    {
      statusInfo = StatusInfo.newStatusInfo("FAILED");
      statusInfo.setMessage("Security exception thrown.");
      logger.error("Queue entry number: " + this.getEntryNumber(), se);
      MethodContext.getContext().setExceptionIfUnset(se);

    }
    catch (ClassNotFoundException cnfe)
    {
      statusInfo = StatusInfo.newStatusInfo("FAILED");
      statusInfo.setMessage("Target class not found: " + this.getTargetClass());
      logger.error("Queue entry number: " + this.getEntryNumber(), cnfe);
      MethodContext.getContext().setExceptionIfUnset(cnfe);
    }
    catch (IllegalAccessException iae)
    {
      statusInfo = StatusInfo.newStatusInfo("FAILED");
      statusInfo.setMessage("Method is not accessible: " + this.getTargetMethod());
      logger.error("Queue entry number: " + this.getEntryNumber(), iae);
      MethodContext.getContext().setExceptionIfUnset(iae);
    }
    catch (IllegalArgumentException ile)
    {
      statusInfo = StatusInfo.newStatusInfo("FAILED");
      statusInfo.setMessage("Invalid method argument.");
      logger.error("Queue entry number: " + this.getEntryNumber(), ile);
      MethodContext.getContext().setExceptionIfUnset(ile);
    }
    catch (InvocationTargetException ite)
    {
      // The wrapped cause picks the status: three queue signal exceptions map to their own codes
      // without logging, PersistenceException maps to FAILED, and anything else maps to SEVERE.
      Throwable res = ite.getTargetException();

      // VirtualMachineError propagates out of execute instead of becoming a status; the finally
      // block still runs with statusInfo still null.
      if (res instanceof VirtualMachineError)
        throw (VirtualMachineError) res;
      else if (res instanceof NonEventFailedException)
      {
        statusInfo = StatusInfo.newStatusInfo("NONEVENTFAILED");
        statusInfo.setMessage(res.getLocalizedMessage());
      }
      else if (res instanceof DeleteCompletedException)
      {
        statusInfo = StatusInfo.newStatusInfo("DELETECOMPLETED");
        statusInfo.setMessage(res.getLocalizedMessage());
      }
      else if (res instanceof ResetReadyException)
      {
        // ResetReadyException sets the entry back to READY with the cause's message.
        statusInfo = StatusInfo.newStatusInfo("READY");
        statusInfo.setMessage(res.getLocalizedMessage());
      }
      else if (res instanceof PersistenceException)
      {
        statusInfo = StatusInfo.newStatusInfo("FAILED");
        statusInfo.setMessage(res.getLocalizedMessage());
        logger.error("", ite);            // $NON-NLS-1$
        MethodContext.getContext().setExceptionIfUnset(ite);
      }
      else
      {
        // res.toString() includes the exception class name, so the stored message shows what type
        // was thrown.
        statusInfo = StatusInfo.newStatusInfo("SEVERE");
        statusInfo.setMessage(res.toString());
        logger.error("Queue entry number: " + this.getEntryNumber(), ite);
        MethodContext.getContext().setExceptionIfUnset(ite);
      }
    }
    catch (Exception ex)
    {
      // This catches the rest, including exceptions rethrown from flagged arguments and a
      // WTException from getSessionManager; the logger fetch at 171 sits outside the try, so its
      // WTException leaves execute.
      statusInfo = StatusInfo.newStatusInfo("SEVERE");
      statusInfo.setMessage("Exception thrown.");
      logger.error("Queue entry number: " + this.getEntryNumber(), ex);
      MethodContext.getContext().setExceptionIfUnset(ex);
    }
    catch (LinkageError e)
    {
      // Of the Error types, only LinkageError, such as NoClassDefFoundError, becomes a FAILED
      // status here.
      statusInfo = StatusInfo.newStatusInfo("FAILED");
      statusInfo.setMessage("LinkageError thrown.");
      logger.error("Queue entry number: " + this.getEntryNumber(), e);
      MethodContext.getContext().setExceptionIfUnset(e);

    }
    finally
    {
      // The status is stored on the entry on every exit path, including when an Error escapes.
      this.setStatusInfo(statusInfo);
    }

    if (logger.isDebugEnabled())
      logger.debug("QueueEntry - out: " + this);

    return statusInfo;
  }

  @Override
  public String toString()
  {
    StringBuilder string = new StringBuilder();

    string.append("Entry: ").append(this.getEntryNumber()).append("\n");
    string.append("\tQueue: ").append(this.getQueueRef()).append("\n");
    string.append("\tOwner: ").append(this.getEntryOwner()).append("\n");
    string.append("\tTarget method: ").append(this.getTargetMethod()).append("\n");
    string.append("\tTarget class: ").append(this.getTargetClass()).append("\n");
    string.append("\tStatus: ").append(this.getStatusInfo().getCode()).append("\n");
    string.append("\tMessage: ").append(this.getStatusInfo().getMessage()).append("\n");
    string.append("\tTime execution started: ").append(this.getStartExec()).append("\n");
    string.append("\tTime execution finished: ").append(this.getEndExec()).append("\n");

    return string.toString();
  }

  // Returns the same owner principal that execute runs the target method under.
  @Override
  public WTPrincipal getPrincipal()
    throws WTException
  {
    return this.getEntryOwner().getPrincipal();
  }

  @Override
  public void setStatus(String status) throws WTException
  {
    // The message comes from resource key 3 in the current context locale, and the start and end
    // times are cleared, so the entry no longer shows a past run.
    StatusInfo statusInfo = StatusInfo.newStatusInfo(status);
    statusInfo.setMessage(ResourceBundle.getBundle("wt.queue.queueResource", WTContext.getContext().getLocale()).getString("3"));

    this.setStatusInfo(statusInfo);
    this.setStartExec(null);
    this.setEndExec(null);
  }

  public ProcessingQueue getQueue()
    throws WTException
  {
    // Resolves the stored queue reference to the ProcessingQueue object.
    return (ProcessingQueue) this.getQueueRef().getObject();
  }


  @Override
  public String getDisplayString()
  {
    // Unlike toString, this resolves the queue to its name and the owner to its principal name.
    StringBuilder string = new StringBuilder();

    string.append("Entry: ").append(this.getEntryNumber()).append("\n");
    string.append("\tQueue: ").append(((ProcessingQueue) this.getQueueRef().getObject()).getName()).append("\n");
    try
    {
      string.append("\tOwner: ").append(this.getEntryOwner().getPrincipal().getName()).append("\n");
    }
    catch (WTException wte)
    {
      // If the principal lookup throws WTException, the owner reference itself is shown instead.
      string.append("\tOwner: ").append(this.getEntryOwner()).append("\n");
    }
    string.append("\tTarget method: ").append(this.getTargetMethod()).append("\n");
    string.append("\tTarget class: ").append(this.getTargetClass()).append("\n");
    string.append("\tStatus: ").append(this.getStatusInfo().getCode()).append("\n");
    string.append("\tMessage: ").append(this.getStatusInfo().getMessage()).append("\n");
    string.append("\tTime execution started: ").append(this.getStartExec()).append("\n");
    string.append("\tTime execution finished: ").append(this.getEndExec()).append("\n");

    return string.toString();
  }


  /**
   * Overridden so that Vector args can be converted to byte[]
   * @deprecated
   */
    @Override
    @Deprecated
  public WtQueueEntry update()
    throws WTException
  {
    doDIcheck();
    // argsVector is filled only by getArgs, so changes made to the Vector it returned are saved
    // here; without that call args is persisted as last set.
    if(argsVector != null)
    {
      args = convertFromVector(argsVector);
    }

    return super.update();
  }

  @Override
  boolean readVersion1130870142956337703L(ObjectInput input, long persistVersion, boolean reorder) throws IOException, ClassNotFoundException
  {
    // The parent fields are read first unless the stream was reordered; args and lock follow in
    // this fixed order, which must match the externalized layout.
    if (!reorder)
      super.super_readExternal_QueueEntry(input);

    this.args = ((Serializable)input.readObject());
    super.lock = ((Lock)input.readObject());
    return true;
  }

  void setStatus(String status, String message) throws WTException
  {
    // Unlike the public setStatus, this takes the message from the caller and leaves the start and
    // end times unchanged.
    StatusInfo statusInfo = StatusInfo.newStatusInfo(status);
    statusInfo.setMessage(message);

    this.setStatusInfo(statusInfo);
  }

  /**
   * Returns the Args vector of MethodArguments
   */
   @Override
   public Vector getArgs()
   {
     // For byte[] args a converted Vector is built on each call; for Vector args the stored Vector
     // itself is returned, so edits to it change args directly.
     argsVector = new Vector();
     try
     {
       if(args instanceof byte[])
       {
         argsVector = convertFromByteArray((byte[])args);
       }
       else if(args instanceof Vector)
       {
        // the existing imp, until forcibly upverted...
         argsVector = (Vector)args;
       }
       else
       {
         // A null or unsupported args value ends here; the failure is printed and the method
         // returns null rather than throwing.
         throw new InvalidClassException(CLASSNAME,"Local class not compatible");
       }
     }
     catch(Exception e)
     {
       argsVector = null;
       e.printStackTrace();
     }
     return argsVector;
   }

  public void setArgs(Vector vec)
  {
    try
    {
      // A conversion failure is printed and args keeps its old value; argsVector is not cleared,
      // so a Vector cached by an earlier getArgs call is still written back by update.
      args = convertFromVector(vec);
    }
    catch(WTException wte)
    {
      wte.printStackTrace();
    }
  }

  void setEntryArgs(Vector args)
    throws WTException
  {
    try
    {
      // Same conversion as setArgs, but failures are wrapped in WTException for the caller.
      this.args = convertFromVector(args);
    }
    catch(Exception e)
    {
      throw new WTException(e,"*ERROR* Set entry args failed");
    }
  }

  private Class[] getClassArray(Vector vec)
  {
    // Index order matches getObjectArray, so the types passed to getMethod line up with the values
    // passed to invoke.
    Class[] cA = new Class[vec.size()];

    for (int i=0; i<vec.size(); i++)
      cA[i] = ((MethodArgument)vec.elementAt(i)).getArgType();

    return cA;
  }

  private Object[] getObjectArray(Vector vec)
  {
    Object[] oA = new Object[vec.size()];

    for (int i=0; i<vec.size(); i++)
      oA[i] = ((MethodArgument)vec.elementAt(i)).getObject();

    return oA;
  }

  @Override
  public String getName()
  {
    return "ProcessQueue Entry";
  }

  public String getNumber()
  {
    return this.getEntryNumber().toString();
  }

  // Optional per-entry logger set through setEntryLogger; when null, getLogger falls back to the
  // queue's logger.
  private Logger entryLogger;

  void setEntryLogger(Logger logger)
  {
    this.entryLogger = logger;
  }

  Logger getLogger()
    throws WTException
  {
    if (this.entryLogger != null)
      return this.entryLogger;

    // Falling back resolves the queue reference, so a lookup failure there raises WTException.
    return this.getQueue().getLogger();
  }

  // One session manager is shared by all entries, fetched lazily with double-checked locking;
  // volatile makes the published reference visible to other threads.
  private static volatile StandardSessionManager sman;

  private StandardSessionManager getSessionManager()
    throws WTException
  {
    if (sman == null)
    {
      synchronized (_QueueEntry.CLASSNAME)
      {
        if (sman == null)
        {
          sman = ((StandardSessionManager) ManagerServiceFactory.getDefault().getManager(SessionManager.class));
          // Throwing leaves sman null, so the next call tries the lookup again.
          if (sman == null) {
            throw new WTException("QueueEntry unable to obtain SessionManager");
          }
        }
      }
    }
    return sman;
  }


}
