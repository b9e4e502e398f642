package wt.queue;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Persistent base for WtQueue. Each field is stored in two ways that must stay in step: the
 * ObjectOutput stream in writeExternal/readVersion6752097828800511136L, and the named datastore
 * columns in the PersistentStoreIfc/PersistentRetrieveIfc pair.
 */
public abstract class _WtQueue
	extends Item  implements Externalizable
{

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.queue.queueResource";
   /**
    * Holds the concrete WtQueue name, not this abstract class, so introspection, display names and
    * error messages all refer to WtQueue.
    */
   static final String CLASSNAME = wt.queue.WtQueue.class.getName();

   /**
      * The name of the queue
     **/
   public static final String NAME = "name";
   static int NAME_UPPER_LIMIT = -1;

   String name;
   
    /**
      * The name of the queue
     **/
    public String getName(){
       return name;
    }

    /**
      * The name of the queue
     **/
    void setName (String name){
       this.name = name;
    }

   static int EXECUTION_HOST_UPPER_LIMIT = -1;

   /**
      * For designating the host that will "own" this queue and be responsible for its execution,
      * this is only used when there are multiple servers running in a cluster.
    **/
   public static final String EXECUTION_HOST = "executionHost";

   String executionHost;

   /**
    * For designating the host that will "own" this queue and be responsible for its execution,
    * this is only used when there are multiple servers running in a cluster.
    **/
    public String getExecutionHost(){
       return executionHost;
    }

    /**
      * For designating the host that will "own" this queue and be responsible for its execution,
      * this is only used when there are multiple servers running in a cluster.
    **/
    public void setExecutionHost (String executionHost){
       this.executionHost = executionHost;
    }

   /**
      * Enabled parameter is used to store weather the queue has been placed in enabled state or not
    **/
   public static final String ENABLED = "enabled";

   /**
    * Defaults apply only to newly built queues; both readExternal variants overwrite every field,
    * including this one.
    */
   boolean enabled = true;

   /**
    * Enabled parameter is used to store weather the queue has been placed in enabled state or not
    **/
    public boolean isEnabled( ){
       return enabled;
    }

    /**
      * Enabled parameter is used to store weather the queue has been placed in enabled state or not
    **/
    public void setEnabled ( boolean enabled){
       this.enabled = enabled;
    }

   /**
      * Used only when the queue is in Failed state. Used to remove failed entry and retry to                 run the next entry
    **/
   public static final String REMOVE_FAILED_ENTIRES = "removeFailedEntires";

   boolean removeFailedEntires = false;

   /**
    * Used only when the queue is in Failed state. Used to remove failed entry and retry to
    * run the next entry
    **/
    public boolean isRemoveFailedEntires( ){
       return removeFailedEntires;
    }

    /**
      * Used only when the queue is in Failed state. Used to remove failed entry and retry to
      * run the next entry
    **/
    public void setRemoveFailedEntires ( boolean removeFailedEntires){
       this.removeFailedEntires = removeFailedEntires;
    }

   /**
      * Number of times that the entry will be retried to execute if exceptions are thrown
      * from the entry handler to break repetetive exceptions
    **/
   public static final String EXCEPTION_RETRIES = "exceptionRetries";

   /**
    * Nullable, unlike the boolean flags; null is written and read back as null.
    */
   Long exceptionRetries;

   /**
    * Number of times that the entry will be retried to execute if exceptions are thrown
    * from the entry handler to break repetetive exceptions
    **/
    public Long getExceptionRetries(){
       return exceptionRetries;
    }

    /**
      * Number of times that the entry will be retried to execute if exceptions are thrown
      * from the entry handler to break repetetive exceptions
    **/
    public void setExceptionRetries (Long exceptionRetries){
       this.exceptionRetries = exceptionRetries;
    }

   /**
      * If true, the queue will be deleted when empty
    **/
   public static final String DELETE_WHEN_EMPTY = "deleteWhenEmpty";

   boolean deleteWhenEmpty = false;

   /**
    * If true, the queue will be deleted when empty
    **/
    public boolean isDeleteWhenEmpty( ){
       return deleteWhenEmpty;
    }

    /**
      * If true, the queue will be deleted when empty
    **/
    public void setDeleteWhenEmpty ( boolean deleteWhenEmpty){
       this.deleteWhenEmpty = deleteWhenEmpty;
    }

   static int QUEUE_STATE_UPPER_LIMIT = -1;

   /**
      * Used to store the Queue Staus weather it's normal or Failed ,Suspended
    **/
   public static final String QUEUE_STATE = "queueState";

   String queueState;

   /**
    * Used to store the Queue Staus weather it's normal or Failed ,Suspended
    **/
    public String getQueueState(){
       return queueState;
    }

    /**
      * Used to store the Queue Staus weather it's normal or Failed ,Suspended
    **/
    void setQueueState (String queueState){
       this.queueState = queueState;
    }

   static int LAST_STATE_SET_UPPER_LIMIT = -1;

   /**
      * Used to indicate the last time the state was modified, if the queue is failed or suspended, this
      * attribute will be used to indicate when the queue switched to failure state.
    **/
   public static final String LAST_STATE_SET = "lastStateSet";

   String lastStateSet;

   /**
    * Used to indicate the last time the state was modified, if the queue is failed or suspended, this
    * attribute will be used to indicate when the queue switched to failure state.
    **/
    public String getLastStateSet(){
       return lastStateSet;
    }

    /**
      * Used to indicate the last time the state was modified, if the queue is failed or suspended, this
      * attribute will be used to indicate when the queue switched to failure state.
    **/
    public void setLastStateSet (String lastStateSet){
       this.lastStateSet = lastStateSet;
    }

   /**
      * If the queue is in suspended mode, this will indicate when the queue should start executing
    **/
   public static final String SUSPEND_UNTIL = "suspendUntil";

   Long suspendUntil;

   /**
    * If the queue is in suspended mode, this will indicate when the queue should start executing
    **/
    public Long getSuspendUntil(){
       return suspendUntil;
    }

    /**
      * If the queue is in suspended mode, this will indicate when the queue should start executing
    **/
    public void setSuspendUntil (Long suspendUntil){
       this.suspendUntil = suspendUntil;
    }

   /**
      * If suspend until was called with a duration, that duration is stored, this will be used by the                 queue processor to recalculate suspendUntil, so that a suspended queue can automatically restart
      * after a certain alloted time
    **/
   public static final String SUSPEND_DURATION = "suspendDuration";

   Long suspendDuration;

   /**
    * If suspend until was called with a duration, that duration is stored, this will be used by the                 queue processor to recalculate suspendUntil, so that a suspended queue can automatically restart
    * after a certain alloted time
    **/
    public Long getSuspendDuration(){
       return suspendDuration;
    }

    /**
      * If suspend until was called with a duration, that duration is stored, this will be used by the                 queue processor to recalculate suspendUntil, so that a suspended queue can automatically restart
      * after a certain alloted time
    **/
    public void setSuspendDuration (Long suspendDuration){
       this.suspendDuration = suspendDuration;
    }

   /**
      * Total entries that can be queued before the queue enters FULL state
    **/
   public static final String TOTAL_ENTRIES = "totalEntries";

   Integer totalEntries;

   /**
    * Total entries that can be queued before the queue enters FULL state
    **/
    public Integer getTotalEntries(){
       return totalEntries;
    }

    /**
      * Total entries that can be queued before the queue enters FULL state
    **/
    public void setTotalEntries (Integer totalEntries){
       this.totalEntries = totalEntries;
    }

   /**
      * Threshold at which the queue will notify the admins via subscribed event
    **/
   public static final String TOTAL_NOTIFICATION_THRESHOLD = "totalNotificationThreshold";

   Integer totalNotificationThreshold;

   /**
    * Threshold at which the queue will notify the admins via subscribed event
    **/
    public Integer getTotalNotificationThreshold(){
       return totalNotificationThreshold;
    }

    /**
      * Threshold at which the queue will notify the admins via subscribed event
    **/
    public void setTotalNotificationThreshold (Integer totalNotificationThreshold){
       this.totalNotificationThreshold = totalNotificationThreshold;
    }

   /**
      * Total entries that are waiting for processing before the queue can enter FULL state
    **/
   public static final String WAITING_ENTRIES = "waitingEntries";

   Integer waitingEntries;

   /**
    * Total entries that are waiting for processing before the queue can enter FULL state
    **/
    public Integer getWaitingEntries(){
       return waitingEntries;
    }

    /**
      * Total entries that are waiting for processing before the queue can enter FULL state
    **/
    public void setWaitingEntries (Integer waitingEntries){
       this.waitingEntries = waitingEntries;
    }

   /**
      * Threshold for the waiting entries that will notify the queue to enter FULL state when reach
    **/
   public static final String WAITING_NOTIFICATION_THRESHOLD = "waitingNotificationThreshold";

   Integer waitingNotificationThreshold;

   /**
    * Threshold for the waiting entries that will notify the queue to enter FULL state when reach
    **/
    public Integer getWaitingNotificationThreshold(){
       return waitingNotificationThreshold;
    }

    /**
      * Threshold for the waiting entries that will notify the queue to enter FULL state when reach
    **/
    public void setWaitingNotificationThreshold (Integer waitingNotificationThreshold){
       this.waitingNotificationThreshold = waitingNotificationThreshold;
    }

   /**
      * The max number of millisecond, the entry can be in execution mode, if it takes more                     than that, the queue is suspended
    **/
   public static final String MAX_ENTRY_EXECUTION_TIME_THRESHOLD = "maxEntryExecutionTimeThreshold";

   Long maxEntryExecutionTimeThreshold;

   /**
    * The max number of millisecond, the entry can be in execution mode, if it takes more                     than that, the queue is suspended
    **/
    public Long getMaxEntryExecutionTimeThreshold(){
       return maxEntryExecutionTimeThreshold;
    }

    /**
      * The max number of millisecond, the entry can be in execution mode, if it takes more                     than that, the queue is suspended
    **/
    public void setMaxEntryExecutionTimeThreshold (Long maxEntryExecutionTimeThreshold){
       this.maxEntryExecutionTimeThreshold = maxEntryExecutionTimeThreshold;
    }

   /**
      * Indicates that the queue will be processed according to the random use default                the queue processor, which is ordered by ID
    **/
   public static final String RANDOM_ACCESS_QUEUE = "randomAccessQueue";

   boolean randomAccessQueue = false;

   /**
    * Indicates that the queue will be processed according to the random use default                the queue processor, which is ordered by ID
    **/
    public boolean isRandomAccessQueue( ){
       return randomAccessQueue;
    }

    /**
      * Indicates that the queue will be processed according to the random use default                the queue processor, which is ordered by ID
    **/
    public void setRandomAccessQueue ( boolean randomAccessQueue){
       this.randomAccessQueue = randomAccessQueue;
    }

   /**
      * If this is set to true, the queue processor will stop and wait until current entry is processed,                 then stop the queue.
    **/
   public static final String STOP_WAIT_ENTRY_COMPLETION = "stopWaitEntryCompletion";

   boolean stopWaitEntryCompletion = false;

   /**
    * These stop flags have package-private accessors, so only wt.queue code can read or raise
    * them, yet they are still persisted with the rest of the queue.
    */
   boolean isStopWaitEntryCompletion( ){
       return stopWaitEntryCompletion;
    }

    void setStopWaitEntryCompletion ( boolean stopWaitEntryCompletion){
       this.stopWaitEntryCompletion = stopWaitEntryCompletion;
    }

   /**
      * If this is set to true, the queue processor will continue processing current entry until it's way                 through, but wont take on another entry, this is meant only to be set through the request dispatcher
      * for queue deletion.
    **/
   public static final String STOP_DELETE_REQUEST = "stopDeleteRequest";

   boolean stopDeleteRequest = false;

   boolean isStopDeleteRequest( ){
       return stopDeleteRequest;
    }

    void setStopDeleteRequest ( boolean stopDeleteRequest){
       this.stopDeleteRequest = stopDeleteRequest;
    }

   /**
      * If this is set to true, the queue processor will stop as soon as possible the execution of current                 task, this is meant only to be set through the request dispatcher
      * for queue deletion.
    **/
   public static final String STOP_INTERRUPT_WAIT_ENTRY_COMPLETION = "stopInterruptWaitEntryCompletion";

   boolean stopInterruptWaitEntryCompletion = false;

   boolean isStopInterruptWaitEntryCompletion( ){
       return stopInterruptWaitEntryCompletion;
    }

    void setStopInterruptWaitEntryCompletion ( boolean stopInterruptWaitEntryCompletion){
       this.stopInterruptWaitEntryCompletion = stopInterruptWaitEntryCompletion;
    }

   /**
      * This is the stored locking entry parent of this queue, it's used only if this queue is part of
      * a shared locked with other queues
    **/
   public static final String QUEUE_LOCK = "queueLock";

   /**
      * The reference of the QUEUE_LOCK parent of this queue, used as a back up                 reference when the qeue loads to a thread, but later on the referenced
      * gets deleted and the reference is reloaded, the reference should be set back to the queue so
      * that the queue loses the lock without getting an error.
    **/
   public static final String QUEUE_LOCK_REFERENCE = "queueLockReference";

   ObjectReference queueLockReference;

   /**
    * Tag written ahead of the stream form. Any change to the order, count or kind of values in
    * writeExternal(ObjectOutput) needs a new value here, plus a reader kept for the old value, or
    * stored blobs stop loading.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 6752097828800511136L;

   /**
    * This is the stored locking entry parent of this queue, it's used only if this queue is part of
    * a shared locked with other queues
    **/
    public QueueLock getQueueLock(){
       // Returns null when no lock reference is set; otherwise the object is taken from the
       // reference.
       return queueLockReference != null ? (QueueLock) queueLockReference.getObject() : null;
    }

    /**
      * This is the stored locking entry parent of this queue, it's used only if this queue is part of
      * a shared locked with other queues
    **/
    public void setQueueLock (QueueLock queueLock) throws WTPropertyVetoException, WTException{
      // A null lock clears the reference instead of wrapping null.
      setQueueLockReference(queueLock == null ? null : ObjectReference.newObjectReference(queueLock));
    }

    /**
      * This is the stored locking entry parent of this queue, it's used only if this queue is part of
      * a shared locked with other queues
    **/
    public void setQueueLockReference (ObjectReference queueLockReference) throws WTPropertyVetoException{
      // Validation runs before assignment, so a vetoed reference leaves the current one in place.
      queueLockReferenceValidate(queueLockReference);
       this.queueLockReference = queueLockReference;
    }

    void queueLockReferenceValidate (ObjectReference queueLockReference)
       throws WTPropertyVetoException {
      // Null references, and references whose referenced class is not yet known, pass. Any other
      // class must be QueueLock or a subclass. The veto event carries the current reference as
      // both old and new value because the field is never changed.
      if (queueLockReference != null && queueLockReference.getReferencedClass() != null && !wt.queue.QueueLock.class.isAssignableFrom(queueLockReference.getReferencedClass())) throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "queueLockReference"), "ObjectReference" }, new PropertyChangeEvent(this, "queueLockReference", this.queueLockReference, this.queueLockReference));
    }

   /**
    * Returns the conceptual classname for this object.
    **/
   public String getConceptualClassname ( ){
      return CLASSNAME;
    }

   /**
    * Returns the class info for this object.
    **/
   public ClassInfo getClassInfo ( ) throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
    }

   /**
    * Returns object's type for Workspaces display.
    **/
   public String getType ( ){
    // Falls back to the text after the last dot of the class name, "WtQueue", when introspection
    // fails, so this never throws.
    try {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException e) {
      return WTStringUtilities.tail(getConceptualClassname(),'.');
    }
    }

   public void writeExternal (ObjectOutput output)
       throws IOException {
      // The version goes first because readExternal reads it before anything else to pick a
      // reader.
      long version_uid = EXTERNALIZATION_VERSION_UID;
      output.writeLong (version_uid);
      // Item's state comes before this class's fields; readers call super.readExternal at the same
      // point.
      super.writeExternal (output);
      // Fields follow in alphabetical order. Booleans use writeBoolean and all others writeObject;
      // readVersion6752097828800511136L must use the same order and the same calls.
      output.writeBoolean (deleteWhenEmpty);
      output.writeBoolean (enabled);
      output.writeObject (exceptionRetries);
      output.writeObject (executionHost);
      output.writeObject (lastStateSet);
      output.writeObject (maxEntryExecutionTimeThreshold);
      output.writeObject (name);
      output.writeObject (queueLockReference);
      output.writeObject (queueState);
      output.writeBoolean (randomAccessQueue);
      output.writeBoolean (removeFailedEntires);
      output.writeBoolean (stopDeleteRequest);
      output.writeBoolean (stopInterruptWaitEntryCompletion);
      output.writeBoolean (stopWaitEntryCompletion);
      output.writeObject (suspendDuration);
      output.writeObject (suspendUntil);
      output.writeObject (totalEntries);
      output.writeObject (totalNotificationThreshold);
      output.writeObject (waitingEntries);
      output.writeObject (waitingNotificationThreshold);
    }

   /**
    * Lets a subclass write Item's state without going through this class's writeExternal.
    */
   protected void super_writeExternal_WtQueue (ObjectOutput output)
       throws IOException {
      super.writeExternal (output);
    }

   public void readExternal (ObjectInput input)
       throws IOException, ClassNotFoundException {
      long readVersion = input.readLong();
	 // Both flags are false, so the matching reader also reads Item's state itself.
	 readVersion((wt.queue.WtQueue)this, input,readVersion, false, false);
    }

   protected void super_readExternal_WtQueue (ObjectInput input)
       throws IOException, ClassNotFoundException {
      super.readExternal (input);
    }

   public void writeExternal (PersistentStoreIfc output)
       throws SQLException, DatastoreException {
      // Values are stored by column name, so order here does not affect reading, but column names
      // must match readExternal(PersistentRetrieveIfc).
      super.writeExternal (output);
      output.setBoolean (DELETE_WHEN_EMPTY,deleteWhenEmpty );
      output.setBoolean (ENABLED,enabled );
      output.setLongObject (EXCEPTION_RETRIES,exceptionRetries );
      output.setString (EXECUTION_HOST,executionHost );
      output.setString (LAST_STATE_SET,lastStateSet );
      output.setLongObject (MAX_ENTRY_EXECUTION_TIME_THRESHOLD,maxEntryExecutionTimeThreshold );
      output.setString (NAME,name );
      // The reference is handed to the store as an ObjectReference rather than a plain column
      // value; the reader uses the same class and flag.
      output.writeObject (QUEUE_LOCK_REFERENCE,queueLockReference,ObjectReference.class,true );
      output.setString (QUEUE_STATE,queueState );
      output.setBoolean (RANDOM_ACCESS_QUEUE,randomAccessQueue );
      output.setBoolean (REMOVE_FAILED_ENTIRES,removeFailedEntires );
      output.setBoolean (STOP_DELETE_REQUEST,stopDeleteRequest );
      output.setBoolean (STOP_INTERRUPT_WAIT_ENTRY_COMPLETION,stopInterruptWaitEntryCompletion );
      output.setBoolean (STOP_WAIT_ENTRY_COMPLETION,stopWaitEntryCompletion );
      output.setLongObject (SUSPEND_DURATION,suspendDuration );
      output.setLongObject (SUSPEND_UNTIL,suspendUntil );
      output.setIntObject (TOTAL_ENTRIES,totalEntries );
      output.setIntObject (TOTAL_NOTIFICATION_THRESHOLD,totalNotificationThreshold );
      output.setIntObject (WAITING_ENTRIES,waitingEntries );
      output.setIntObject (WAITING_NOTIFICATION_THRESHOLD,waitingNotificationThreshold );
    }

   public void readExternal (PersistentRetrieveIfc input)
       throws SQLException, DatastoreException {
      super.readExternal (input);
      // Every field is replaced from the row, so defaults set at construction do not survive a
      // load.
      deleteWhenEmpty = (boolean)input.getBoolean (DELETE_WHEN_EMPTY );
      enabled = (boolean)input.getBoolean (ENABLED );
      exceptionRetries = (Long)input.getLongObject (EXCEPTION_RETRIES );
      executionHost = (String)input.getString (EXECUTION_HOST );
      lastStateSet = (String)input.getString (LAST_STATE_SET );
      maxEntryExecutionTimeThreshold = (Long)input.getLongObject (MAX_ENTRY_EXECUTION_TIME_THRESHOLD );
      name = (String)input.getString (NAME );
      queueLockReference  = (ObjectReference) input.readObject (QUEUE_LOCK_REFERENCE,queueLockReference,ObjectReference.class,true );
      queueState = (String)input.getString (QUEUE_STATE );
      randomAccessQueue = (boolean)input.getBoolean (RANDOM_ACCESS_QUEUE );
      removeFailedEntires = (boolean)input.getBoolean (REMOVE_FAILED_ENTIRES );
      stopDeleteRequest = (boolean)input.getBoolean (STOP_DELETE_REQUEST );
      stopInterruptWaitEntryCompletion = (boolean)input.getBoolean (STOP_INTERRUPT_WAIT_ENTRY_COMPLETION );
      stopWaitEntryCompletion = (boolean)input.getBoolean (STOP_WAIT_ENTRY_COMPLETION );
      suspendDuration = (Long)input.getLongObject (SUSPEND_DURATION );
      suspendUntil = (Long)input.getLongObject (SUSPEND_UNTIL );
      totalEntries = (Integer)input.getIntObject (TOTAL_ENTRIES );
      totalNotificationThreshold = (Integer)input.getIntObject (TOTAL_NOTIFICATION_THRESHOLD );
      waitingEntries = (Integer)input.getIntObject (WAITING_ENTRIES );
      waitingNotificationThreshold = (Integer)input.getIntObject (WAITING_NOTIFICATION_THRESHOLD );
    }

	/**
	 * Reader for the current stream layout. When superFull is true, Item's state is taken as
	 * already read and is skipped.
	 */
	boolean readVersion6752097828800511136L(ObjectInput input,long readVersion, boolean superFull) throws IOException, ClassNotFoundException{
		if (!superFull) {
			super.readExternal (input);
		}
		deleteWhenEmpty = (boolean)input.readBoolean();
		enabled = (boolean)input.readBoolean();
		exceptionRetries = (Long)input.readObject();
		executionHost = (String)input.readObject();
		lastStateSet = (String)input.readObject();
		maxEntryExecutionTimeThreshold = (Long)input.readObject();
		name = (String)input.readObject();
 		// Two reads share this line; queueLockReference must be read before queueState to match
 		// the write order.
 		queueLockReference = (ObjectReference) input.readObject();		queueState = (String)input.readObject();
		randomAccessQueue = (boolean)input.readBoolean();
		removeFailedEntires = (boolean)input.readBoolean();
		stopDeleteRequest = (boolean)input.readBoolean();
		stopInterruptWaitEntryCompletion = (boolean)input.readBoolean();
		stopWaitEntryCompletion = (boolean)input.readBoolean();
		suspendDuration = (Long)input.readObject();
		suspendUntil = (Long)input.readObject();
		totalEntries = (Integer)input.readObject();
		totalNotificationThreshold = (Integer)input.readObject();
		waitingEntries = (Integer)input.readObject();
		waitingNotificationThreshold = (Integer)input.readObject();

		// Always true once every field is read; a short or reordered stream throws from the read
		// calls instead.
		return true;
	}

   protected boolean readVersion (wt.queue.WtQueue theWtQueue, ObjectInput input,long readVersion, boolean superFull, boolean readSuper)
       throws IOException, ClassNotFoundException {
      // The current version is read here. Two older stream versions are handed to readers on
      // WtQueue. Any other version goes to readOldVersion.
      if (readVersion == EXTERNALIZATION_VERSION_UID) {
		 // readSuper is passed on as that reader's superFull, deciding whether Item's state is
		 // read.
		 return readVersion6752097828800511136L(input,readVersion,readSuper);
      }
      else if (readVersion == 6098226469578592873L) {
		 return ((wt.queue.WtQueue)this).readVersion6098226469578592873L(input,readVersion,readSuper);
      }
      else if (readVersion == -3467512890522574741L) {
		 return ((wt.queue.WtQueue)this).readVersion_3467512890522574741L(input,readVersion,readSuper);
      }

	   // As defined here, readOldVersion always throws, so the lines below run only if a subclass
	   // overrides it and returns.
	   boolean res = readOldVersion (input, readVersion, superFull, readSuper);
	   // Only for input coming from the datastore: EvolvableHelper is asked to rewrite the blob
	   // that was read in an older layout.
	   if(input instanceof PDSObjectInput) {
		   EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	   }
	   return res;
    }

   /**
    * Lets a subclass reach Item's version reader directly, bypassing this class's dispatch.
    */
   protected boolean super_readVersion_WtQueue (_WtQueue theWtQueue, ObjectInput input,long readVersion, boolean superFull, boolean readSuper)
       throws IOException, ClassNotFoundException {
      return super.readVersion(theWtQueue, input, readVersion, superFull, readSuper);
    }

   boolean readOldVersion (ObjectInput input, long readVersion, boolean superFull, boolean readSuper)
       throws IOException, ClassNotFoundException {
	// Reports both the version found in the stream and the local one, so a mismatch can be traced.
	throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible: " +
                        "stream classdesc externalizationVersionUID=" + readVersion +
                        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
