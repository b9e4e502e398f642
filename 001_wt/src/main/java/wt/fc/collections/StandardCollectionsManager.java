package wt.fc.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * The standard collections service. Each member is refreshed (or restored) through the
 * persistence service, and the collection is given back with the fresh objects.
 */
public class StandardCollectionsManager extends StandardManager implements CollectionsManager, CollectionsManagerSvr, Serializable {

   static final long serialVersionUID = 1;
   private static final String CLASSNAME = StandardCollectionsManager.class.getName();

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public static StandardCollectionsManager newStandardCollectionsManager() throws WTException {
      StandardCollectionsManager instance = new StandardCollectionsManager();
      instance.initialize();
      return instance;
   }

   public WTCollection refresh(WTCollection collection) throws WTException {
      return refresh(collection, new RefreshSpec());
   }

   public WTCollection refresh(WTCollection collection, RefreshSpec spec) throws WTException {
      boolean enforced = spec.isDisableAccess() ? SessionServerHelper.manager.setAccessEnforced(false) : true;
      try {
         // the rows are locked first, so that the objects fetched again are the ones locked
         if (spec.isLock())
            for (Iterator i = collection.persistableIterator(); i.hasNext();)
               PersistenceServerHelper.manager.lock((Persistable) i.next());
         return reload(collection, spec.isForceRefresh() || spec.isLock(), false);
      }
      finally {
         if (spec.isDisableAccess())
            SessionServerHelper.manager.setAccessEnforced(enforced);
      }
   }

   public WTKeyedMap refresh(WTKeyedMap map) throws WTException {
      return refresh(map, new RefreshSpec());
   }

   public WTKeyedMap refresh(WTKeyedMap map, RefreshSpec spec) throws WTException {
      refresh(map.wtKeySet(), spec);
      if (map instanceof WTValuedMap)
         refresh(((WTValuedMap) map).wtValues(), spec);
      return map;
   }

   public WTCollection restore(WTCollection collection) throws WTException {
      return reload(collection, true, true);
   }

   /**
    * Fetches the objects of the collection again. A map's references get the fresh objects in
    * place, so that every collection and map sharing a reference sees them; the objects of a
    * collection are replaced in it by the fresh ones, and other collections that held the same
    * objects keep theirs, unless it cannot be changed. Without force, a reference that already
    * holds its object keeps it.
    */
   private WTCollection reload(WTCollection collection, boolean force, boolean server) throws WTException {
      boolean inPlace = !(collection instanceof WTArrayList || collection instanceof WTHashSet) || ((AbstractWTCollection) collection).readOnly;
      List rows = new ArrayList(collection.size());
      boolean changed = false;
      for (Iterator i = collection.referenceIterator(); i.hasNext();) {
         WTReference ref = (WTReference) i.next();
         rows.add(ref);
         if (!(ref instanceof ObjectReference)) {
            ref.refresh();
            continue;
         }
         ObjectReference objRef = (ObjectReference) ref;
         Persistable held = objRef.getCurrentEffectiveObject();
         if (held != null && !force)
            continue;
         if (!(objRef.getKey() instanceof ObjectIdentifier) && !(held != null && PersistenceHelper.isPersistent(held)))
            continue;
         // an object stored since the reference was made is fetched by its identifier now
         ObjectIdentifier oid = held != null && PersistenceHelper.isPersistent(held) ? PersistenceHelper.getObjectIdentifier(held) : (ObjectIdentifier) objRef.getKey();
         Persistable fresh = server ? PersistenceServerHelper.manager.restore(oid) : PersistenceHelper.manager.refresh(oid);
         if (inPlace)
            objRef.setObject(fresh);
         else
            rows.set(rows.size() - 1, ObjectReference.newObjectReference(fresh));
         changed = true;
      }
      if (changed && !inPlace) {
         collection.clear();
         collection.addAll(rows);
      }
      return collection;
   }
}
