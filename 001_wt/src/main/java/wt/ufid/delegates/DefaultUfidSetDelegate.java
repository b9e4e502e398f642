/*
 * Copies identifier data onto Federatable objects. For a single object it stores the delegate's
 * own Ufid, the last known repository from that Ufid's remote info and, if none is set yet, the
 * owning repository. For a collection it takes each object's Ufid from a map keyed by that object.
 * Owners for the collection come from one forced batch query.
 */
package wt.ufid.delegates;

import java.util.Collection;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class DefaultUfidSetDelegate extends UfidSetDelegate
{
  private static final String CLASSNAME = DefaultUfidSetDelegate.class.getName();

	public void process(Federatable object) {
		try {
			// FederatableInfo is created on demand so the setters below never run against a null
			// info.
			if (object.getFederatableInfo() == null) {
				object.setFederatableInfo(new FederatableInfo());
			}
			object.getFederatableInfo().setUfid(getUfid());
      object.getFederatableInfo().setLastKnownRepository(getUfid().getRemoteInfo().getLastKnownRepository());
			// An owner that is already set is kept; only a missing one is looked up.
			if (object.getFederatableInfo().getOwningRepository() == null) {
				object.getFederatableInfo().setOwningRepository(FederatableServerHelper.getOwningRepository(object));
			}
		}
		catch (WTPropertyVetoException e) {
		}
    catch (UfidException e) { e.printStackTrace();}
	}

  public void process(WTCollection collection, WTKeyedHashMap ufidMap) throws WTException {
		try{
			// force is true, so every owner is queried again even if it is already known.
			WTValuedMap owners = FederatableServerHelper.getOwningRepositories(collection, true);
			for (Federatable someFederatable : (Collection<Federatable>) (Collection) collection.persistableCollection() ) {
        // process(WTCollection) passes null here, so in that case only owners are set and Ufids
        // are left unchanged.
        if (ufidMap != null && !ufidMap.isEmpty()) {
          if (someFederatable.getFederatableInfo()==null) {
            someFederatable.setFederatableInfo(new FederatableInfo());
          }
          someFederatable.getFederatableInfo().setUfid((Ufid)ufidMap.get(someFederatable));
          someFederatable.getFederatableInfo().setLastKnownRepository(((Ufid)ufidMap.get(someFederatable)).getRemoteInfo().getLastKnownRepository());
        }
        // Objects with no owner in the query result keep whatever owner they already had.
        if (owners.get(someFederatable) != null) {
          if (someFederatable.getFederatableInfo()==null) {
            someFederatable.setFederatableInfo(new FederatableInfo());
          }
        someFederatable.getFederatableInfo().setOwningRepository((Repository)owners.getPersistable((someFederatable)));
        }
      }
		}
		catch (WTPropertyVetoException e) {}
  }

  public void process(WTCollection collection) throws WTException {
    process(collection, null);
  }
}
