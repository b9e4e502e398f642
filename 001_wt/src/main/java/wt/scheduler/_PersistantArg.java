/*
 * The generated base of a schedule-method argument that holds a reference to a persistent object
 * and a class name. It saves this state in two ways: as an Externalizable stream that starts with
 * a version number, and as named columns of the persistence layer. On reading a stream, the
 * version chooses the reader. The current number goes to a method of the PersistantArg subclass,
 * and any other number goes to readOldVersion, which as shown throws InvalidClassException.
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
 * Generated base of PersistantArg: an argument kept as a reference to a persistent object.
 */
public abstract class _PersistantArg extends ScheduleMethodArg implements Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.scheduler.schedulerResource";
   static final String CLASSNAME = PersistantArg.class.getName();

   public static final String CLASS_NAME = "className";
   String className;

   public String getClassName() {
      return className;
   }

   public void setClassName(String className) {
      this.className = className;
   }

   public static final String ARG_REF = "argRef";
   ObjectReference argRef;

   public ObjectReference getArgRef() {
      return argRef;
   }

   public void setArgRef(ObjectReference argRef) {
      this.argRef = argRef;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         // If introspection fails, the text after the last dot of the class name is used, so
         // wt.scheduler.PersistantArg gives PersistantArg.
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   public static final long EXTERNALIZATION_VERSION_UID = 1330831374138275313L;

   /**
    * The version comes first, then the superclass state, then the fields in name order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version is written first because readExternal reads it before anything else to choose
      // a reader; the order of argRef then className must match the reader of this version.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(argRef);
      output.writeObject(className);
   }

   protected void super_writeExternal_PersistantArg(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The cast means only a PersistantArg instance can be read this way.
      readVersion((PersistantArg) this, input, version, false, false);
   }

   protected void super_readExternal_PersistantArg(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      // The column names CLASS_NAME and ARG_REF must match the names read back in the readExternal
      // that takes a PersistentRetrieveIfc.
      output.setString(CLASS_NAME, className);
      output.writeObject(ARG_REF, argRef, ObjectReference.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      className = input.getString(CLASS_NAME);
      argRef = (ObjectReference) input.readObject(ARG_REF, argRef, ObjectReference.class, true);
   }

   protected boolean readVersion(PersistantArg thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      if (version == EXTERNALIZATION_VERSION_UID) {
         // For the current version, reading goes to PersistantArg, which must read the fields in
         // the order that writeExternal wrote them.
         return ((PersistantArg) this).readVersion1330831374138275313L(input, version, superDone);
      }
      boolean success = readOldVersion(input, version, passThrough, superDone);
      // When an old version has been read from datastore input, this asks for the stored blob to
      // be written again in the current form.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      // Any version other than the current one fails here, and the message gives both numbers, for
      // example the stream's 1 against the local 1330831374138275313.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
