package wt.fc.collections;

import wt.util.WTException;

/**
 * Server-side collection operations: restores the members from the datastore without access
 * checks.
 */
public interface CollectionsManagerSvr {

   /**
    * In StandardCollectionsManager every stored member is fetched again, even one already held.
    */
   public WTCollection restore(WTCollection collection) throws WTException;
}
