/*
 * Checks in a set of project working copies inside one database transaction, creating a new
 * iteration in the repository for each of them. validateInputs splits the inputs into two groups
 * and throws SandboxValidationException with every error code it collected. The first group is
 * working copies that are PDM checked out, which are merged onto their originals. The second group
 * is objects native to the project, which get new one-off versions plus their InitialCheckinData.
 * Afterwards the new iterations can be shared back into the project containers, shares are
 * switched and baselines updated, with pre and post check-in events fired around the work.
 * Instance fields filled by the validation step are read by every later step, so the private
 * methods depend on the order in which checkin calls them.
 */
package wt.sandbox;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AdHocAccessKey;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.Foldered;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.DefaultAttributeContainerHelper;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.DataSharingServerHelper;
import wt.inf.sharing.ShareKind;
import wt.inf.sharing.SharedContainerMap;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseTemplate;
import wt.log4j.LogR;
import wt.part.PartDocHelper;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.rule.RuleHelper;
import wt.rule.RuleService;
import wt.rule.RuleType;
import wt.rule.init.InitRuleFacade;
import wt.services.ManagerService;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.OneOffVersionInfo;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionIdentifier;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

class PDMCheckinUtil {
    private static final Logger logger;
    /**
     * Maps each PDM checked-out working copy to its original. It is built in
     * moreThanOneWrkgOnAnOrig, handed to merge and to the events, and its key mask is reused for
     * the result maps.
     */
    private WTValuedMap workingToOriginalRefMap;
    /**
     * The caller's input, keyed by working copy. subgroupInputs looks up the InitialCheckinData
     * only for objects that are not PDM checked out.
     */
    private WTKeyedMap userInputMap;
    /**
     * The input objects that are PDM checked out working copies of an original.
     * This field is initialized in the method moreThanOneWrkgOnAnOrig().
     */
    private WTSet pjlOneOffs;
    /**
     * The input objects that are native to a Project, that is, not PDM checked out.
     * This field is initialized in method subgroupInputs().
     */
    private WTSet objsNewInPJL;
    /**
     * Originals of the PDM checked-out inputs. A failed add in moreThanOneWrkgOnAnOrig means two
     * inputs share one original.
     */
    private WTSet pdmOrigCopies;
    /**
     * The input objects that have no checkin data and are not PDM checked out.
     */
    private WTSet initErrorSet;
    /**
     * Other working copies of the same originals, found by findAlternatives and marked
     * IOP_DEPRECATED. It stays null when nothing was PDM checked out, and the post check-in event
     * receives it as it is.
     */
    private WTSet deprecateds;
    /**
     * Project-native inputs mapped to their InitialCheckinData, filled in subgroupInputs; passed
     * to the events, the access check and the applicator.
     */
    private WTKeyedMap checkinsWithDataMap;
    /**
     * Every input working copy, version keyed; it is refreshed and locked at the start of checkin.
     */
    private WTSet pjlSet2checkin;
    /**
     * Result of the call: each input working copy mapped to its new iteration. Both check-in
     * branches add to it, and it is created in checkin only after validation, because its key mask
     * comes from workingToOriginalRefMap.
     */
    private WTValuedMap pjl2pdmNewIterationMap;
    static {
        // Any failure to get the logger becomes an ExceptionInInitializerError, so the class fails
        // to load rather than running with a null logger.
        try {
            logger = LogR.getLogger(PDMCheckinUtil.class.getName());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    /**
     * Only stores and indexes the input; no query or lock happens until checkin runs.
     */
    PDMCheckinUtil(WTKeyedMap checkinInputsMap) {
        userInputMap = checkinInputsMap;
        // keyed by version: the check-in events give the listeners maps of version references
        pjlSet2checkin = new WTHashSet(userInputMap.wtKeySet(), CollectionsHelper.VERSION_FOREIGN_KEY);
        // Uses the same key mask as pjlSet2checkin, so the references iterated from that set find
        // their entries here.
        checkinsWithDataMap =
                new WTKeyedHashMap(userInputMap.size(), pjlSet2checkin.getKeyMask());
    }

    /**
     * Delegates with an empty excluded set, so every new iteration is eligible for sharing.
     */
    WTValuedMap checkin(String note, InitialCheckinDataApplicator applicator,
                        boolean returnResults, boolean pShareOncheckin,
                        ManagerService mgrServer)
            throws WTException, WTPropertyVetoException, SandboxValidationException {
        return checkin(note, applicator, returnResults, pShareOncheckin,
                new WTHashSet(0), mgrServer);
    }

    /**
     * Delegates with sharing on check-in turned on.
     */
    WTValuedMap checkin(String note, InitialCheckinDataApplicator applicator,
                        boolean returnResults, WTSet excludedSet, ManagerService mgrServer)
            throws WTException, WTPropertyVetoException, SandboxValidationException {
        return checkin(note, applicator, returnResults, true, excludedSet, mgrServer);
    }

    /**
     * Runs the whole check-in and returns the working-copy-to-new-iteration map, or null when
     * returnResults is false. Empty input returns an empty map without opening a transaction. A
     * validation failure throws before any data changes, and the finally block rolls the
     * transaction back.
     */
    WTValuedMap checkin(String note, InitialCheckinDataApplicator applicator,
                        boolean returnResults, boolean pShareOncheckin,
                        WTSet excludedSet, ManagerService mgrServer)
            throws WTException, WTPropertyVetoException, SandboxValidationException {
        logger.trace("PDMCheckinUtil.checkin()");
        if (userInputMap.isEmpty()) {
            return new WTValuedHashMap(0, userInputMap.getKeyMask(), CollectionsHelper.OBJECT_IDENTIFIER);
        }
        long checkinMethodStartTime = System.currentTimeMillis();
        // All steps share this transaction; trx is set to null only after commit, so any exception
        // makes the finally block roll everything back.
        Transaction trx = new Transaction();
        try {
            trx.start();
            // Locks the input rows and fails if any was deleted, before validation reads their
            // state.
            CollectionsHelper.manager.refresh(pjlSet2checkin,
                    Utilities.REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC);
            // Fills workingToOriginalRefMap, pjlOneOffs, pdmOrigCopies, objsNewInPJL and
            // checkinsWithDataMap, all of which the steps below need.
            validateInputs();
            pjl2pdmNewIterationMap =
                    new WTValuedHashMap(userInputMap.size(), workingToOriginalRefMap.getKeyMask(), CollectionsHelper.OBJECT_IDENTIFIER);
            // Taken before the check-in so it reflects the containers of the working copies; it
            // drives sharing and the sandbox baseline.
            WTKeyedMap working2ContainerMap =
                    SandboxUtilities.getContainerRefToContainedObjRefMap(pjlSet2checkin);
            // Listeners see the validated groups before any object is changed.
            SandboxServiceCheckinEvent.firePreCheckinEvent(mgrServer,
                    pjlSet2checkin, checkinsWithDataMap, workingToOriginalRefMap);
            // Private working copies on branches descending from the inputs are marked terminal
            // along with the inputs.
            WTSet wipSet = getPrivateWorkingCopies(pjlSet2checkin);
            updateIOPStateInBatch(wipSet, IOPState.IOP_TERMINAL);
            // Project-native objects are checked in first, then PDM checked-out ones; each step
            // adds its new iterations to pjl2pdmNewIterationMap.
            checkinObjsCreatedInPjl(note, applicator, mgrServer);
            // lockers is null when sharing is off or nothing was PDM checked out.
            WTKeyedMap lockers = checkinPdmCheckedoutObjs(note, pShareOncheckin);
            if (pShareOncheckin) {
                long start = System.currentTimeMillis();
                // Shares the new iterations into the containers of their working copies, skipping
                // excluded objects, and then adds them to the sandbox baseline.
                createSharesResultingFromThePDMCheckin(working2ContainerMap, lockers, excludedSet);
                SandboxUtilities.addToSandboxBaseline(
                        pjl2pdmNewIterationMap, working2ContainerMap);
                if (logger.isTraceEnabled()) {
                    long end = System.currentTimeMillis();
                    logger.trace("sharing objects finished in [" + (end - start) + "] ms.");
                }
            }
            long switchShareStart = System.currentTimeMillis();
            // Runs whether or not pShareOncheckin is set, using the result map minus the excluded
            // keys.
            WTValuedMap objsToShareMap =
                    getObjectsToShareMap(pjl2pdmNewIterationMap, excludedSet);
            DataSharingServerHelper.service.switchShares(objsToShareMap);
            if (logger.isTraceEnabled()) {
                long end = System.currentTimeMillis();
                logger.trace("switching shares finished in [" +
                        (end - switchShareStart) + "] ms.");
            }
            // Project-native new iterations that are not excluded have their existing shares added
            // to the baselines of the target containers.
            addPrjToPrjShareToBaseline(excludedSet);
            // The post event gets the result map and the deprecated alternatives before commit, so
            // listener changes are part of the same transaction.
            SandboxServiceCheckinEvent.firePostCheckinEvent(mgrServer,
                    pjlSet2checkin, checkinsWithDataMap, workingToOriginalRefMap,
                    pjl2pdmNewIterationMap, deprecateds);
            logger.trace("Ready to commit transaction.");
            trx.commit();
            // Marks the transaction as committed so the finally block skips the rollback.
            trx = null;
        } finally {
            if (trx != null) { trx.rollback(); }
            if (logger.isTraceEnabled()) {
                long methodEndTime = System.currentTimeMillis();
                logger.trace("checkin method finished in [" +
                        (methodEndTime - checkinMethodStartTime) + "] ms.");
            }
        }
        // The work is committed even when results are not requested.
        if (!returnResults) {
            return null;
        }
        try {
            // Asks for the keys to be sent deflated when the map is serialized back to the caller;
            // a veto is ignored and the map is returned anyway.
            pjl2pdmNewIterationMap.wtKeySet().setDeflatedOnSerialization(true);
        } catch (WTPropertyVetoException ignored) {
        }
        return pjl2pdmNewIterationMap;
    }

    /**
     * Takes the project-native inputs not in excludedSet, looks up each one's new iteration in
     * pjl2pdmNewIterationMap, and hands those iterations to addSharedObjsToSandboxBaseline.
     * Example: inputs A and B created in the project, with B excluded, send only A's new
     * iteration.
     */
    private void addPrjToPrjShareToBaseline(WTSet excludedSet)
            throws WTException {
        WTSet prjToPrjObjs = new WTHashSet(objsNewInPJL);
        prjToPrjObjs.removeAll(excludedSet);
        if (!prjToPrjObjs.isEmpty()) {
            WTCollection terminalVers = new WTHashSet(prjToPrjObjs.size());
            Iterator iter = prjToPrjObjs.referenceIterator();
            while (iter.hasNext()) {
                WTReference ref = (WTReference) iter.next();
                terminalVers.add(pjl2pdmNewIterationMap.get(ref));
            }
            addSharedObjsToSandboxBaseline(terminalVers);
            prjToPrjObjs = null;
        }
    }

    /**
     * Copies the iteration map and drops every excluded key; the input map is left untouched.
     * Example: keys A, B and C with B excluded give a map of A and C.
     */
    private WTValuedMap getObjectsToShareMap(WTValuedMap iterationMap,
                                             WTSet excludedSet) {
        WTValuedMap objectsToShare =
                new WTValuedHashMap(userInputMap.size(), workingToOriginalRefMap.getKeyMask(), CollectionsHelper.OBJECT_IDENTIFIER);
        objectsToShare.putAll(iterationMap);
        Iterator excludedObjRefs = excludedSet.referenceIterator();
        while (excludedObjRefs.hasNext()) {
            WTReference ref = (WTReference) excludedObjRefs.next();
            objectsToShare.remove(ref);
        }
        return objectsToShare;
    }

    /**
     * Merges the PDM checked-out working copies onto their originals and returns the locker map
     * for sharing. Returns null at once when there are none. The originals are released and the
     * one-offs marked terminal. Other alternatives of the same originals are deprecated, and the
     * new iterations are stamped, saved, linked and recorded in the result map.
     */
    private WTKeyedMap checkinPdmCheckedoutObjs(String note, boolean pShareOncheckin)
            throws WTException, WTPropertyVetoException {
        logger.trace("Entering checkinObjsPdmCheckedout...");
        if (pjlOneOffs == null || pjlOneOffs.size() == 0) {
            logger.info("No object was previous pdm checked out.");
            return null;
        }
        long start = System.currentTimeMillis();
        WTKeyedHashMap lockers = null;
        // Lockers are read before merge and release, so they reflect the lock state at that point.
        if (pShareOncheckin) {
            lockers = getLockerMap();
        }
        // Returns a map from each working copy to the new iteration created on its original, with
        // the note applied.
        WTValuedMap iterationMap = VersionControlHelper.service.merge(workingToOriginalRefMap, note);
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("merge to checkin finished in [" + (end - start) + "] ms.");
        }
        long releaseStart = System.currentTimeMillis();
        SandboxUtilities.unPDMCheckoutInBatch(pdmOrigCopies);
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("releasing originals finished in [" + (end - releaseStart) + "] ms.");
        }
        // The merged one-off working copies become terminal.
        updateIOPStateInBatch(pjlOneOffs, IOPState.IOP_TERMINAL);
        // Needs pdmOrigCopies and pjlSet2checkin as they are at this point to tell the inputs
        // apart from their competing alternatives.
        handlePotentialAlternatives();
        // false: unlike the project-native path, no IBA values are copied onto these iterations.
        persistNewIterationInPDM(note, iterationMap, false);
        createCheckinLinks(iterationMap);
        // Adds this branch's results to the map returned by checkin.
        pjl2pdmNewIterationMap.putAll(iterationMap);
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("checkinPdmCheckedoutObjs: method finished in ["
                    + (end - start) + "] ms.");
        }
        return lockers;
    }

    /**
     * Queries the lock columns of the PDM originals. An empty map is returned without a query when
     * there are none.
     */
    private WTKeyedHashMap getLockerMap()
            throws WTException {
        logger.trace("Entering getLockerMap ...");
        if (pdmOrigCopies == null || pdmOrigCopies.isEmpty()) {
            return new WTKeyedHashMap();
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Content in pdmOrigCopies: \n"+pdmOrigCopies);
        }
        WTKeyedHashMap lockersMap = new WTKeyedHashMap(pdmOrigCopies.size());
        QuerySpec qs = new QuerySpec();
        // The view expression covers the classes of the originals, and the selected columns are
        // object class, object id, then locker class name and id.
        qs.appendFrom(QueryUtil.createClassViewExpression(pdmOrigCopies));
        qs.appendSelect(QueryUtil.getOidClassAttr(), false);
        qs.appendSelect(QueryUtil.getOidAttr(), false);
        qs.appendSelect(new ClassAttribute(Interoperable.class,
                "lock.locker.key.classname"), false);
        qs.appendSelect(new ClassAttribute(Interoperable.class,
                "lock.locker.key.id"), false);
        if (logger.isDebugEnabled()) {
            logger.debug("Query to find lockers: " + qs);
        }
        // lockersMap acts as the result processor for the rows.
        PersistenceServerHelper.manager.query(qs, lockersMap);
        return lockersMap;
    }

    /**
     * Finds the competing alternatives with access checks turned off, so objects the user cannot
     * see are still found, and marks them IOP_DEPRECATED. The finally block restores the previous
     * enforcement flag, also on the early return.
     */
    private void handlePotentialAlternatives()
            throws WTException {
        logger.trace("PDMCheckinUtil.handlePotentialAlternatives()");
        long start = System.currentTimeMillis();
        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            deprecateds = findAlternatives();
            if (deprecateds.isEmpty()) {
                logger.debug("No design alternative found.");
                return;
            }
            updateIOPStateInBatch(deprecateds, IOPState.IOP_DEPRECATED);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enf);
            if (logger.isTraceEnabled()) {
                long end = System.currentTimeMillis();
                logger.trace("handlePotentialAlternatives: method finished in ["
                        + (end - start) + "] ms.");
            }
        }
    }

    /**
     * Returns working copies linked by SandboxCheckoutLink to one of the originals being checked
     * in that are not themselves inputs. Example: original O has links to working copies W1 and
     * W2, and only W1 is checked in, so W2 is returned. WIP working copies of the Workable results
     * are added too.
     */
    private WTHashSet findAlternatives()
            throws WTException {
        logger.trace("entering findAlternatives...");
        long start = System.currentTimeMillis();
        QuerySpec qs;
        int fromIdx;
        final String IDA2AB = "roleAObjectRef.key.classname";
        ArrayExpression origsArray =
                new ArrayExpression(pdmOrigCopies.toIdArray());
        ArrayExpression wrkgCopiesArray = null;
        // Either branch yields version-keyed ids, so the NOT IN list has the same kind of id as
        // the working copy reference in the link.
        if (pjlSet2checkin.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY) {
            wrkgCopiesArray = new ArrayExpression(pjlSet2checkin.toIdArray());
        } else {
            WTCollection versionRefs =
                    SandboxUtilities.convertToVerionRefWithoutInflate(pjlSet2checkin);
            wrkgCopiesArray = new ArrayExpression(versionRefs.toIdArray());
        }
        // Version keyed to match the working copy references selected below.
        WTHashSet losers = new WTHashSet(pdmOrigCopies.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
        qs = new QuerySpec();
        fromIdx = qs.appendClassList(SandboxCheckoutLink.class, false);
        int[] fromIndicies = { fromIdx };
        qs.appendSelect(new ClassAttribute(SandboxCheckoutLink.class, IDA2AB), false);
        qs.appendSelect(QueryUtil.getSclWrkgCopyRefAttr(), false);
        SearchCondition sc =
                new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "IN", origsArray);
        SearchCondition sc2 =
                new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "NOT IN", wrkgCopiesArray);
        // The link must point at one of our originals AND at a working copy outside the input set.
        qs.appendWhere(sc, fromIndicies);
        qs.appendAnd();
        qs.appendWhere(sc2, fromIndicies);
        PersistenceServerHelper.manager.query(qs, losers);
        if (logger.isDebugEnabled()) {
            logger.debug("findAlternatives -> query spec is " + qs.toString());
            logger.debug("findAlternatives -> found number of losers "
                    + losers.size());
        }
        if (losers.isEmpty()) {
            if (logger.isTraceEnabled()) {
                long end = System.currentTimeMillis();
                logger.trace("findAlternatives: method finished in [" + (end - start) + "] ms.");
            }
            return losers;
        }
        // Only Workable losers can have WIP working copies, so the lookup is limited to them.
        WTCollection objectRefCol =
                SandboxUtilities.convertToObjectRefWithoutInflate(losers.subCollection(
                        Workable.class));
        WTValuedMap map = WorkInProgressHelper.service.getWorkingToOriginalMap(objectRefCol);
        if (map != null && map.size() > 0) {
            //Some wip checked out copies of the originals are modified
            if (logger.isInfoEnabled()) {
                logger.info("Adding some wip working copies to the losers: " +
                        map.size());
                logger.debug(map);
            }
            WTSet wipWrkgCopies = map.wtKeySet();
            // A checked-out copy of a losing alternative must be deprecated along with it.
            losers.addAll(wipWrkgCopies);
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("findAlternatives: method finished in [" + (end - start) + "] ms.");
        }
        return losers;
    }


    /**
     * Sets each new iteration to IOP_N_A and CHECKED_IN, sets the check-in note, and saves all of
     * them in one call. When copyIBAs is true, it then copies attribute values between each new
     * iteration and its input object.
     */
    private void persistNewIterationInPDM(String note,
                                          WTValuedMap iterationMap, boolean copyIBAs)
            throws WTException, WTPropertyVetoException {
        logger.trace("entering persistNewIterationInPDM...");
        long start = System.currentTimeMillis();
        // Refreshes and locks the new iterations before their fields are changed, so the save
        // below works on the current rows.
        CollectionsHelper.manager.refresh(iterationMap,
                Utilities.REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC);
        WTValuedMap sourceTargetMap = new WTValuedHashMap();
        WTCollection newIterations = iterationMap.wtValues();
        Iterator iterator = iterationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
            Interoperable newIteration = (Interoperable) entry.getValueAsPersistable();
            newIteration.getInteropInfo().setIopState(IOPState.IOP_N_A);
            newIteration.getInteropInfo().setState(InteropState.CHECKED_IN);
            VersionControlHelper.setNote(newIteration, note);
            if (copyIBAs) {
                // Keyed by the new iteration, with the input object as value.
                sourceTargetMap.put(newIteration, (Interoperable) entry.getKeyAsPersistable());
            }
        }
        PersistenceHelper.manager.save(newIterations);
        if (copyIBAs) {
            try {
                IBAValueHelper.service.copyAttributes(sourceTargetMap, true);
            } catch (RemoteException e) {
                logger.error(e.getLocalizedMessage());
                throw new WTException(e);
            }
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("persistNewIterationInPDM: method finished in [" +
                    (end - start) + "] ms.");
        }
    }

    /**
     * Gives project-native objects new one-off versions and returns the map from each input to its
     * version, or null when there are none. The order matters. The result map is filled before
     * modifyMastersOf reads it. The version series and labels are fixed before label zeroing and
     * the view sync. The branch fields are reset both before and after those changes so the last
     * copy matches the final state.
     */
    private WTValuedMap checkinObjsCreatedInPjl(String note,
                                                InitialCheckinDataApplicator applicator, ManagerService mgrServer)
            throws WTException, VersionControlException,
            WTPropertyVetoException {
        logger.trace("entering checkinObjsCreatedInPjl...");
        long start = System.currentTimeMillis();
        if (objsNewInPJL == null || objsNewInPJL.size() <= 0) {
            //nothing created in a Project
            logger.debug("No object created in a project");
            return null;
        }
        // Creates one new one-off version per project-native object, keyed by that object.
        WTValuedMap newOneOffVersions =
                VersionControlServerHelper.service.constructNewOneOffVersions(objsNewInPJL);
        pjl2pdmNewIterationMap.putAll(newOneOffVersions);
        // Gives the new versions the input objects' attribute containers and the caller's
        // InitialCheckinData.
        applyInitialCheckinData(
                newOneOffVersions, applicator);
        // Listeners see the new versions after initial data is applied and before the version
        // series is reset.
        SandboxServiceInitialCheckinEvent.fireInitialCheckinEvent(mgrServer,
                newOneOffVersions, checkinsWithDataMap);
        // Applies init rules and an initial version identifier, then gives each input object the
        // new version's version info.
        correctVersionSeries(newOneOffVersions);
        resetControlBranchUntrustedBusinessFields();
        modifyMastersOf();
        // Exchanges one-off version info between each input object and its new version.
        swapOneOffVersionLabels(newOneOffVersions);
        WTSet privateWorkingCopies =
                getPrivateWorkingCopies(objsNewInPJL);
        // Zeroes the one-off labels of private working copies and of the input objects themselves.
        SandboxUtilities.zeroOutOneOffVersionLabels(privateWorkingCopies, false);
        //objsNewInPJL should be terminal objects
        SandboxUtilities.zeroOutOneOffVersionLabels(objsNewInPJL, false);
        // Reassigns the master view where the new version's view differs from the input's.
        syncViewForTerminalVers(newOneOffVersions);
        // Run again so the control branches reflect the label swap, the label zeroing and the view
        // sync.
        resetControlBranchUntrustedBusinessFields();
        updateIOPStateInBatch(objsNewInPJL, IOPState.IOP_TERMINAL);
        // true copies attribute values between the input objects and their new versions after the
        // save.
        persistNewIterationInPDM(note, newOneOffVersions, true);
        createCheckinLinks(newOneOffVersions);
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("checkinObjsCreatedInPjl: method finished in ["
                    + (end - start) + "] ms.");
        }
        return newOneOffVersions;
    }

    /**
     * Sets interopInfo.iopState with one SQL update per concrete class, matching rows by
     * iterationInfo.branchId. An empty set returns before any query. Example: a set holding two
     * WTPart branches and one document branch runs two updates, one per class table.
     */
    private void updateIOPStateInBatch(WTSet objsToUpdate,
                                       IOPState iopState)
            throws WTException {
        logger.trace("Entering updateIOPStateInBatch...");
        long start = System.currentTimeMillis();
        if (objsToUpdate.isEmpty()) {
            return;
        }
        WTCollection versionRefs = null;
        // A version-keyed set already holds branch ids; otherwise the references are converted
        // without loading the objects.
        if (objsToUpdate.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY) {
            versionRefs = objsToUpdate;
        } else {
            versionRefs =
                    SandboxUtilities.convertToVerionRefWithoutInflate(objsToUpdate);
        }
        try {
            // Each class needs its own batch spec because the update targets that class's table.
            Iterator classes = versionRefs.classIterator();
            while (classes.hasNext()) {
                Class type = (Class) classes.next();
                WTCollection objectsOfType = versionRefs.subCollection(type);
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating [" + objectsOfType.size()
                            + "] objects of type -- " + type);
                }
                UpdateBatchSpec ubs = new UpdateBatchSpec();
                ubs.setTarget(new ClassTableExpression(type));
                ClassAttribute branchIdCol =
                        new ClassAttribute(type, "iterationInfo.branchId");
                ArrayExpression branchIds =
                        new ArrayExpression(objectsOfType.toIdArray());
                // Every iteration on the listed branches is updated, not only the latest.
                SearchCondition sc = new SearchCondition(branchIdCol, "IN", branchIds);
                ubs.setWhere(sc);
                UpdateColumnExpression uce =
                        new UpdateColumnExpression(new ClassAttribute(type, "interopInfo.iopState"),
                                new ConstantExpression(iopState));
                ubs.setUpdateColumns(new UpdateColumnExpression[] { uce });
                PersistenceServerHelper.manager.execute(ubs);
                logger.debug("finished updating one type of objects.");
            }
        } catch (WTPropertyVetoException e) {
            // Property vetoes from building the spec are rethrown as WTException.
            throw new WTException(e);
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("updateIOPStateInBatch: method finished in ["
                    + (end - start) + "] ms.");
        }
    }

    /**
     * initialValidateInput also builds workingToOriginalRefMap, pjlOneOffs and pdmOrigCopies, and
     * subgroupInputs needs pjlOneOffs, so the order is fixed. Each step throws on its own errors,
     * so a later step runs only if the earlier ones passed.
     */
    private void validateInputs()
            throws WTException {
        logger.trace("entering validateInputs...");
        long start = System.currentTimeMillis();
        initialValidateInput();
        subgroupInputs();
        furtherValidateInput();
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("validateInputs: method finished in [" + (end - start) + "] ms.");
        }
    }

    /**
     * Saves one SandboxCheckinLink from each input object to its new iteration, in chunks. A chunk
     * is saved once index passes CHUNK_SIZE, that is after CHUNK_SIZE + 1 links, and the remainder
     * is saved at the end.
     */
    private void createCheckinLinks(WTValuedMap linkSrcMap)
            throws WTException {
        logger.trace("Entering createCheckinLinks...");
        long start = System.currentTimeMillis();
        // Initial capacity is the larger of CHUNK_SIZE and the map size.
        int initialSize = SandboxUtilities.CHUNK_SIZE > linkSrcMap.size() ?
                SandboxUtilities.CHUNK_SIZE : linkSrcMap.size();
        WTHashSet sandboxCheckinLinks = new WTHashSet(initialSize);
        int index = 0;
        Iterator iterator = linkSrcMap.wtKeySet().persistableIterator();
        while (iterator.hasNext()) {
            Interoperable key = (Interoperable) iterator.next();
            Interoperable value = (Interoperable) linkSrcMap.getPersistable(key);
            sandboxCheckinLinks.add(SandboxCheckinLink.newSandboxCheckinLink(key, value));
            index++;
            if (index > SandboxUtilities.CHUNK_SIZE) {
                logger.info("Reached the limit of one chunk, " +
                        "starting a new chunk now. ");
                PersistenceHelper.manager.save(sandboxCheckinLinks);
                index = 0;
                sandboxCheckinLinks =
                        new WTHashSet(SandboxUtilities.CHUNK_SIZE);
            }
        }
        // Saves the last partial chunk; when the map size is a multiple of the chunk length, index
        // is 0 and nothing more is saved.
        if (index > 0) {
            logger.info("Saving rest of the links");
            PersistenceHelper.manager.save(sandboxCheckinLinks);
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("createCheckinLinds: method finished in [" +
                    (end - start) + "] ms.");
        }
    }

    /**
     * For each ViewManageable input whose view differs from its new version's view, reassigns the
     * master to the new version's view. The affected inputs are then refreshed from the database.
     * Access checks are off for the reassignment and restored in finally.
     */
    private void syncViewForTerminalVers(WTValuedMap newOneOffVersions)
            throws WTException {
        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTArrayList viewables =
                    new WTArrayList(objsNewInPJL.size(), objsNewInPJL.getKeyMask());
            Iterator entries = getWTIterator(newOneOffVersions);
            while (entries.hasNext()) {
                WTValuedMap.WTValuedEntry view4Sync = (WTValuedMap.WTValuedEntry) entries.next();
                if (!(view4Sync.getKeyAsPersistable() instanceof ViewManageable)) {
                    continue;
                }
                ViewManageable original =
                        (ViewManageable) view4Sync.getKeyAsPersistable();
                ViewManageable newIteration =
                        (ViewManageable) view4Sync.getValueAsPersistable();
                ViewReference origView = original.getView();
                ViewReference newIterView = newIteration.getView();
                // Skips the pair when both views are null or when they are equal. Example: input
                // view null and new view set means reassign; input view set and new view null also
                // means reassign, with a null view.
                if ((origView != null || newIterView == null) &&
                        (origView == null || origView.equals(newIterView)))
                    continue;
                ViewHelper.service.reassignView((Mastered)
                        original.getMasterReference().getObject(), newIterView);
                // Connects the entry to objsNewInPJL so the refresh below updates the objects held
                // there.
                viewables.connect(original, objsNewInPJL);
            }
            if (viewables.size() > 0) {
                CollectionsHelper.manager.refresh(viewables);
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enf);
        }
    }

    /**
     * For each entry, the key object takes the value object's OneOffVersionInfo and the value
     * takes the key's, exchanging their one-off labels in memory; nothing is saved here.
     */
    private void swapOneOffVersionLabels(WTValuedMap origTerminalCorrection)
            throws WTException, WTPropertyVetoException {
        WTKeyedMap.WTEntry entry;
        Iterator entries = getWTIterator(origTerminalCorrection);
        while (entries.hasNext()) {
            entry = (WTKeyedMap.WTEntry) entries.next();
            WTReference origOneOffCopyRef =
                    (WTReference) entry.getKey();
            WTReference workingOneOffRef = (WTReference) entry.getValue();
            OneOffVersioned origOneOffCopy =
                    (OneOffVersioned) origOneOffCopyRef.getObject();
            OneOffVersioned workingOneOffCopy =
                    (OneOffVersioned) workingOneOffRef.getObject();
            OneOffVersionInfo origOneOffInfo =
                    origOneOffCopy.getOneOffVersionInfo();
            OneOffVersionInfo workingOneOffInfo =
                    workingOneOffCopy.getOneOffVersionInfo();
            workingOneOffCopy.setOneOffVersionInfo(origOneOffInfo);
            origOneOffCopy.setOneOffVersionInfo(workingOneOffInfo);
        }
    }

    /**
     * For each project-native input, loads the master of its new iteration from
     * pjl2pdmNewIterationMap. IBA-holding masters have their persisted attribute values deleted
     * from their container. All masters are then modified in one call, so pjl2pdmNewIterationMap
     * must already hold these inputs.
     */
    private void modifyMastersOf()
            throws WTException {
        WTCollection mastersToModify = new WTArrayList(objsNewInPJL.size());
        Iterator iter = null;
        iter =
                SandboxUtilities.getPersistableIterator(objsNewInPJL);
        while (iter.hasNext()) {
            Persistable persistable = (Persistable) iter.next();
            WTReference newIterationRef = (WTReference) pjl2pdmNewIterationMap.get(persistable);
            Iterated newIteration = (Iterated) newIterationRef.getObject();
            Mastered mastered = newIteration.getMaster();
            // Only IBA-holding masters carry an attribute container to clear; the other masters
            // are modified unchanged.
            if (IBAHolder.class.isAssignableFrom(mastered.getClass())) {
                AttributeContainer container =
                        ((IBAHolder) mastered).getAttributeContainer();
                DefaultAttributeContainer defContainer =
                        (DefaultAttributeContainer) container;
                // Remove the master's attribute values in state 3 (persisted)
                AbstractValueView[] values =
                        DefaultAttributeContainerHelper.getUnclonedAttributeValuesByState(defContainer,
                                3);
                for (int a = 0; a < values.length; a++) {
                    defContainer.deleteAttributeValue(values[a]);
                }
            }
            mastersToModify.add(mastered);
        }
        PersistenceHelper.manager.modify(mastersToModify);
    }

    /**
     * Refreshes the attribute containers of the project-native inputs and gives each new version
     * its input's container. The applicator then gets a map from new version reference to that
     * input's InitialCheckinData. The default applicator is used when none is passed.
     */
    private void applyInitialCheckinData(WTValuedMap pjl2newIts,
                                         InitialCheckinDataApplicator applicator)
            throws WTException, WTPropertyVetoException {
        // Uses the value mask of pjl2newIts because the keys here are the new version references.
        WTKeyedMap refObjMap =
                new WTKeyedHashMap(checkinsWithDataMap.size(),
                        pjl2newIts.getValueMask());
        try {
            // Loads current attribute values without constraints so the container handed to the
            // new version is populated.
            IBAValueHelper.service.refreshAttributeContainerWithoutConstraints(objsNewInPJL);
        } catch (RemoteException e) {
            throw new WTException(e);
        }
        Iterator iter;
        iter = SandboxUtilities.getPersistableIterator(objsNewInPJL);
        while (iter.hasNext()) {
            Persistable persistable = (Persistable) iter.next();
            InitialCheckinData data = (InitialCheckinData) checkinsWithDataMap.get(persistable);
            WTReference newIterationRef =
                    (WTReference) pjl2newIts.get(persistable);
            if (IBAHolder.class.isAssignableFrom(persistable.getClass())) {
                AttributeContainer attContainer =
                        ((IBAHolder) persistable).getAttributeContainer();
                ((IBAHolder) newIterationRef.getObject()).setAttributeContainer(attContainer);
            }
            // data is non-null here, since subgroupInputs puts an object into objsNewInPJL only
            // together with its data.
            refObjMap.put(newIterationRef, data);
        }
        // Master references are loaded before the applicator reads them.
        Utilities.inflateMasterRefs(refObjMap.keySet());
        if (applicator == null) {
            applicator = InitialCheckinDataApplicator.getDefaultInstance();
        }
        applicator.apply(refObjMap);
    }

    /**
     * Collects three more kinds of failure into one map: inputs without data, originals not in
     * CHECKED_OUT interop state, and access check failures. Throws a single
     * SandboxValidationException only after all checks, so the caller sees every problem at once.
     */
    private void furtherValidateInput()
            throws WTException {
        logger.trace("Entering furtherValidateInput...");
        long start = System.currentTimeMillis();
        Map sandboxExceptionCodesToObjsMap = new HashMap();
        if (initErrorSet != null && !initErrorSet.isEmpty()) {
            sandboxExceptionCodesToObjsMap.put("34",
                    initErrorSet);
        }
        // The originals refs are inflated here
        WTSet origsNotInSBCOSt =
                getOrigsNotInSBCOState(workingToOriginalRefMap.wtValues());
        if (!origsNotInSBCOSt.isEmpty()) {
            sandboxExceptionCodesToObjsMap.put("33",
                    origsNotInSBCOSt);
        }
        // Checks access for the whole check-in using the inputs, their originals and the initial
        // data.
        WTSet failedAccessCtrls =
                SandboxACValidatorHelper.validatePDMCheckinOperation(pjlSet2checkin,
                        workingToOriginalRefMap, checkinsWithDataMap);
        if (!failedAccessCtrls.isEmpty()) {
            sandboxExceptionCodesToObjsMap.put("40",
                    failedAccessCtrls);
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("furtherValidateInput: method finished in ["
                    + (end - start) + "] ms.");
        }
        if (!sandboxExceptionCodesToObjsMap.isEmpty()) {
            throw SandboxValidationException.newSandboxValidationException(sandboxExceptionCodesToObjsMap);
        }
    }

    /**
     * Gathers several validation errors into one map of codes and throws if any were found. The
     * inputs must be interoperable, and each class of input is queried for its state. Parts must
     * not be linked to deprecated or abandoned documents, and no original may have more than one
     * working copy among the inputs.
     */
    private void initialValidateInput()
            throws WTException {
        logger.trace("Entering PDMCheckinUtil.validateInput():  ");
        long start = System.currentTimeMillis();
        Map sbExceptionCodesToObjsMap = new HashMap();
        //Validate that the inputs are Interoperable
        WTSet nonInteroperable =
                SandboxUtilities.getNonInteroperables(pjlSet2checkin);
        if (!nonInteroperable.isEmpty()) {
            sbExceptionCodesToObjsMap.put("53",
                    nonInteroperable);
        }
        // Receives each result row and files the object under every code whose rule it breaks, so
        // one object can appear in several sets.
        ResultProcessor processor = new ResultProcessor() {
            public void addElement(Object row)
                    throws WTException {
                // Column order is fixed by createQueryForValidInput: object class, container
                // class, id, latest flag, interop state, checkout state.
                Object rowData[] = (Object[]) row;
                Class objClass = null;
                Class containerClass = null;
                int colIdx = 0;
                Object obj;
                try {
                    obj = rowData[colIdx++];
                    objClass = Class.forName((String) obj);
                    obj = rowData[colIdx++];
                    containerClass = Class.forName((String) obj);
                } catch (ClassNotFoundException classNotFound) {
                    throw new WTException(classNotFound);
                }
                obj = rowData[colIdx++];
                long idLong = ((Number) obj).longValue();
                obj = rowData[colIdx++];
                long tempLong = ((Number) obj).longValue();
                // The latest-iteration column counts as true only when it equals 1.
                boolean isLatestIteration = (tempLong == 1) ? true : false;
                obj = rowData[colIdx++];
                IOPState pjlArchitectureState = IOPState.toIOPState((String) obj);
                obj = rowData[colIdx++];
                WorkInProgressState coState =
                        WorkInProgressState.toWorkInProgressState((String) obj);
                ObjectReference origObjRef =
                        ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(
                                objClass, idLong));
                //OffLine Safe State checkup
                if (pjlArchitectureState != IOPState.IOP_O_O &&
                        pjlArchitectureState != IOPState.IOP_N_A) {
                    // The set for a code is created when the first object fails that rule.
                    WTSet sbExceptions =
                            (WTSet) sbExceptionCodesToObjsMap.get("31");
                    if (sbExceptions == null) {
                        sbExceptions = new WTHashSet();
                        sbExceptionCodesToObjsMap.put("31",
                                sbExceptions);
                    }
                    sbExceptions.add(origObjRef);
                }
                //Latest iteration criteria
                if (!isLatestIteration) {
                    WTSet sbExceptions =
                            (WTSet) sbExceptionCodesToObjsMap.get("29");
                    if (sbExceptions == null) {
                        sbExceptions = new WTHashSet();
                        sbExceptionCodesToObjsMap.put("29",
                                sbExceptions);
                    }
                    sbExceptions.add(origObjRef);
                }
                //Checked in criteria
                if (WorkInProgressHelper.isCheckedOut(coState)) {
                    WTSet sbExceptions =
                            (WTSet) sbExceptionCodesToObjsMap.get("30");
                    if (sbExceptions == null) {
                        sbExceptions = new WTHashSet();
                        sbExceptionCodesToObjsMap.put("30",
                                sbExceptions);
                    }
                    sbExceptions.add(origObjRef);
                }
                //Project criteria
                if (!Project2.class.isAssignableFrom(containerClass)) {
                    WTSet sbExceptions =
                            (WTSet) sbExceptionCodesToObjsMap.get("32");
                    if (sbExceptions == null) {
                        sbExceptions = new WTHashSet();
                        sbExceptionCodesToObjsMap.put("32",
                                sbExceptions);
                    }
                    sbExceptions.add(origObjRef);
                }
            }

            // Rows are filed into the error map rather than kept, so the processor reports no
            // stored elements.
            public int size() {
                return 0;
            }
        };
        // One query per concrete class, because the select lists columns of that class.
        Iterator classes = pjlSet2checkin.classIterator();
        while (classes.hasNext()) {
            long itrStart = System.currentTimeMillis();
            Class clazz = (Class) classes.next();
            WTCollection sameClsObjs = pjlSet2checkin.subCollection(clazz);
            StatementSpec qs = createQueryForValidInput(sameClsObjs, clazz);
            PersistenceServerHelper.manager.query(qs, processor);
            if (logger.isDebugEnabled()) {
                logger.debug("Found objects [" + sbExceptionCodesToObjsMap
                        + "]\n in class [" + clazz + "] ");
            }
            if (logger.isTraceEnabled()) {
                long itrEnd = System.currentTimeMillis();
                logger.trace("validating one type of objects finished in ["
                        + (itrEnd - itrStart) + "] ms.");
            }
        }
        //Abandoned and deprecated parts
        WTSet prtsAssocToDepAndAbdSt =
                getPartsWithDeprecatedAndAbandonedAssociations(pjlSet2checkin);
        if (!prtsAssocToDepAndAbdSt.isEmpty()) {
            sbExceptionCodesToObjsMap.put("54",
                    prtsAssocToDepAndAbdSt);
        }
        // Runs before the throw below, so the working-copy fields are built even when other errors
        // are already recorded.
        moreThanOneWrkgOnAnOrig(sbExceptionCodesToObjsMap);
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("initialValidateInput: method finished in ["
                    + (end - start) + "] ms.");
        }
        if (!sbExceptionCodesToObjsMap.isEmpty()) {
            throw SandboxValidationException.newSandboxValidationException(sbExceptionCodesToObjsMap);
        }
    }

    /**
     * Builds the per-class validation query. With an object-id key mask it matches the object ids;
     * otherwise it matches branch ids and keeps only the latest iteration. Either way the select
     * order must match the processor in initialValidateInput.
     */
    private StatementSpec createQueryForValidInput(WTCollection pjlObjsToCheckIn,
                                                   Class clazz)
            throws WTException {
        logger.trace("Entering createQueryForValidInput ...");
        boolean objectIdMask =
                pjlSet2checkin.getKeyMask() == CollectionsHelper.OBJECT_IDENTIFIER;
        int fromIdx;
        QuerySpec qs = new QuerySpec();
        fromIdx = qs.appendClassList(clazz, false);
        int[] fromIndicies = { fromIdx };
        if (objectIdMask) {
            SearchCondition sc1 =
                    new SearchCondition(QueryUtil.getOidAttr(), "IN",
                            new ArrayExpression(pjlObjsToCheckIn.toIdArray()));
            qs.appendWhere(sc1, fromIndicies);
        } else {
            SearchCondition sc1 =
                    new SearchCondition(QueryUtil.getBranchIdAttr(), "IN",
                            new ArrayExpression(pjlObjsToCheckIn.toIdArray()));
            qs.appendWhere(sc1, fromIndicies);
            qs.appendAnd();
            QueryUtil.appendLatestIterationCriteria(qs, 0);
        }
        boolean useAggregation = false;
        qs.appendSelect(QueryUtil.getOidClassAttr(), useAggregation);
        qs.appendSelect(new ClassAttribute(clazz, "containerReference.key.classname"),
                useAggregation);
        qs.appendSelect(QueryUtil.getOidAttr(), useAggregation);
        qs.appendSelect(QueryUtil.getLatestIterAttr(), useAggregation);
        qs.appendSelect(QueryUtil.getPJLStateAttr(), useAggregation);
        qs.appendSelect(new ClassAttribute(clazz, "checkoutInfo.state"),
                useAggregation);
        if (logger.isInfoEnabled()) {
            logger.info("qs = " + qs);
        }
        return qs;
    }

    /**
     * Initializes the fields workingToOriginalRefMap, pdmOrigCopies and
     * pjlOneOffs based on the contents of the field pjlSet2checkin.
     *
     * @param deprecatedSet map of validation error codes to objects.  This parameter is modified
     *                      if this method detects that there is more than one working copy on the same (original) object.
     * @see #pjlSet2checkin
     */
    private void moreThanOneWrkgOnAnOrig(Map<String, WTSet> deprecatedSet)
            throws WTException {
        // Stops at the first original seen twice. Example: W1 and W2 both map to O, so W1 adds O
        // and W2's add fails. At that point pjlOneOffs holds only the working copies visited so
        // far, and that set is what is recorded.
        logger.trace("Entering moreThanOneWrkgOnAnOrig...");
        long start = System.currentTimeMillis();
        workingToOriginalRefMap =
                new WorkingCopyToOriginalCopyMapGenerator().generate(pjlSet2checkin);
        // Only working copies with an original appear in the map, so its size counts the PDM
        // checked-out inputs.
        int numPdmCheckedOut = workingToOriginalRefMap.size();
        pdmOrigCopies =
                new WTHashSet(numPdmCheckedOut, workingToOriginalRefMap.getValueMask());
        pjlOneOffs = new WTHashSet(numPdmCheckedOut, pjlSet2checkin.getKeyMask());
        if (numPdmCheckedOut > 0) {
            Iterator refs = SandboxUtilities.getRefIterator(pjlSet2checkin);
            while (refs.hasNext()) {
                WTReference wRef = (WTReference) refs.next();
                WTReference origRef = (WTReference) workingToOriginalRefMap.get(wRef);
                if (origRef == null) {
                    //This is a working copy that isn't pdm checked out
                    //but is in the Project.
                    continue;
                }
                boolean inserted = pdmOrigCopies.add(origRef);
                pjlOneOffs.add(wRef);
                if (!inserted) {
                    //There are more than one pdm design alternatives of the same pdm object.
                    logger.error("There are more than one design " +
                            "alternatives of the same original.");
                    deprecatedSet.put("56",
                            pjlOneOffs);
                    break;
                }
            }
        } else {
            //All working copy checked in are not PDM check out objects.
            logger.debug("All objects to be checked in are native to a Project.");
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("There are [" + pjlOneOffs.size()
                    + "] objects that are PDM checked out.");
            logger.trace("moreThanOneWrkgOnAnOrig: method finished in ["
                    + (end - start) + "] ms.");
        }
    }

    /**
     * Collects the input objects that are not PDM checked out into the field objsNewInPJL,
     * together with their InitialCheckinData in checkinsWithDataMap.  Objects without
     * an InitialCheckinData are added to initErrorSet.
     *
     * @see #userInputMap
     */
    private void subgroupInputs()
            throws WTException {
        // Needs pjlOneOffs from moreThanOneWrkgOnAnOrig. Each input outside pjlOneOffs goes either
        // to objsNewInPJL with its data or to initErrorSet.
        logger.trace("Entering subgroupInputs...");
        long start = System.currentTimeMillis();
        // Example: 5 inputs of which 2 are PDM checked out leave 3 project-native objects, and
        // that count sizes the set.
        int count = pjlSet2checkin.size() - pjlOneOffs.size();
        objsNewInPJL =
                new WTHashSet(count, pjlSet2checkin.getKeyMask());
        if (count <= 0) {
            //All objects to checkin are PDM checked out
            logger.debug("All objects to PDM checkin are " +
                    "PDM checkout objects. There is no object native to a Project " +
                    "to be checked in.");
            return;
        }
        Iterator refs = SandboxUtilities.getRefIterator(pjlSet2checkin);
        while (refs.hasNext()) {
            WTReference wRef = (WTReference) refs.next();
            if (objsNewInPJL.contains(wRef)) {
                //This is a version in some iteration chain that has already been added.
            } else if (pjlOneOffs.contains(wRef)) {
                continue;
            } else {
                //check if it has an InitialCheckinData
                InitialCheckinData checkinData =
                        (InitialCheckinData) userInputMap.get(wRef);
                // Only objects with data can be checked in as new; the rest are reported by
                // furtherValidateInput.
                if (checkinData != null) {
                    objsNewInPJL.add(wRef);
                    checkinsWithDataMap.put(wRef, checkinData);
                } else {
                    //This is without a InitialCheckinData and not a PDM checked out object.
                    if (initErrorSet == null) {
                        initErrorSet = new WTHashSet(count, pjlSet2checkin.getKeyMask());
                    }
                    initErrorSet.add(wRef);
                    logger.error("Object doesn't have checkin data associated and is not a " +
                            "PDM checkout " + wRef);
                }
            }
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("subgroupInputs: method finished in ["
                    + (end - start) + "] ms.");
        }
    }

    /**
     * Works on the new versions, the map's values, one at a time. A predecessor that holds IBAs is
     * recorded in the transaction's alternate IBA map. The INIT rule is applied, and a lifecycle
     * object is set to its template's phase state and taken off the gate. The master may move to a
     * rule-given series, and the version gets an initial identifier in its series. A second pass
     * copies each new version's version info onto its key object.
     */
    private void correctVersionSeries(WTValuedMap map)
            throws WTException, WTPropertyVetoException {
        logger.trace("Entering correctVersionSeries...");
        // Attribute key handed to InitRuleFacade.getArgs; when args come back, the first one is
        // used as the series name.
        String VERINFOSRS = "MBA|versionInfo";
        Versioned anOriginal;
        WTContained wtCntd;
        WTContainerRef wtCntRef;
        Iterator refs = SandboxUtilities.getPersistableIterator(map.wtValues());
        while (refs.hasNext()) {
            anOriginal = (Versioned) refs.next();
            wtCntd = (WTContained) anOriginal;
            wtCntRef = wtCntd.getContainerReference();
            Iterated predecessor = VersionControlHelper.service.predecessorOf(anOriginal);
            if (predecessor != null) {
                if (predecessor instanceof IBAHolder) {
                    // Shared through the transaction's global map, so entries from one call stay
                    // visible to other code in the same transaction; the map is created when first
                    // needed.
                    Map altIbaMap =
                            (Map) getGlobalMap().get(RuleService.ALTERNATE_IBA_MAP_KEY);
                    if (altIbaMap == null) {
                        altIbaMap = new HashMap();
                        getGlobalMap().put(RuleService.ALTERNATE_IBA_MAP_KEY, altIbaMap);
                    }
                    altIbaMap.put(anOriginal, predecessor);
                }
            }
            // Looks up the INIT rule for the object's container and applies it to the new version.
            RuleHelper.service.applyRule(anOriginal,
                    RuleHelper.service.getRule(anOriginal, RuleType.INIT, wtCntRef), wtCntRef);
            if (anOriginal instanceof LifeCycleManaged) {
                LifeCycleManaged lcManaged = (LifeCycleManaged) anOriginal;
                // The state comes from the phase template referenced by the object's lifecycle
                // template.
                LifeCycleTemplate lifeCycleTemplate = (LifeCycleTemplate)
                        lcManaged.getLifeCycleTemplate().getReadOnlyObject();
                PhaseTemplate phase = (PhaseTemplate)
                        lifeCycleTemplate.getPhaseTemplateId().getObject();
                lcManaged.getState().setState(phase.getPhaseState());
                lcManaged.getState().setAtGate(false);
            }
            InitRuleFacade ruleFacade = new InitRuleFacade();
            Object args[] = ruleFacade.getArgs(VERINFOSRS, anOriginal,
                    ((WTContained) anOriginal).getContainerReference());
            if (args != null && args.length > 0) {
                String series = (String) args[0];
                VersionControlServerHelper.changeSeries(anOriginal.getMaster(),
                        series);
            }
            // Builds an identifier from the series alone, after any series change above.
            VersionControlHelper.setVersionIdentifier(anOriginal,
                    VersionIdentifier.newVersionIdentifier(VersionControlHelper.getVersionIdentifierSeries(anOriginal)));
        }
        WTValuedMap.WTValuedEntry entry;
        // Runs after every value is corrected, so each key gets its value's final version info.
        Iterator entries = getWTIterator(map);
        while (entries.hasNext()) {
            entry = (WTValuedMap.WTValuedEntry) entries.next();
            ((Versioned) entry.getKeyAsPersistable()).setVersionInfo(
                    ((Versioned) entry.getValueAsPersistable()).getVersionInfo());
        }
    }

    /**
     * Iterates the entries of a WT map so callers can read keys and values as references or
     * persistables.
     */
    private Iterator<WTKeyedMap.WTEntry> getWTIterator(WTKeyedMap wtMap) {
        return wtMap.entrySet().iterator();
    }

    /**
     * Returns the map tied to the current transaction, which correctVersionSeries uses to share
     * the alternate IBA map.
     */
    private Map<Object, Map<Object, Object>> getGlobalMap()
            throws WTException {
        return Transaction.getGlobalMap();
    }

    /**
     * Loads each original and returns those whose interop state is not CHECKED_OUT; a set with no
     * failures is returned empty.
     */
    private WTSet getOrigsNotInSBCOState(WTCollection origs)
            throws WTException {
        logger.trace("Entering getOrigsNotInSBCOState...");
        WTSet failedSet = new WTHashSet(16, origs.getKeyMask());
        Iterator refs = SandboxUtilities.getPersistableIterator(origs);
        Interoperable orig = null;
        while (refs.hasNext()) {
            orig = (Interoperable) refs.next();
            if (!orig.getInteropInfo().getState().equals(InteropState.CHECKED_OUT)) {
                failedSet.add(orig);
            }
        }
        return failedSet;
    }

    /**
     * Loads the control branches of the project-native inputs and copies each input's untrusted
     * business fields onto its branch. All branches are then updated in one call; with no
     * project-native inputs it returns at once.
     */
    private void resetControlBranchUntrustedBusinessFields()
            throws WTException {
        if (objsNewInPJL == null || objsNewInPJL.isEmpty()) {
            return;
        }
        WTHashSet branches = new WTHashSet(
                VersionControlServerHelper.getControlBranches(objsNewInPJL));
        //This inflates the controlbranch objects in the collection branches
        branches.inflate();
        Iterator iter = SandboxUtilities.getPersistableIterator(objsNewInPJL);
        while (iter.hasNext()) {
            Iterated iterated = (Iterated) iter.next();
            // The branch identifier is the ControlBranch object id, so it can be used to look the
            // branch up in the set.
            long branchId = iterated.getBranchIdentifier();
            ObjectIdentifier objid =
                    ObjectIdentifier.newObjectIdentifier(ControlBranch.class, branchId);
            WTReference branchRef = branches.getReference(objid);
            ControlBranch branchObj = (ControlBranch) branchRef.getObject();
            branchObj.setUntrustedBusinessFields(iterated);
        }
        //Then persist the updated branches
        PersistenceServerHelper.manager.update(branches);
    }

    /**
     * Access checks are off while creating shares; the previous flag is restored in finally before
     * the ACL update. For each container it drops excluded working copies and groups the new
     * iterations by the folder of their working copy. Each group gets version shares into its
     * folder, and share ownership is then set from the lockers and originals.
     */
    private void createSharesResultingFromThePDMCheckin(WTKeyedMap containerObjMap,
                                                        WTKeyedMap lockers, WTSet excludedSet)
            throws WTException {
        logger.trace("PDMCheckinUtil.sharePDMCopiesToSandbox()");
        long start = System.currentTimeMillis();
        WTSet sharedObjs = new WTHashSet();
        WTContainerRef wtContRef = null;
        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Iterator refs = SandboxUtilities.getRefIterator(containerObjMap.wtKeySet());
            while (refs.hasNext()) {
                wtContRef = (WTContainerRef) refs.next();
                Folder destinationFolder = Utilities.getDefaultFolder(wtContRef);
                WTCollection objsoASameContainer =
                        (WTCollection) containerObjMap.get(wtContRef);
                // Excluded objects are removed before grouping, so they are neither shared nor
                // counted in sharedObjs.
                objsoASameContainer.removeAll(excludedSet);
                if (objsoASameContainer.size() > 0) {
                    // The folder from getDefaultFolder is replaced by each group's key, which is
                    // the folder of the working copies.
                    Iterator folderObsKEntries =
                            getToOneOffFolderMaps(destinationFolder, objsoASameContainer,
                                    pjl2pdmNewIterationMap).entrySet().iterator();
                    while (folderObsKEntries.hasNext()) {
                        Map.Entry entry = (Map.Entry) folderObsKEntries.next();
                        destinationFolder = (Folder) entry.getKey();
                        WTCollection objectsFolderCol =
                                (WTCollection) entry.getValue();
                        DataSharingHelper.service.createShares(objectsFolderCol, wtContRef,
                                destinationFolder,
                                ShareKind.VERSION,
                                null, false, false);
                        //Modifies the shares property to the original
                        SandboxUtilities.updateSharesOwnership(
                                DataSharingHelper.service.getVersionShareMaps(objectsFolderCol,
                                        wtContRef, 0),
                                lockers, workingToOriginalRefMap,
                                pdmOrigCopies);
                    }
                    // Records the working copies whose new iterations were shared, for the ACL
                    // update.
                    sharedObjs.addAll(objsoASameContainer);
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enf);
        }
        // getContainerId receives the container from the last loop pass, or null when the map was
        // empty, giving an id of 0.
        updateShareAclEntry(sharedObjs, pjl2pdmNewIterationMap, getContainerId(wtContRef));
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("sharePDMCopiesToSandbox: method finished in [" +
                    (end - start) + "] ms.");
        }
    }

    /**
     * Returns the id of the container reference's key, or 0 for null.
     */
    private long getContainerId(WTContainerRef wtContRef) {
        return wtContRef != null ?
                ((ObjectIdentifier) wtContRef.getKey()).getId() :
                0;
    }

    /**
     * Builds a map from each shared working copy to the version reference of its new iteration and
     * copies the WNC_SHARING ACL entries with it. Entries whose key was not shared are skipped,
     * and an empty or null set returns without any call.
     */
    private void updateShareAclEntry(WTSet sharedVers, WTValuedMap pjl2newIterations,
                                     long wtContainerId)
            throws WTException {
        if (sharedVers == null || sharedVers.isEmpty()) {
            return;
        }
        WTValuedMap accessKeyToVersionRefs =
                new WTValuedHashMap(pjl2newIterations.size(), CollectionsHelper.OBJECT_IDENTIFIER);
        Iterator entries = pjl2newIterations.entrySet().iterator();
        while (entries.hasNext()) {
            WTValuedMap.WTValuedEntry anEntry =
                    (WTValuedMap.WTValuedEntry) entries.next();
            Persistable lockerObj = anEntry.getKeyAsPersistable();
            WTReference versionRef = anEntry.getValueAsReference();
            if (sharedVers.contains(lockerObj)) {
                ObjectReference oRef = ObjectReference.newObjectReference(lockerObj);
                accessKeyToVersionRefs.put(oRef, versionRef);
            }
        }
        SandboxUtilities.copyAclEntry(
                accessKeyToVersionRefs, AdHocAccessKey.WNC_SHARING, wtContainerId);
    }

    /**
     * Groups each new one-off reference under the folder its working copy is in. When the folder
     * reference is missing or resolves to null, the object is grouped under a null key, and that
     * null is passed on as the destination folder.
     */
    private static Map<Folder, WTCollection> getToOneOffFolderMaps(Folder originalFolder,
                                                                   WTCollection oldOrigsCol,
                                                                   WTValuedMap old2Iterations)
            throws WTException {
        WTValuedMap foldereds2foldersMap =
                SandboxUtilities.getFolderedToFolderMap(oldOrigsCol, true, true);
        Map folderMap = new HashMap();
        Iterator origs = oldOrigsCol.referenceIterator();
        while (origs.hasNext()) {
            WTReference oldOrigRef = (WTReference) origs.next();
            Foldered original = (Foldered) oldOrigRef.getObject();
            WTReference newOneOffRef =
                    (WTReference) old2Iterations.get(oldOrigRef);
            WTReference oldFolderRef = (WTReference)
                    foldereds2foldersMap.get(original);
            Folder destinationFolder = null;
            // Both a missing folder reference and one that resolves to null end up in the same
            // null group.
            if (oldFolderRef == null || (Folder) oldFolderRef.getObject() == null) {
                destinationFolder = null;
            } else {
                destinationFolder =
                        (Folder) oldFolderRef.getObject();
            }
            WTCollection sameDestination =
                    (WTCollection) folderMap.get(destinationFolder);
            if (sameDestination == null) {
                sameDestination =
                        new WTArrayList(16, old2Iterations.getValueMask());
                folderMap.put(destinationFolder, sameDestination);
            }
            sameDestination.add(newOneOffRef);
        }
        return folderMap;
    }

    /**
     * If a part is associated (using a part describe link) to a deprecated or abandoned design alternative,
     * it is an error.
     */
    private WTSet getPartsWithDeprecatedAndAbandonedAssociations(WTCollection pdmCIObjs)
            throws WTException {
        // Only WTPart inputs and their subclasses are checked, as object references without
        // loading. An empty set is returned when there are none.
        logger.trace("Entering getPartsWithDeprecatedAndAbandonedAssociations...");
        long start = System.currentTimeMillis();
        WTSet setOfParts = new WTHashSet(pdmCIObjs.size(), pdmCIObjs.getKeyMask());
        WTCollection partsThatArePDMChcObjs =
                pdmCIObjs.subCollection(WTPart.class, true);
        partsThatArePDMChcObjs = SandboxUtilities.convertToObjectRefWithoutInflate(partsThatArePDMChcObjs);
        if (!partsThatArePDMChcObjs.isEmpty()) {
            WTKeyedMap partToDrawingsMap = null;
            // Saves the current hidden-objects flag so the finally block restores it even if the
            // document lookup fails.
            boolean wasEnforced = SandboxUtilities.isIgnoreHiddenObjects();
            try {
                //Hidden objects are left out of the associated documents
                SandboxUtilities.setIgnoreHiddenObjects(true);
                partToDrawingsMap =
                        PartDocHelper.service.getAssociatedDescribeDocuments(partsThatArePDMChcObjs);
            } finally {
                SandboxUtilities.setIgnoreHiddenObjects(wasEnforced);
            }
            WTCollection parts2Fail =
                    getPartsAssocToDeprecatedAndAbandonedObjs(partToDrawingsMap);
            if (!parts2Fail.isEmpty()) {
                setOfParts.addAll(parts2Fail);
            }
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("getPartsWithDeprecatedAndAbandonedAssociations: method finished in ["
                    + (end - start) + "] ms.");
        }
        return setOfParts;
    }

    /**
     * For each part, scans its associated documents and marks the part on the first one in
     * IOP_ABANDONED or IOP_DEPRECATED state, then moves to the next part. Example: a part with
     * documents D1 (N/A) and D2 (deprecated) fails once, at D2.
     */
    private WTCollection getPartsAssocToDeprecatedAndAbandonedObjs(WTKeyedMap graph)
            throws WTException {
        logger.trace("Entering getPartsAssocToDeprecatedAndAbandonedObjs...");
        WTCollection parts2Fail = new WTArrayList(graph.size());
        Set partsKSet = graph.keySet();
        Iterator iter = partsKSet.iterator();
        WTReference wRef = null;
        while (iter.hasNext()) {
            wRef = (WTReference) iter.next();
            Iterator associates =
                    SandboxUtilities.getPersistableIterator((
                    WTCollection) graph.get(wRef));
            while (associates.hasNext()) {
                Interoperable assoc = (Interoperable) associates.next();
                IOPState state = assoc.getInteropInfo().getIopState();
                if (state.equals(IOPState.IOP_ABANDONED) ||
                        state.equals(IOPState.IOP_DEPRECATED)) {
                    logger.debug("Found an associated object in abandoned " +
                            "or deprecated state");
                    parts2Fail.add(wRef);
                    break;
                }
            }
            associates = null;
        }
        return parts2Fail;
    }

    /**
     * Gets every share map of the given versions and keeps the shared versions whose type may join
     * a project baseline. Those are grouped by target container, and each group is added to that
     * container's sandbox baseline in one call.
     */
    private void addSharedObjsToSandboxBaseline(WTCollection objs)
            throws WTException {
        logger.trace("Entering addSharedObjsToSandboxBaseline...");
        if (logger.isDebugEnabled()) {
            logger.debug("=> addSharedObjsToSandboxBaseline: " +
                    "number of objects = " + objs.size());
        }
        long start = System.currentTimeMillis();
        WTCollection shareMaps = DataSharingHelper.service.getAllShareMaps(objs, null, 0);
        HashMap baselineTargets = new HashMap();
        WTCollection sharedVers = null;
        Iterator maps = shareMaps.persistableIterator();
        WTContainerRef targetCR = null;
        while (maps.hasNext()) {
            SharedContainerMap map = (SharedContainerMap) maps.next();
            VersionReference sharedVer = map.getSharedVersionRef();
            // Versions whose type is not allowed in a project baseline are skipped.
            if (!SandboxHelper.isAllowableProjBaselineType(sharedVer)) {
                continue;
            }
            targetCR = map.getTargetContainerRef();
            WTCollection listeners =
                    (WTCollection) baselineTargets.get(targetCR);
            if (listeners == null) {
                listeners = new WTArrayList(10, CollectionsHelper.VERSION_FOREIGN_KEY);
                baselineTargets.put(targetCR, listeners);
            }
            listeners.add(sharedVer);
        }
        Iterator containerRefs = baselineTargets.entrySet().iterator();
        while (containerRefs.hasNext()) {
            Map.Entry anEntry = (Map.Entry) containerRefs.next();
            targetCR = (WTContainerRef) anEntry.getKey();
            sharedVers = (WTCollection) anEntry.getValue();
            SandboxHelper.service.addToSandboxBaseline(sharedVers, targetCR, false);
            if (logger.isTraceEnabled()) {
                logger.trace("Added objects to Project = " + targetCR
                        + ", objs = " + sharedVers);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("<= addSharedObjsToSandboxBaseline - OUT");
        }
        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("addSharedObjsToSandboxBaseline: method finished in ["
                    + (end - start) + "] ms.");
        }
    }

    /**
     * Finds working copies in PRIVATE_WORKING state on branches whose predecessor is one of the
     * given objects. It runs one join query per Workable class, and the rows go into a
     * version-keyed set.
     */
    private WTSet getPrivateWorkingCopies(WTCollection workingCopies)
            throws WTException {
        WTHashSet set = new WTHashSet(workingCopies.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
        Class cls;
        WTCollection objsOfType;
        QuerySpec qsFull;
        boolean useAggregation = false;
        WTCollection versionRefs;
        if (workingCopies.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY) {
            versionRefs = workingCopies.subCollection(Workable.class);
        } else {
            WTCollection allVerRefs =
                    SandboxUtilities.convertToVerionRefWithoutInflate(pjlSet2checkin);
            versionRefs = allVerRefs.subCollection(Workable.class);
        }
        Iterator wtObjTypes = versionRefs.classIterator();
        int wcClsIdx, cbClsIdx;
        while (wtObjTypes.hasNext()) {
            cls = (Class) wtObjTypes.next();
            objsOfType = workingCopies.subCollection(cls);
            qsFull = new QuerySpec();
            wcClsIdx = qsFull.appendClassList(cls, false);
            // ControlBranch is joined so its predecessor reference can be matched against the
            // given objects' ids.
            cbClsIdx = qsFull.appendClassList(ControlBranch.class, false);
            qsFull.appendSelect(QueryUtil.getOidClassAttr(),
                    new int[] { wcClsIdx }, useAggregation);
            qsFull.appendSelect(QueryUtil.getBranchIdAttr(),
                    new int[] { wcClsIdx }, useAggregation);
            // Private working copies on branches whose predecessor is one of the given objects
            ClassAttribute predecessorIdAttr =
                    new ClassAttribute(ControlBranch.class, "predecessorReference.key.id");
            qsFull.appendWhere(new SearchCondition(predecessorIdAttr, "IN",
                            new ArrayExpression(objsOfType.toIdArray())),
                    new int[] { cbClsIdx });
            qsFull.appendAnd();
            // Ties each working copy row to its own control branch.
            qsFull.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(),
                            "=", QueryUtil.getCBOidAttr()),
                    new int[] { wcClsIdx, cbClsIdx });
            qsFull.appendAnd();
            qsFull.appendWhere(WorkInProgressHelper.getSearchCondition(cls,
                            WorkInProgressState.PRIVATE_WORKING, true),
                    new int[] { wcClsIdx });
            if (logger.isInfoEnabled()) {
                logger.info("qs = " + qsFull);
            }
            // The set is the result processor, so rows from every class query add to the same
            // result.
            PersistenceServerHelper.manager.query(qsFull, set);
        }
        return set;
    }
}
