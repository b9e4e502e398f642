/*
 * Holds the state every schedule method argument shares: a reference to the owning schedule item
 * and an int sequence number giving the argument's position. Both fields go through Java object
 * streams, after a version number and the inherited state, in alphabetical order. They also go
 * through the persistence store under their key constants. _PrimitiveArg builds on
 * ScheduleMethodArg and writes its argVal after this state.
 */
package wt.scheduler;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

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
 * Generated base of ScheduleMethodArg: an argument of the method of a schedule item, by its position.
 */
public abstract class _ScheduleMethodArg extends wt.fc.WTObject implements Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.scheduler.schedulerResource";
   static final String CLASSNAME = ScheduleMethodArg.class.getName();

   public static final String THE_SCHEDULE_ITEM_REFERENCE = "theScheduleItemReference";
   ObjectReference theScheduleItemReference;

   public ObjectReference getTheScheduleItemReference() {
      return theScheduleItemReference;
   }

   public void setTheScheduleItemReference(ObjectReference theScheduleItemReference) {
      this.theScheduleItemReference = theScheduleItemReference;
   }

   public static final String SEQUENCE_NUMBER = "sequenceNumber";
   /**
    * Not checked for range or duplicates, so two arguments of the same item may hold the same
    * number.
    */
   int sequenceNumber;

   public int getSequenceNumber() {
      return sequenceNumber;
   }

   public void setSequenceNumber(int sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Returns the introspected display name, or on an introspection failure a name cut from the
    * conceptual class name.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Only a stream whose leading long equals this value is read; any other is rejected through
    * readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 5582950409012389102L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      // sequenceNumber comes before theScheduleItemReference, by name.
      // readVersion5582950409012389102L reads in this order, with readInt and then readObject.
      output.writeInt(sequenceNumber);
      output.writeObject(theScheduleItemReference);
   }

   /**
    * Called from a subclass to write only the WTObject state, without this level's version number
    * or fields.
    */
   protected void super_writeExternal_ScheduleMethodArg(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The cast requires a ScheduleMethodArg instance. The boolean from readVersion is ignored,
      // so a rejected stream surfaces only as an exception.
      readVersion((ScheduleMethodArg) this, input, version, false, false);
   }

   protected void super_readExternal_ScheduleMethodArg(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      // The reference goes through writeObject with its class and the number through setInt; the
      // store reader takes them back in the same order.
      output.writeObject(THE_SCHEDULE_ITEM_REFERENCE, theScheduleItemReference, ObjectReference.class, true);
      output.setInt(SEQUENCE_NUMBER, sequenceNumber);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      theScheduleItemReference = (ObjectReference) input.readObject(THE_SCHEDULE_ITEM_REFERENCE, theScheduleItemReference, ObjectReference.class, true);
      sequenceNumber = input.getInt(SEQUENCE_NUMBER);
   }

   /**
    * Reads the current layout; when superDone is set the superclass state was already read.
    */
   boolean readVersion5582950409012389102L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
      // Skipped when superDone is set; readExternal passes false, so on that path the WTObject
      // state is read here.
      if (!superDone) {
         super.readExternal(input);
      }
      sequenceNumber = input.readInt();
      // The cast must match the stored object; anything that is not an ObjectReference throws
      // ClassCastException.
      theScheduleItemReference = (ObjectReference) input.readObject();
      return true;
   }

   protected boolean readVersion(ScheduleMethodArg thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion5582950409012389102L(input, version, superDone);
      }
      // Every other version comes here, and readOldVersion throws InvalidClassException.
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
