/*
 * Holds a Lockable object's lock (locker, time and note) and writes it two ways: Java
 * externalization for transfer, and the persistent store interface for the object's row. isSeized
 * reports locked exactly when a locker is set, so clearing a lock means nulling the locker.
 */
package wt.locks;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectMappable;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The lock of a Lockable object: who holds it, since when, and why. Stored inline in the
 * object's row; an object is locked while a locker is set.
 */
public class Lock implements ObjectMappable, Externalizable {

   static final long serialVersionUID = 1;

   /**
    * Column names, used as keys on both the write and the read side of the store.
    */
   public static final String LOCKER = "locker";
   public static final String DATE = "date";
   public static final String NOTE = "note";

   private WTPrincipalReference locker;
   private Timestamp date;
   private String note;

   public boolean isSeized() {
      return locker != null;
   }

   public WTPrincipalReference getLocker() {
      return locker;
   }

   public void setLocker(WTPrincipalReference locker) {
      this.locker = locker;
   }

   public Timestamp getDate() {
      return date;
   }

   public void setDate(Timestamp date) {
      this.date = date;
   }

   public String getNote() {
      return note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   /**
    * The three fields are written and read in the same order, and readExternal depends on that, so
    * a change to one order must be matched in the other.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeObject(locker);
      output.writeObject(date);
      output.writeObject(note);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      locker = (WTPrincipalReference) input.readObject();
      date = (Timestamp) input.readObject();
      note = (String) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      output.writeObject(LOCKER, locker, WTPrincipalReference.class, true);
      output.setTimestamp(DATE, date);
      output.setString(NOTE, note);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      locker = (WTPrincipalReference) input.readObject(LOCKER, locker, WTPrincipalReference.class, true);
      // Empty columns read back as a reference with no object: the object is not locked.
      if (locker != null && (locker.getObjectId() == null || !locker.getObjectId().isAssigned()))
         locker = null;
      // Date and note are read back as stored, so an unlocked row may still carry them; only the
      // locker decides isSeized.
      date = input.getTimestamp(DATE);
      note = input.getString(NOTE);
   }
}
