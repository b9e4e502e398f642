/*
 * Holds an object's administrative lock type and the time the lock was set. The lock is written in
 * two forms, as a Java stream and as columns, and in both the type comes first, stored as its
 * string value. On read, that string is turned back into an AdministrativeLockType, and a null
 * type stays null.
 */
package wt.fc.adminlock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;

/**
 * The administrative lock held by an object: its type and when it was set. Stored inline in the
 * object's row; the type is stored as its internal value.
 */
public class AdministrativeLock implements ObjectMappable, Externalizable {

   static final long serialVersionUID = 1;

   public static final String LOCK_TYPE = "lockType";
   public static final String DATE = "date";

   private AdministrativeLockType lockType;
   private Timestamp date;

   public AdministrativeLockType getLockType() {
      return lockType;
   }

   public void setLockType(AdministrativeLockType lockType) {
      this.lockType = lockType;
   }

   public Timestamp getDate() {
      return date;
   }

   public void setDate(Timestamp date) {
      this.date = date;
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The type is written as its string value, not as an object. readExternal converts it back,
      // and that conversion is the only step that can fail.
      output.writeObject(lockType == null ? null : lockType.toString());
      output.writeObject(date);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      String type = (String) input.readObject();
      try {
         // A null type gives a null lock type, with no lookup.
         lockType = type == null ? null : AdministrativeLockType.toAdministrativeLockType(type);
      }
      catch (WTInvalidParameterException e) {
         // A stored type that toAdministrativeLockType does not accept is rethrown as an
         // IOException. The date is then never read.
         throw new IOException(e);
      }
      date = (Timestamp) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      // The type column holds the same string form as the stream, so both forms read back through
      // toAdministrativeLockType.
      output.setString(LOCK_TYPE, lockType == null ? null : lockType.toString());
      output.setTimestamp(DATE, date);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      String type = input.getString(LOCK_TYPE);
      try {
         lockType = type == null ? null : AdministrativeLockType.toAdministrativeLockType(type);
      }
      catch (WTInvalidParameterException e) {
         // An unknown stored type is wrapped in a DatastoreException, so the row read fails rather
         // than leaving the lock type null.
         throw new DatastoreException(e);
      }
      date = input.getTimestamp(DATE);
   }
}
