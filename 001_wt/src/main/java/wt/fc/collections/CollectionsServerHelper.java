package wt.fc.collections;

import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Gives the server-side collections service.
 */
public class CollectionsServerHelper {

   public static final CollectionsManagerSvr manager = ServiceFactory.getService(CollectionsManagerSvr.class);

   /** Fetches, without access checks, the objects of the members that the collection does not hold yet. */
   public static void inflate(WTCollection collection) throws WTException {
      collection.inflate();
   }

   /** Fetches the objects of the map's keys and, for a WTValuedMap, of its values, that it does not hold yet. */
   public static void inflate(WTKeyedMap map) throws WTException {
      map.wtKeySet().inflate();
      if (map instanceof WTValuedMap)
         ((WTValuedMap) map).wtValues().inflate();
   }
}
