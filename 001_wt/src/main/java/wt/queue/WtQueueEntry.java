/*
 * Base class for persisted queue entries. It holds the properties declared in the annotation and
 * reads them back from a versioned stream, and it turns argument vectors into bytes and back
 * through PDSEncoder. Static flags, read once from local properties, steer two deprecated paths:
 * update, which reloads the entry when a write hits a stale object, and doDIcheck, which reports
 * calls coming from outside the allowed packages. The static doExit and isStopDeletePending
 * helpers read flags of the current WtQueueThread, and give false on any other thread.
 */
package wt.queue;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import wt.fc.Item;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.method.MethodContext;
import wt.method.MethodContextMBean;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSEncoder;
import wt.pom.ObjectIsStaleException;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The generated properties carry these rules: entryNumber is required and backed by an indexed
 * sequence column, and targetMethod is limited to 60 characters.
 */
@GenAsPersistable(superClass = Item.class, versions = -6719972175812851039L, properties = {
        @GeneratedProperty(name = "queueRef", type = ObjectReference.class, javaDoc = "Reference to the processing queue to which the entry belongs.", accessors = { @PropertyAccessors(setExceptions = { }) }),
        @GeneratedProperty(name = "targetMethod", type = String.class, javaDoc = "Name of the method to be executed.", accessors = { @PropertyAccessors(setExceptions = { }) }, constraints = { @PropertyConstraints(upperLimit = 60) }),
        @GeneratedProperty(name = "targetClass", type = String.class, javaDoc = "Fully qualified name of the class whose's method is to be executed.", accessors = { @PropertyAccessors(setExceptions = { }) }),
        @GeneratedProperty(name = "startExec", type = java.sql.Timestamp.class, javaDoc = "Time that execution started.", accessors = { @PropertyAccessors(setExceptions = { }) }),
        @GeneratedProperty(name = "endExec", type = java.sql.Timestamp.class, javaDoc = "Time execution finished (COMPLETED or FAILED).", accessors = { @PropertyAccessors(setExceptions = { }) }),
        @GeneratedProperty(name = "entryOwner", type = WTPrincipalReference.class, accessors = { @PropertyAccessors(setExceptions = { }) }),
        @GeneratedProperty(name = "statusInfo", type = StatusInfo.class, accessors = { @PropertyAccessors(setExceptions = { }) }),
        @GeneratedProperty(name = "entryNumber", type = Long.class, accessors = {
                @PropertyAccessors(setExceptions = { }) }, constraints = {
                @PropertyConstraints(required = true) }, columnProperties = {
                @ColumnProperties(index = true, columnType = ColumnType.SEQUENCE) }),
        @GeneratedProperty(name = "failureCount", type = Long.class, accessors = { @PropertyAccessors(setExceptions = { })
                }) })
public abstract class WtQueueEntry extends _WtQueueEntry {
	static final long serialVersionUID = 1;
	// The two data-integrity flags default to false when the property is absent; doDIcheck does
	// nothing unless at least one is true.
	private static boolean dataIntegrityStack = false;
	private static boolean dataIntegrityException = false;

	// Set only when wt.queue.piks.ro equals a fixed value; it changes how update reacts to a
	// stale-object error.
	private static boolean pikso = false;

	static {
		try {
			WTProperties props = WTProperties.getLocalProperties();
			dataIntegrityStack = 
					props.getProperty("wt.queue.dataIntegrityStack", false);
			dataIntegrityException = 
					props.getProperty("wt.queue.dataIntegrityException", false);
			if(props.getProperty("wt.queue.piks.ro", "").equals("c2tpcA0K"))
				pikso = true;
			else
				pikso = false;
		} catch (Throwable t) {
		    // Any failure while reading properties is printed and then rethrown as
		    // ExceptionInInitializerError, so the class fails to load rather than running with
		    // half-set flags.
		    t.printStackTrace(System.err);
		    throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Execute this entry
	 */
	public StatusInfo execute() throws WTException {
		MethodContext context = MethodContext.getContext();

		// The queue name may be supplied in the method context; otherwise
		// it is taken from the queue this entry belongs to.
		Object queueName = context.get("QUEUE_NAME");

		// Signal to dynaTrace that we are initiating queue entry execution
		notifyDynaTraceOfQueueEntryExecution(
				(queueName instanceof String)
						? (String) queueName
						: ((WtQueue) queueRef.getObject()).getName(),
				PersistenceHelper.getObjectIdentifier(this),
				context.mbean,
				context.getUserName());

		return null;
	}

	private static void notifyDynaTraceOfQueueEntryExecution(
			String queueName,
			ObjectIdentifier oidOfQueueEntry,
			MethodContextMBean methodContextMBean,
			String methodContextUserName) {
	}

	public String toString() {
		// Shows just the sequence number, so an entry numbered 42 prints as "42".
		return getEntryNumber().toString();
	}

	public WTPrincipal getPrincipal() throws WTException { return null; };

	public void setStatus(String status) throws WTException { };

	public String getDisplayString() { return null; };

	// The kind of entry, as shown to administrators; each kind of entry names itself.
	public String getName() { return "Queue Entry"; }
	
	// Reads the fields of the stream version named in the method; the stream must hold them in
	// this exact order: endExec, entryNumber, entryOwner, failureCount, queueRef, startExec,
	// statusInfo, targetClass, targetMethod.
	boolean readVersion_6719972175812851039L(ObjectInput input,
	        long arg1,
	        boolean arg2)
	        throws IOException, ClassNotFoundException {

	    // A true arg2 means the superclass state was already read from the stream, so reading it
	    // again would shift every field that follows.
	    if (!arg2) super_readExternal_WtQueueEntry(input);

	    endExec = (java.sql.Timestamp) input.readObject();

	    entryNumber = (Long) input.readObject();

	    entryOwner = (WTPrincipalReference) input.readObject();

	    failureCount = (Long) input.readObject();

	    queueRef = (ObjectReference) input.readObject();

	    startExec = (java.sql.Timestamp) input.readObject();

	    statusInfo = (StatusInfo) input.readObject();

	    targetClass = (String) input.readObject();

	    targetMethod = (String) input.readObject();

	    return true;
	}

    public byte[] convertFromVector(Vector objectVector)
            throws WTException {

        // A null vector yields a null array rather than an exception.
        byte[] retVal = null;

		if(objectVector != null) {
		    try {
                // The vector is passed to PDSEncoder.encode before it is written, and an
                // IOException at this step surfaces as WTException.
                PDSEncoder.encode(objectVector);
            } catch (IOException e) {
                throw new WTException(e);
            }

			try {

				ByteArrayOutputStream bo = new ByteArrayOutputStream();

				// The output stream comes from PDSEncoder, so convertFromByteArray must decode the
				// bytes with a PDSEncoder input stream as well.
				ObjectOutputStream oo = new PDSEncoder().setOutput(bo);
				oo.writeObject(objectVector);

				// The bytes are taken only after both streams are closed.
				bo.close();
				oo.close();

				// get the byte[] of the contents...
				retVal = bo.toByteArray();
			} catch (IOException e) {
				throw new WTException(e);
			}
		}

        return retVal;
    }

	/**
     * @return the vector decoded from the byte array, or null if the array is null
     **/
    public Vector convertFromByteArray(byte[] vectorByteArray)
            throws WTException {

		Vector retObjectVector = null;

		// A null array yields a null vector; a stream holding some other type fails the cast with
		// ClassCastException.
		if(vectorByteArray != null) {
			try {
				ByteArrayInputStream bi = new ByteArrayInputStream(vectorByteArray);
				ObjectInputStream oi = new PDSEncoder().setInput(bi);
                try {
                    // A missing class during decoding is wrapped as WTException, the same as an
                    // I/O failure.
                    retObjectVector = (Vector) oi.readObject();
                } catch (ClassNotFoundException e) {
                    throw new WTException(e);
                }

				bi.close();
				oi.close();
			} catch (IOException e) {
				throw new WTException(e);
			}
		}
		return retObjectVector;
    }

    public Vector getArgs() { return null; };

    @Deprecated
    public WtQueueEntry update() throws WTException {
    	WtQueueEntry qe;
    	try{
    		// Writes this entry, then restores it so that the caller gets the stored state and not
    		// this in-memory copy.
    		PersistenceServerHelper.manager.update(this);
    		qe = (WtQueueEntry)PersistenceServerHelper.manager.restore(this);
    		
    	} catch(WTException e) {
    		// On a stale object, reload the entry; with pikso set, a skipped
    		// entry raises QESException, otherwise the original error is rethrown
    		if(e.getNestedThrowable() instanceof ObjectIsStaleException ||
                e instanceof ObjectIsStaleException) {
       	       	// A stale write means another session changed the row first, so the current row is
       	       	// reloaded before its status is checked.
       	       	qe = (WtQueueEntry)PersistenceServerHelper.manager.restore(this);
    	       	if(pikso) {
    	       		// With pikso set, any status other than SKIP returns the reloaded entry
    	       		// quietly, without raising the stale error.
    	       		String status = qe.getStatusInfo().getCode();
    	       		if(status.equals("SKIP"))
    	       			throw new QESException();
    	       	} else {
    	       		throw e;
    	       	}
	    	} else {
	    		throw e;
	    	}
    	}
    	return qe;
    }
    
    @Deprecated
	public void doDIcheck() throws WTException {
    	// Both flags lead to the same stack report here; neither one throws.
    	if(dataIntegrityStack || dataIntegrityException) {
			MethodContext context = MethodContext.getContext();
			if(context == null)
				return;
			// A value stored under StandardQueueService's class name marks the call as made from
			// within the service, so the check is skipped.
			Object container = context.get(StandardQueueService.class.getName());
			if(container != null)
				return;
			boolean violation = false;
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			// Frames from java, sun and wt.queue code are skipped. For a stack of
			// java.lang.Thread.getStackTrace, wt.queue.WtQueueEntry.doDIcheck, com.x.Foo.run, the
			// first two are skipped and frame 2 is reported.
			for(int i = 0; i < stack.length; i++) {
				String frame = stack[i].toString();
				if(frame.startsWith("java") || frame.startsWith("sun") || frame.startsWith("wt.queue"))
					continue;				
				else {
					System.out.println("Unsupported operation triggered by stack frame[" + i + "] " + stack[i]);
					violation = true;
					break;
				}
			}
			
			// A violation only prints a stack dump; the caller goes on normally.
			if(violation)
				Thread.dumpStack();
    	}
    }
    
    /**
	 * @return the exit flag of the current queue thread, or false if not running on a queue thread
	 */
	public static boolean doExit() {
		Thread thread = Thread.currentThread();
		// Both helpers depend on the thread type, so queue code running on a plain thread never
		// sees an exit or delete request.
		if (thread instanceof WtQueueThread)
			return ((WtQueueThread)thread).getExit();
		else
			return false;
	}
	/**
	 * @return the delete-pending flag of the current queue thread, or false if not running on a queue thread
	 */
	public static boolean isStopDeletePending() {
		Thread thread = Thread.currentThread();
		if (thread instanceof WtQueueThread)
			return ((WtQueueThread)thread).getDeletePending();
		else
			return false;
	}
}
