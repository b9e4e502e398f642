/*
 * Holds a stored paging session: the principal who created it and the row count of its full
 * result. The state is saved in two ways that must stay in step. Java externalization writes a
 * version number before the fields, and the datastore path writes named columns after the
 * superclass's columns. The session id is taken from the object identifier, so it exists only once
 * the object has one.
 */
package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * The stored session of a paged query: who created it and how many rows the full result has
 * (0 while they are still being counted, negative when the session was dropped). Its object id
 * is the session id.
 */
public class PagingSession extends WTObject {

   static final long serialVersionUID = 1;
   static final String CLASSNAME = PagingSession.class.getName();

   public static final String CREATOR = "creator";
   public static final String TOTAL_COUNT = "totalCount";
   /**
    * Written first by writeExternal(ObjectOutput) and compared on read; any other value in the
    * stream makes readExternal throw InvalidClassException before any field is read.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -4311870562046409432L;

   private WTPrincipalReference creator;
   private int totalCount;

   public static PagingSession newPagingSession() throws WTException {
      return new PagingSession();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public WTPrincipalReference getCreator() {
      return creator;
   }

   public void setCreator(WTPrincipalReference creator) {
      this.creator = creator;
   }

   public int getTotalCount() {
      return totalCount;
   }

   public void setTotalCount(int totalCount) {
      this.totalCount = totalCount;
   }

   /**
    * Gives 0 when the object has no identifier yet, so a session that is not stored reports 0
    * rather than failing.
    */
   public long getSessionId() {
      ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(this);
      return oid == null ? 0 : oid.getId();
   }

   /**
    * The order is version, superclass state, creator, then count; readExternal reads in exactly
    * this order, so a field added on one side must be added at the same place on the other.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(creator);
      output.writeInt(totalCount);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      super.readExternal(input);
      creator = (WTPrincipalReference) input.readObject();
      totalCount = input.readInt();
   }

   /**
    * Superclass columns go first, then creator under CREATOR and totalCount under TOTAL_COUNT;
    * readExternal(PersistentRetrieveIfc) reads the same names back.
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject(CREATOR, creator, WTPrincipalReference.class, true);
      output.setInt(TOTAL_COUNT, totalCount);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      creator = (WTPrincipalReference) input.readObject(CREATOR, creator, WTPrincipalReference.class, true);
      totalCount = input.getInt(TOTAL_COUNT);
   }
}
