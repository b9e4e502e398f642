/*
 * Prepares Iterated objects before they are stored and finds their owners through their masters.
 * Both process methods call setLatestIfNecessary, and the collection form first checks that every
 * member is Iterated. The owner of an iteration is the owner of its master. That owner is looked
 * up first in a HashMap kept in the current MethodContext under "MasterOwnerMap" and otherwise
 * queried from FederatableServerHelper.
 */
package wt.ufid.delegates;

import java.util.Collection;
import java.util.HashMap;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.method.MethodContext;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlServerHelper;

public final class IteratedUfidPreStoreDelegate implements UfidStoreDelegate {

  private static final String RESOURCE = "wt.ufid.delegates.delegatesResource";

  private static final String CLASSNAME = IteratedUfidPreStoreDelegate.class.getName();

  public void process(WTCollection collection) throws WTException {
    try {
      // Validation against Iterated comes before setLatestIfNecessary; a ClassCastException is
      // printed rather than rethrown.
      CollectionsHelper.validate(collection, Iterated.class);
      WTKeyedHashMap ufidMap = new WTKeyedHashMap(); //not used
      VersionControlServerHelper.setLatestIfNecessary(collection);
    } catch (ClassCastException e) {e.printStackTrace();}
  }

  public void postProcess(WTCollection collection, String locationUrl) throws UfidException {
  }

  public Repository getOwningRepository(Federatable object, boolean force) throws  UfidException {
		try {
			Federatable master=null;
			// Only an Iterated object gets a master; for any other type master stays null, so the
			// MethodContext map is skipped.
			if (object instanceof Iterated) {
				master = (Federatable)((Iterated)object).getMaster();
			}
			// The map is optional: when the context has no "MasterOwnerMap" entry, the query below
			// is always used.
			if (MethodContext.getContext().get("MasterOwnerMap") != null) {

				HashMap masterOwnerMap = (HashMap)MethodContext.getContext().get("MasterOwnerMap");
			
				if (master != null && masterOwnerMap.containsKey(master)) {
					return (Repository)masterOwnerMap.get(master);
				}
			}
			// Reached when there is no map, no master, or no map entry for this master.
			return  FederatableServerHelper.queryOwningRepository(master);
		}
		catch (WTException e) {
			// Any WTException is rethrown wrapped as a UfidException.
			throw new UfidException(e);
		}
	}

  public void process(Federatable object) {
    // The cast requires object to be Iterated, otherwise ClassCastException is thrown before the
    // try block.
    Iterated iter = (Iterated)object;
    try {
      VersionControlServerHelper.setLatestIfNecessary(iter);
    } catch (VersionControlException e) {
      e.printStackTrace();
    }
  }

	public WTValuedMap getOwningRepositories(WTCollection collection, boolean force) throws UfidException {
                WTValuedMap ownersMapping = new WTValuedHashMap();
                WTValuedMap remoteOwners = new WTValuedHashMap();
                WTCollection restOfCollection = new WTHashSet();
	
  // First pass: fills in owners found in the context map and collects masters to be queried.
  for (Federatable someFederatable : (Collection<Federatable>) (Collection) collection.persistableCollection() ) {
		Federatable master=null;
		if (someFederatable instanceof Iterated) {
			master = (Federatable)((Iterated)someFederatable).getMaster();
		}
		if (master != null){
			if (MethodContext.getContext().get("MasterOwnerMap") != null) {
	
				HashMap masterOwnerMap = (HashMap)MethodContext.getContext().get("MasterOwnerMap");
			
				if (masterOwnerMap.containsKey(master)) {
					ownersMapping.put(someFederatable, masterOwnerMap.get(master));
				} 
			}
				// Every master is added to the query set, including those already found in the
				// map, so a query result for the same master then replaces the map value in the
				// second pass.
				restOfCollection.add(master);
		}
  }

	// A single batch query covers all the collected masters.
	remoteOwners = FederatableServerHelper.queryOwningRepositories(restOfCollection);
        try {
  for (Federatable someFederatable : (Collection<Federatable>) (Collection) collection.persistableCollection() ) {
	// Non-Iterated members have no master and never get an entry in the result.
	if (someFederatable instanceof Iterated){
		Federatable master = (Federatable)((Iterated)someFederatable).getMaster();
     		// The query result is keyed by the master's object identifier, so each iteration is
     		// matched to its owner through its master.
     		if (remoteOwners.get(master.getPersistInfo().getObjectIdentifier()) != null) {

			ownersMapping.put(someFederatable, remoteOwners.getPersistable(master.getPersistInfo().getObjectIdentifier()));

		}
	}
    }
            return ownersMapping;
        } catch (WTRuntimeException e) {
  throw new UfidException( e);
        }
	}

}
