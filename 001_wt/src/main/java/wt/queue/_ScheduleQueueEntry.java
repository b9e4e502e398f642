/*
 * Backs ScheduleQueueEntry, a queue entry that holds a scheduled run time, a Serializable args
 * payload, a reference to the principal that scheduled it and a Lock. Each setter runs a validate
 * hook before it assigns. The hooks for principalReference and lock reject null with
 * WTPropertyVetoException, while the one for scheduleTime accepts any value. writeExternal writes
 * a version long, then the WtQueueEntry state, then args, lock, principalReference and
 * scheduleTime, and readVersion8582496956781349278L reads them back in that same order. The
 * persistent-store methods map the same fields to named keys instead. The lock accessors return
 * false or null when the lock or its locker is absent instead of throwing.
 */
package wt.queue;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.locks.Lockable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * This abstract class is for implementing <code>ScheduleQueueEntry</code>.
 * Do not customize this class.  Make all customizations in the
 * concrete subclass.
**/
public abstract class _ScheduleQueueEntry
    extends WtQueueEntry
    implements Lockable, Externalizable
{
    static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.queue.queueResource";
	/**
	 * Resolves to the concrete ScheduleQueueEntry subclass, so introspection and veto messages
	 * name that class.
	 */
	static final String CLASSNAME = ScheduleQueueEntry.class.getName() ;



    /**
     * Equals the field name and the key the persistent-store methods use for it.
     */
    public static final String SCHEDULE_TIME = "scheduleTime";
    Timestamp scheduleTime;

    
    /**
     *The time this job is currently scheduled to be run.
     *
     *@serial
    **/
    public Timestamp getScheduleTime() {
		return scheduleTime;
	}


    /**
     *The time this job is currently scheduled to be run.
     *
     *@serial
    **/
    public void setScheduleTime(Timestamp scheduleTime)
			    throws wt.util.WTPropertyVetoException {
	scheduleTimeValidate(scheduleTime);
	this.scheduleTime = scheduleTime;
    }

    /**
     * Has an empty body, so any Timestamp, including null, is accepted.
     */
    void scheduleTimeValidate(Timestamp scheduleTime)
    		throws wt.util.WTPropertyVetoException {
    }


    
    public static final String ARGS = "args";
    /**
     * Holds any Serializable. It is written whole through writeObject/setObject and cast back to
     * Serializable on each read path.
     */
    Serializable args;


    
    public static final String PRINCIPAL_REFERENCE = "principalReference";
    ObjectReference principalReference;

    /**
     * Has the same value as PRINCIPAL_REFERENCE, so both constants name the one stored property.
     */
    public static final String PRINCIPAL = "principalReference";

    
    /**
     *The principal reference of the user who
     *scheduled this job.
     *
     *@serial
    **/
    public ObjectReference getPrincipalReference() {
		return principalReference;
	}


    /**
     *The principal reference of the user who
     *scheduled this job.
     *
     *@serial
    **/
    public void setPrincipalReference(ObjectReference principalReference)
			    throws wt.util.WTPropertyVetoException {
	principalReferenceValidate(principalReference);
	this.principalReference = principalReference;
    }

    void principalReferenceValidate(ObjectReference principalReference)
    		throws wt.util.WTPropertyVetoException {
	// The veto is thrown before the setter assigns, so the field keeps its old value. The
	// PropertyChangeEvent carries both the current and the rejected value.
	if (principalReference == null) {
	    throw new WTPropertyVetoException (
		"wt.fc.fcResource",
		"22",
		new Object[]{new PropertyDisplayName (CLASSNAME, "principalReference")},
		new PropertyChangeEvent (
		    this,
    		"principalReference",
		    this.principalReference,
		    principalReference));
	}
    }


    // Relationship Behavior
    /**
     *Returns the principal that the principalReference of this
     *ScheduleQueueEntry refers to.
     *@return the principal or null if none exists.
    **/
    public WTPrincipal getPrincipal() {
		if (principalReference == null)	
			return null;
		// The cast assumes the reference resolves to a WTPrincipal.
		return (WTPrincipal)principalReference.getObject();
    }

    public void setPrincipal(wt.org.WTPrincipal obj)
	    throws wt.util.WTPropertyVetoException, WTException {
	// Passing null reaches setPrincipalReference(null), which throws a veto, so this method cannot
	// clear the principal.
	setPrincipalReference( (obj == null) ? null : ObjectReference.newObjectReference(obj));
    }


    
    /**
     *<i>
     * Supports Interface: wt.locks.Lockable
     *</i>

     *The lock of this ScheduleQueueEntry.
     * 
     *@serial
    **/
    Lock lock;


    
    public Lock getLock() {
	return lock;
    }

    
    public void setLock(Lock lock)
			    throws wt.util.WTPropertyVetoException {
	// Because null is vetoed, the setter cannot clear a lock. The field can still be null until it
	// is set or after it is read from a stream.
	lockValidate(lock);
	this.lock = lock;
    }

    void lockValidate(Lock lock)
    		throws wt.util.WTPropertyVetoException {
	if (lock == null) {
	    throw new WTPropertyVetoException (
		"wt.fc.fcResource",
		"22",
		new Object[]{new PropertyDisplayName (CLASSNAME, "lock")},
		new PropertyChangeEvent (
		    this,
    		"lock",
		    this.lock,
		    lock));
	}
    }

    // Method Behavior
    /**
     *Indicates whether the lock of this object is seized.
    **/
    public boolean isLocked() {
    	try {
    		// A null lock raises NullPointerException, which the catch turns into false. An NPE
    		// thrown inside isSeized is also reported as not locked.
    		return getLock().isSeized();
    	}
    	catch (NullPointerException e) {
    		return false;
    	}
    }

    public Timestamp getLockDate() {
    	try {
    		// Returns null when no lock is set.
    		return getLock().getDate();
    	}
    	catch (NullPointerException e) {
    		return null;
    	}
    }

    public String getLockNote() {
    	try {
    		return getLock().getNote();
    	}
    	catch (NullPointerException e) {
    		return null;
    	}
    }

    public WTPrincipalReference getLocker() {
    	try {
    		return getLock().getLocker();
    	}
    	catch (NullPointerException e) {
    		return null;
    	}
    }

    public String getLockerEMail() {
    	try {
    		// Returns null if either the lock or its locker reference is null, since both cases
    		// end in the same catch.
    		return getLock().getLocker().getEMail();
    	}
    	catch (NullPointerException e) {
    		return null;
    	}
    }

    public String getLockerName() {
    	try {
    		return getLock().getLocker().getName();
    	}
    	catch (NullPointerException e) {
    		return null;
    	}
    }

    public String getLockerFullName() {
    	try {
    		return getLock().getLocker().getFullName();
    	}
    	catch (NullPointerException e) {
    		return null;
    	}
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspection display name and falls back to the simple class name, for example
     * "ScheduleQueueEntry" from "wt.queue.ScheduleQueueEntry".
     */
    public String getType() {
	try {
	    return getClassInfo().getDisplayName();
	} catch (WTIntrospectionException wti) {
	    return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
    }

    /**
     * This value is the long that tags every stream, and readVersion matches against it.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 8582496956781349278L;

    public void writeExternal(ObjectOutput output)
	    throws IOException  {
	// The version long goes first, then the superclass state, then the four fields in this order.
	// readVersion8582496956781349278L must read them in exactly this order.
	output.writeLong(EXTERNALIZATION_VERSION_UID);
	super.writeExternal(output);
	output.writeObject(args);
	output.writeObject(lock);
	output.writeObject(principalReference);
	output.writeObject(scheduleTime);
    }

    protected void super_writeExternal_ScheduleQueueEntry(ObjectOutput output)
	    throws IOException  {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
	    throws IOException, ClassNotFoundException {
	long externalizationVersionUID = input.readLong();
	// The boolean result is dropped, so problems show up only as exceptions.
	readVersion((ScheduleQueueEntry)this, input, externalizationVersionUID, false, false);
    }

    protected void super_readExternal_ScheduleQueueEntry(ObjectInput input)
	    throws IOException, ClassNotFoundException
    {
        super.readExternal(input);

    }
    public void writeExternal(PersistentStoreIfc output)
	    throws SQLException, DatastoreException {
        // The superclass columns are written first, then this class's fields under names that the
        // readExternal(PersistentRetrieveIfc) method reads back.
        super.writeExternal(output);
	// The key strings must stay the same as those in readExternal(PersistentRetrieveIfc), or
	// stored values will no longer be found.
	output.setObject("args", args);

	output.writeObject("lock", lock, Lock.class, true);

	output.writeObject("principalReference", principalReference, ObjectReference.class, true);
	output.setTimestamp("scheduleTime", scheduleTime);
    }

    public void readExternal(PersistentRetrieveIfc input)
	    throws SQLException, DatastoreException {
        super.readExternal(input);
	// The cast requires that the stored object be Serializable, or a ClassCastException results.
	args = (Serializable)input.getObject("args");

	lock = (Lock) input.readObject("lock", lock, Lock.class, true);

	principalReference = (ObjectReference)input.readObject("principalReference", principalReference, ObjectReference.class, true);
	scheduleTime = input.getTimestamp("scheduleTime");
    }

    boolean readVersion8582496956781349278L(
	ObjectInput input,
	long externalizationVersionUID,
	boolean omitBaseClassVariables)
	throws IOException, ClassNotFoundException {

	// When omitBaseClassVariables is true, the WtQueueEntry data is not read, so the next object
	// in the stream must be args.
	if (!omitBaseClassVariables) {
	    super.readExternal(input);
	}
	// These reads follow the write order of writeExternal(ObjectOutput): args, lock,
	// principalReference, scheduleTime.
	args = (Serializable)input.readObject();
	lock = (Lock)input.readObject();
	principalReference = (ObjectReference)input.readObject();
	scheduleTime = (Timestamp)input.readObject();
	return true;
    }

    protected boolean readVersion(ScheduleQueueEntry _this,
	 					     ObjectInput input,
	 					     long externalizationVersionUID,
	 					     boolean goodVersion,
	 					     boolean omitBaseClassVariables)
    throws IOException, ClassNotFoundException {
	boolean returnVal = goodVersion;
	if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
	    returnVal = readVersion8582496956781349278L(input, externalizationVersionUID, omitBaseClassVariables);
	}
	else if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
	    returnVal = ((ScheduleQueueEntry)this).readVersion8582496956781349278L(input, externalizationVersionUID, omitBaseClassVariables);
	}
	else {
            // Any version long other than EXTERNALIZATION_VERSION_UID goes to readOldVersion.
            returnVal = readOldVersion(
		input, externalizationVersionUID, goodVersion, omitBaseClassVariables);
	    // The rewrite is requested only for PDSObjectInput streams, and only when readOldVersion
	    // returns normally.
	    if (input instanceof PDSObjectInput) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	}
	return returnVal;
    }

   protected boolean super_readVersion_ScheduleQueueEntry(
	 _ScheduleQueueEntry _this,
	 					     ObjectInput input,
	 					     long externalizationVersionUID,
	 					     boolean goodVersion,
	 					     boolean omitBaseClassVariables)
    throws IOException, ClassNotFoundException {
 	return super.readVersion(
	_this, input, externalizationVersionUID, goodVersion, omitBaseClassVariables);
    }

 	boolean readOldVersion(
	    ObjectInput input,
	    long externalizationVersionUID,
	    boolean goodVersion,
	    boolean omitBaseClassVariables)
	    throws IOException, ClassNotFoundException {
        // The InvalidClassException stops deserialization. Its message names both the stream's
        // version and the local version.
        throw new InvalidClassException(
	    CLASSNAME,
	    "Local class not compatible: " +
	    "stream classdesc externalizationVersionUID=" + externalizationVersionUID +
	    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
