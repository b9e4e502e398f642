/*
 * Records one run of a schedule item: a reference to that item, a status object, and the
 * submission, start and completion timestamps, each with a plain getter and setter. The same
 * fields go to Java object streams and to the persistence store. In a stream they follow a version
 * number and the inherited state, in alphabetical field order. In the store they are written under
 * the key constants in declaration order. readExternal reads the version first, then readVersion
 * passes a matching stream to the reader of the current layout and rejects any other.
 */
package wt.scheduler;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Generated base of ScheduleHistory: one run of a schedule item, its status and times.
 */
public abstract class _ScheduleHistory extends wt.fc.WTObject implements Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.scheduler.schedulerResource";
   static final String CLASSNAME = ScheduleHistory.class.getName();

   public static final String THE_SCHEDULE_ITEM_REFERENCE = "theScheduleItemReference";
   /**
    * Points at the schedule item this run belongs to, held as a reference object rather than as
    * the item itself.
    */
   ObjectReference theScheduleItemReference;

   public ObjectReference getTheScheduleItemReference() {
      return theScheduleItemReference;
   }

   public void setTheScheduleItemReference(ObjectReference theScheduleItemReference) {
      this.theScheduleItemReference = theScheduleItemReference;
   }

   public static final String INSTANCE_STATUS = "instanceStatus";
   SchedStatusInfo instanceStatus;

   public SchedStatusInfo getInstanceStatus() {
      return instanceStatus;
   }

   public void setInstanceStatus(SchedStatusInfo instanceStatus) {
      this.instanceStatus = instanceStatus;
   }

   public static final String SUBMISSION_TIME = "submissionTime";
   /**
    * The three timestamps have setters that store whatever they are given, null included.
    */
   Timestamp submissionTime;

   public Timestamp getSubmissionTime() {
      return submissionTime;
   }

   public void setSubmissionTime(Timestamp submissionTime) {
      this.submissionTime = submissionTime;
   }

   public static final String EXECUTION_START_TIME = "executionStartTime";
   Timestamp executionStartTime;

   public Timestamp getExecutionStartTime() {
      return executionStartTime;
   }

   public void setExecutionStartTime(Timestamp executionStartTime) {
      this.executionStartTime = executionStartTime;
   }

   public static final String COMPLETION_TIME = "completionTime";
   Timestamp completionTime;

   public Timestamp getCompletionTime() {
      return completionTime;
   }

   public void setCompletionTime(Timestamp completionTime) {
      this.completionTime = completionTime;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name; if introspection throws, it falls back to a name cut from
    * the conceptual class name rather than failing.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Compared against the long read at the very start of a stream; it is the only value
    * readVersion accepts.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -2697013806614474311L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      // Fields are written in name order, not declaration order: completionTime first,
      // theScheduleItemReference last. readVersion_2697013806614474311 reads in exactly this
      // order, so adding a field means changing both places together.
      output.writeObject(completionTime);
      output.writeObject(executionStartTime);
      output.writeObject(instanceStatus);
      output.writeObject(submissionTime);
      output.writeObject(theScheduleItemReference);
   }

   /**
    * Writes only the WTObject state, for subclasses that lay out their own fields after it.
    */
   protected void super_writeExternal_ScheduleHistory(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The cast requires the instance to be a ScheduleHistory. readVersion's result is ignored,
      // so failure shows up only as an exception.
      readVersion((ScheduleHistory) this, input, version, false, false);
   }

   protected void super_readExternal_ScheduleHistory(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      // The two object fields go through writeObject with their declared class and the timestamps
      // through setTimestamp. readExternal(PersistentRetrieveIfc) reads them back under the same
      // keys in the same order.
      output.writeObject(THE_SCHEDULE_ITEM_REFERENCE, theScheduleItemReference, ObjectReference.class, true);
      output.writeObject(INSTANCE_STATUS, instanceStatus, SchedStatusInfo.class, true);
      output.setTimestamp(SUBMISSION_TIME, submissionTime);
      output.setTimestamp(EXECUTION_START_TIME, executionStartTime);
      output.setTimestamp(COMPLETION_TIME, completionTime);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      // The current field value is passed in along with the key and class, for both object fields.
      theScheduleItemReference = (ObjectReference) input.readObject(THE_SCHEDULE_ITEM_REFERENCE, theScheduleItemReference, ObjectReference.class, true);
      instanceStatus = (SchedStatusInfo) input.readObject(INSTANCE_STATUS, instanceStatus, SchedStatusInfo.class, true);
      submissionTime = input.getTimestamp(SUBMISSION_TIME);
      executionStartTime = input.getTimestamp(EXECUTION_START_TIME);
      completionTime = input.getTimestamp(COMPLETION_TIME);
   }

   /**
    * Reads the current layout; when superDone is set the superclass state was already read.
    */
   boolean readVersion_2697013806614474311(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
      // superDone lets a caller that has already consumed the WTObject state skip it; readExternal
      // passes false, so on that path the superclass state is read here.
      if (!superDone) {
         super.readExternal(input);
      }
      // Each cast must match the type written at the same position; a mismatch throws
      // ClassCastException.
      completionTime = (Timestamp) input.readObject();
      executionStartTime = (Timestamp) input.readObject();
      instanceStatus = (SchedStatusInfo) input.readObject();
      submissionTime = (Timestamp) input.readObject();
      theScheduleItemReference = (ObjectReference) input.readObject();
      return true;
   }

   protected boolean readVersion(ScheduleHistory thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion_2697013806614474311(input, version, superDone);
      }
      // Reached for any version other than the current one; readOldVersion throws
      // InvalidClassException with both numbers in its message.
      boolean success = readOldVersion(input, version, passThrough, superDone);
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
