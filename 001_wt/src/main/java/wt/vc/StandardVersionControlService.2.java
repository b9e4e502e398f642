package wt.vc;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.fc.IdentityServiceEvent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.folder.FolderServiceEvent;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.sandbox.SandboxServiceUndoCheckoutEvent;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressServiceEvent;

public class StandardVersionControlService extends StandardManager implements VersionControlService, Serializable {
    private static final String CLASSNAME = StandardVersionControlService.class.getName();
    /**
     * Plain Object keys compare by identity, so no other entry in a map can collide with them.
     */
    private static final Object DELETE_LISTENER_KEY = new Object();
    /**
     * Public keys let other code set per-transaction flags in the global map. This one holds the
     * WTSet of masters read by the version validators, SVCS_DELETE_KEY holds the WTSet of objects
     * being deleted, and SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY holds a Boolean.
     */
    public static final Object SB_CHECKIN_IGNORE_KEY = new Object();
    public static final Object SB_UNDO_CHECKOUT_IGNORE_ACCESS = new Object();
    public static final Object SVCS_DELETE_KEY = new Object();
    public static final Object SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY = new Object();
    private static final Object SVCS_DELETE_OF_MASTERS = new Object();
    private static final Logger logger = LogR.getLogger(StandardVersionControlService.CLASSNAME);

    /**
     * A transaction hook registered at most once per transaction, by POST_DELETE or PRE_REMOVE,
     * whichever runs first. It validates deleted iterations before completion and deletes queued
     * masters when the transaction finishes. The commit and rollback callbacks do nothing.
     */
    private class DeleteListener implements TransactionCommitListener {
        public void notifyCommit() {
        }

        public void beforeCompletion() throws WTException {
            // The key here is a string literal, unlike the object keys declared above. Whatever
            // fills this list must use the same literal, or the check is skipped without notice.
            WTList allDeletedIterations = (WTList) Transaction.getGlobalMap().get("VC_ALL_DELETED_ITERATIONS");
            // An absent or empty list means no iterations were recorded as deleted, and nothing is
            // validated.
            if ((allDeletedIterations != null) && !allDeletedIterations.isEmpty()) {
                validateDeletionOf(allDeletedIterations);
            }
        }

        public void notifyRollback() {
        }

        public void finishTransaction() throws WTException {
            WTSet mastersSet = (WTSet) Transaction.getGlobalMap().get(SVCS_DELETE_OF_MASTERS);
            // Masters queued by PRE_REMOVE are deleted only here, in one call, after their control
            // branches were removed earlier in the transaction. An absent or empty set is a no-op.
            if ((mastersSet != null) && !mastersSet.isEmpty())
                PersistenceHelper.manager.delete(mastersSet);
        }
    }

    /**
     * Performs the startup process by registering the service's event listeners.
     * The following events are listened for.
     * <UL>
     * <LI/>SandboxServiceCheckinEvent.POST_SB_CHECKIN_EVENT, assigns derivedFrom value of the checked in copies.
     * <LI/>PersistenceManagerEvent.PRE_STORE, assigns one-off series, stores the masters and control branches of Iterated
     * objects, validates the references of version links and validates the versions being stored.
     * <LI/>PersistenceManagerEvent.POST_STORE, signals the persistence of each Iterated object.
     * <LI/>VersionControlServiceEvent.NEW_ITERATION, vetoes new iterations of administratively locked objects.
     * <LI/>PersistenceManagerEvent.PRE_INSERT, validates the versions being inserted.
     * <LI/>PersistenceManagerEvent.UPDATE, validates the versions being updated.
     * <LI/>SandboxServiceCheckinEvent.PRE_SB_CHECKIN_EVENT, adds the masters of the working copies to the transaction map
     * <LI/>SandboxServiceUndoCheckoutEvent.PRE_SB_UNDO_CHECKOUT_EVENT, adds the masters of the working copies to the transaction
     * map
     * <LI/>PersistenceManagerEvent.PRE_DELETE, records the objects being deleted on the transaction, adds the directive for
     * iterations and removes masters.
     * <LI/>PersistenceManagerEvent.POST_DELETE, removes the deleted iterations and registers a TransactionCommitListener.
     * <LI/>PersistenceManagerEvent.PRE_MULTI_DELETE, turns on the multi delete mode in the method context
     * <LI/>PersistenceManagerEvent.POST_MULTI_DELETE, processes the deleted objects and turns off the multi delete mode
     * <LI/>AdministrativeDomainManagerEvent.PRE_CHANGE_DOMAIN, checks the domain change of Iterated objects
     * <LI/>AdministrativeDomainManagerEvent.POST_CHANGE_DOMAIN, handles the domain change of Iterated objects
     * <LI/>FolderServiceEvent.PRE_CHANGE_FOLDER, checks the folder change of Iterated objects
     * <LI/>FolderServiceEvent.POST_CHANGE_FOLDER, handles the folder change of Iterated objects
     * <LI/>WorkInProgressServiceEvent.PRE_CHECKIN, prepares the checkin
     * <LI/>PersistenceManagerEvent.PRE_REMOVE, for each latest iteration being removed, removes its other iterations and its
     * control branch, and queues the master for deletion if it has no predecessor.
     * <LI/>IdentityServiceEvent.PRE_CHANGE_IDENTITY, checks access for the masters whose identity changes.
     * <LI/>StandardManagerServiceEvent.ALL_SERVICES_STARTED, initializes the preference validators.
     * </UL>
     *
     * @exception ManagerException
     */
    protected void performStartupProcess() throws ManagerException {

        // ----------------------------------------------------------------------------
        // POST SB CHECKIN ASSIGN DERIVED FROM
        // ----------------------------------------------------------------------------

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                SandboxServiceCheckinEvent sandboxEvent = (SandboxServiceCheckinEvent) eventObj;
                WTCollection checkedInObjs = sandboxEvent.getWorkingCopyToCheckedInCopyMap().wtValues();
                for (Iterator it = checkedInObjs.persistableIterator(); it.hasNext();) {
                    Iterated objectInIteration = (Iterated) it.next();
                    // Each checked-in copy takes its own predecessor as derivedFrom. All of them
                    // are then written in one update call, not one call per object.
                    VersionControlHelper.setDerivedFrom(objectInIteration, VersionControlHelper.getPredecessor(objectInIteration));
                }
                PersistenceServerHelper.manager.update(checkedInObjs, false);
            }
        }, SandboxServiceCheckinEvent.generateEventKey("POST_SB_CHECKIN_EVENT"));

        // ----------------------------------------------------------------------------
        // PRE STORE VALIDATE
        // ----------------------------------------------------------------------------

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTCollection everyone = (WTCollection) ((PersistenceManagerEvent) eventObj).getEventTarget();

                // One-off series are assigned first, before masters and control branches are
                // stored and before the versions are validated below.
                if (everyone.containsInstance(OneOffVersioned.class)) {
                    assignOneOffSeries(everyone.subCollection(OneOffVersioned.class));
                }

                // This runs in PRE_STORE, so masters and control branches are stored before the
                // new iterations themselves.
                if (everyone.containsInstance(Iterated.class)) {
                    WTCollection newIterations = everyone.subCollection(Iterated.class);
                    storeMasterOf(newIterations);
                    storeControlBranchOf(newIterations);
                }

                if (everyone.containsInstance(ObjectToVersionLink.class)) {
                    Iterator links = everyone.subCollection(ObjectToVersionLink.class).persistableIterator();
                    while (links.hasNext()) {
                        validateReferencesOf((ObjectToVersionLink) links.next());
                    }
                }

                if (everyone.containsInstance(VersionToObjectLink.class)) {
                    Iterator links = everyone.subCollection(VersionToObjectLink.class).persistableIterator();
                    while (links.hasNext()) {
                        validateReferencesOf((VersionToObjectLink) links.next());
                    }
                }

                if (everyone.containsInstance(VersionToVersionLink.class)) {
                    Iterator links = everyone.subCollection(VersionToVersionLink.class).persistableIterator();
                    while (links.hasNext()) {
                        validateReferencesOf((VersionToVersionLink) links.next());
                    }
                }

                if (everyone.containsInstance(Versioned.class)) {
                    WTCollection versions = everyone.subCollection(Versioned.class);
                    // This set is filled by the PRE_SB_CHECKIN listener through
                    // addMastersToTransactionMap. It is null when no sandbox checkin ran in this
                    // transaction, and it is passed on as it is.
                    WTSet ignoreClasses = (WTSet) Transaction.getGlobalMap().get(SB_CHECKIN_IGNORE_KEY);
                    VersionValidator validator = new VersionValidator();
                    // PRE_STORE, PRE_INSERT and UPDATE share this validator and differ only in the
                    // flags they pass.
                    validator.checkVersionsValid(versions, ignoreClasses, true);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

        // ----------------------------------------------------------------------------
        // POST STORE VALIDATE
        // ----------------------------------------------------------------------------

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                PersistenceManagerEvent event = (PersistenceManagerEvent) eventObj;
                WTCollection objects = (WTCollection) event.getEventTarget();
                WTCollection storedObjs = objects.subCollection(Iterated.class);
                // The sub-collection is checked for null as well as empty; either way there is
                // nothing to signal.
                if ((storedObjs == null) || storedObjs.isEmpty()) return;
                Boolean ignoreSignal = (Boolean) Transaction.getGlobalMap().get(SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY);
                // An absent flag counts as false; only Boolean.TRUE suppresses the signal.
                if ((ignoreSignal == null) || Boolean.FALSE.equals(ignoreSignal)) {
                    signalPersistenceOf(storedObjs);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("POST_STORE"));

        // ----------------------------------------------------------------------------
        // VALID NEW ITERATION ?
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTCollection objects = (WTCollection) ((VersionControlServiceEvent) eventObj).getEventTarget();
                WTCollection newObjects = objects.subCollection(Iterated.class);
                if ((newObjects == null) || newObjects.isEmpty()) return;
                // This reads the same flag as the POST_STORE listener, so setting
                // SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY to TRUE skips both the persistence signal
                // and the administrative lock veto for the rest of the transaction.
                Boolean ignoreVLock = (Boolean) Transaction.getGlobalMap().get(SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY);
                if ((ignoreVLock == null) || Boolean.FALSE.equals(ignoreVLock)) {
                    vetoIfAdminLocked(newObjects);
                }
            }
        }, VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

        // ----------------------------------------------------------------------------
        // VALID VERSION ?
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTCollection objects = (WTCollection) ((PersistenceManagerEvent) eventObj).getEventTarget();
                if (objects.containsInstance(Versioned.class)) {
                    WTCollection versions = objects.subCollection(Versioned.class);
                    WTSet ignoreClasses = (WTSet) Transaction.getGlobalMap().get(SB_CHECKIN_IGNORE_KEY);
                    VersionValidator validator = new VersionValidator();
                    validator.checkVersionsValid(versions, ignoreClasses, false);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_INSERT"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTCollection objects = (WTCollection) ((PersistenceManagerEvent) eventObj).getEventTarget();
                if (objects.containsInstance(Versioned.class)) {
                    WTCollection versions = objects.subCollection(Versioned.class);
                    WTSet ignoreClasses = (WTSet) Transaction.getGlobalMap().get(SB_CHECKIN_IGNORE_KEY);
                    VersionValidator validator = new VersionValidator();
                    validator.checkVersionsValid(versions, ignoreClasses, false, false);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("UPDATE"));

        // ----------------------------------------------------------------------------
        // PRE_SB_CHECKIN
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                // The masters stored here are what the PRE_STORE, PRE_INSERT and UPDATE validators
                // read back under SB_CHECKIN_IGNORE_KEY. This event has to fire before those
                // stores in the same transaction for them to see the set.
                addMastersToTransactionMap(SB_CHECKIN_IGNORE_KEY, ((SandboxServiceCheckinEvent) eventObj).getWorkingCopies());
            }
        }, SandboxServiceCheckinEvent.generateEventKey("PRE_SB_CHECKIN_EVENT"));

        // ----------------------------------------------------------------------------
        // PRE_SB_UNDO_CHECKOUT
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                addMastersToTransactionMap(SB_UNDO_CHECKOUT_IGNORE_ACCESS, ((SandboxServiceUndoCheckoutEvent) eventObj).getWorkingCopies());
            }
        }, SandboxServiceUndoCheckoutEvent.generateEventKey("PRE_SB_UNDO_CHECKOUT_EVENT"));

        // ----------------------------------------------------------------------------
        // PRE DELETE
        // ----------------------------------------------------------------------------

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTCollection newIterations = (WTCollection) ((PersistenceManagerEvent) eventObj).getEventTarget();
                if (newIterations.containsInstance(Iterated.class)) {
                    WTCollection storedObjs = newIterations.subCollection(Iterated.class);
                    // The set is created on the first delete in the transaction and sized for that
                    // first batch only. Later batches, including the masters below, are connected
                    // into the same set.
                    if (!Transaction.containsKeyInContext(SVCS_DELETE_KEY, true, false)) {
                        Transaction.getGlobalMap()
                                .put(SVCS_DELETE_KEY, new WTHashSet(WTHashSet.getInitialCapacity(storedObjs.size())));
                    }
                    WTSet set = (WTSet) Transaction.getInContext(SVCS_DELETE_KEY, true, false);
                    set.connectAll(storedObjs);
                    addDirective(storedObjs);
                }
                // Iterated and Mastered objects in one event share the set under SVCS_DELETE_KEY,
                // which PRE_REMOVE consults later.
                if (newIterations.containsInstance(Mastered.class)) {
                    WTCollection mastersCol = newIterations.subCollection(Mastered.class);
                    if (!Transaction.containsKeyInContext(SVCS_DELETE_KEY, true, false)) {
                        Transaction.getGlobalMap()
                                .put(SVCS_DELETE_KEY, new WTHashSet(WTHashSet.getInitialCapacity(mastersCol.size())));
                    }
                    WTSet set = (WTSet) Transaction.getInContext(SVCS_DELETE_KEY, true, false);
                    set.connectAll(mastersCol);
                    removeMasters(mastersCol);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTCollection deletedObjs = (WTCollection) ((PersistenceManagerEvent) eventObj).getEventTarget();
                if (deletedObjs.containsInstance(Iterated.class)) {
                    WTCollection iterationCol = deletedObjs.subCollection(Iterated.class);
                    putInTXMapForDelete(iterationCol);
                    removeIterations(iterationCol);
                    Map txMap = Transaction.getGlobalMap();
                    // There is one DeleteListener per transaction, kept in the global map so this
                    // listener and the PRE_REMOVE listener share it. A second registration would
                    // validate the deleted iterations and delete the queued masters twice.
                    DeleteListener tcl = (DeleteListener) txMap.get(DELETE_LISTENER_KEY);
                    if (tcl == null) {
                        tcl = new DeleteListener();
                        txMap.put(DELETE_LISTENER_KEY, tcl);
                        Transaction.addTransactionListener(tcl);
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey("POST_DELETE"));

        // ----------------------------------------------------------------------------
        // multi_delete_mode
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object eventObj) throws WTException {
                // The marker stays in the method context until POST_MULTI_DELETE removes it, so
                // other code can test for the key while the multi delete runs.
                MethodContext.getContext().put("multi_delete_mode", "multi_delete_mode");
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_MULTI_DELETE"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object eventObj) throws WTException {
                PersistenceManagerEvent pmEvent = (PersistenceManagerEvent) eventObj;
                Object[] deletedObjs = pmEvent.getOperableObjectArray();
                processPostMultiDelete(deletedObjs);
                // Removal follows processing with no finally, so an exception from
                // processPostMultiDelete leaves the marker in the method context.
                MethodContext.getContext().remove("multi_delete_mode");
            }
        }, PersistenceManagerEvent.generateEventKey("POST_MULTI_DELETE"));

        // ----------------------------------------------------------------------------
        // PRE_LOCATION_CHANGE
        // ----------------------------------------------------------------------------

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                AdministrativeDomainManagerEvent sandboxEvent = (AdministrativeDomainManagerEvent) eventObj;
                // The event target is cast to WTList. The whole list, not only its Iterated
                // members, goes to preChangeDomain together with the domain references, while
                // POST_CHANGE_DOMAIN passes only the Iterated subset.
                WTList theMasters = (WTList) sandboxEvent.getEventTarget();
                if (theMasters.containsInstance(Iterated.class)) {
                    preChangeDomain(theMasters, sandboxEvent.getDomainRefs());
                }
            }
        }, AdministrativeDomainManagerEvent.generateEventKey("PRE_CHANGE_DOMAIN"));

        // ----------------------------------------------------------------------------
        // POST_LOCATION_CHANGE
        // ----------------------------------------------------------------------------

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTCollection theMasters = (WTCollection) ((AdministrativeDomainManagerEvent) eventObj).getEventTarget();
                if (theMasters.containsInstance(Iterated.class)) {
                    WTCollection iterations = theMasters.subCollection(Iterated.class);
                    postChangeDomain(iterations);
                }
            }
        }, AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));

        // ----------------------------------------------------------------------------
        // PRE_FOLDER_CHANGE
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                FolderServiceEvent folderEvent = (FolderServiceEvent) eventObj;
                WTValuedMap targetsToSources = folderEvent.getTargetsToSources();
                WTSet targetKeys = targetsToSources.wtKeySet();
                // Only the keys are tested for Iterated members. Both maps are then passed whole,
                // including any non-Iterated targets.
                if (targetKeys.containsInstance(Iterated.class)) {
                    WTValuedMap targetsToDestinations = folderEvent.getTargetsToDestinations();
                    preChangeFolder(targetsToDestinations, targetsToSources);
                }
            }
        }, FolderServiceEvent.generateEventKey("PRE_CHANGE_FOLDER"));

        // ----------------------------------------------------------------------------
        // POST_FOLDER_CHANGE
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                FolderServiceEvent folderEvent = (FolderServiceEvent) eventObj;
                WTValuedMap targetsToSources = folderEvent.getTargetsToSources();
                WTSet targetKeys = targetsToSources.wtKeySet();
                if (targetKeys.containsInstance(Iterated.class)) {
                    WTValuedMap targetsToDestinations = folderEvent.getTargetsToDestinations();
                    postChangeFolder(targetsToDestinations, targetsToSources);
                }
            }
        }, FolderServiceEvent.generateEventKey("POST_CHANGE_FOLDER"));

        // ----------------------------------------------------------------------------
        // PRE_CHECKIN
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTValuedMap targetsToSources = (WTValuedMap) ((WorkInProgressServiceEvent) eventObj).getEventTarget();
                preCheckin(targetsToSources);
            }
        }, WorkInProgressServiceEvent.generateEventKey("PRE_CHECKIN"));

        // ----------------------------------------------------------------------------
        // PRE_REMOVE
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                WTCollection objects = (WTCollection) ((PersistenceManagerEvent) eventObj).getEventTarget();
                Map txMap = Transaction.getGlobalMap();
                WTSet deletionSet = (WTSet) txMap.get(SVCS_DELETE_KEY);
                WTSet mastersToBeDeleted = new WTHashSet();
                for (Iterator it = objects.subCollection(Iterated.class).persistableIterator(); it.hasNext();) {
                    Iterated iteration = (Iterated) it.next();
                    // Iterations already recorded under SVCS_DELETE_KEY by the PRE_DELETE listener
                    // are skipped here, so an object going through delete is not also handled as a
                    // remove. A null set means nothing was deleted earlier in this transaction.
                    if ((deletionSet == null) || !deletionSet.contains(iteration)) {
                        // Only a latest iteration triggers cleanup; a non-latest iteration falls
                        // through both branches and is left as it is.
                        if (VersionControlHelper.isLatestIteration(iteration) && VersionControlHelper.hasPredecessor(iteration)) {
                            // Marks the iterations of the removed iteration UNCONTROLLED and deletes them.
                            QueryResult qry = iterationsOf(iteration);
                            WTHashSet notLatestIterations = new WTHashSet(qry.size());
                            while (qry.hasMoreElements()) {
                                Iterated older = (Iterated) qry.nextElement();
                                try {
                                    IterationInfo info = older.getIterationInfo();
                                    info.setState(IterationState.UNCONTROLLED);
                                } catch (WTPropertyVetoException e) {
                                    // The checked WTPropertyVetoException is wrapped so the
                                    // listener throws only WTException. The first failure ends the
                                    // loop before anything is deleted.
                                    throw new WTException(e);
                                }

                                notLatestIterations.add(older);
                            }
                            // Every iteration returned by the query is deleted in one call, each
                            // already set UNCONTROLLED in memory. The control branch is removed
                            // only after that delete returns.
                            PersistenceHelper.manager.delete(notLatestIterations);
                            VersionControlServerHelper.removeControlBranchFor(iteration);
                        } else if (VersionControlHelper.isLatestIteration(iteration) && !VersionControlHelper.hasPredecessor(iteration)) {
                            // Removes the control branch and queues the master for deletion.
                            VersionControlServerHelper.removeControlBranchFor(iteration);
                            // The master is not deleted here. It goes to the DeleteListener and is
                            // deleted when the transaction finishes.
                            mastersToBeDeleted.add(iteration.getMaster());
                        }
                    }
                    // The delete listener is registered only when masters are to be deleted.
                    if (!mastersToBeDeleted.isEmpty()) {
                        Map m = Transaction.getGlobalMap();
                        DeleteListener tcl = (DeleteListener) m.get(DELETE_LISTENER_KEY);
                        if (tcl == null) {
                            tcl = new DeleteListener();
                            m.put(DELETE_LISTENER_KEY, tcl);
                            Transaction.addTransactionListener(tcl);
                        }
                        WTSet mstrs = (WTSet) m.get(SVCS_DELETE_OF_MASTERS);
                        if (mstrs == null) {
                            mstrs = new WTHashSet();
                            m.put(SVCS_DELETE_OF_MASTERS, mstrs);
                        }
                        mstrs.addAll(mastersToBeDeleted);
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));

        // ----------------------------------------------------------------------------
        // PRE CHANGE IDENTITY
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
                IdentityServiceEvent identityEvent = (IdentityServiceEvent) eventObj;
                Map someOoids = identityEvent.getPermissionToIdentifiedMap();
                for (Iterator permissionIter = someOoids.keySet().iterator(); permissionIter.hasNext();) {
                    AccessPermission permission = (AccessPermission) permissionIter.next();
                    WTCollection bindTargets = (WTCollection) someOoids.get(permission);
                    // A permission with no targets is skipped. A collection with no masters is
                    // still passed to changeIdentityAccessCheck, as an empty collection.
                    if (bindTargets != null) {
                        WTCollection masters = bindTargets.subCollection(Mastered.class);
                        changeIdentityAccessCheck(masters, permission);
                    }
                }
            }
        }, IdentityServiceEvent.generateEventKey("PRE_CHANGE_IDENTITY"));

        // ----------------------------------------------------------------------------
        // ALL SERVICES STARTED
        // ----------------------------------------------------------------------------
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
            public void notifyVetoableEvent(Object eventObj) throws WTException {
                // The context returned here is restored in finally, so the administrator set below
                // does not stay on the caller's session context, even on the early return.
                SessionContext nowContext = SessionContext.newContext();
                try {
                    try {
                        SessionHelper.manager.setAdministrator();
                        FolderHelper.service.getPersonalCabinet(SessionHelper.manager.getPrincipal());
                    } catch (Throwable thr) {
                        logger.error("StandardVersionControlService: failed to set Administrator (ok if installation)");
                        return;
                    }
                    AbstractPreferenceValidator.initialize();
                } finally {
                    SessionContext.setContext(nowContext);
                }
            }
        }, StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));

    }
}
