package wt.vc;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.admin.DomainAdministered;
import wt.conflict.ConflictResolution;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.inf.container.RestrictToOrgAccessController;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.CompositeAccessController;
import wt.pds.StandardACProcessor;
import wt.pds.SurrogateAccessController;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Standard server-side implementation of the VersionControlService.
 */
 
public class StandardVersionControlService
    extends StandardManager
    implements VersionControlService, Serializable
{
    //transaction context key of the set of new iterations that control branch
    //creation is to ignore while they are being stored
    public static final Object SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY = new Object();

    // from-index used for the query conditions
    private static final int[] ARRAY_OF_ZERO = { 0 };

    private static final Logger logger = LogR.getLogger(CLASSNAME);

/**
 * Append a non-persistent iteration, newIter, to its branch after the latest iteration of that branch.
 * @param newIter the new iteration to attach to the branch
 * @return the stored iteration
 */

public Iterated appendIteration(Iterated newIter) throws VersionControlException, WTException {
    if (newIter.getIterationInfo() == null)
        throw new VersionControlException("wt.vc.vcResource", "20", null);
    if (!VersionControlHelper.isBranchIdInitialized(newIter))
        throw new VersionControlException("wt.vc.vcResource", "21", null);
    if (PersistenceHelper.isPersistent(newIter))
        throw new VersionControlException("wt.vc.vcResource", "22", null);
    // The latest iteration is looked up by branch id and by the exact class of newIter. If none is
    // found, exception 26 is thrown with the branch id as text.
    Iterated latestIteration = VersionControlServerHelper.getLatestIteration(
       VersionControlHelper.getBranchIdentifier(newIter), newIter.getClass());
    if (latestIteration == null) {
        Object[] args = { new Long(VersionControlHelper.getBranchIdentifier(newIter)).toString() };
        throw new VersionControlException("wt.vc.vcResource", "26", args);
    }
    //copy the ACL of the latest iteration to the new iteration
    if (latestIteration instanceof AdHocControlled && newIter instanceof AdHocControlled)
    { //replicate the iteration ACL
        // copyPermissions returns the iteration to carry on with, so newIter is reassigned to its
        // result.
        newIter =
        (Iterated)AccessControlServerHelper.manager
          .copyPermissions((AdHocControlled)latestIteration, (AdHocControlled)newIter);
    }
    Transaction transaction = new Transaction();
    try {
        newIter.getIterationInfo().setPredecessor(ObjectReference.newObjectReference(latestIteration));
        VersionControlHelper.setDerivedFrom(newIter, ObjectReference.newObjectReference(latestIteration));
        // Access enforcement is turned off only while the folder is assigned, and the finally
        // block always restores the previous setting.
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try { // Location must be set before store
            if (newIter instanceof FolderEntry && latestIteration instanceof FolderEntry)
                FolderHelper.assignLocation((FolderEntry)newIter, FolderHelper.getFolder((FolderEntry)latestIteration));
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
        // The latest flags are switched in memory before the transaction starts. The update of the
        // old iteration and the store of the new one then run in the same transaction, so both are
        // committed together or neither is.
        newIter.getIterationInfo().setLatest(true);
        latestIteration.getIterationInfo().setLatest(false);
        transaction.start();
        dispatchVetoableEvent("PRE_INSERT_ITERATION", newIter);
        PersistenceServerHelper.manager.update(latestIteration, false);
        // The new iteration is stored with the create stamp of the iteration it follows.
        newIter = (Iterated)PersistenceServerHelper.manager.store(newIter, PersistenceHelper.getCreateStamp(latestIteration), null);
        dispatchVetoableEvent("POST_INSERT_ITERATION", newIter);
        transaction.commit();
        // Clearing the transaction marks it committed, so the finally block rolls back only when a
        // step above threw.
        transaction = null;
    } catch (WTPropertyVetoException wtpve) {
        throw new VersionControlException(wtpve);
    } finally {
        if (transaction != null) {
            transaction.rollback();
        }
    }
    return newIter;
}

/**
 * This method copies the branch information (branch identifier and control branch) to a new branch iteration
 * @param oldIter the iteration whose branch information is copied
 * @param newIter The iteration that will get the branch information
 * @return newIter
 * @exception VersionControlException is thrown if a property of newIter cannot be set.
 */
public Iterated copyBranchInfo(Iterated oldIter, Iterated newIter) throws VersionControlException, WTException{
    try {
        VersionControlServerHelper.setBranchIdentifier(newIter, VersionControlHelper.getBranchIdentifier(oldIter));
        // This also overwrites any control branch that newIter already had, for example the new
        // one set by newIteration.
        newIter.setControlBranch(VersionControlServerHelper.getControlBranch(oldIter));
        if (logger.isDebugEnabled())
            logger.debug("Branch ID is " + VersionControlHelper.getBranchIdentifier(newIter));
        return newIter;
    } catch (WTPropertyVetoException wtpve) {
        throw new VersionControlException(wtpve);
    }
}

/**
 * Merge left and right Versioned objects.  A new iteration of the left side is stored on the
 * right side's branch and supersedes the right side.
 * @param left The left Versioned object.
 * @param right The right Versioned object.
 * @param comment the comment passed on to the copied administrative attributes
 * @return the new iteration on the right side's branch, or null if none was created.
 * @exception VersionControlException if left and right are in the same branch.
 */
public Versioned merge(Versioned left, Versioned right, String comment)
       throws WTException, WTPropertyVetoException {
    WTValuedMap leftRightMap = new WTValuedHashMap(1);
    leftRightMap.put(left, right);
    WTValuedMap leftLeftMap = merge(leftRightMap, comment);
    // Only one pair is passed in, so the first value is the single new iteration. The method
    // returns null when the merge gives no result.
    if (leftLeftMap == null || leftLeftMap.isEmpty())
        return null;
    else
        return (Versioned) ((WTCollection)leftLeftMap.values()).persistableIterator().next();
}

/**
 * Merge a set of Versioned objects.  For each entry a new iteration of the left side is stored
 * on the right side's branch and supersedes the right side.
 * @param targets (WTValuedMap(WTReference(left),WTReference(right))) the left and right objects to merge
 * @param comment the comment passed on to the copied administrative attributes
 * @return a map of (WTValuedMap(WTReference(left),WTReference(new))) each left side to its new iteration.
 * @exception VersionControlException - if left and right are in the same branch, 
 *    not latest iterations of their branch, or have different masters.
 */
public WTValuedMap merge(WTValuedMap targets, String comment)
       throws WTException, WTPropertyVetoException {
    Transaction trans = null;
    int keyMask = targets.getKeyMask();
    // An empty map returns an empty result with the same key mask, before any transaction is
    // started.
    if (targets.isEmpty())
        return new WTValuedHashMap(0, keyMask, 1);
    try {
        trans = new Transaction();
        trans.start();
        // The values are rebuilt with value mask 1 before the refresh and the lookups below. A map
        // that already uses mask 1 is used as it is.
        if (targets.getValueMask() != 1)
            targets =
            new WTValuedHashMap(targets, keyMask, 1);
        RefreshSpec refSpec = new RefreshSpec();
        refSpec.setLock(true);
        refSpec.setDeleteAction(4);
        // The refresh is done with a lock inside the transaction, so the latest, master and branch
        // checks below see the current state of the rows.
        CollectionsHelper.manager.refresh(targets, refSpec);
        // Every pair is validated before any new iteration is created. One bad pair throws and
        // rolls back the whole merge, so no pair is merged on its own.
        for (Map.Entry me : (Set<Map.Entry>) (Set) targets.entrySet()) {
            WTReference left = (WTReference)me.getKey();
            WTReference right = (WTReference)me.getValue();
            Iterated leftIt = (Iterated)left.getObject();
            Iterated rightIt = (Iterated)right.getObject();
            if (!leftIt.getIterationInfo().isLatest()) {
                throw new VersionControlException("wt.vc.vcResource", "42", new Object[] { leftIt });
            }
            if (!rightIt.getIterationInfo().isLatest()) {
                throw new VersionControlException("wt.vc.vcResource", "43", new Object[] { rightIt });
            }
            if (leftIt.getMasterReference().getObjectId().getId() !=
            rightIt.getMasterReference().getObjectId().getId()) {
                throw new VersionControlException("wt.vc.vcResource", "32", new Object[] { leftIt.getMaster(), rightIt.getMaster()});
            }
            if (VersionControlHelper.inSameBranch(leftIt, rightIt))
                throw new VersionControlException("wt.vc.vcResource", "33", new Object[] { leftIt, rightIt });
        }
        //map each left object to a new iteration of it
        WTValuedMap oldNewMap = newIterations(targets.wtKeySet(), false);
        WTValuedMap newTargetMap = new WTValuedHashMap(targets.size());
        WTValuedMap leftRightMap = new WTValuedHashMap(targets.size());
        for (Map.Entry me : (Set<Map.Entry>) (Set) targets.entrySet()) {
            WTReference left = (WTReference)me.getKey();
            WTReference right = (WTReference)me.getValue();
            //resolve version to iteration reference
            if (right instanceof VersionReference)
                right = ObjectReference.newObjectReference(right.getObject());
            //get the corresponding new object
            WTReference newTarget = (WTReference)oldNewMap.get(left.getObject());
            //record the new to right mapping
            newTargetMap.put(newTarget, right);
            //and its transpose
            leftRightMap.put(right, newTarget);
        }
        copyAdminAttrs(targets, newTargetMap, comment);
        // The pre-merge event (true) fires after the admin attributes are copied but before
        // anything is stored. The post-merge event (false) fires after the merge links are stored.
        dispatchMultiObjectMergeEvent(targets, oldNewMap, newTargetMap,
                                      leftRightMap, true);
        //make the new objects persistent
        WTKeyedMap newPersistentMap = new WTKeyedHashMap(newTargetMap.size());
        // Each new object is stored with the create stamp of the right object it replaces.
        for (Map.Entry me : (Set<Map.Entry>) (Set) newTargetMap.entrySet()) {
            newPersistentMap.put((WTReference)me.getKey(),
                                 PersistenceHelper.getCreateStamp(((WTReference)me.getValue()).getObject()));
        }
        // The ignore set is created only once per transaction context. Each new object is added
        // just before the store and removed right after it, so control branch creation skips these
        // objects only while they are being stored.
        if (!Transaction.containsKeyInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY,
                                              true, false))
            Transaction.getGlobalMap()
                .put(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY, new WTHashSet(WTHashSet.getInitialCapacity(newPersistentMap.wtKeySet().size())));
        //add to the in memory set of objects for the control branch table to ignore
        ((WTSet)Transaction.getInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY,
                                         true, false)).connectAll(newPersistentMap.wtKeySet());
        //check the ACL on the objects being stored
        AccessControlHelper.manager.checkAccess(newPersistentMap.wtKeySet(),
                                                AccessPermission.MODIFY);
        // Access enforcement is off only for the store. MODIFY was already checked above with
        // enforcement on, and the finally block restores the previous setting even if the store
        // throws.
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            PersistenceServerHelper.store(newPersistentMap.wtKeySet(),
                                          newPersistentMap, null);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
        //remove the objects from the ignore set
        for (java.util.Iterator i =
            newPersistentMap.wtKeySet().iterator(); i.hasNext(); ) {
            ((WTSet)Transaction.getInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY,
                                             true, false)).remove(i.next());
        }
        //give the new objects the version and iteration identity of the right objects
        for (Map.Entry me : (Set<Map.Entry>) (Set) newTargetMap.entrySet()) {
            WTReference newRef = (WTReference)me.getKey();
            Versioned right = (Versioned)((WTReference)me.getValue()).getObject();
            Versioned newObj = (Versioned)newRef.getObject();
            newObj.setVersionInfo((VersionInfo)duplicate(right.getVersionInfo()));
            if (newObj instanceof OneOffVersioned)
                ((OneOffVersioned)newObj).setOneOffVersionInfo(
                    (OneOffVersionInfo)duplicate(((OneOffVersioned)right).getOneOffVersionInfo()));
            VersionControlHelper.setIterationIdentifier(newObj, 
                                                        (IterationIdentifier)duplicate(right.getIterationIdentifier()));
        }
        //supersede the right objects with the new objects
        supersede(leftRightMap);
        PersistenceServerHelper.manager.update(newTargetMap.wtKeySet());
        //store merge links from each left object to its new iteration
        WTCollection links = new WTArrayList(oldNewMap.size());
        for (Map.Entry me : (Set<Map.Entry>) (Set) oldNewMap.entrySet()) {
            WTReference target = (WTReference)me.getKey();
            WTReference newTarget = (WTReference)me.getValue();
            links.add(MergeInfoLink.newMergeInfoLink((Versioned)target.getObject(),
                                                     (Versioned)newTarget.getObject()));
        }
        PersistenceHelper.manager.store(links);
        dispatchMultiObjectMergeEvent(targets, oldNewMap, newTargetMap,
                                      leftRightMap, false);
        trans.commit();
        trans = null;
        // The result maps each left object to its new iteration, not to the right object.
        return oldNewMap;
    } finally {
        if (trans != null)
            trans.rollback();
    }
}

/**
 * Create a non-persistent new iteration from the given iteration.
 * 
 * The new iteration is a duplicate of oldIter with a cleared object id,
 * the same master, a new control branch, no branch id and no note.
 * @param oldIter The iteration the new iteration is created from.
 * @param copyPerm whether to copy the ad hoc permissions of oldIter to the
 *      new iteration.
 */
public Iterated newIteration(Iterated oldIter, boolean copyPerm) throws WTException, VersionControlException, WTPropertyVetoException
{
    if (oldIter == null)
        throw new VersionControlException("wt.vc.vcResource", "0", null);

    if (PersistenceHelper.isPersistent(oldIter))
    {
        // A persistent source is refreshed first, so the duplicate is built from its stored state
        // and not from a stale copy in memory.
        oldIter = (Iterated)PersistenceHelper.manager.refresh(oldIter);
    }

    Iterated newIter = (Iterated)((WTObject)oldIter).duplicate();
    // Object id 0 makes the duplicate a new object, not a second copy of oldIter.
    newIter.getPersistInfo().getObjectIdentifier().setId(0L);
    newIter.setMaster(oldIter.getMaster());
    VersionControlHelper.setIterationModifier(newIter,
        SessionHelper.manager.getPrincipalReference());
    // Do not set the predecessor for iterations created in the
    // ixb new iteration context
    
    Object willBeProcessed = MethodContext.getContext().get("ixb_new_iteration_context/key");
	ObjectReference old = ObjectReference.newObjectReference( oldIter);
    
    // Inside the ixb new iteration context, no predecessor and no derived-from reference are set.
    // The reference is still built but is not used in that case.
    if ((willBeProcessed != null) && ((willBeProcessed instanceof String) && willBeProcessed.equals("ixb_new_iteration_context/value")))
	{
		logger.debug("Inside newIteration ...predecessor will not be set!!");
	}
    else
    {
    	newIter.getIterationInfo().setPredecessor(old);
    	VersionControlHelper.setDerivedFrom(newIter,old);
    }
    ControlBranch control = ControlBranch.newControlBranch(newIter);
    newIter.setControlBranch(control);
    // Branch id 0 and the new control branch from above leave the iteration without a branch.
    // copyBranchInfo overwrites both with those of an existing branch.
    newIter.getIterationInfo().setBranchId(0L);
    newIter.getIterationInfo().setNote(null);
    // Ad hoc permissions are copied only on request here, unlike appendIteration, which copies
    // them whenever both sides are AdHocControlled.
    if (oldIter instanceof AdHocControlled && copyPerm)
    { //replicate the iteration ACL
        newIter =
        (Iterated)AccessControlServerHelper.manager
          .copyPermissions((AdHocControlled)oldIter, (AdHocControlled)newIter);
    }
    if (oldIter instanceof FolderEntry)
        //put the new iteration in the same folder as the previous iteration
        FolderHelper.assignLocation((FolderEntry)newIter, FolderHelper.getFolder((FolderEntry)oldIter));
    if (oldIter instanceof DomainAdministered)
        //copy the domain into the newly created iteration
        ((DomainAdministered)newIter).setDomainRef(((DomainAdministered)oldIter).getDomainRef());
    if (logger.isDebugEnabled())
    {
        logger.debug("IN newIteration: ControlBranch = " +
                     control.getMasterReference() + "==" + control.getBranchPoint());
    }
    return newIter;
}

  /**
   * Get the latest iteration on the branch of the given iteration.
   * A working copy is returned as it is.
   * @param oldIter the iteration for which to find the latest iteration. 
   * @param checkoutAccess if false, iterations marked for delete are not found.
   * @return the latest iteration, or null if oldIter is not persistent, its branch
   *   is not initialized or no latest iteration is found.
   * @exception VersionControlException is thrown if oldIter is null or
   *   more than one latest iteration is found.
   */
public Iterated getLatestIteration(Iterated oldIter, boolean checkoutAccess) throws WTException, VersionControlException
{
    if (oldIter == null)
        throw new VersionControlException("wt.vc.vcResource", "0", null);

    if (!PersistenceHelper.isPersistent(oldIter))
    {
        return null;
    }

    if (!VersionControlHelper.isBranchIdInitialized(oldIter))
    {
        return null;
    }

    // A working copy is returned as it is, without querying.
    if (oldIter instanceof Workable && 
        WorkInProgressHelper.isWorkingCopy((Workable)oldIter))
    {
        return oldIter;
    }

    Class cls = oldIter.getClass();
    QuerySpec queryspec = new QuerySpec(cls);

    queryspec.appendWhere(VersionControlHelper.getSearchCondition(cls, ((Iterated)oldIter).getIterationInfo().getBranchId()), ARRAY_OF_ZERO);
    queryspec.appendAnd();
    queryspec.appendWhere(VersionControlHelper.getSearchCondition(cls, true), ARRAY_OF_ZERO);
        
    // Turning off the descendant query restricts the search to the exact class of oldIter and
    // leaves out its subclasses.
    try { queryspec.setDescendantQuery(false); } catch (wt.util.WTPropertyVetoException ex) { throw new WTException(ex); }
    CompositeAccessController cac = new CompositeAccessController();
    cac.addComponent(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);
    // When checkoutAccess is false, iterations marked for delete are filtered out, so a branch
    // whose latest iteration is marked gives null.
    if (!checkoutAccess)
        cac.addComponent(MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER);
    // restrict the search to the organization when local search restriction is on
        if (RestrictToOrgAccessController.WOD_LOCAL_SEARCH_RESTRICT)
        {
          cac.addComponent(new RestrictToOrgAccessController());
        }
    StandardACProcessor controller = new StandardACProcessor(cac);
    QueryResult qr =  PersistenceServerHelper.manager.query(queryspec, controller);
    // More than one latest iteration on a branch is an error, and the count found is passed with
    // exception 10.
    if (qr.size() > 1) 
    {
      Object[] args = {new Integer(qr.size())};
      throw new VersionControlException("wt.vc.vcResource", "10", args);
    }
    else if (qr.size() == 0) {
      return null;
    }
    return (Iterated) qr.nextElement();
}

/**
 * Delete the iterations from oldIt to newIt, both included.  The iterations
 * oldIt and newIt must be in the same branch.  A rollup event is sent if oldIt
 * is the first iteration, otherwise a rollback event if newIt is the latest.
 * @exception WTException:Throws the WTException that
 * occurs when an error occurs.
 * @exception VersionControlException is thrown if
 *   oldIt or newIt is null.
 * @exception VersionControlException is thrown if
 *   oldIt is not in the same branch as newIt.
 * @exception VersionControlException is thrown if
 *   newIt precedes oldIt in the branch.
 * @exception VersionControlException is thrown if
 *   the oldIt and newIt are the first and latest iterations
 *   of a branch respectively.
 */

  public void deleteIterations(Iterated oldIt, Iterated newIt)
    throws WTException, VersionControlException, WTPropertyVetoException
  {
    if (oldIt == null || newIt == null)
        throw new VersionControlException("wt.vc.vcResource", "0", null);

    // Both flags are read before anything is deleted. Since the whole branch is rejected, at most
    // one of them is true, so at most one of rollup and rollback is sent.
    boolean firstIteration = isFirstIteration(oldIt);
    boolean latestIteration = VersionControlHelper.isLatestIteration(newIt);
    // The branch id is read before the delete, because the rollup and rollback maps filled by the
    // prepare step are keyed by it.
    Long branchId = new Long(oldIt.getBranchIdentifier());

    // The range must be in one branch, newIt must not come before oldIt, and it must not cover the
    // whole branch from first to latest. Anything else throws exception 37.
    if (VersionControlHelper.inSameBranch(oldIt, newIt) && 
      (!VersionControlHelper.getIterationIdentifier(newIt).getSeries().lessThan(
                VersionControlHelper.getIterationIdentifier(oldIt).getSeries())) && 
       !(latestIteration && firstIteration))
    {
        Transaction trans = null;
        try
        {
            trans = new Transaction();
            trans.start();

            Vector iters = iterationsBetween(oldIt, true, newIt, true);
            WTArrayList callArr =new WTArrayList();
            callArr.addAll(iters);

            validateBranchConstraint(callArr, true);

            if (firstIteration)
            {
                dispatchVetoableEvent("PRE_ROLLUP", iters);
            }
            else if (latestIteration)
            {
                dispatchVetoableEvent("PRE_ROLLBACK", iters, newIt);
            }

            HashMap rollupMap = new HashMap();
            HashMap rollbackMap = new HashMap();
            WTHashSet delColl = prepareIterationChainForDelete(callArr, null, rollupMap, rollbackMap);

            PersistenceHelper.manager.delete(delColl);
            if (firstIteration)
            {
                // The post event gets whatever iteration the prepare step recorded for this
                // branch, which is null if it recorded none.
                dispatchVetoableEvent("POST_ROLLUP", (Iterated)rollupMap.get(branchId));
            }
            else if (latestIteration)
            {
                dispatchVetoableEvent("POST_ROLLBACK", (Iterated)rollbackMap.get(branchId));
            }
            trans.commit();
            trans = null;
        }
        finally
        {
            if (trans != null)
                trans.rollback();
        }
    }
    else
       throw new VersionControlException("wt.vc.vcResource", "37", null);
  }

/**
 * Delete the iterations from oldIt to newIt, both included, as a collection.
 * The iterations oldIt and newIt must be in the same branch.
 * @exception WTException:Throws the WTException that
 * occurs when an error occurs.
 * @exception VersionControlException is thrown if
 *   oldIt or newIt is null.
 * @exception VersionControlException is thrown if
 *   oldIt is not in the same branch as newIt.
 * @exception VersionControlException is thrown if
 *   newIt precedes oldIt in the branch.
 * @exception VersionControlException is thrown if
 *   the oldIt and newIt are the first and latest iterations
 *   of a branch respectively.
 */
  public void deleteIterations(Iterated oldIt, Iterated newIt, boolean resolveConflict)
    throws WTException, VersionControlException, WTPropertyVetoException
  {
    if (oldIt == null || newIt == null)
        throw new VersionControlException("wt.vc.vcResource", "0", null);

    boolean firstIteration = isFirstIteration(oldIt);
    boolean latestIteration = VersionControlHelper.isLatestIteration(newIt);

    if (VersionControlHelper.inSameBranch(oldIt, newIt) &&
      !(VersionControlHelper.getIterationIdentifier(newIt).getSeries().lessThan(
                VersionControlHelper.getIterationIdentifier(oldIt).getSeries())) &&
        !(latestIteration && firstIteration))
    {
        // This overload checks the same range rules but starts no transaction and sends no rollup
        // or rollback events itself; the collection form does the deleting.
        Vector iters = iterationsBetween(oldIt, true, newIt, true);
        WTCollection callArr = new WTArrayList(iters);

        deleteIterations(callArr, null, resolveConflict);
    }
    else
    {
       throw new VersionControlException("wt.vc.vcResource", "37", null);
    }
  }

/**
 * Delete the given iterations, resolving conflicts with the given resolutions.
 * Same as deleteIterations(iters, conflicts, true).
 */
  public void deleteIterations(WTCollection iters, ConflictResolution[] conflicts)
    throws WTException, VersionControlException, WTPropertyVetoException
  {
     // Conflicts are resolved by default.
     deleteIterations(iters, conflicts, true);
  }

    /**
     * Insert target into the version graph with the given ufid and
     * branch point ufid and without merges.
     */
public Iterated insertNode( Iterated target,
                            Ufid iterationUfid,
                            Ufid ufidBranchPoint)
    throws WTException, VersionControlException
{
    return insertNode( target, iterationUfid, ufidBranchPoint, null, null);
}

    /**
     * Insert target into the version graph with the given ufid, branch point
     * ufid and merge ufids.  Targets that are not versioned are inserted
     * by insertNodeIteration.
     */

public Iterated insertNode( Iterated target,
                            Ufid iterationUfid,
                            Ufid iufidPredecessor,
                            Ufid[] iufidMergesIn,
                            Ufid[] iufidMergesOut)
  throws WTException, VersionControlException
{

    insertNodeVerifyTarget( target, iterationUfid);

    // Non-versioned targets ignore all the given ufids.
    if (!(target instanceof Versioned)) {
         Iterated result=insertNodeIteration(target);

         return result;
     }

    Hashtable args = new Hashtable();

    try {
        args.put("target", target);

        // An explicit iterationUfid takes precedence over the ufid held in the target's
        // federatable info.
        if (iterationUfid != null) {
            args.put("targetUfid", iterationUfid);

        } else if(target instanceof Federatable) {
            Ufid targetUfid = null;
            FederatableInfo fedInfo = ((Federatable)target).getFederatableInfo();
            if (fedInfo != null) {
                targetUfid = fedInfo.getUfid();
            }
            if (targetUfid != null) {
                args.put("targetUfid", targetUfid );
            }
        }

        if (iufidMergesIn != null) {
            args.put("inMerges", iufidMergesIn);
        }
        if (iufidMergesOut != null) {
            args.put("outMerges", iufidMergesOut);
        }
        if (iufidPredecessor != null) {
            args.put("BPUfid", iufidPredecessor);
        }

    Iterated result=insertNode(target, args);

        return result;

    } finally {
        // The argument table is cleared even when insertNode throws.
        args.clear();
    }

}

/**
 * Insert the given iterations into the version graph.
 * @exception WTException is thrown if the collection holds objects that are not iterated.
 */
public void insertNodes(WTCollection targets)
    throws WTException, VersionControlException
{
    if (targets != null && !targets.isEmpty()) {
        WTCollection iterateds = targets.subCollection(Iterated.class);
        // A single element that is not Iterated fails the whole call before anything is inserted.
        if (targets.size() != iterateds.size()) {
            throw new WTException();
        }
        WTKeyedMap targetMap = new WTKeyedHashMap();
        Iterator iter = targets.persistableIterator();
        while (iter.hasNext()) {
            // Every target is added with a null value.
            targetMap.put((Iterated)iter.next(), null);
        }
        insertNodes(targetMap);
    }
}

/**
 * Insert the iterations that are the keys of the given map into the version graph,
 * with the insert node multi mode set for the duration of the call.
 * @exception WTException is thrown if a key is not iterated.
 */
public void insertNodes(WTKeyedMap targetMap)
    throws WTException, VersionControlException
{
    if (targetMap != null && !targetMap.isEmpty()) {
        WTCollection iterateds = ((WTCollection)new WTHashSet(targetMap.keySet())).subCollection(Iterated.class);
        if (targetMap.size() != iterateds.size()) {
            throw new WTException();
        }
        try {
            // Multi mode is on only for this call and is reset in the finally block even on
            // failure.
            setInsertNodeMultiMode(true);
            new InsertNodesHelper().insertNodes(targetMap);
        } finally {
            setInsertNodeMultiMode(false);
        }
    }
}

/**
 * Get the ufid of the branch point of the given iteration, or null if there is none.
 */
public Ufid getPredBranchPointUfid(Iterated target)
    throws WTException, VersionControlException
{
    if (target != null) {
        Iterated branchPoint = getBranchPointOf(target);
        if (branchPoint != null) {
            return getUfidOf(branchPoint);
        }
    }
    return null;
}

/**
 * Get the ufid of the given iteration, or null if it is not federatable.
 */
public Ufid getUfidOf(Iterated target)
    throws WTException, VersionControlException
{
    if (target != null && target instanceof Federatable) {
        return FederatableServerHelper.service.getUfid((Federatable)target);
    }
    return null;
}
}
