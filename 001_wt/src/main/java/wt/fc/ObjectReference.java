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
import wt.util.WTRuntimeException;

/**
 * A reference to a persistent object by its ObjectIdentifier. The object itself is held once
 * given or fetched; only the key is stored, and an object not yet stored is sent with the reference.
 */
public class ObjectReference implements WTReference, Externalizable {

   static final long serialVersionUID = 1;
   static final String CLASSNAME = ObjectReference.class.getName();

   public static final String KEY = "key";
   public static final long EXTERNALIZATION_VERSION_UID = 5458789446426558740L;

   private QueryKey key;
   /**
    * Serialization sends only what writeExternal writes. The object goes along only when there is
    * no key.
    */
   private transient Persistable object;

   public ObjectReference() {
   }

   public static ObjectReference newObjectReference() throws WTException {
      ObjectReference instance = new ObjectReference();
      instance.initialize();
      return instance;
   }

   public static ObjectReference newObjectReference(Persistable obj) throws WTException {
      ObjectReference instance = new ObjectReference();
      instance.initialize(obj);
      return instance;
   }

   public static ObjectReference newObjectReference(ObjectIdentifier oid) throws WTException {
      ObjectReference instance = new ObjectReference();
      instance.initialize(oid);
      return instance;
   }

   /** A plain ObjectReference that copies the key and object of another reference. */
   public static ObjectReference newObjectReference(ObjectReference ref) throws WTException {
      ObjectReference instance = new ObjectReference();
      instance.initialize(ref);
      return instance;
   }

   protected void initialize() throws WTException {
   }

   protected void initialize(Persistable obj) throws WTException {
      this.object = obj;
      this.key = PersistenceHelper.getObjectIdentifier(obj);
   }

   protected void initialize(ObjectIdentifier oid) throws WTException {
      this.key = oid;
   }

   protected void initialize(ObjectReference ref) throws WTException {
      // Shares the key instance and the object with the other reference; neither is copied.
      this.key = ref.key;
      this.object = ref.object;
   }

   public QueryKey getKey() {
      return key;
   }

   public void setKey(QueryKey key) {
      this.key = key;
      // A key naming a different object drops the held one, so getObject fetches the right object.
      // A null key keeps the object.
      if (object != null && key != null && !key.equals(PersistenceHelper.getObjectIdentifier(object)))
         object = null;
   }

   public ObjectIdentifier getObjectId() {
      // Null when there is no key or the key is another kind of QueryKey.
      return key instanceof ObjectIdentifier ? (ObjectIdentifier) key : null;
   }

   /**
    * @return the referenced object; it is fetched from the datastore the first time (none for a
    *         reference read from empty columns, whose key names no class)
    */
   public Persistable getObject() throws WTRuntimeException {
      // The fetched object is held, so later calls need no fetch. The checked exception is wrapped
      // because the signature allows only unchecked ones.
      if (object == null && key instanceof ObjectIdentifier && key.getClassname() != null) {
         try {
            object = PersistenceHelper.manager.refresh((ObjectIdentifier) key);
         }
         catch (WTException e) {
            throw new WTRuntimeException(e);
         }
      }
      return object;
   }

   public void setObject(Persistable obj) {
      this.object = obj;
      // setObject(null) keeps the key, so the next getObject fetches the object again.
      if (obj != null)
         this.key = PersistenceHelper.getObjectIdentifier(obj);
   }

   /** @return the object held by this reference, without fetching it */
   public Persistable getCurrentEffectiveObject() {
      return object;
   }

   /** The referenced object, as held or fetched; it is not copied. */
   public Persistable getReadOnlyObject() throws WTRuntimeException {
      return getObject();
   }

   /** Whether the reference points at a stored object (it has an object identifier). */
   public boolean hasPersistence() {
      // Depends only on the type of the key, not on whether its id is assigned.
      return key instanceof ObjectIdentifier;
   }

   /** Whether the object is held, so that getObject needs no fetch. */
   public boolean isObjectInflated() {
      return object != null;
   }

   public void refresh() throws WTException {
      // With no object identifier, the held object is left as it is.
      if (key instanceof ObjectIdentifier)
         object = PersistenceHelper.manager.refresh((ObjectIdentifier) key);
   }

   public boolean isInflated() {
      return object != null;
   }

   public void deflate() {
      object = null;
   }

   /**
    * Takes the object's current read-only copy from the reference cache; the held object is kept
    * when the cache has none.
    */
   public void reset() {
      Persistable cached = wt.fc.cache.ReferenceCache.getInstance().get(getObjectId());
      if (cached != null)
         object = cached;
   }

   public Class getReferencedClass() {
      return getReferencedClass(key, object);
   }

   /**
    * @return the class of the given object or, without one, the class the key names
    */
   public static Class getReferencedClass(QueryKey key, Persistable object) {
      // The held object's class wins over the class named in the key, so a subclass instance gives
      // its own class.
      if (object != null)
         return object.getClass();
      if (key == null || key.getClassname() == null)
         return null;
      try {
         return Class.forName(key.getClassname());
      }
      catch (ClassNotFoundException e) {
         // A class that cannot be loaded gives null rather than an error.
         return null;
      }
   }

   public boolean references(Persistable persistable) {
      // Compares keys only, so a different instance of the same stored object also counts.
      return key != null && persistable != null && key.equals(PersistenceHelper.getObjectIdentifier(persistable));
   }

   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      // Any WTReference with an equal key is equal, whatever its class. A reference with a null
      // key equals only itself.
      if (!(obj instanceof WTReference))
         return false;
      QueryKey other = ((WTReference) obj).getKey();
      return key != null && key.equals(other);
   }

   public int hashCode() {
      // Uses the key only, to match equals.
      return key == null ? 0 : key.hashCode();
   }

   public String toString() {
      return String.valueOf(key);
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // Writes the version, then the key, then the object slot except on datastore streams.
      // readVersion skips the object slot on the same stream type, so both sides must agree.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(key);
      // An object not yet stored has no key: it goes along, except into the datastore's streams.
      if (!(output instanceof wt.pds.PDSObjectOutput))
         output.writeObject(key == null ? object : null);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      readVersion(this, input, version, false, false);
   }

   protected boolean readVersion(ObjectReference thisObject, ObjectInput input, long version, boolean superRead, boolean inPlace)
         throws IOException, ClassNotFoundException {
      // A stream written under any other version is rejected.
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      key = (QueryKey) input.readObject();
      if (!(input instanceof wt.pds.PDSObjectInput))
         object = (Persistable) input.readObject();
      return true;
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      // A reference made before its object was stored takes the object's identifier now.
      if (object != null && PersistenceHelper.isPersistent(object))
         key = PersistenceHelper.getObjectIdentifier(object);
      // A key that is not an object identifier is stored as empty columns.
      output.writeObject(KEY, key instanceof ObjectIdentifier ? key : null, ObjectIdentifier.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      key = (QueryKey) input.readObject(KEY, key instanceof ObjectIdentifier ? key : null, ObjectIdentifier.class, true);
      // An empty reference (no class name stored) has no key.
      if (key instanceof ObjectIdentifier && ((ObjectIdentifier) key).getClassname() == null)
         key = null;
   }
}
