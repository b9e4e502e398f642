/*
 * Converts references to and from strings. A string is parsed into an ObjectIdentifier and wrapped
 * either as an ObjectReference or, for the "VR:" prefix, as a VersionReference built from a
 * VersionForeignKey. Going the other way, the prefix is chosen by the kind of the reference's key.
 * getQueryString adds URL encoding on top of getReferenceString.
 */
package wt.fc;

import wt.util.WTException;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

/**
 * Turns references into strings and back. An object reference is written
 * "OR:classname:id", a version reference "VR:classname:branchId".
 */
public class ReferenceFactory implements java.io.Serializable {

   static final long serialVersionUID = 1;

   private static final String RESOURCE = "wt.fc.fcResource";

   public static final String OBJECT_REFERENCE_PREFIX = "OR:";
   public static final String VERSION_REFERENCE_PREFIX = "VR:";

   /**
    * A Persistable is always wrapped as an ObjectReference here, so
    * getReferenceString(Persistable) goes through the ObjectIdentifier branch below.
    */
   public WTReference getReference(Persistable obj) throws WTException {
      return ObjectReference.newObjectReference(obj);
   }

   /**
    * @param referenceString "OR:classname:id", "VR:classname:branchId", or a plain
    * "classname:id"
    */
   public WTReference getReference(String referenceString) throws WTException {
      // A null string gives a null reference, not an exception.
      if (referenceString == null)
         return null;
      // The version prefix is tested first. The text after it is parsed like an object identifier,
      // and that identifier's id becomes the branch id, so "VR:wt.part.WTPart:42" gives a version
      // key of class wt.part.WTPart on branch 42.
      if (referenceString.startsWith(VERSION_REFERENCE_PREFIX)) {
         ObjectIdentifier parsed = parse(referenceString.substring(VERSION_REFERENCE_PREFIX.length()));
         return VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(parsed.getClassname(), parsed.getId()));
      }
      // A string without the "OR:" prefix is parsed whole, so "OR:x:1" and "x:1" give the same
      // reference.
      String body = referenceString.startsWith(OBJECT_REFERENCE_PREFIX) ? referenceString.substring(OBJECT_REFERENCE_PREFIX.length()) : referenceString;
      return ObjectReference.newObjectReference(parse(body));
   }

   private static ObjectIdentifier parse(String classnameAndId) throws WTException {
      return ObjectIdentifier.newObjectIdentifier(classnameAndId);
   }

   /** The reference string of the object, encoded for use in a URL query. */
   public String getQueryString(Persistable obj) throws WTException {
      // URLEncoder escapes the colons, so "OR:x:1" becomes "OR%3Ax%3A1".
      return java.net.URLEncoder.encode(getReferenceString(obj), java.nio.charset.StandardCharsets.UTF_8);
   }

   public String getReferenceString(Persistable obj) throws WTException {
      return getReferenceString(getReference(obj));
   }

   public String getReferenceString(WTReference ref) throws WTException {
      QueryKey key = ref.getKey();
      // The version key is checked before the object identifier. Any key of another kind ends in
      // the WTException below.
      if (key instanceof VersionForeignKey)
         return VERSION_REFERENCE_PREFIX + key.getClassname() + ":" + ((VersionForeignKey) key).getBranchId();
      if (key instanceof ObjectIdentifier)
         return OBJECT_REFERENCE_PREFIX + ((ObjectIdentifier) key).getStringValue();
      throw new WTException(RESOURCE, fcResource.INVALID_REFERENCE_STRING, new Object[] { ref });
   }
}
