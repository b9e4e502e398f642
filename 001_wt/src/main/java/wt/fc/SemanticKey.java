/*
 * Stores the key of a uniquely identified object, together with a reference to that object. It is
 * written in two forms: as a Java stream through ObjectOutput, and as columns through
 * PersistentStoreIfc. In each form, WTObject's state comes first, then the key, then the
 * reference. Reading must follow the same order.
 */
package wt.fc;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The stored key of a uniquely identified object (its number, say), kept in a table of its own so
 * that the datastore holds each key once; it references the object it identifies.
 */
@GenAsPersistable(superClass = WTObject.class,
        properties = { @GeneratedProperty(name = "key", type = String.class) },
        foreignKeys = { @GeneratedForeignKey(myRoleIsRoleA = false,
                foreignKeyRole = @ForeignKeyRole(name = "theUniquelyIdentified", type = UniquelyIdentified.class),
                myRole = @MyRole(name = "semanticKey")) })
public abstract class SemanticKey extends WTObject {

   static final long serialVersionUID = 1;

   // Written ahead of this class's fields in the stream form and checked in readVersion. It is
   // separate from WTObject's own version number, which super.writeExternal writes after it.
   public static final long EXTERNALIZATION_VERSION_UID = 1L;

   public static final String KEY = "key";
   public static final String THE_UNIQUELY_IDENTIFIED_REFERENCE = "theUniquelyIdentifiedReference";

   private String key;
   private ObjectReference theUniquelyIdentifiedReference;

   protected void initialize(String key) throws WTException {
      this.key = key;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) throws WTPropertyVetoException {
      this.key = key;
   }

   public UniquelyIdentified getTheUniquelyIdentified() {
      // With no reference set this gives null. Otherwise it returns whatever object the reference
      // yields, cast to UniquelyIdentified.
      return theUniquelyIdentifiedReference == null ? null : (UniquelyIdentified) theUniquelyIdentifiedReference.getObject();
   }

   public ObjectReference getTheUniquelyIdentifiedReference() {
      return theUniquelyIdentifiedReference;
   }

   public void setTheUniquelyIdentified(UniquelyIdentified object) throws WTPropertyVetoException, WTException {
      // A null object clears the reference instead of wrapping null.
      setTheUniquelyIdentifiedReference(object == null ? null : ObjectReference.newObjectReference(object));
   }

   public void setTheUniquelyIdentifiedReference(ObjectReference reference) throws WTPropertyVetoException {
      this.theUniquelyIdentifiedReference = reference;
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The resulting stream order is: this class's version, then WTObject's version and
      // PersistInfo, then the key, then the reference. readExternal reads them back in exactly
      // that sequence.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(key);
      output.writeObject(theUniquelyIdentifiedReference);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      // This passes superRead as false, so readVersion also reads WTObject's part of the stream.
      readVersion(this, input, input.readLong(), false, false);
   }

   /**
    * @param superRead true if the state of the superclasses was read already
    */
   protected boolean readVersion(SemanticKey thisObject, ObjectInput input, long version, boolean stopAtMyLevel, boolean superRead)
         throws IOException, ClassNotFoundException {
      // A version different from EXTERNALIZATION_VERSION_UID is rejected before any field is read,
      // so the object is never left half filled.
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(SemanticKey.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      // When the caller has already read the superclass state, this step is skipped. Skipping it
      // otherwise would leave WTObject's version and PersistInfo unread, and the key would then be
      // read from the wrong place.
      if (!superRead)
         super.readExternal(input);
      key = (String) input.readObject();
      theUniquelyIdentifiedReference = (ObjectReference) input.readObject();
      return true;
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      // The column form carries no version number. WTObject's columns are written first, and
      // readExternal below reads them in the same order.
      super.writeExternal(output);
      output.setString(KEY, key);
      // The reference is stored as an inline ObjectReference under
      // THE_UNIQUELY_IDENTIFIED_REFERENCE. The read side must use the same name, class and flag.
      output.writeObject(THE_UNIQUELY_IDENTIFIED_REFERENCE, theUniquelyIdentifiedReference, ObjectReference.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      key = input.getString(KEY);
      theUniquelyIdentifiedReference = (ObjectReference) input.readObject(THE_UNIQUELY_IDENTIFIED_REFERENCE, theUniquelyIdentifiedReference, ObjectReference.class, true);
   }
}
