/*
 * Holds an object's archive and restore timestamps and a flag telling whether it has archive
 * information, and copies them two ways: by Java externalization, and through the
 * PersistentStoreIfc and PersistentRetrieveIfc calls into columns named by the three string
 * constants. The two paths are independent, and each reads its fields back in the order it wrote
 * them.
 */
package wt.fc.archive;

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

/**
 * The archive state of an object: when it was archived or restored, if ever. Stored inline.
 */
public class ArchiveInfo implements ObjectMappable, Externalizable {

   static final long serialVersionUID = 1;

   /**
    * Names passed to the datastore store and retrieve calls; the write and read methods must use
    * the same name for a given field.
    */
   public static final String ARCHIVE_TIMESTAMP = "archiveTimestamp";
   public static final String RESTORE_TIMESTAMP = "restoreTimestamp";
   public static final String HAS_ARCHIVE_INFO = "hasArchiveInfo";

   private Timestamp archiveTimestamp;
   private Timestamp restoreTimestamp;
   /**
    * A primitive, so a new ArchiveInfo starts with false here and both timestamps null.
    */
   private boolean hasArchiveInfo;

   /** Whether the object was ever archived (the cleansers store false for new rows). */
   public boolean isHasArchiveInfo() {
      return hasArchiveInfo;
   }

   public void setHasArchiveInfo(boolean hasArchiveInfo) {
      this.hasArchiveInfo = hasArchiveInfo;
   }

   public Timestamp getArchiveTimestamp() {
      return archiveTimestamp;
   }

   public void setArchiveTimestamp(Timestamp archiveTimestamp) {
      this.archiveTimestamp = archiveTimestamp;
   }

   public Timestamp getRestoreTimestamp() {
      return restoreTimestamp;
   }

   public void setRestoreTimestamp(Timestamp restoreTimestamp) {
      this.restoreTimestamp = restoreTimestamp;
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The timestamps go through writeObject, so a null one is kept as null; readExternal must
      // read the same three items in this same order, or the values land in the wrong fields.
      output.writeObject(archiveTimestamp);
      output.writeObject(restoreTimestamp);
      output.writeBoolean(hasArchiveInfo);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      archiveTimestamp = (Timestamp) input.readObject();
      restoreTimestamp = (Timestamp) input.readObject();
      hasArchiveInfo = input.readBoolean();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      output.setTimestamp(ARCHIVE_TIMESTAMP, archiveTimestamp);
      output.setTimestamp(RESTORE_TIMESTAMP, restoreTimestamp);
      output.setBoolean(HAS_ARCHIVE_INFO, hasArchiveInfo);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      archiveTimestamp = input.getTimestamp(ARCHIVE_TIMESTAMP);
      restoreTimestamp = input.getTimestamp(RESTORE_TIMESTAMP);
      hasArchiveInfo = input.getBoolean(HAS_ARCHIVE_INFO);
   }
}
