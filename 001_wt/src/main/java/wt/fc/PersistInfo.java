/*
 * Holds the persistence state of one object: its identifier, its create, modify and update stamps,
 * an update count and a delete mark. It also holds two flags: persisted, which says the object is
 * in the datastore, and verified, which is kept only in memory. The state is saved in two ways.
 * Stream externalization writes every field except verified, persisted included. The datastore
 * path writes the columns but not persisted, and reading a row back sets persisted to true. The
 * write and read methods of each pair must keep the same field order and the same names.
 */
package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * The persistence state of a Persistable: its object identifier, its create, modify and update
 * stamps, its update count and its delete mark.
 */
public class PersistInfo implements ObjectMappable, Externalizable {

   static final long serialVersionUID = 1;

   public static final String OBJECT_IDENTIFIER = "theObjectIdentifier";
   public static final String CREATE_STAMP = "createStamp";
   public static final String MODIFY_STAMP = "modifyStamp";
   public static final String UPDATE_STAMP = "updateStamp";
   public static final String UPDATE_COUNT = "updateCount";
   public static final String MARK_FOR_DELETE = "markForDelete";

   private ObjectIdentifier theObjectIdentifier;
   private Timestamp createStamp;
   private Timestamp modifyStamp;
   private Timestamp updateStamp;
   private int updateCount;
   private long markForDelete;
   private boolean persisted;
   /**
    * Transient and written by neither writeExternal, so a copy read from a stream or a row starts
    * with false.
    */
   private transient boolean verified;

   public PersistInfo() {
   }

   /**
    * A PersistInfo for an object stored under the given identifier.
    */
   public PersistInfo(ObjectIdentifier oid) {
      this.theObjectIdentifier = oid;
      // A null identifier gives the same not-stored state as the no-argument constructor; any
      // non-null identifier counts as stored.
      this.persisted = oid != null;
   }

   /** A PersistInfo for an object not stored yet. */
   public static PersistInfo newPersistInfo() {
      return new PersistInfo();
   }

   public static PersistInfo newPersistInfo(ObjectIdentifier oid) {
      return new PersistInfo(oid);
   }

   public ObjectIdentifier getObjectIdentifier() {
      return theObjectIdentifier;
   }

   /**
    * Does not touch the persisted flag; makePersisted or makeDeleted must be called separately to
    * keep the two consistent.
    */
   public void setObjectIdentifier(ObjectIdentifier oid) {
      this.theObjectIdentifier = oid;
   }

   public Timestamp getCreateStamp() {
      return createStamp;
   }

   public void setCreateStamp(Timestamp createStamp) {
      this.createStamp = createStamp;
   }

   public Timestamp getModifyStamp() {
      return modifyStamp;
   }

   public void setModifyStamp(Timestamp modifyStamp) {
      this.modifyStamp = modifyStamp;
   }

   public Timestamp getUpdateStamp() {
      return updateStamp;
   }

   public void setUpdateStamp(Timestamp updateStamp) {
      this.updateStamp = updateStamp;
   }

   public int getUpdateCount() {
      return updateCount;
   }

   public void setUpdateCount(int updateCount) {
      this.updateCount = updateCount;
   }

   public long getMarkForDelete() {
      return markForDelete;
   }

   public void setMarkForDelete(long markForDelete) throws WTPropertyVetoException {
      this.markForDelete = markForDelete;
   }

   public boolean isVerified() {
      return verified;
   }

   public void setVerified(boolean verified) throws WTPropertyVetoException {
      this.verified = verified;
   }

   public boolean isPersisted() {
      return persisted;
   }

   /** Marks the object as stored in the datastore. */
   public void makePersisted() {
      persisted = true;
   }

   /** Marks the object as removed from the datastore. */
   public void makeDeleted() {
      // Keeps the identifier, so a deleted object can still be told apart by its id after this
      // call.
      persisted = false;
   }

   /**
    * @return the ClassInfo of the class named by the object identifier, or null if there is none
    */
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      // Needs an identifier: with none it returns null rather than looking anything up; otherwise
      // the lookup goes by the identifier's class name.
      return theObjectIdentifier == null ? null : WTIntrospector.getClassInfo(theObjectIdentifier.getClassname());
   }

   public String toString() {
      // String.valueOf turns a missing identifier into the text "null" instead of throwing.
      return String.valueOf(theObjectIdentifier);
   }

   /**
    * The order is identifier, create, modify and update stamps, update count, delete mark, then
    * persisted; readExternal(ObjectInput) must read in this same order.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeObject(theObjectIdentifier);
      output.writeObject(createStamp);
      output.writeObject(modifyStamp);
      output.writeObject(updateStamp);
      output.writeInt(updateCount);
      output.writeLong(markForDelete);
      output.writeBoolean(persisted);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      theObjectIdentifier = (ObjectIdentifier) input.readObject();
      createStamp = (Timestamp) input.readObject();
      modifyStamp = (Timestamp) input.readObject();
      updateStamp = (Timestamp) input.readObject();
      updateCount = input.readInt();
      markForDelete = input.readLong();
      persisted = input.readBoolean();
   }

   /**
    * The persisted flag has no column; the read side rebuilds it, so adding a column here means
    * reading the same name in readExternal(PersistentRetrieveIfc).
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      output.writeObject(OBJECT_IDENTIFIER, theObjectIdentifier, ObjectIdentifier.class, true);
      output.setTimestamp(CREATE_STAMP, createStamp);
      output.setTimestamp(MODIFY_STAMP, modifyStamp);
      output.setTimestamp(UPDATE_STAMP, updateStamp);
      output.setInt(UPDATE_COUNT, updateCount);
      output.setLong(MARK_FOR_DELETE, markForDelete);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      // The current identifier is passed along with the column name; the stamps, count and delete
      // mark are simply overwritten from the row.
      theObjectIdentifier = (ObjectIdentifier) input.readObject(OBJECT_IDENTIFIER, theObjectIdentifier, ObjectIdentifier.class, true);
      createStamp = input.getTimestamp(CREATE_STAMP);
      modifyStamp = input.getTimestamp(MODIFY_STAMP);
      updateStamp = input.getTimestamp(UPDATE_STAMP);
      updateCount = input.getInt(UPDATE_COUNT);
      markForDelete = input.getLong(MARK_FOR_DELETE);
      // An object built from a datastore row is stored by definition, so the flag is set here
      // rather than read from a column.
      persisted = true;
   }
}
