package wt.fc;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

import wt.services.ServiceFactory;
import wt.util.WTProperties;

/**
 * Static helpers on persistent objects, and the client-side persistence service.
 */
public class PersistenceHelper {

   private static final String RESOURCE = "wt.fc.fcResource";

   /** The persistence service. */
   public static final PersistenceManager manager = ServiceFactory.getService(PersistenceManager.class);

   /** The largest string, in bytes, that the datastore stores in a string column. */
   public static final int DB_MAX_SQL_STRING_SIZE;
   /** The most bytes the datastore's encoding uses for one character. */
   public static final int DB_MAX_BYTES_PER_CHAR;
   /** The Java name of the datastore's character encoding. */
   public static final String DB_ENCODING;

   static {
      int size = 4000;
      int bytesPerChar = 4;
      String encoding = "UTF-8";
      try {
         WTProperties props = WTProperties.getLocalProperties();
         size = props.getProperty("wt.db.maxSqlStringSize", size);
         bytesPerChar = props.getProperty("wt.db.maxBytesPerChar", bytesPerChar);
         encoding = props.getProperty("wt.db.encoding", encoding);
      }
      catch (Throwable t) {
         // A failure reading the properties fails class loading. Every later use of
         // PersistenceHelper then gets NoClassDefFoundError.
         throw new ExceptionInInitializerError(t);
      }
      DB_MAX_SQL_STRING_SIZE = size;
      DB_MAX_BYTES_PER_CHAR = bytesPerChar;
      DB_ENCODING = encoding;
   }

   /**
    * @return true if the object has been stored in the datastore and not deleted since
    */
   /**
    * A query of the links of the link class whose other role (that of role) is one of the
    * sources; with onlyOtherSide, of the objects at role of those links instead.
    * SourceLinkMapResultProcessor sorts the links by source.
    */
   public static wt.query.NavigateSpec buildNavigateSpec(wt.fc.collections.WTCollection sources, String role, Class linkClass, boolean onlyOtherSide)
         throws wt.util.WTException {
      wt.introspection.RoleDescriptor descriptor = wt.introspection.WTIntrospector.getLinkInfo(linkClass).getRole(role);
      if (descriptor == null)
         throw new wt.util.WTException("No role " + role + " in " + linkClass.getName());
      // The sources stand at the other role, so the link's reference for that role is what gets
      // matched against their ids.
      String sourceRef = descriptor.getOtherRole().isRoleA() ? "roleAObjectRef" : "roleBObjectRef";
      // a foreign key link keeps the role in the reference of the object that holds the key, named by its query name
      Object queryName = wt.introspection.WTIntrospector.getLinkInfo(linkClass).getPropertyDescriptor(sourceRef).getValue("QueryName");
      // With a query name set, the column is that name plus ".key.id" rather than the plain role
      // reference.
      sourceRef = (queryName == null ? sourceRef : queryName) + ".key.id";
      wt.query.NavigateSpec spec = new wt.query.NavigateSpec();
      // The link class is selected only when the links themselves are wanted.
      int link = spec.appendClassList(linkClass, !onlyOtherSide);
      spec.appendWhere(new wt.query.SearchCondition(linkClass, sourceRef, sources.toIdArray()), new int[] { link });
      if (onlyOtherSide) {
         // With onlyOtherSide, the role's class is joined to the link by id and is the only class
         // selected.
         int target = spec.appendClassList(descriptor.getValidClass(), true);
         spec.appendAnd();
         spec.appendWhere(new wt.query.SearchCondition(linkClass, descriptor.isRoleA() ? "roleAObjectRef.key.id" : "roleBObjectRef.key.id",
               descriptor.getValidClass(), "thePersistInfo.theObjectIdentifier.id"), new int[] { link, target });
      }
      return spec;
   }

   /**
    * A query of the objects at role of the links of a foreign key link class whose other role is
    * one of the sources: class 0 is the role's class, class 1 the link (selected too unless
    * onlyOtherSide).
    */
   public static wt.query.NavigateSpec buildForeignKeyNavigateSpec(wt.fc.collections.WTCollection sources, String role, Class linkClass,
         boolean onlyOtherSide) throws wt.util.WTException {
      wt.introspection.RoleDescriptor descriptor = wt.introspection.WTIntrospector.getLinkInfo(linkClass).getRole(role);
      if (descriptor == null)
         throw new wt.util.WTException("No role " + role + " in " + linkClass.getName());
      String sourceRef = descriptor.getOtherRole().isRoleA() ? "roleAObjectRef.key.id" : "roleBObjectRef.key.id";
      String targetRef = descriptor.isRoleA() ? "roleAObjectRef.key.id" : "roleBObjectRef.key.id";
      wt.query.NavigateSpec spec = new wt.query.NavigateSpec();
      int target = spec.appendClassList(descriptor.getValidClass(), true);
      int link = spec.appendClassList(linkClass, !onlyOtherSide);
      // Matches the sources on the link's other-role reference directly, without the query-name
      // lookup of buildNavigateSpec.
      spec.appendWhere(new wt.query.SearchCondition(linkClass, sourceRef, sources.toIdArray()), new int[] { link });
      spec.appendAnd();
      spec.appendWhere(new wt.query.SearchCondition(linkClass, targetRef, descriptor.getValidClass(), "thePersistInfo.theObjectIdentifier.id"),
            new int[] { link, target });
      return spec;
   }

   /**
    * The links of the link class whose other role (that of role) is one of the sources, or with
    * onlyOtherSide the objects at role of those links: the navigation of each source in turn.
    */
   public static QueryResult navigate(wt.fc.collections.WTCollection sources, String role, Class linkClass, boolean onlyOtherSide)
         throws wt.util.WTException {
      ObjectVector result = new ObjectVector();
      for (java.util.Iterator i = sources.persistableIterator(); i.hasNext();) {
         // One navigate call per source, with results appended in the order the iterator gives the
         // sources.
         QueryResult qr = manager.navigate((Persistable) i.next(), role, linkClass, onlyOtherSide);
         while (qr.hasMoreElements())
            result.addElement(qr.nextElement());
      }
      return new QueryResult(result);
   }

   /** buildNavigateSpec for one source. */
   public static wt.query.NavigateSpec buildNavigateSpec(Persistable source, String role, Class linkClass, boolean onlyOtherSide)
         throws wt.util.WTException {
      // Wraps the one source so that both forms build the same query.
      wt.fc.collections.WTArrayList sources = new wt.fc.collections.WTArrayList(1);
      sources.add(source);
      return buildNavigateSpec(sources, role, linkClass, onlyOtherSide);
   }

   /** Whether the object was verified (see wt.verification.VerificationHelper) since it was read. */
   public static boolean isVerified(Persistable obj) {
      // An object without a PersistInfo counts as not verified.
      return obj.getPersistInfo() != null && obj.getPersistInfo().isVerified();
   }

   public static void setVerified(Persistable obj, boolean verified) throws wt.util.WTPropertyVetoException {
      // Without a PersistInfo the call does nothing.
      if (obj.getPersistInfo() != null)
         obj.getPersistInfo().setVerified(verified);
   }

   public static boolean isPersistent(Object obj) {
      if (!(obj instanceof Persistable))
         return false;
      PersistInfo info = ((Persistable) obj).getPersistInfo();
      // All three must hold: a PersistInfo, the persisted mark and an identifier.
      return info != null && info.isPersisted() && info.getObjectIdentifier() != null;
   }

   /** @return true if the object was stored and has since been deleted */
   public static boolean isDeleted(Persistable obj) {
      PersistInfo info = obj.getPersistInfo();
      // A deleted object keeps its identifier, while a new one has none, so a new object is
      // neither persistent nor deleted.
      return info != null && info.getObjectIdentifier() != null && !info.isPersisted();
   }

   /**
    * @return the class name that objects stored under the given class name are read as: the one
    * set by the property wt.fc.PersistenceHelper.mappedClassname.&lt;classname&gt;, or the name itself
    */
   public static String getMappedClassname(String classname) {
      if (classname == null)
         return null;
      try {
         return WTProperties.getLocalProperties().getProperty("wt.fc.PersistenceHelper.mappedClassname." + classname, classname);
      }
      catch (java.io.IOException e) {
         // If the properties cannot be read, the name is left unmapped.
         return classname;
      }
   }

   public static ObjectIdentifier getObjectIdentifier(Persistable obj) {
      if (obj == null || obj.getPersistInfo() == null)
         return null;
      return obj.getPersistInfo().getObjectIdentifier();
   }

   public static Timestamp getCreateStamp(Persistable obj) {
      return obj.getPersistInfo() == null ? null : obj.getPersistInfo().getCreateStamp();
   }

   public static Timestamp getModifyStamp(Persistable obj) {
      return obj.getPersistInfo() == null ? null : obj.getPersistInfo().getModifyStamp();
   }

   /**
    * Makes a copy of a persistent object look new, so that it is inserted when stored. Its new
    * PersistInfo keeps a copy of the identifier (class name and id), which callers reset.
    */
   public static void makeNonPersistent(Persistable obj) {
      ObjectIdentifier oid = getObjectIdentifier(obj);
      obj.setPersistInfo(new PersistInfo());
      // Builds a new identifier with the same class name and id, so resetting it leaves the
      // original object's identifier as it was.
      if (oid != null)
         obj.getPersistInfo().setObjectIdentifier(ObjectIdentifier.newObjectIdentifier(oid.getClassname(), oid.getId()));
   }

   /**
    * Two persistables are equal when they are the same object, or when both are persistent and
    * have the same object identifier.
    */
   public static boolean equals(Persistable obj1, Object obj2) {
      if (obj1 == obj2)
         return true;
      // Two distinct objects are equal only if both are persistent, even when all their fields
      // match.
      if (!(obj2 instanceof Persistable) || !isPersistent(obj1) || !isPersistent(obj2))
         return false;
      return getObjectIdentifier(obj1).equals(getObjectIdentifier((Persistable) obj2));
   }

   public static int hashCode(Persistable obj) {
      // Matches equals: persistent objects hash by identifier, others by identity.
      return isPersistent(obj) ? getObjectIdentifier(obj).hashCode() : System.identityHashCode(obj);
   }

   /**
    * Like equals, and also the same update count: the two stand for the same stored state.
    */
   public static boolean isEquivalent(Persistable obj1, Persistable obj2) {
      if (!equals(obj1, obj2))
         return false;
      if (obj1 == obj2 || !isPersistent(obj1))
         return true;
      // Equal identifiers with different update counts are copies read at different stored states.
      return obj1.getPersistInfo().getUpdateCount() == obj2.getPersistInfo().getUpdateCount();
   }

   /** The longest start of the value that checkStoredLength accepts. */
   public static String truncateStoredLength(String value, int upperLimit) {
      if (value == null)
         return null;
      // A negative limit caps no characters, so only the byte check shortens the value.
      int end = upperLimit >= 0 ? Math.min(value.length(), upperLimit) : value.length();
      // Drops one character per try, and each try may encode the whole prefix again.
      while (end > 0 && !checkStoredLength(value.substring(0, end), upperLimit, true))
         end--;
      return value.substring(0, end);
   }

   public static boolean checkStoredLength(String value, int upperLimit) {
      // This form always counts bytes as well.
      return checkStoredLength(value, upperLimit, true);
   }

   /**
    * @param value the string to store
    * @param upperLimit the most characters the attribute takes, or a negative number for none
    * @param countBytes also hold the encoded length against DB_MAX_SQL_STRING_SIZE
    * @return true if the value can be stored
    */
   public static boolean checkStoredLength(String value, int upperLimit, boolean countBytes) {
      if (value == null)
         return true;
      // The limit is in characters, not bytes: a limit of 10 rejects an 11-character value.
      if (upperLimit >= 0 && value.length() > upperLimit)
         return false;
      // Skips encoding when even the worst case fits. With the defaults that is up to 1000
      // characters (1000 × 4 = 4000 bytes).
      if (!countBytes || value.length() * DB_MAX_BYTES_PER_CHAR <= DB_MAX_SQL_STRING_SIZE)
         return true;
      try {
         // Example with UTF-8 and 4000 bytes: 1500 characters of 3 bytes each (4500 bytes) fail,
         // while 1500 ASCII characters pass.
         return value.getBytes(DB_ENCODING).length <= DB_MAX_SQL_STRING_SIZE;
      }
      catch (UnsupportedEncodingException e) {
         // If the encoding is not known, the worst-case estimate decides.
         return value.length() * DB_MAX_BYTES_PER_CHAR <= DB_MAX_SQL_STRING_SIZE;
      }
   }
}
