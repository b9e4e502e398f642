package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * Holds the identifying attributes of an Identified object. A subclass copies them from the
 * object when initialized, and back onto the object in setToObject when the identity changes.
 */
public abstract class IdentificationObject implements ObjectMappable, Externalizable {

   static final long serialVersionUID = 1;
   static final String CLASSNAME = IdentificationObject.class.getName();

   /**
    * writeExternal writes this value, and readVersion rejects any other value.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 3215419286571163463L;

   protected void initialize() throws WTException {
   }

   protected void initialize(Identified obj) throws WTException {
   }

   /** The string that identifies the object. */
   public abstract String getIdentity();

   /** Copies the identifying attributes held here onto the object. */
   protected abstract void setToObject(Identified obj) throws WTException;

   /**
    * Checks that the identity may be given to the object before it is set; here, that there is
    * an object. Subclasses add their own checks.
    */
   public void checkIdentity(Identified obj) throws WTException {
      if (obj == null) {
         // The message calls getIdentity, so the identity must be computable even when no object
         // is given.
         throw new WTException("No object to give the identity " + getIdentity() + " to");
      }
   }

   /** The name of the class of the key under which the identity is kept unique. */
   protected String getKeyClassName() {
      // By default the key class is the runtime class, so an identity is unique only among
      // identification objects of the same subclass.
      return getClass().getName();
   }

   public String toString() {
      return getIdentity();
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The base streams only the version; it has no fields of its own.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      readVersion(this, input, version, false, false);
   }

   protected boolean readVersion(IdentificationObject thisObject, ObjectInput input, long version, boolean superRead, boolean inPlace)
         throws IOException, ClassNotFoundException {
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      // Returns true on a matching version without reading anything, because the base has no
      // state.
      return true;
   }

   /**
    * The base stores nothing in the datastore row and reads nothing from it.
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
   }
}
