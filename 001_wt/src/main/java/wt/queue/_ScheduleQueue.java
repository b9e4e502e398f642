/*
 * Holds the one stored field of a schedule queue, its next process time, and carries it through
 * Java object streams and datastore rows. An object stream starts with a version long.
 * readExternal reads that long, and readVersion either reads the current layout here or fails
 * through readOldVersion. In the datastore the timestamp is stored under the NEXT_PROCESS_TIME
 * column, after the superclass columns. WtQueue supplies the superclass part of both paths.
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
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Generated base of ScheduleQueue: the time at which the queue next runs its due entries.
 */
public abstract class _ScheduleQueue extends WtQueue implements Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.queue.queueResource";
   /**
    * Names ScheduleQueue rather than this base, so introspection, getType and the error messages
    * refer to the concrete class.
    */
   static final String CLASSNAME = ScheduleQueue.class.getName();

   /**
    * Column key shared by the datastore write and read below; the two must match.
    */
   public static final String NEXT_PROCESS_TIME = "nextProcessTime";

   /**
    * Can be null: writeObject and readObject carry a null reference through the object stream
    * unchanged.
    */
   Timestamp nextProcessTime;

   public Timestamp getNextProcessTime() {
      return nextProcessTime;
   }

   public void setNextProcessTime(Timestamp nextProcessTime) {
      this.nextProcessTime = nextProcessTime;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name, or, if introspection fails, the tail of the class name
    * cut at '.'.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Written first by writeExternal and checked in readVersion; only this value is read by the
    * current-layout method.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -7711177415529140536L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      // Order is version, then superclass state, then nextProcessTime; the reader consumes them in
      // the same order.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(nextProcessTime);
   }

   protected void super_writeExternal_ScheduleQueue(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Both flags start false because this is the outermost read and the superclass state has not
      // been consumed yet.
      readVersion((ScheduleQueue) this, input, version, false, false);
   }

   protected void super_readExternal_ScheduleQueue(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.setTimestamp(NEXT_PROCESS_TIME, nextProcessTime);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      nextProcessTime = input.getTimestamp(NEXT_PROCESS_TIME);
   }

   /**
    * Reads the current layout; when superDone is set the superclass state was already read.
    */
   boolean readVersion_7711177415529140536L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
      // A caller that already read WtQueue's state passes superDone as true to skip it; from
      // readExternal it is false, so the superclass part is read here.
      if (!superDone) {
         super.readExternal(input);
      }
      // Must follow the superclass state to match the write order; the cast throws
      // ClassCastException if the stream holds another type.
      nextProcessTime = (Timestamp) input.readObject();
      return true;
   }

   protected boolean readVersion(ScheduleQueue thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      if (version == EXTERNALIZATION_VERSION_UID) {
         // The current layout is read directly by this class's own method.
         return readVersion_7711177415529140536L(input, version, superDone);
      }
      boolean success = readOldVersion(input, version, passThrough, superDone);
      // When input came from the persistence layer, the evolved blob is marked to be rewritten.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   protected boolean super_readVersion_ScheduleQueue(_ScheduleQueue thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      return super.readVersion(thisObject, input, version, passThrough, superDone);
   }

   boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      // Any version other than the current one ends here with InvalidClassException, naming both
      // the stream's version and the local one.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
