/*
 * Holds the one stored field of a processing queue, its interval, and carries it through Java
 * object streams and datastore rows. An object stream starts with a version long. readExternal
 * reads that long, and readVersion either hands the current layout to ProcessingQueue or ends in
 * readOldVersion. In the datastore the interval is stored as a long under the INTERVAL column,
 * after the superclass columns.
 */
package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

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
 * Generated base of ProcessingQueue: the interval, in seconds, at which the queue looks for ready entries.
 */
public abstract class _ProcessingQueue extends WtQueue implements Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.queue.queueResource";
   /**
    * Names ProcessingQueue rather than this base, so getConceptualClassname, the introspection
    * lookup and the error messages all report the concrete class.
    */
   static final String CLASSNAME = ProcessingQueue.class.getName();

   /**
    * Column key shared by the datastore write and read below; both must use the same name or the
    * interval is lost.
    */
   public static final String INTERVAL = "interval";

   long interval;

   public long getInterval() {
      return interval;
   }

   public void setInterval(long interval) {
      this.interval = interval;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Prefers the introspected display name; if introspection fails, it falls back to the tail of
    * the class name cut at '.'.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Written first by writeExternal and compared in readVersion; a stream carrying any other value
    * does not take the current-layout path.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -1079448543413087890L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version must come before the superclass state, because readExternal reads exactly one
      // long before it hands off.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeLong(interval);
   }

   protected void super_writeExternal_ProcessingQueue(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // passThrough and superDone both start false: this is the outermost read, and the superclass
      // state is still unread.
      readVersion((ProcessingQueue) this, input, version, false, false);
   }

   protected void super_readExternal_ProcessingQueue(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.setLong(INTERVAL, interval);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      interval = input.getLong(INTERVAL);
   }

   protected boolean readVersion(ProcessingQueue thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      if (version == EXTERNALIZATION_VERSION_UID) {
         // Hands the current layout to the reader that ProcessingQueue defines for it, passing
         // superDone so that reader knows whether the superclass state was already read.
         return ((ProcessingQueue) this).readVersion_1079448543413087890L(input, version, superDone);
      }
      boolean success = readOldVersion(input, version, passThrough, superDone);
      // Only input read through the persistence layer marks the evolved blob for rewriting; a
      // plain object stream does not.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   protected boolean super_readVersion_ProcessingQueue(_ProcessingQueue thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      return super.readVersion(thisObject, input, version, passThrough, superDone);
   }

   boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      // An unknown version ends the read with InvalidClassException, naming both the stream's
      // version and the local one.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
