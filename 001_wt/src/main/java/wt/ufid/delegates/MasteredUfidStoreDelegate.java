/*
 * Handles ufids and owner records for mastered objects. process gathers the ufids already on the
 * objects and stores them through the federation service. postProcess updates the objects and
 * then, by operation string, creates or removes owner records: creation walks every iteration of
 * each master and adds one OwningRepositoryLocalObject per iteration when the master's owner is
 * set and is not the local repository, while deletion removes the owner records of all iterations
 * and clears their cached owner. Owner lookups use the repository cached in FederatableInfo unless
 * a query is forced.
 */
package wt.ufid.delegates;

import java.util.Iterator;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.session.SessionServerHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.OwningRepositoryLocalObject;
import wt.ufid.Repository;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;

public final class MasteredUfidStoreDelegate
    implements UfidStoreDelegate
{
    private static final String RESOURCE = "wt.ufid.delegates.delegatesResource";
    private static final String CLASSNAME = MasteredUfidStoreDelegate.class
        .getName();

    public MasteredUfidStoreDelegate() {
    }

    /**
     * No type check or branch loading here; subCollection keeps only the Federatable members.
     */
    public void process(WTCollection wtcollection)
        throws WTException
    {
        WTCollection federatables = wtcollection.subCollection(
            Federatable.class, true);
        WTKeyedHashMap toAssign = new WTKeyedHashMap(federatables.size());
        for (Iterator iterator = federatables.persistableIterator(); iterator.hasNext();)
        {
            Federatable federatable = (Federatable)iterator.next();
            if (federatable.getFederatableInfo() != null &&
                federatable.getFederatableInfo().getUfid() != null)
            {
                toAssign.put(federatable,
                    federatable.getFederatableInfo().getUfid());
            }
        }
        // An empty map skips the service call; objects lacking info or a ufid are never passed on.
        if (toAssign.size() > 0)
        {
            FederatableServerHelper.service.assignAndStoreUfid(toAssign);
        }
    }

    public void postProcess(WTCollection workableObjs, String operation)
        throws UfidException
    {
        try
        {
            // The update runs before the operation is checked, so an unknown operation still
            // updates the objects and then fails with a UfidException wrapping the WTException.
            PersistenceServerHelper.manager.update(workableObjs, true);
            if ("CREATE_REFERENCE".equals(operation))
            {
                createOwners(workableObjs);
            }
            else
            if ("DELETE_REFERENCE".equals(operation))
            {
                deleteOwners(workableObjs);
            }
            else
            {
                throw new WTException("Invalid postProcess Operation");
            }
        }
        catch (WTException e)
        {
            throw new UfidException(e);
        }
    }

    /**
     * Unless forceQuery is true, a repository cached on FederatableInfo is returned without a
     * database call; a missing info or repository falls through to the query.
     */
    public Repository getOwningRepository(Federatable theObject,
        boolean forceQuery)
        throws UfidException
    {
        try
        {
            if (!forceQuery)
            {
                FederatableInfo info = theObject.getFederatableInfo();
                if (info != null && info.getOwningRepository() != null)
                {
                    return info.getOwningRepository();
                }
            }
            return FederatableServerHelper.queryOwningRepository(theObject);
        }
        catch (WTException e)
        {
            throw new UfidException(e);
        }
    }

    /**
     * Failures are printed and swallowed, so callers get no sign that storing the ufid failed.
     */
    public void process(Federatable theObject)
    {
        try
        {
            FederatableServerHelper.service.storeUfidIfNecessary(theObject);
        }
        catch (WTException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Accumulates the records for every Mastered member in one set and inserts them in a single
     * batch; nothing is inserted when no iteration has a remote owner.
     */
    private void createOwners(WTCollection wtcollection)
        throws UfidException
    {
        try
        {
            WTSet newObjects = new WTHashSet();
            for (Iterator iterator = wtcollection.persistableIterator(Mastered.class, true); iterator.hasNext();)
            {
                Federatable fed = (Federatable)iterator.next();
                newObjects = getOwnersOfIterations(fed, newObjects);
            }

            if (newObjects.size() > 0)
            {
                PersistenceServerHelper.manager.insert(newObjects);
            }
        }
        catch (WTException e)
        {
            throw new UfidException(e);
        }
    }

    private void deleteOwners(WTCollection wtcollection)
        throws UfidException
    {
        // Access checks are turned off so every iteration and owner record can be read and
        // removed; the finally block restores the previous setting.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            WTSet newObjects = new WTHashSet();
            WTCollection iters = (WTCollection)new WTArrayList();
            for (Iterator iterator = wtcollection.persistableIterator(Mastered.class, true); iterator.hasNext();)
            {

                Federatable fed = (Federatable)iterator.next();
                // The loop has an empty body: its update clause adds each iteration of the master
                // to iters.
                for (QueryResult qr = VersionControlHelper.service.allIterationsOf((Mastered)fed); qr.hasMoreElements(); iters.add((Federatable)qr.nextElement()));
            }

            WTSet ownObjs = FederatableServerHelper.getOwners(iters);
            // Only when owner records exist are they removed and the iterations' cached owner
            // cleared; otherwise the iterations keep it.
            if (ownObjs.size() > 0)
            {
                PersistenceServerHelper.manager.remove(ownObjs);
                for (Iterator iterator1 = iters.persistableIterator(); iterator1.hasNext();)
                {

                    Federatable fed = (Federatable)iterator1.next();
                    if (fed.getFederatableInfo() != null)
                    {
                        // With the cache cleared, later getOwningRepository calls without
                        // forceQuery go to the database.
                        fed.getFederatableInfo().setOwningRepository(null);
                    }
                }

            }
        }
        catch (WTException e)
        {
            e.printStackTrace();
            throw new UfidException(e);
        }
        catch (WTPropertyVetoException e)
        {
            e.printStackTrace();
            throw new UfidException(e);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }
    }

    /**
     * Adds to and returns the set passed in, so createOwners can chain it across masters. The
     * owner is looked up for the master, not the iteration, so every iteration of one master gets
     * a record for the same repository; a null or local owner gives none. Access checks are off
     * while iterations are read and are restored in finally.
     */
    private WTSet getOwnersOfIterations(Federatable fed, WTSet ownerObjMap)
        throws UfidException
    {
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            Repository owningRepos = null;
            for (QueryResult qr = VersionControlHelper.service.allIterationsOf((Mastered)fed); qr.hasMoreElements();)
            {
                Federatable fediter = (Federatable)qr.nextElement();
                owningRepos = getOwningRepository(fed, false);
                if (owningRepos != null &&
                    !owningRepos.equals(FederatableServerHelper.getLocalRepository()))
                {
                    ownerObjMap
                        .add(OwningRepositoryLocalObject
                            .newOwningRepositoryLocalObject(owningRepos,
                                fediter));
                }
            }

        }
        catch (WTException e)
        {
            throw new UfidException(e);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }
        return ownerObjMap;
    }

    /**
     * Without force, objects whose FederatableInfo names an owner are answered from it and only
     * the rest are queried; with force, every object is queried. A non-null database result then
     * overwrites the cached value for that object, and objects with no owner anywhere are absent
     * from the result.
     */
    @Override
    public WTValuedMap getOwningRepositories(WTCollection objs, boolean force) throws UfidException
    {
        WTValuedMap ret = new WTValuedHashMap();
        WTValuedMap nullValueAssoc = new WTValuedHashMap();
        WTCollection nullValueObjs = new WTHashSet();
        WTValuedMap dbReturned;
        if (!force)
        {
            Iterator iter=objs.persistableCollection().iterator();
            while(iter.hasNext())
            {
                Federatable federatable = (Federatable)iter.next();
                FederatableInfo info = federatable.getFederatableInfo();
                if ((info != null) && (info.getOwningRepository() != null))
                {
                    ret.put(federatable,
                        info.getOwningRepository());
                }
                else
                {
                    nullValueObjs.add(federatable);
                }
            }
            dbReturned = FederatableServerHelper.queryOwningRepositories(nullValueObjs);
        }
        else
        {
            dbReturned = FederatableServerHelper.queryOwningRepositories(objs);
        }
        try
        {
            Iterator iter=objs.persistableCollection().iterator();
            while(iter.hasNext())
            {
                Federatable federatable = (Federatable)iter.next();
                if (dbReturned.get(federatable.getPersistInfo().getObjectIdentifier()) != null)
                {
                    ret.put(federatable,
                            dbReturned.getPersistable(federatable.getPersistInfo().getObjectIdentifier()));
                }
            }
            return ret;
        }
        catch (WTRuntimeException e)
        {
            throw new UfidException(e);
        }

    }

}
