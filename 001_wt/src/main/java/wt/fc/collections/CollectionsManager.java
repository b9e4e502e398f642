package wt.fc.collections;

import wt.util.WTException;

/**
 * Refreshes the members of a collection from the datastore.
 */
public interface CollectionsManager {

   /**
    * Returns the collection given. StandardCollectionsManager uses a default RefreshSpec here, so
    * objects already held are kept.
    */
   public WTCollection refresh(WTCollection collection) throws WTException;

   public WTCollection refresh(WTCollection collection, RefreshSpec spec) throws WTException;

   public WTKeyedMap refresh(WTKeyedMap map) throws WTException;

   /** Refreshes the keys of the map and, for a WTValuedMap, its values. */
   public WTKeyedMap refresh(WTKeyedMap map, RefreshSpec spec) throws WTException;
}
