/*
 * Holds the stored value of a schedule method argument and carries it, after the inherited state,
 * through two channels. In Java object streams a leading version number picks the reader. In the
 * persistence store argVal is set and got under the key in ARG_VAL. Stream writing and reading
 * must keep the same order: version first, then superclass state, then argVal.
 */
package wt.scheduler;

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
import wt.queue.MethodArgument;
import wt.util.WTStringUtilities;

/**
 * Generated base of PrimitiveArg: an argument kept by value.
 */
public abstract class _PrimitiveArg extends ScheduleMethodArg implements Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.scheduler.schedulerResource";
   /**
    * Always the PrimitiveArg class name, even for subclass instances, because it is a static
    * constant; it is used for the introspection lookup and in the incompatibility error.
    */
   static final String CLASSNAME = PrimitiveArg.class.getName();

   public static final String ARG_VAL = "argVal";
   MethodArgument argVal;

   public MethodArgument getArgVal() {
      return argVal;
   }

   public void setArgVal(MethodArgument argVal) {
      this.argVal = argVal;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Returns the display name from introspection; if the lookup throws, it falls back to a name
    * cut from the conceptual class name at '.' instead of failing.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Written ahead of all other stream data; readVersion accepts only an identical value, and any
    * other goes to readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -6310431196233805947L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      // Written as an object, so a null argVal is written as a null reference and reads back as
      // null.
      output.writeObject(argVal);
   }

   /**
    * Lets a subclass write only the inherited state, without argVal.
    */
   protected void super_writeExternal_PrimitiveArg(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The cast fails with ClassCastException if the instance is not a PrimitiveArg. The boolean
      // result is dropped, so a bad version reaches the caller only as an exception.
      readVersion((PrimitiveArg) this, input, version, false, false);
   }

   protected void super_readExternal_PrimitiveArg(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.setObject(ARG_VAL, argVal);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      argVal = (MethodArgument) input.getObject(ARG_VAL);
   }

   /**
    * Reads the current layout; when superDone is set the superclass state was already read.
    */
   boolean readVersion_6310431196233805947(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         super.readExternal(input);
      }
      // Must follow the superclass state exactly as writeExternal wrote it, or every later read is
      // misaligned.
      argVal = (MethodArgument) input.readObject();
      return true;
   }

   protected boolean readVersion(PrimitiveArg thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion_6310431196233805947(input, version, superDone);
      }
      // For any unmatched version, readOldVersion throws InvalidClassException naming both
      // numbers, so the stream is rejected.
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
