/*
 * Assigns and stores ufids for iterated objects and their control branches, and finds an
 * iteration's owning repository through its master. The collection form of process first loads any
 * missing control branches with one query, because the loop after it reads each iteration's
 * branch. The ufids already set on the iterations and on their branches are then passed to the
 * federation service. Owner lookups check a MasterOwnerMap in the current MethodContext, keyed by
 * master, before querying the database.
 */
package wt.ufid.delegates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;

public final class IteratedUfidStoreDelegate
    implements UfidStoreDelegate
{
    private static final String RESOURCE = "wt.ufid.delegates.delegatesResource";
    private static final String CLASSNAME = IteratedUfidStoreDelegate.class
        .getName();

    public IteratedUfidStoreDelegate() {
    }

    public void process(WTCollection wtcollection)
        throws WTException
    {
        // The casts to Iterated here and in populateControlBranches depend on this check of the
        // collection.
        CollectionsHelper.validate(wtcollection, Iterated.class);
        // Must come before the loop, which reads getControlBranch on every federatable; this call
        // sets that branch on iterations that lack one.
        populateControlBranches(wtcollection);
        WTCollection federatables = wtcollection.subCollection(
            Federatable.class, true);
        // Both maps pair an object with the ufid already on its FederatableInfo. Objects with no
        // info or no ufid are left out.
        WTKeyedHashMap toAssign = new WTKeyedHashMap(federatables.size());
        WTKeyedHashMap controlBranchUfids = new WTKeyedHashMap(federatables.size());
        for (Iterator iterator = federatables.persistableIterator(); iterator.hasNext();)
        {
            Federatable federatable = (Federatable)iterator.next();
            ControlBranch branch = ((Iterated)federatable).getControlBranch();
            if (federatable.getFederatableInfo() != null &&
                federatable.getFederatableInfo().getUfid() != null)
            {
                toAssign.put(federatable,
                    federatable.getFederatableInfo().getUfid());
            }
            if (branch.getFederatableInfo() != null &&
                branch.getFederatableInfo().getUfid() != null)
            {
                // The cast requires the control branch to be Federatable. A branch shared by
                // several iterations is one key, so it is put again rather than added twice.
                controlBranchUfids.put((Federatable)branch,
                    ((Federatable)branch).getFederatableInfo().getUfid());
            }
        }
        // Branch ufids are stored only when at least one iteration carried a ufid; if toAssign is
        // empty, controlBranchUfids is dropped even when it has entries.
        if (toAssign.size() > 0)
        {
            FederatableServerHelper.service.assignAndStoreUfid(toAssign);
            FederatableServerHelper.service.assignAndStoreUfid(controlBranchUfids);
        }
    }

    public void postProcess(WTCollection wtcollection, String operation)
        throws UfidException
    {
    }

    /**
     * Returns null for an object that is not Iterated or has no master. A MasterOwnerMap hit is
     * used before any query, and because containsKey is tested, a master cached with a null owner
     * returns null without a query.
     */
    public Repository getOwningRepository(Federatable federatable,
        boolean forceQuery) throws UfidException
    {
        try
        {
            Federatable theMaster = null;
            if (federatable instanceof Iterated)
            {
                theMaster = (Federatable)((Iterated)federatable).getMaster();
            }
            if (theMaster == null)
            {
                return null;
            }
            else
            {
                if (MethodContext.getContext().get("MasterOwnerMap") != null)
                {
                    HashMap map = (HashMap)MethodContext.getContext().get(
                        "MasterOwnerMap");
                    if (map.containsKey(theMaster))
                    {
                        return (Repository)map.get(theMaster);
                    }
                }
                return FederatableServerHelper.queryOwningRepository(theMaster);
            }
        }
        catch (WTException e)
        {
            throw new UfidException(e);
        }
    }

    /**
     * Gathers the masters into one set and queries them together. A MasterOwnerMap hit goes into
     * ret first, but its master is still queried, and a non-null query result replaces the cached
     * value in the second pass.
     */
    @Override
    public WTValuedMap getOwningRepositories(WTCollection objs, boolean force) throws UfidException
    {
        WTValuedMap ret = new WTValuedHashMap();
        WTValuedMap iterMastAssoc = new WTValuedHashMap();
        WTCollection mastCol = new WTHashSet();
        Iterator iter=objs.persistableCollection().iterator();
        while(iter.hasNext())
        {
            Federatable federatable = (Federatable)iter.next();
            Federatable theMaster = null;
            if (federatable instanceof Iterated)
            {
                theMaster = (Federatable)((Iterated)federatable).getMaster();
            }
            if (theMaster != null)
            {
                if (MethodContext.getContext().get("MasterOwnerMap") != null)
                {
                    HashMap map = (HashMap)MethodContext.getContext().get(
                        "MasterOwnerMap");
                    if (map.containsKey(theMaster))
                    {
                        ret.put(federatable, map.get(theMaster));
                    }
                }
                mastCol.add(theMaster);
            }
        }
        WTValuedMap mastOwnMap = FederatableServerHelper.queryOwningRepositories(mastCol);
        try
        {
            iter = objs.persistableCollection().iterator();
            while(iter.hasNext())
            {
                Federatable federatable = (Federatable)iter.next();
                if (federatable instanceof Iterated)
                {
                    Federatable master = (Federatable)((Iterated)federatable).getMaster();
                    // Results are keyed by the master's object identifier; an iteration whose
                    // master has no result keeps any cached value or is absent from ret.
                    if (mastOwnMap.get(master.getPersistInfo().getObjectIdentifier()) != null)
                    {
                        ret.put(federatable,
                                mastOwnMap.getPersistable(master.getPersistInfo().getObjectIdentifier()));
                    }
                }
            }
            return ret;
        }
        catch (WTRuntimeException e)
        {
            throw new UfidException(e);
        }

    }

    /**
     * Stores the iteration's ufid and then its branch's, each only if needed. No checked exception
     * is declared, so a WTException is wrapped in RuntimeException, and a failure on the iteration
     * leaves the branch unstored.
     */
    public void process(Federatable theObject)
    {
        ControlBranch branch = ((Iterated)theObject).getControlBranch();
        try
        {
            FederatableServerHelper.service.storeUfidIfNecessary(theObject);
            FederatableServerHelper.service.storeUfidIfNecessary((Federatable)branch);
        }
        catch (WTException e1)
        {
            throw new RuntimeException(e1);
        }
    }

    /**
     * Fills in missing control branches with one query. The branch identifier of an iteration is
     * used as the branch's object id. For example, two iterations with branch id 42 map to one
     * query key, and both are kept under that key in persistableMap.
     */
    private void populateControlBranches(WTCollection wtcollection)
        throws WTException
    {
        // The set holds each branch id once for the query; persistableMap groups iterations by
        // that id so one fetched branch can be set on all of them.
        Set controlBranchIdSet = new HashSet();
        Map persistableMap = new HashMap(WTHashSet.getInitialCapacity(wtcollection.size()));
        for (Iterator iter = wtcollection.persistableIterator(); iter.hasNext();)
        {
            Iterated iteration = (Iterated)iter.next();
            if (iteration.getControlBranch() == null)
            {
                Long lObject = new Long(iteration.getBranchIdentifier());
                controlBranchIdSet.add(lObject);
                List iterations = (List)persistableMap.get(lObject);
                if (iterations == null)
                {
                    iterations = new ArrayList();
                    persistableMap.put(lObject, iterations);
                }
                iterations.add(iteration);
            }
        }

        // Returns early so no query is built with an empty id list.
        if (controlBranchIdSet.size() == 0)
        {
            return;
        }
        // Copies the ids into a primitive array for the search condition; ids {42, 7} become a
        // two-element array in the set's iteration order.
        long longs[] = new long[controlBranchIdSet.size()];
        int index = 0;
        for (Iterator iterator2 = controlBranchIdSet.iterator(); iterator2.hasNext();)
        {
            Long branchId = (Long)iterator2.next();
            longs[index++] = branchId.longValue();
        }

        QuerySpec qs = new QuerySpec(ControlBranch.class);
        // Matches branches whose object id is in the array; the index array {0} points the
        // condition at the ControlBranch class of the QuerySpec.
        qs.appendWhere(new SearchCondition(
                ControlBranch.class,
                "thePersistInfo.theObjectIdentifier.id",
                longs), new int[] { 0 });
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        try
        {
            for (; qr.hasMoreElements();)
            {
                ControlBranch theControlBranch = (ControlBranch)qr.nextElement();
                // Each fetched id came from persistableMap's keys, so a list is found; an id with
                // no matching row leaves its iterations without a branch.
                List iterations = (List)persistableMap.get(new Long(PersistenceHelper
                    .getObjectIdentifier(theControlBranch).getId()));
                for (Iterator it = iterations.iterator(); it.hasNext();)
                {
                    ((Iterated)it.next()).setControlBranch(theControlBranch);
                }
            }
        }
        catch (WTPropertyVetoException e)
        {
            // The veto from setControlBranch becomes a WTException to fit the declared throws.
            throw new WTException(e);
        }

    }

}
