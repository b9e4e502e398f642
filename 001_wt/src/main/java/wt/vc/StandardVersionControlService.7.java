package wt.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.IteratedObjectVector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.series.SeriesHelper;
import wt.series.SeriesServerHelper;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Server side version control service. Most multi object methods answer with maps keyed by the
 * input objects, and the single object variants wrap their argument in a one element list and
 * unwrap the result.
 */
public class StandardVersionControlService extends StandardManager implements VersionControlService, Serializable {
    /**
     * Gets the list of iterations from the given Iterated. When derived froms are requested, each
     * element of the result is an Object[2] holding the iteration and, where it differs from the
     * predecessor, the object it was derived from (otherwise null).
     *
     * @param iterated Iterated instance
     * @param withDerivedFrom whether to pair each iteration with its derived from
     * @return QueryResult consisting of all iterations, paired with their derived froms if requested
     * @exception wt.vc.VersionControlException
     * @exception wt.util.WTException
     */
    public QueryResult allIterationsFrom(Iterated iterated, boolean withDerivedFrom)
    throws VersionControlException, WTException {

        QueryResult qr =  allIterationsFrom(iterated);

        if (!withDerivedFrom)
            return qr;

        Vector newVector = new Vector(qr.size());
        int i = 0;

        WTSet inflate_derived = new WTHashSet(WTHashSet.getInitialCapacity(qr.size()));
        while (qr.hasMoreElements()) {
            Iterated iterated2 = (Iterated)qr.nextElement();
            ObjectReference orPredecessor = iterated2.getIterationInfo() != null ? iterated2.getIterationInfo().getPredecessor() : null;
            ObjectReference orDerived = null;
            Object[] newObject = new Object[2];

            newObject[0] = iterated2;
            orDerived = VersionControlHelper.getDerivedFrom(iterated2);

            // The second slot is filled only when the derived from differs from the predecessor.
            // It stays null when either is missing or they are the same object.
            if ( (orPredecessor != null) && (orDerived != null) && (!orPredecessor.equals(orDerived) )) {
                if (!orDerived.isObjectInflated())  {
                    // References not yet inflated are gathered so they can be fetched together.
                    // The reference is kept in the slot until it is replaced below.
                    inflate_derived.add(orDerived);
                    newObject[1] = orDerived;
                } else {
                    newObject[1] = orDerived.getObject();
                }
            }
            // i always equals the vector size, so this appends.
            newVector.add(i++, newObject);
        }

        // replace references that were not inflated by their inflated objects
        if (inflate_derived.size() > 0) {
            // The set hands back persistable objects; each one replaces every slot still holding a
            // reference equal to its own reference.
            Iterator derived_iterator = inflate_derived.persistableIterator();
            while (derived_iterator.hasNext()) {
                Iterated d_iterated = (Iterated)derived_iterator.next();
                for (int kk = 0; kk < newVector.size(); kk++)  {
                    Object newObject[] = (Object[])newVector.get(kk);
                    if ( newObject[1] != null && ObjectReference.newObjectReference(d_iterated).equals(newObject[1]))
                        newObject[1] = d_iterated;
                }
            }
        }

        QueryResult newQR = new QueryResult( new ObjectVector(newVector));
        // Reset so the caller starts reading at the first element.
        newQR.reset();
        return newQR;
    }

    /**
     * Gets the list of iterations from the given Iterated, optionally leaving out iterations that
     * are hidden in a sandbox together with the following iterations of the same branch.
     *
     * @param iterated Iterated instance
     * @param withDerivedFrom whether to pair each iteration with its derived from
     * @param filterHidden whether to leave out hidden sandbox iterations
     * @return QueryResult consisting of the iterations
     * @exception wt.vc.VersionControlException
     * @exception wt.util.WTException
     */
    public QueryResult allIterationsFrom(Iterated iterated, boolean withDerivedFrom, boolean filterHidden)
    throws VersionControlException, WTException {

        QueryResult qr =  allIterationsFrom(iterated, withDerivedFrom );

        if (!filterHidden)
            return qr;

        // 0 means no hidden iteration has been seen yet.
        long hiddenSandboxBrid = 0;

        IteratedObjectVector newResult = new IteratedObjectVector();

        while (qr.hasMoreElements()) {
            Iterated iterated2 = (Iterated)qr.nextElement();

            // Once a hidden iteration is met, it and all later iterations of its branch are left
            // out. Earlier iterations of that branch were already kept, so this depends on the
            // order of the underlying result.
            if (SandboxHelper.isObjectHidden(iterated2)) {
                hiddenSandboxBrid = iterated2.getBranchIdentifier();
            } else
                if (iterated2.getBranchIdentifier() != hiddenSandboxBrid)
                    newResult.addElement(iterated2);
        }
        return new QueryResult(newResult);
    }

    /**
     * Gets list of iterations for Mastered, with hidden iterations filtered.
     *
     * @param mastered Mastered instance
     * @param reverse ordering flag passed to the query
     * @return QueryResult consisting of all iterations for a Mastered
     * @exception wt.fc.PersistenceException
     * @exception wt.util.WTException
     */
    public QueryResult allIterationsOf(Mastered mastered, boolean reverse)
    throws WTException, PersistenceException {
        // Hidden iterations are filtered by default.
        return allIterationsOf(mastered, reverse, true);
    }

    /**
     * Gets list of iterations for Mastered.
     *
     * @param mastered Mastered instance
     * @param reverse ordering flag passed to the query
     * @param filterHidden whether hidden iterations are filtered
     * @return QueryResult consisting of all iterations for a Mastered
     * @exception wt.fc.PersistenceException
     * @exception wt.util.WTException
     */
    public QueryResult allIterationsOf(Mastered mastered, boolean reverse, boolean filterHidden)
    throws WTException, PersistenceException {
        return AllElementsQueryHelper.getAllIterationsForMaster(mastered, reverse, filterHidden);
    }

    /**
     * Checks whether the given Versioned can be revised.
     *
     * @param versioned the Versioned to check
     * @param flag flag passed to the revise validation
     * @return true if revisable
     */
    public boolean isRevisable(Versioned versioned, boolean flag)
    throws VersionControlException, WTException {
        WTList list = new WTArrayList(1);
        list.add(versioned);
        return isRevisable(list, flag);
    }

    /**
     * Checks whether the objects of the given collection can be revised.
     *
     * @param collection the objects to check
     * @param flag flag passed to the revise validation
     * @return true if revisable
     */
    public boolean isRevisable(WTCollection collection, boolean flag)
    throws VersionControlException, WTException {
        return ReviseValidator.isRevisable(collection, null, flag);
    }

    /**
     * Checks for each object of the given collection whether it can be revised.
     *
     * @param collection the objects to check
     * @return WTKeyedMap keyed by the objects
     */
    public WTKeyedMap isRevisable(WTCollection collection)
    throws VersionControlException, WTException {
        return ReviseValidator.isRevisable(collection);
    }

    /**
     * Method determines the number of direct version successors of the input Versionable in the version
     * tree.
     *
     * @param versionable The Versionable to determine the number of direct version successors.
     * @return int
     *
     */
    public int getNumberOfVersionSuccessors(Versionable versionable) throws WTException {
        WTCollection versionables = new WTArrayList(1);
        versionables.add(versionable);
        WTKeyedMap map = getNumberOfVersionSuccessors(versionables);
        return ((Integer) map.get(versionable)).intValue();
    }

    /**
     * Method determines the number of direct version successors of each Versionable in the input
     * Collection in the version tree.
     *
     * @param versionables WTCollection
     * @return WTKeyedMap from the object to a number of successors (Integer)
     *
     */
    public WTKeyedMap getNumberOfVersionSuccessors(WTCollection versionables) throws WTException {

        WTKeyedMap map = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(versionables.size()));
        long[] brId = new long[versionables.size()];
        Iterator iter = versionables.persistableIterator();
        int list_counter = 0;
        while (iter.hasNext()) {
            Versionable versionable = (Versionable)iter.next();
            brId[list_counter++] = VersionControlHelper.getBranchIdentifier(versionable);
        }
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
        // Self join on ControlBranch. idx is the branch being asked about and idx_branch is any
        // branch whose predecessor is that branch, so COUNT gives the number of direct successor
        // branches.
        int idx = qs.appendClassList(ControlBranch.class,false);
        int idx_branch = qs.appendClassList(ControlBranch.class,false);
        qs.appendSelect( SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
        // The group by column is also selected after COUNT, which is why each row holds the count
        // at index 0 and the branch id at index 1.
        qs.appendGroupBy(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id", qs.getFromClause().getAliasAt(idx)),
                         new int[] {idx},
                         true);

        SearchCondition sc = new SearchCondition(ControlBranch.class,
                                                 "thePersistInfo.theObjectIdentifier.id",
                                                 brId);

        qs.appendWhere(sc, new int[] {idx});
        qs.appendAnd();
        sc = new SearchCondition(
               new ClassAttribute(ControlBranch.class, "predecessorReference.key.id"),
               "=",
               new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"));
        qs.appendWhere(sc, new int[] {idx_branch, idx});
        QueryResult qr = PersistenceServerHelper.manager.query(qs);

        // QueryResult will contain the # of successors and ControlBranch->key.id
        // return only those VB which are members of the input.

        HashMap tmp_map = new HashMap(qr.size());
        while (qr.hasMoreElements()) {
            Object[] qrObject  = (Object[])qr.nextElement();
            Number countNumber = (Number)qrObject[0];
            Number controlBranchId = (Number)qrObject[1];
            tmp_map.put(new Long(controlBranchId.longValue()), new Integer(countNumber.intValue()));
        }
        iter = versionables.persistableIterator();
        while (iter.hasNext()) {
            Versionable versionable = (Versionable)iter.next();
            Integer ival = (Integer)tmp_map.get(new Long(versionable.getBranchIdentifier()));
            // Branches without successors produce no row in the grouped query, so they get 0 here.
            // Every input therefore has an entry, and the single object variant can unbox without
            // a null check.
            if (ival == null)
                ival = new Integer(0);
            map.put(versionable, ival);
        }
        return map;
    }

    /**
     * Method determines whether the input Workable was created from a non latest iteration of the
     * prior iterations of the master.
     *
     * @param workable The Workable to determine the latest iteration or not.
     * @return boolean
     *
     */
    public boolean isCreatedFromNonLatestCheckout(Workable workable) throws WTException {
        WTCollection workables = new WTArrayList(1);
        workables.add(workable);
        WTKeyedMap map = isCreatedFromNonLatestCheckout(workables);
        return ((Boolean) map.get(workable)).booleanValue();
    }

    /**
     * Method determines whether the input Workables were created from a non latest iteration of the
     * prior iterations of the master.
     *
     * @param workables WTCollection
     * @return WTKeyedMap from each Workable to a Boolean indicating true if not derived from the
     *    latest iteration or false otherwise
     *
     */
    public WTKeyedMap isCreatedFromNonLatestCheckout(WTCollection workables) throws WTException {
        WTKeyedMap map = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(workables.size()));
        WTCollection checkouts = new WTArrayList();

        Iterator iter = workables.persistableIterator();
        while (iter.hasNext()) {
            Workable checked_out = (Workable)iter.next();
            if (WorkInProgressHelper.isWorkingCopy(checked_out)) {
                checkouts.add(checked_out);
                continue;
            }
            ObjectReference predecessor = ((Workable)checked_out).getIterationInfo().getPredecessor();

            ObjectIdentifier id_predecessor = (ObjectIdentifier)predecessor.getKey();

            ObjectIdentifier id_derivedFrom = (ObjectIdentifier)VersionControlHelper.getDerivedFrom(checked_out).getKey();

            // The predecessor is the previous iteration. A derived from that differs from it means
            // the object was created from an older iteration. A missing id on either side counts
            // as false.
            boolean notLatestCO = (id_predecessor != null && id_derivedFrom != null) ?
                                   (!id_predecessor.equals(id_derivedFrom)) : false;

            map.put(checked_out, new Boolean(notLatestCO));
        }

        // working copies: check whether their predecessors are not the latest iterations
        if (!checkouts.isEmpty()) {
           long[] ids = new long[checkouts.size()];
           int cnt = 0;
           iter = checkouts.persistableIterator();
           while (iter.hasNext()) {
               Workable checked_out = (Workable)iter.next();
               ObjectReference predecessor = ((Workable)checked_out).getIterationInfo().getPredecessor();
               ObjectIdentifier id_predecessor = (ObjectIdentifier)predecessor.getKey();
               ids[cnt++] = id_predecessor.getId();
           }
           QuerySpec qs = new QuerySpec();
           int idx_workable = qs.appendClassList(Workable.class, false);
           qs.appendSelect(new ClassAttribute(Workable.class,
                                              "thePersistInfo.theObjectIdentifier.id",
                                              qs.getFromClause().getAliasAt(idx_workable)),
                                              new int[] {idx_workable},
                                              false);
           SearchCondition sc = new SearchCondition(Workable.class,
                                                    "thePersistInfo.theObjectIdentifier.id",
                                                     ids);
           qs.appendWhere(sc, new int[] {idx_workable});
           qs.appendAnd();
           // Only predecessors that are no longer the latest iteration come back, so a working
           // copy is flagged when its original has been iterated since checkout.
           sc = new SearchCondition(Workable.class, "iterationInfo.latest", "FALSE");
           qs.appendWhere(sc, new int[] {idx_workable});
           QueryResult qr = PersistenceServerHelper.manager.query(qs);
           Set non_latest_ids = new HashSet(qr.size());
           while (qr.hasMoreElements()) {
               Object[] qrObject  = (Object[])qr.nextElement();
               Number idNumber = (Number)qrObject[0];
               non_latest_ids.add(new Long(idNumber.longValue()));
           }
           cnt = 0;
           // Walks the same list in the same order as when ids was filled, so ids[cnt] is this
           // working copy's predecessor id.
           iter = checkouts.persistableIterator();
           while (iter.hasNext()) {
               Workable checked_out = (Workable)iter.next();
               map.put(checked_out, new Boolean(non_latest_ids.contains(new Long(ids[cnt++]))));
           }
        }
        return map;
    }

    /**
     * Checks if a given version identifier is valid for a new revision.
     * <P>
     * This method checks to determine that:
     * <OL>
     *     <LI> the versioned is not a one-off;
     *     <LI> the identifier has the same version level as the current version;
     *     <LI> for levels above 1, the leftmost series value matches the current version;
     *     <LI> the identifier is not used by an existing version of the master;
     *     <LI> if strict sequencing is requested, the identifier is not lower than an existing one.
     * </OL>
     * @param versioned The versioned instance for which the validation is to be carried out.
     * @param id The <CODE>VersionIdentifier</CODE> whose validity is to be checked
     * @param strictSequencing whether the new identifier must be in sequence
     * @exception wt.util.WTException
     */
    public void validateVersionIdentifierForNewVersion(Versioned versioned, VersionIdentifier id, boolean strictSequencing)
    throws WTException {
        if ((versioned instanceof OneOffVersioned) &&
             VersionControlHelper.isAOneOff((OneOffVersioned)versioned))
            throw new VersionControlException("wt.vc.vcResource", "15",
                                              new Object[] {IdentityFactory.getDisplayIdentity(versioned)});
        VersionIdentifier currentVID = VersionControlHelper.getVersionIdentifier(versioned);
        // Checked before the series comparison below, so the leftmost compare only runs on
        // identifiers of equal depth.
        if (!currentVID.getVersionLevel().equals(id.getVersionLevel()))
            throw new VersionControlException("wt.vc.vcResource", "56",
                                              new Object[] {IdentityFactory.getDisplayIdentity(versioned)});
        // Above level 1, the leftmost value of the proposed identifier must equal the current one,
        // so a new version stays under the same top level revision.
        if (id.getVersionLevel().intValue() > 1) {
            MultilevelSeries currentVersionSeries = versioned.getVersionIdentifier().getSeries();
            MultilevelSeries proposedSeries = id.getSeries();
            try {
                currentVersionSeries.toLeft();
                proposedSeries.toLeft();
            }
            catch (WTPropertyVetoException wte) {
                throw new VersionControlException(wte);
            }
            if (currentVersionSeries.getValue() != proposedSeries.getValue())
                throw new VersionControlException("wt.vc.vcResource", "56",
                                                  new Object[] {IdentityFactory.getDisplayIdentity(versioned)});
        }
        VersionControlHelper.validateSeries(versioned, id, strictSequencing);
        QueryResult qr = allVersionsOf(versioned.getMaster());
        while(qr.hasMoreElements()) {
            VersionIdentifier existingID = ((Versioned)qr.nextElement()).getVersionIdentifier();
            // An identifier already used by any version of the master is rejected. With strict
            // sequencing, a value lower than any existing one is rejected as well.
            if (existingID.getVersionId().equals(id.getVersionId()))
                throw new VersionControlException("wt.vc.vcResource", "60", new String[] { id.getValue() });

            if (strictSequencing && id.getSeries().lessThan(existingID.getSeries()))
                throw new VersionControlException("wt.vc.vcResource", "54",
                                                  new String[] { id.getValue(), versioned.getVersionIdentifier().getValue() });

        }
    }

    /**
     * Changes the revision identifier of a Versioned without forcing the change over checked out
     * iterations.
     *
     * @param versioned The versioned item to update
     * @param newRevision New revision identifier
     * @exception wt.util.WTException
     */
    public void changeRevision(Versioned versioned, String newRevision)
    throws WTException {
        changeRevision(versioned, newRevision, false);  //force=false
    }

    /**
     * Changes the revision identifier of a Versioned and all iterations of its control branches.
     * Both the current and the new revision must be top level identifiers, and the new revision
     * must be next to the current one among the existing revisions.
     *
     * @param versioned The versioned item to update
     * @param newRevision New revision identifier
     * @param force indicates whether to force change revision if one of the iterations is checked out.
     * @exception wt.util.WTException
     */
    public void changeRevision(Versioned versioned, String newRevision, boolean force)
    throws WTException {
        try {

            // check for valid series
            MultilevelSeries currentSeries = VersionControlHelper.getVersionIdentifier(versioned).getSeries();
            // Work on a clone so that setting the new value leaves the versioned's own series
            // untouched.
            MultilevelSeries proposedSeries = (MultilevelSeries)currentSeries.clone();
            proposedSeries.setValueWithoutValidating(newRevision);  // does not check for series range
            // The value was set without validation, so the range is checked here as a separate
            // step.
            SeriesHelper.validateInSeriesRange(proposedSeries);

            // Only top level revisions (level 1) can be changed, on either side.
            if (currentSeries.getLevel().intValue() > 1 || proposedSeries.getLevel().intValue() > 1)
                throw new VersionControlException("wt.vc.vcResource", "64", null);

            // obtain all control branches
            ArrayList controlBranches = new ArrayList();
            // Sorted with the series comparator, so list order is revision order; equal values are
            // kept only once. The current and proposed values are always members, so both indexOf
            // calls below find them.
            Set existingRevisions = new TreeSet(MultilevelSeries.getMulitlevelSeriesComparator());
            QueryResult qr = null;
            // Access enforcement is switched off so that branches the caller cannot read still
            // count in the range and duplicate checks. The previous setting is restored in finally
            // even if the query throws.
            boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                qr = getControlBranchesOf(versioned);
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            }
            existingRevisions.add(currentSeries);
            existingRevisions.add(proposedSeries);
            while (qr != null && qr.hasMoreElements()) {
                ControlBranch controlBranch = (ControlBranch)qr.nextElement();
                MultilevelSeries series = (MultilevelSeries)currentSeries.clone();
                series.setValueWithoutValidating(controlBranch.getVersionId());  // does not check for series range
                SeriesHelper.validateInSeriesRange(series);
                // Every control branch whose version id equals the current revision is renamed,
                // not only the branch of the given object.
                if (currentSeries.equals(series))
                    controlBranches.add(controlBranch);
                // Another branch already carries the proposed value. Renaming to an existing
                // revision is refused, but renaming to the same value is let through.
                if (proposedSeries.equals(series) && !proposedSeries.equals(currentSeries))
                    throw new VersionControlException("wt.vc.vcResource", "60", new Object[] {IdentityFactory.getDisplayIdentity(versioned)});
                if (series.getLevel().intValue() > 1)
                    throw new VersionControlException("wt.vc.vcResource", "64", null);
                existingRevisions.add(series);
            }
            // No branch carries the current revision, so there is nothing to rename.
            if (controlBranches.size() == 0)
                throw new VersionControlException("wt.vc.vcResource", "57",
                                                  new Object[] {IdentityFactory.getDisplayIdentity(versioned)});

            if (!currentSeries.equals(proposedSeries)) {
                ArrayList orderListOfSeries = new ArrayList(existingRevisions);
                // The new revision must sit right next to the current one in the sorted set of
                // revisions. For example, with existing revisions A and C and current A, proposing
                // B sorts as A,B,C, a distance of 1, and is allowed. Proposing D sorts as A,C,D, a
                // distance of 2, and is rejected.
                if (Math.abs(orderListOfSeries.indexOf(currentSeries) - orderListOfSeries.indexOf(proposedSeries)) != 1)
                    throw new VersionControlException("wt.vc.vcResource", "65",
                                                       new Object[] {IdentityFactory.getDisplayIdentity(versioned), proposedSeries.getValue()});
            }
            WTCollection allIterations = new WTArrayList();
            WTCollection allLatestIterations = new WTArrayList();
            HashMap map_brid_to_branch = new HashMap();
            long[] brIds = new long[controlBranches.size()];
            int cnt = 0;
            for(Iterator iter = controlBranches.iterator(); iter.hasNext();) {
                ControlBranch controlBranch = (ControlBranch)iter.next();
                brIds[cnt] = controlBranch.getPersistInfo().getObjectIdentifier().getId();
                map_brid_to_branch.put(new Long(brIds[cnt++]), controlBranch);
            }
            accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                qr = AllElementsQueryHelper.getAllIterationsForBranches(versioned.getClass(), brIds);
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            }
            while (qr != null && qr.hasMoreElements()) {
                Iterated iterated = (Iterated)qr.nextElement();
                // A checked out iteration stops the change unless force is set.
                if (!force && iterated instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable)iterated))
                    throw new VersionControlException("wt.vc.vcResource", "65",
                                                       new Object[] {IdentityFactory.getDisplayIdentity(iterated),
                                                                     proposedSeries.getValue() } );
                if (VersionControlHelper.isLatestIteration(iterated))
                    allLatestIterations.add(iterated);
                allIterations.add(iterated);
            }
            // Iterations were read with access off, so MODIFY permission is checked here before
            // anything is written, and only on the latest iterations.
            AccessControlHelper.manager.checkAccess(allLatestIterations, AccessPermission.MODIFY);
            Transaction trx = new Transaction();
            try {
                trx.start();
                // One identifier, with the sort id of the proposed series, is shared by every
                // iteration being renamed.
                VersionIdentifier vidNew = VersionIdentifier.newVersionIdentifier(proposedSeries);
                vidNew.setVersionSortId(SeriesServerHelper.getSeriesSortId(proposedSeries));

                WTCollection latestBranches = new WTHashSet();
                Iterator iter = allIterations.persistableIterator();
                while (iter.hasNext()) {
                    Versioned v = (Versioned)iter.next();
                    VersionControlServerHelper.setVersionIdentifier(v, vidNew, false);
                    if (VersionControlHelper.isLatestIteration(v)) {
                        // Iterations come only from the branches in brIds, so the lookup finds the
                        // branch that owns this latest iteration.
                        ControlBranch branch = (ControlBranch)map_brid_to_branch.get(new Long(v.getBranchIdentifier()));
                        // The branch copies fields from its latest iteration. It goes into a set
                        // so that a branch is updated once, in the same call as its iterations.
                        branch.setUntrustedBusinessFields(v);
                        latestBranches.add(branch);
                    }
                }
                // Branches and iterations are saved in one update inside the transaction, so
                // either all get the new revision or none do.
                allIterations.addAll(latestBranches);
                PersistenceServerHelper.manager.update(allIterations, false);
                trx.commit();
                // Clearing the reference after a commit makes the finally block roll back only
                // when something before the commit threw.
                trx = null;
            } finally {
                if (trx != null) {
                    trx.rollback();
                }
            }
        } catch (CloneNotSupportedException cnse) {
           throw new VersionControlException(cnse);
        }
        catch (WTPropertyVetoException wpve) {
           throw new VersionControlException(wpve);
       }

    }

    /**
     * Gets a WTValuedMap of latest revisions for a WTCollection of Versioneds.
     *
     * @param collection the Versioneds to look up
     * @return WTValuedMap of the latest revisions
     *
     * @exception wt.util.WTException
     */
    public WTValuedMap getLatestRevisions(WTCollection collection)
    throws WTException {
            return new LatestVersionsHelper().getLatestRevisions(collection);
    }

    /**
     * Retrieves a given number of auto-assigned label values for the next version. Returns an empty
     * array if no life cycle template is given or the versionable has no container.
     *
     * @param versionable   The Versionable (or derived) instance for which the auto-assigned label value is to be retrieved.
     * @param illustrative An illustrative life cycle template reference that has conventional series definitions.
     * @param count The number of values to be retrieved.
     * @return The list of values, as formatted strings
     * @exception wt.util.WTException
     */
    public String[] getNextVersionLabels(Versioned versionable, LifeCycleTemplateReference illustrative, int count)
    throws VersionControlException, WTException {
        if (illustrative == null)
            return new String[0];

        // A contained object without a container has no series to draw from, so no labels are
        // returned.
        if (versionable instanceof WTContained &&
           ((WTContained)versionable).getContainer() == null)
            return new String[0];

        // A persistent object ignores the template and takes the labels of its existing revision
        // line.
        if (PersistenceHelper.isPersistent(versionable))
            return getNextVersionLabels(versionable, count);
        // A new object has no series yet. This sets its life cycle state from the illustrative
        // template so that a series can be read from it.
        VersionControlHelper.initializeLifeCycleState(illustrative, versionable);
        MultilevelSeries series = VersionControlHelper.getVersionIdentifierSeries(versionable);
        String[] nextLabels = (String[])SeriesHelper.service.getRevisionList(series, count, false, null).toArray(new String[0]);

        VersionLabelFilterDelegate delegate = getLabelFilterDelegate();
        // The delegate, when present, may drop or replace labels; its result is returned as is.
        if (delegate != null) {
            nextLabels = delegate.filterLabels(versionable, nextLabels, count);
        }
        return nextLabels;
    }

    /**
     * Retrieves a given number of auto-assigned label values for the next version.
     *
     * @param versionable The Versionable (or derived) instance for which the auto-assigned label value is to be retrieved.
     * @param count The number of values to be retrieved.
     * @return The next revision labels
     */
    public String[] getNextVersionLabels(Versioned versionable, int count)
    throws VersionControlException, WTException {

        if (!PersistenceHelper.isPersistent(versionable)) {
            // A new object is answered from its class and container; objects that are not
            // contained pass a null container.
            WTContainerRef cref = (versionable instanceof WTContained) ?
                                   ((WTContained)versionable).getContainerReference() : null;
            return getNextVersionLabels(versionable.getClass(), cref, count);
        }
        WTCollection litems = new WTArrayList(1);
        litems.add(versionable);
        // A persistent object uses the common revision ids of a one element collection.
        return getCommonRevisionIds(litems, count, false);
    }

    /**
     * Retrieves a given number of auto-assigned label values for the next version.
     *
     * @param versionableClass The versionable class [instance] for which the auto-assigned label value is to be retrieved
     * @param containerReference Container reference for versionable
     * @param count The number of values to be retrieved.
     * @return String []
     */
    public String[] getNextVersionLabels(Class versionableClass, WTContainerRef containerReference, int count)
    throws VersionControlException, WTException {
        return getNextVersionLabels(versionableClass.getName(), containerReference, count);
    }

    /**
     * Retrieves a given number of auto-assigned label values for the next version.
     *
     * @param versionableClassName The versionable class name for which the auto-assigned label value is to be retrieved
     * @param containerReference Container reference for versionable
     * @param count The number of values to be retrieved.
     * @return String []
     */
    public String[] getNextVersionLabels(String versionableClassName, WTContainerRef containerReference, int count)
    throws VersionControlException, WTException {
        VersionLabelFilterDelegate delegate = getLabelFilterDelegate();

        Series series = VersionControlHelper.getSeries(versionableClassName, containerReference);
        String[] nextLabels = (String[])SeriesHelper.service.getRevisionList(series, count, false, null).toArray(new String[0]);

        if (delegate != null) {
            nextLabels = delegate.filterLabels(versionableClassName, containerReference, nextLabels, count);
        }
        return nextLabels;
    }

    /**
     * Checks and returns the corresponding latest revisions from a collection of masters or
     * iterations.
     *
     * @param masterList list of masters or versioned elements
     * @return WTKeyedMap of the latest revisions found
     *
     * @exception wt.util.WTException
     */
    public WTKeyedMap checkLatestRevisions(WTCollection masterList)
    throws WTException {
        return new LatestVersionsHelper().checkLatestRevisions(masterList);
    }

    /**
     * Returns latest revisions of a collection of objects.
     *
     * @param masterList list of masters or versioned elements
     * @param checkOut flag passed on to the lookup of the latest revisions
     * @return <CODE>wt.fc.collections.WTKeyedMap</CODE> of the latest revisions found
     * @exception <CODE>wt.util.WTException</CODE>
     */
    public WTKeyedMap checkLatestRevisions(WTCollection masterList, boolean checkOut)
    throws WTException {
        return new LatestVersionsHelper().checkLatestRevisions(masterList, checkOut);
    }

    /**
     * Gets the next revise labels for the given collection of Versioneds, based on their latest
     * revisions. Returns an empty map for a null or empty collection.
     *
     * @param iterations collection of Versioneds
     * @param revisionCount the number of labels to be retrieved
     * @return <CODE>WTKeyedMap</CODE> of the next revise labels
     */
    public WTKeyedMap getNextReviseLabels(WTCollection iterations, int revisionCount)
    throws WTException {

        try {
            if (iterations == null)
                return new WTKeyedHashMap(0);
            if (iterations.size() == 0)
                return new WTKeyedHashMap(0);

            new LatestVersionsHelper().validateOnlyVersioneds(iterations);

            WTValuedMap latestVersions =  new LatestVersionsHelper().getLatestRevisions(iterations);

            RefreshSpec rs = new RefreshSpec();
            rs.setDisableAccess(true);

            // Keys and values are inflated in two bulk calls with access checks disabled, so the
            // label computation works on full objects.
            CollectionsHelper.inflate(latestVersions.wtKeySet(), rs);
            CollectionsHelper.inflate(latestVersions.wtValues(), rs);

            return getReviseLabelMap(latestVersions, revisionCount);
        } catch (WTException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new WTException(ex);
       }
    }

}
