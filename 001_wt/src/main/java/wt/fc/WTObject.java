/*
 * Base class of persistent objects. It holds the PersistInfo and routes equality, hashing and
 * display identity through PersistenceHelper and IdentityFactory. The PersistInfo is written in
 * two forms. The stream form writes a version number first, which readVersion checks before
 * reading the PersistInfo. The column form stores it under PERSIST_INFO with no version.
 * Subclasses write their own state after calling super, and read it back in the same order.
 */
package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistenceCloner;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTStringUtilities;

/**
 * The base class of persistent business objects. It holds the PersistInfo and writes it in
 * both stream and column form.
 */
public abstract class WTObject implements Persistable, Externalizable, wt.identity.DisplayIdentification {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.fc.fcResource";
   static final String CLASSNAME = WTObject.class.getName();

   /**
    * This value is written first in the stream form. Any stream holding a different value is
    * refused by readVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -7713538213370398765L;

   /**
    * Every new object starts with an empty PersistInfo. setPersistInfo can replace it, including
    * with null, which is why the timestamp getters check for null.
    */
   PersistInfo thePersistInfo = new PersistInfo();

   public PersistInfo getPersistInfo() {
      return thePersistInfo;
   }

   public void setPersistInfo(PersistInfo thePersistInfo) {
      this.thePersistInfo = thePersistInfo;
   }

   public String getConceptualClassname() {
      return getClass().getName();
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      try {
         // The display name comes from introspection of the conceptual class name. If that fails,
         // a name derived from the class name is used, so getType never throws.
         return getClassInfo().getDisplayName();
      }
      catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /** Initializes a new instance; the generated factories call it. WTObject itself has no state to set. */
   protected void initialize() throws WTException {
   }

   /**
    * @return a copy of this object that is not persistent (it has a new PersistInfo, holding a copy
    *         of this object's identifier)
    */
   public WTObject duplicate() throws WTException {
      try {
         // The clone still holds this object's PersistInfo contents until makeNonPersistent runs
         // on it.
         WTObject copy = (WTObject) new PersistenceCloner(this).getClone();
         PersistenceHelper.makeNonPersistent(copy);
         return copy;
      }
      catch (RuntimeException e) {
         // Runtime failures during cloning are wrapped, so callers only have to handle
         // WTException.
         throw new WTException(e);
      }
   }

   public Timestamp getCreateTimestamp() {
      return thePersistInfo == null ? null : thePersistInfo.getCreateStamp();
   }

   public Timestamp getModifyTimestamp() {
      return thePersistInfo == null ? null : thePersistInfo.getModifyStamp();
   }

   public DisplayIdentity getDisplayIdentity() {
      return IdentityFactory.getDisplayIdentity(this);
   }

   public LocalizableMessage getDisplayType() {
      return getDisplayIdentity().getDisplayType();
   }

   public LocalizableMessage getDisplayIdentifier() {
      return IdentityFactory.getDisplayIdentifier(this);
   }

   public String getIdentity() {
      return getDisplayIdentity().toString();
   }

   public void checkAttributes() throws InvalidAttributeException {
   }

   public boolean equals(Object obj) {
      // Equality and hashing both go through PersistenceHelper. Changing one without the other
      // would break hashed collections.
      return PersistenceHelper.equals(this, obj);
   }

   public int hashCode() {
      return PersistenceHelper.hashCode(this);
   }

   public String toString() {
      ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(this);
      // An object that has no identifier prints its class name.
      return oid == null ? getConceptualClassname() : oid.toString();
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The version is written before the PersistInfo so the reader can reject a stream from an
      // incompatible class before reading further.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(thePersistInfo);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      readVersion(this, input, version, false, false);
   }

   protected boolean readVersion(WTObject thisObject, ObjectInput input, long version, boolean superRead, boolean inPlace)
         throws IOException, ClassNotFoundException {
      // A mismatch throws InvalidClassException and leaves the PersistInfo as it was.
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      thePersistInfo = (PersistInfo) input.readObject();
      return true;
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      // The column form has no version number. The name, class and flag here must match those in
      // readExternal.
      output.writeObject(PERSIST_INFO, thePersistInfo, PersistInfo.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      thePersistInfo = (PersistInfo) input.readObject(PERSIST_INFO, thePersistInfo, PersistInfo.class, true);
   }
}
