package wt.facade.ixb;

import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTException;

/**
 * Converts federation identifiers (Ufid) to and from the text image they have in import and
 * export files: "objectId|guid|domain", objectId being "classname:id" and guid naming the birth
 * repository.
 */
public class IxbHndCommonHelper {

   public static String getUfidXmlImage(Ufid ufid) {
      // Null passes through as null in both directions.
      return ufid == null ? null : ufid.toString();
   }

   public static Ufid getUfidOfUfidXmlImage(String image) throws WTException {
      if (image == null)
         return null;
      // "|" is escaped because split takes a regular expression. "wt.part.WTPart:123|null|x" gives
      // three parts; fewer than three throws, and parts past the third are not read.
      String[] parts = image.split("\\|");
      if (parts.length < 3)
         throw new WTException("Not a Ufid image: " + image);
      String objectId = parts[0];
      // A guid written as the text "null" means no birth repository; the object id is
      // "wt.part.WTPart:123" in the example above.
      Repository birth = !"null".equals(parts[1]) ? FederatableServerHelper.getRepository(parts[1]) : null;
      return new Ufid(objectId, birth);
   }

   /** The objects of the ufid images (null for an image that finds none), keyed by image. */
   public static java.util.HashMap<String, wt.ufid.Federatable> getObjectsOfUfids(java.util.Collection<String> ufidImages)
         throws WTException {
      return wt.ixb.publicforhandlers.IxbHndHelper.getObjectsOfUfids(ufidImages);
   }

   /** The ufid images of the objects, keyed by object. */
   public static wt.fc.collections.WTKeyedHashMap getUfidsOfObjectsMap(wt.fc.collections.WTCollection objects) throws WTException {
      return wt.ixb.publicforhandlers.IxbHndHelper.getUfidsOfObjectsMap(objects);
   }
}
