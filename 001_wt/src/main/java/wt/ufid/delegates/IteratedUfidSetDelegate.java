/*
 * Sets identifier data on Iterated objects and on their control branches. For a single object it
 * stores the delegate's Ufid, the last known repository and the owning repository. It then looks
 * up the object's control branch, gives that branch an existing Ufid or has the service assign
 * one, and attaches it back to the object. The collection form does the same in batches: it sets
 * Ufids and owners, refreshes the branches, loads their Ufids in one call and then attaches each
 * branch to its iteration.
 */
package wt.ufid.delegates;

import java.util.Collection;
import java.util.Iterator;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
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
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlServerHelper;

public final class IteratedUfidSetDelegate extends UfidSetDelegate
	{
    private static final String CLASSNAME = IteratedUfidSetDelegate.class.getName();

		public void process(Federatable object) {
			try {
				// FederatableInfo is created on demand so the setters below never run against a
				// null info.
				if (object.getFederatableInfo() == null) {
					object.setFederatableInfo(new FederatableInfo());
				}
				object.getFederatableInfo().setUfid(getUfid());
	      object.getFederatableInfo().setLastKnownRepository(getUfid().getRemoteInfo().getLastKnownRepository());
        // Unlike the default set delegate, the owner is always replaced here, even when one is
        // already set.
        object.getFederatableInfo().setOwningRepository(FederatableServerHelper.getOwningRepository(object));
        // The cast requires object to be Iterated; when no control branch is found, the object's
        // branch is left as it is.
        ControlBranch controlBranch = VersionControlServerHelper.getControlBranch((Iterated)object);
        if (controlBranch != null) {
          Ufid ufid = FederatableServerHelper.service.getUfid(controlBranch);
          // A branch with no Ufid gets one through setUfid; otherwise the existing one is copied
          // into the branch's info.
          if (ufid == null) {
            FederatableServerHelper.service.setUfid(controlBranch);
          } else {
            if (controlBranch.getFederatableInfo() == null) {
              controlBranch.setFederatableInfo(new FederatableInfo());
            }
            controlBranch.getFederatableInfo().setUfid(ufid);
          }
          ((Iterated)object).setControlBranch(controlBranch);
        }
			}
			catch (VersionControlException e) {
				// Every failure in this method is printed and not passed on to the caller.
				e.printStackTrace();
			} catch (WTPropertyVetoException e) {
				e.printStackTrace();
			} catch (UfidException e) {
				e.printStackTrace();
			}
		}

    public void process(WTCollection collection, WTKeyedHashMap ufidMap) throws WTException {
		try {
			// force is true, so every owner is queried again even if it is already known.
			WTValuedMap owners = FederatableServerHelper.getOwningRepositories(collection, true);
			for (Federatable someFederatable : (Collection<Federatable>) (Collection) collection.persistableCollection() ) {
        // process(WTCollection) passes null here, so in that case only owners and control branches
        // are updated.
        if (ufidMap != null && !ufidMap.isEmpty()) {
          if (someFederatable.getFederatableInfo() == null) {
            someFederatable.setFederatableInfo(new FederatableInfo());
          }
          someFederatable.getFederatableInfo().setUfid((Ufid)ufidMap.get(someFederatable));
          someFederatable.getFederatableInfo().setLastKnownRepository(((Ufid)ufidMap.get(someFederatable)).getRemoteInfo().getLastKnownRepository());
        }
        if (owners.get(someFederatable) != null) {
          if (someFederatable.getFederatableInfo() == null) {
            someFederatable.setFederatableInfo(new FederatableInfo());
          }
          someFederatable.getFederatableInfo().setOwningRepository((Repository)owners.getPersistable((someFederatable)));
        }
      }
      // Access checks are disabled for the refresh, and the delete action is set to 1.
      RefreshSpec refreshSpec = new RefreshSpec();
    refreshSpec.setDisableAccess(true);
    refreshSpec.setDeleteAction(1);
      WTValuedMap controlBranchMap = VersionControlServerHelper.getControlBranchMap(collection);
      // The branches are refreshed with this spec before their Ufids are looked up below.
      CollectionsHelper.manager.refresh(controlBranchMap.wtValues(), refreshSpec);
      WTKeyedHashMap branchToUfidMap = FederatableServerHelper.service.getUfids(controlBranchMap.wtValues());
      // Only branches the service returned a Ufid for appear in this key set; any others keep
      // their current info.
      for (ControlBranch cb : (Collection<ControlBranch>) (Collection) branchToUfidMap.wtKeySet().persistableCollection()) {
        if (cb.getFederatableInfo() == null) {
          cb.setFederatableInfo(new FederatableInfo());
        }
        cb.getFederatableInfo().setUfid((Ufid)branchToUfidMap.get(cb));
      }
      for (Iterator iter = collection.persistableIterator() ; iter.hasNext(); ) {
        Federatable someFederatable = (Federatable)iter.next();
        // Iterations with no entry in the branch map keep their current control branch.
        if (controlBranchMap.get(someFederatable) != null) {
          ((Iterated)someFederatable).setControlBranch((ControlBranch)controlBranchMap.getPersistable(someFederatable));
        }
      }
      
		}
		catch (WTPropertyVetoException e) {}
    }

  public void process(WTCollection collection) throws WTException {
    process(collection, null);
  }

}
