/*
 * Holds the stored state of a queue entry (its queue reference, target class and method, owner,
 * status, entry number, failure count, start and end times) as plain fields with accessors, and
 * moves that state through two channels. The ObjectOutput/ObjectInput pair writes a version number
 * first and, on read, dispatches on it through readVersion: a matching number goes to a reader on
 * WtQueueEntry, any other to readOldVersion. The PersistentStoreIfc/PersistentRetrieveIfc pair
 * writes and reads named columns, each after the superclass's own state.
 */
package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Generated base of WtQueueEntry: the queue an entry belongs to, the method it runs, its owner, status, number and execution times.
 */
public abstract class _WtQueueEntry extends Item implements Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.queue.queueResource";
   /**
    * Holds the subclass name, so getConceptualClassname and the class info lookup report
    * WtQueueEntry even when called through this abstract base.
    */
   static final String CLASSNAME = WtQueueEntry.class.getName();

   /**
    * These names are the column keys used by the persistent store write and read below; changing
    * one changes the key on both sides.
    */
   public static final String QUEUE_REF = "queueRef";
   public static final String TARGET_METHOD = "targetMethod";
   public static final String TARGET_CLASS = "targetClass";
   public static final String START_EXEC = "startExec";
   public static final String END_EXEC = "endExec";
   public static final String ENTRY_OWNER = "entryOwner";
   public static final String STATUS_INFO = "statusInfo";
   public static final String ENTRY_NUMBER = "entryNumber";
   public static final String FAILURE_COUNT = "failureCount";

   ObjectReference queueRef;

   public ObjectReference getQueueRef() {
      return queueRef;
   }

   public void setQueueRef(ObjectReference queueRef) {
      this.queueRef = queueRef;
   }

   String targetMethod;

   public String getTargetMethod() {
      return targetMethod;
   }

   public void setTargetMethod(String targetMethod) {
      this.targetMethod = targetMethod;
   }

   String targetClass;

   public String getTargetClass() {
      return targetClass;
   }

   public void setTargetClass(String targetClass) {
      this.targetClass = targetClass;
   }

   Timestamp startExec;

   public Timestamp getStartExec() {
      return startExec;
   }

   public void setStartExec(Timestamp startExec) {
      this.startExec = startExec;
   }

   Timestamp endExec;

   public Timestamp getEndExec() {
      return endExec;
   }

   public void setEndExec(Timestamp endExec) {
      this.endExec = endExec;
   }

   WTPrincipalReference entryOwner;

   public WTPrincipalReference getEntryOwner() {
      return entryOwner;
   }

   public void setEntryOwner(WTPrincipalReference entryOwner) {
      this.entryOwner = entryOwner;
   }

   StatusInfo statusInfo;

   public StatusInfo getStatusInfo() {
      return statusInfo;
   }

   public void setStatusInfo(StatusInfo statusInfo) {
      this.statusInfo = statusInfo;
   }

   Long entryNumber;

   public Long getEntryNumber() {
      return entryNumber;
   }

   public void setEntryNumber(Long entryNumber) {
      this.entryNumber = entryNumber;
   }

   Long failureCount;

   public Long getFailureCount() {
      return failureCount;
   }

   public void setFailureCount(Long failureCount) {
      this.failureCount = failureCount;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name; if that lookup throws, it falls back to
    * WTStringUtilities.tail of the class name at '.', so a type is still returned.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Written as the first long of every stream by writeExternal and compared by readVersion; a
    * stream carrying any other number is handed to readOldVersion instead.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -6719972175812851039L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      // Superclass state sits between the version and the fields, and the fields follow in name
      // order; the reader for this version must consume them in the same sequence.
      super.writeExternal(output);
      output.writeObject(endExec);
      output.writeObject(entryNumber);
      output.writeObject(entryOwner);
      output.writeObject(failureCount);
      output.writeObject(queueRef);
      output.writeObject(startExec);
      output.writeObject(statusInfo);
      output.writeObject(targetClass);
      output.writeObject(targetMethod);
   }

   /**
    * Lets a subclass write only Item's state through this class, without the fields written here.
    */
   protected void super_writeExternal_WtQueueEntry(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The version is consumed before dispatch, so readVersion starts reading at the superclass
      // state; passThrough and superDone both start false.
      readVersion((WtQueueEntry) this, input, version, false, false);
   }

   protected void super_readExternal_WtQueueEntry(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      // The superclass columns go first, then each field under its name constant;
      // readExternal(PersistentRetrieveIfc) reads them back in the same order.
      super.writeExternal(output);
      output.writeObject(QUEUE_REF, queueRef, ObjectReference.class, true);
      output.setString(TARGET_METHOD, targetMethod);
      output.setString(TARGET_CLASS, targetClass);
      output.setTimestamp(START_EXEC, startExec);
      output.setTimestamp(END_EXEC, endExec);
      output.writeObject(ENTRY_OWNER, entryOwner, WTPrincipalReference.class, true);
      output.writeObject(STATUS_INFO, statusInfo, StatusInfo.class, true);
      output.setLongObject(ENTRY_NUMBER, entryNumber);
      output.setLongObject(FAILURE_COUNT, failureCount);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      queueRef = (ObjectReference) input.readObject(QUEUE_REF, queueRef, ObjectReference.class, true);
      targetMethod = input.getString(TARGET_METHOD);
      targetClass = input.getString(TARGET_CLASS);
      startExec = input.getTimestamp(START_EXEC);
      endExec = input.getTimestamp(END_EXEC);
      entryOwner = (WTPrincipalReference) input.readObject(ENTRY_OWNER, entryOwner, WTPrincipalReference.class, true);
      statusInfo = (StatusInfo) input.readObject(STATUS_INFO, statusInfo, StatusInfo.class, true);
      entryNumber = input.getLongObject(ENTRY_NUMBER);
      failureCount = input.getLongObject(FAILURE_COUNT);
   }

   protected boolean readVersion(WtQueueEntry thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      if (version == EXTERNALIZATION_VERSION_UID) {
         // A matching version is read by the subclass's own reader, which receives superDone
         // unchanged.
         return ((WtQueueEntry) this).readVersion_6719972175812851039L(input, version, superDone);
      }
      // Here readOldVersion always throws, so the lines after it are reached only when a
      // same-package subclass overrides it to return.
      boolean success = readOldVersion(input, version, passThrough, superDone);
      // The rewrite request is made only for a PDSObjectInput, and only after an older version was
      // read without error.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   /**
    * Gives subclasses a route to Item's readVersion, passing every argument through unchanged.
    */
   protected boolean super_readVersion_WtQueueEntry(_WtQueueEntry thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      return super.readVersion(thisObject, input, version, passThrough, superDone);
   }

   boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      // The message carries both numbers: a stream stamped 5 reports "stream classdesc
      // externalizationVersionUID=5" beside the local -6719972175812851039.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
