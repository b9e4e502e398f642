/*
 * Stores identifiers for Federatable objects and resolves their owning repositories. The
 * collection form keeps only the Federatable members that already carry a Ufid and sends them to
 * the service in a single assignAndStoreUfid call. The single-object form defers to
 * storeUfidIfNecessary. Owner lookups return the cached owner unless force is set. The batch form
 * splits objects into known and unknown owners and queries only the unknown ones.
 */
package wt.ufid.delegates;

import java.util.Collection;
import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public final class DefaultUfidStoreDelegate implements UfidStoreDelegate {

  private static final String RESOURCE = "wt.ufid.delegates.delegatesResource";

  private static final String CLASSNAME = DefaultUfidStoreDelegate.class.getName();

	public void process(WTCollection collection) throws WTException {
    // Narrows the input to its Federatable members before anything else is checked.
    WTCollection federatables = collection.subCollection(Federatable.class, true);
    WTKeyedHashMap ufids = new WTKeyedHashMap(federatables.size());
    Iterator iter = federatables.persistableIterator();
    while (iter.hasNext()){
      Federatable someFederatable = (Federatable)iter.next();
      // Objects without an info or without a Ufid are skipped, so they are not passed to
      // assignAndStoreUfid.
      if ( (someFederatable.getFederatableInfo() != null) && (someFederatable.getFederatableInfo().getUfid() != null) ){
        ufids.put(someFederatable, someFederatable.getFederatableInfo().getUfid());
      }
    }
    // An empty map means no service call at all.
    if (ufids.size() > 0) {
      FederatableServerHelper.service.assignAndStoreUfid(ufids);
    }
	}

	/**
	 * No post-processing is done for this delegate.
	 */
	public void postProcess(WTCollection collection, String locationUrl) throws UfidException {
	}

  public Repository getOwningRepository(Federatable object, boolean force) throws  UfidException {
    try {
      if ( (!force) && (object.getFederatableInfo() != null) && (object.getFederatableInfo().getOwningRepository() != null)  ) {
                      // we already know the owner, simply return that owner
                      return object.getFederatableInfo().getOwningRepository();
      }
                // Owner forced or not known yet, so query it now
                return FederatableServerHelper.queryOwningRepository(object);
    } catch (WTException e) {
      // Any WTException from the query is rethrown wrapped as a UfidException.
      throw new UfidException(e);
    }
  }

	public void process(Federatable object) {
		try {
			FederatableServerHelper.service.storeUfidIfNecessary(object);
		}
		catch (WTException e) {
			// Failures are printed and are not passed on to the caller.
			e.printStackTrace();
		}
  }
	
	public WTValuedMap getOwningRepositories(WTCollection collection, boolean force) throws UfidException {
		WTValuedMap ownersMapping = new WTValuedHashMap();
    WTValuedMap remoteOwners = new WTValuedHashMap();
    WTCollection restOfCollection = new WTHashSet();
		// When force is false, objects with a known owner go straight into the result and only the
		// rest are queried; for example, 3 objects with 1 known owner mean a query for 2.
		if (!force) {
            for (Federatable someFederatable : (Collection<Federatable>) (Collection) collection.persistableCollection() ) {
				FederatableInfo fedInfo = someFederatable.getFederatableInfo();
				if ((fedInfo != null) && (fedInfo.getOwningRepository() != null)){
	                    ownersMapping.put(someFederatable, fedInfo.getOwningRepository());
				} else {
					restOfCollection.add(someFederatable);
				}
			}
			remoteOwners = FederatableServerHelper.queryOwningRepositories(restOfCollection);
		} else {
			remoteOwners = FederatableServerHelper.queryOwningRepositories(collection);
		}
        try {
            for (Federatable someFederatable : (Collection<Federatable>) (Collection) collection.persistableCollection() ) {
        		// The query result is keyed by object identifier while the returned map is keyed
        		// by the object, so this loop translates between the two; objects the query did
        		// not resolve are left out.
        		if (remoteOwners.get(someFederatable.getPersistInfo().getObjectIdentifier()) != null) {
                	ownersMapping.put(someFederatable, remoteOwners.getPersistable(someFederatable.getPersistInfo().getObjectIdentifier()));
        		}
            }
            return ownersMapping;
        } catch (WTRuntimeException e) {
          throw new UfidException( e);
        }
	}
}
