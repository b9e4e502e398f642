package wt.vc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.dataservice.DataServiceFactory;
import wt.events.summary.ChangeIdentitySummaryEvent;
import wt.events.summary.CreateSummaryEvent;
import wt.events.summary.DeleteSummaryEvent;
import wt.events.summary.ModifySummaryEvent;
import wt.events.summary.MoveSummaryEvent;
import wt.events.summary.NewViewVersionSummaryEvent;
import wt.events.summary.OneOffVersionSummaryEvent;
import wt.events.summary.ReviseNewVersionSummaryEvent;
import wt.fc.BinaryLink;
import wt.fc.IdentityServiceEvent;
import wt.fc.IteratedObjectVector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.fc.manifest.Manifest;
import wt.fc.manifest.ManifestServerHelper;
import wt.folder.Cabinet;
import wt.folder.CabinetMember;
import wt.folder.CabinetReference;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.FolderServerHelper;
import wt.folder.FolderServiceEvent;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.folder.SubFolder;
import wt.identity.IdentityFactory;
import wt.inf.container.RestrictToOrgAccessController;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.CompositeAccessController;
import wt.pds.PersistenceCloner;
import wt.pds.StandardACProcessor;
import wt.pds.StatementSpec;
import wt.pds.SurrogateAccessController;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.pom.UniquenessException;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.NegatedExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxHelper;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.sandbox.SandboxServiceUndoCheckoutEvent;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.series.SeriesException;
import wt.series.SeriesHelper;
import wt.series.SeriesIncrementInvalidException;
import wt.series.SeriesIncrementOutOfBoundsException;
import wt.series.SeriesServerHelper;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.services.ac.DefaultServices;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamManaged;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.config.AdHocStringVersionedOrderByPrimitive;
import wt.vc.config.IteratedOrderByPrimitive;
import wt.vc.config.OneOffVersionedOrderByPrimitive;
import wt.vc.config.SessionEditedIterationOrderByPrimitive;
import wt.vc.config.VersionedOrderByPrimitive;
import wt.vc.config.ViewManageableOrderByPrimitive;
import wt.vc.config.ViewManageableOrderByVariation1Primitive;
import wt.vc.config.ViewManageableOrderByVariation2Primitive;
import wt.vc.config.WorkableOrderByPrimitive;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;


public class StandardVersionControlService extends StandardManager implements
VersionControlService, Serializable {

    private static final String RESOURCE =
        "wt.vc.vcResource";

	private static final String CLASSNAME =
	StandardVersionControlService.class.getName();

    public static final String MULTI_DELETE_MODE = "multi_delete_mode";

    /**
     * Each key below is a distinct Object instance. Object equality is identity, so a key matches
     * only itself and can't collide with another key or a value that prints the same.
     */
    private static final Object HISTORICAL_ITERATIONS_KEY = new Object();

    private static final Object DELETE_LISTENER_KEY = new Object();

    public static final Object SB_CHECKIN_IGNORE_KEY = new Object();

    public final static Object SB_UNDO_CHECKOUT_IGNORE_ACCESS = new Object();

    public static final Object SVCS_DELETE_KEY = new Object();


    public static final Object SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY = new Object();

    private static final Object INSERT_NODE_MULTI_MODE = new Object();
    private static final Object OUT_OF_SEQUENCE_INSERTION = new Object();

    public static final Object SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY = new Object();

    private static final Object SVCS_DELETE_OF_MASTERS = new Object();
    private static final String PARENT_FOLDER_ID =
        "folderingInfo.parentFolder.key.id";
    private static final String PARENT_FOLDER_CLASS =
        "folderingInfo.parentFolder.key.classname";
    private static final String CABINET_ID =
        "folderingInfo.cabinet.key.id";
    private static final String DOMAIN_ID =
        "domainRef.key.id";
    private static final String BRANCH_ID = "iterationInfo.branchId";
    private static final String LATEST = "iterationInfo.latest";

    private static final String OWNER_ID = "ownership.owner.key.id";

    private static final Object SVCS_SKIP_VERSION_CHECKS = new Object();

    /**
     * Shared index of the first class in a query's from list; it must not be modified.
     */
    private static final int[] ARRAY_OF_ZERO = new int[]{0};
    private static final Logger logger = LogR.getLogger(StandardVersionControlService.CLASSNAME);

    /**
     * Returns the conceptual class name of this service.
     */
    public String getConceptualClassname() {
	// The name comes from the class literal, so it follows a rename or move, just like the logger
	// name built from it.
	return CLASSNAME;
    }

    /**
     * Registers the events handled by this manager.
     **/
    public void registerEvents( ManagerService service ) {
        // Each branch uses one type name twice: once to derive the key and once as the type.
        // Adding an event type needs both strings to match exactly.
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("NEW_VERSION"), VersionControlServiceEvent.class.getName(), "NEW_VERSION" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_SUPERSEDE"), VersionControlServiceEvent.class.getName(), "PRE_SUPERSEDE" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("POST_SUPERSEDE"), VersionControlServiceEvent.class.getName(), "POST_SUPERSEDE" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_ROLLBACK"), VersionControlServiceEvent.class.getName(), "PRE_ROLLBACK" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("POST_ROLLBACK"), VersionControlServiceEvent.class.getName(), "POST_ROLLBACK" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_ROLLUP"), VersionControlServiceEvent.class.getName(), "PRE_ROLLUP" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("POST_ROLLUP"), VersionControlServiceEvent.class.getName(), "POST_ROLLUP" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_MERGE"), VersionControlServiceEvent.class.getName(), "PRE_MERGE" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("POST_MERGE"), VersionControlServiceEvent.class.getName(), "POST_MERGE" );
        service.addEventBranch( VersionControlServiceEvent.generateEventKey("PRE_NEW_VERSION"), VersionControlServiceEvent.class.getName(), "PRE_NEW_VERSION" );
    }
    

    /**
     * dispatch vetoable version control events to interested listeners
     * @exception wt.util.WTException
     * @exception wt.util.WTPropertyVetoException
     */
    protected void dispatchVetoableEvent(String eventType, Iterated object)
	    throws WTException, WTPropertyVetoException {
	VersionControlServiceEvent e = new VersionControlServiceEvent(eventType, object);
	// The key is read from the event, so it always matches eventType. Nothing is caught here, so a
	// listener's veto or failure reaches the caller.
	getManagerService().dispatchVetoableEvent(e, e.getEventKey());
    }

    /**
     * dispatch vetoable version control events to interested listeners
     * @exception wt.util.WTException
     * @exception wt.util.WTPropertyVetoException
     */
    protected void dispatchVetoableEvent(String eventType, Iterated object1, Iterated object2)
	    throws WTException, WTPropertyVetoException {
	// A capacity of 2 holds both entries without growth. object1 stays at index 0 and object2 at
	// index 1, so listeners tell them apart by position. Vector accepts nulls, so a null argument
	// is passed on as an element.
	Vector information = new Vector(2);
	information.addElement(object1);
	information.addElement(object2);
	VersionControlServiceEvent e = new VersionControlServiceEvent(eventType, information);
	getManagerService().dispatchVetoableEvent(e, e.getEventKey());
    }

    /**
     * dispatch vetoable version control events to interested listeners
     * @exception wt.util.WTException
     * @exception wt.util.WTPropertyVetoException
     */
    protected void dispatchVetoableEvent(String eventType, Vector information)
	    throws WTException, WTPropertyVetoException {
	// Unlike the other forms, the caller builds the list, so its order and length are up to the
	// caller.
	VersionControlServiceEvent e = new VersionControlServiceEvent(eventType, information);
	getManagerService().dispatchVetoableEvent(e, e.getEventKey());
    }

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

    /**
     * Throws <code>VersionControlException</code> if an object has an enforced Administrative Lock Type.
     *
     * @param iterations <code>WTCollection</code> of <code>Iterated</code> objects.
     *
     * @throws VersionControlException
     */
	protected void vetoIfAdminLocked(WTCollection iterations)
            throws WTException {
        if (iterations == null || iterations.isEmpty()) {
            return;
        }

        // Only members that are AdministrativelyLockable are checked; other iterations never
        // block.
        WTCollection al = iterations.subCollection(AdministrativelyLockable.class);
        if (al.isEmpty()) return;

        //get set of enforced admin lock types
        Set enforcedLockTypes = new HashSet(AdministrativeLockType.getAdministrativeLockTypeSet().length);
        for (AdministrativeLockType lockType : AdministrativeLockType.getAdministrativeLockTypeSet()) {
            if (SessionServerHelper.manager.isAdministrativeLockEnforced(lockType)) {
                enforcedLockTypes.add(lockType);
            }
        }

        //return if no locks are enforced
        if (enforcedLockTypes.isEmpty()) return;


        Iterator iterator = al.persistableIterator();
        while (iterator.hasNext()) {

            Iterated iter = (Iterated) iterator.next();
            if(iter == null) continue;

            AdministrativeLockType lockTypeObj = AdministrativeLockHelper.getAdministrativeLock((AdministrativelyLockable) iter);

            // The first object holding an enforced lock type rejects the whole collection, and the
            // message names that object.
            if (lockTypeObj != null && enforcedLockTypes.contains(lockTypeObj)) {
                throw new VersionControlException("wt.vc.vcResource",
                                                  "ITERATE_NOT_ALLOWED_FOR_ADMIN_LOCKED_OBJECT",
                                                  new Object[] {IdentityFactory.getDisplayIdentity(iter)});
            }
        }
    }

    /**
	 * Deletes all versions of a master.
	 *
	 * @param master the master whose versions are deleted.
     */
	protected void remove(
        Mastered master)
		throws VersionControlException {

		Transaction transaction = new Transaction();
        try {
			transaction.start();
			// Every version goes through remove(Iterated) inside this one transaction, so a
			// failure rolls back the versions already removed.
			QueryResult all = allVersionsOf(master);
			Iterated object;
			while (all.hasMoreElements()) {
				object = (Iterated) all.nextElement();
				remove(object);
			}
			transaction.commit();
			// Clearing the reference after commit makes the finally block roll back only when
			// commit was not reached.
			transaction = null;
		} catch (PersistenceException pe) {
            pe.printStackTrace();
			throw new VersionControlException(pe);
		} catch (WTException e) {
            e.printStackTrace();
			throw new VersionControlException(e);
		}	finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
	}

	/**
	 * Delete Masters
	 */
	protected void removeMasters(WTCollection masters)
		throws VersionControlException {

	  logger.debug("In removeMasters.");
	  Class masterClass;
	  // Each master class is handled on its own; its iteration class comes from the "iteration"
	  // role of the master class.
	  for(Iterator cItr = masters.classIterator(); cItr.hasNext(); ) {
		Class theIterClass;
		WTCollection theMasters;
		try {
		  masterClass = (Class)cItr.next();
		  logger.debug(masterClass);
		  theIterClass = WTIntrospector.getClassInfo(masterClass).getOtherSideRole("iteration").getValidClassInfo()
				  .getBusinessClass();
		  logger.debug(theIterClass);
		  theMasters = masters.subCollection(masterClass);
		} catch (WTException e) {
            e.printStackTrace();
			throw new VersionControlException(e);
		}
		// A separate transaction block per master class. Only the iterations found for these
		// masters are deleted here, in one call.
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			QueryResult all = allVersionsOf(theMasters, theIterClass);
			logger.debug(all.size());
			Iterated object;
            WTHashSet wts = new WTHashSet();
			while (all.hasMoreElements()) {
				object = (Iterated) all.nextElement();
                wts.add(object);
			}
            if(wts.size() > 0)
                PersistenceHelper.manager.delete(wts);
			transaction.commit();
			transaction = null;
		} catch (PersistenceException pe) {
            pe.printStackTrace();
			throw new VersionControlException(pe);
		} catch (WTException e) {
            e.printStackTrace();
			throw new VersionControlException(e);
		}	finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
	  }
	}

	/**
	 * Deletes this iteration.  If this object is the latest iteration, then its iterations
	 * are marked as UNCONTROLLED and deleted and its control branch is removed.
	 * The master is deleted when no iterations of it remain.
	 */
	protected void remove(
		Iterated old)
		throws VersionControlException {

        Transaction transaction = new Transaction();
        try {
            transaction.start();
		// Deleting the latest iteration takes all iterations returned by iterationsOf with it,
		// plus the control branch.
		if (old.getIterationInfo().isLatest()) {
			QueryResult iterations = iterationsOf(old);
            Iterated prevIter = null;
            while (iterations.hasMoreElements()) {
                prevIter = (Iterated) iterations.nextElement();
                // Set to UNCONTROLLED before delete; validateDeletionOf refuses any iteration
                // still CONTROLLED.
                prevIter.getIterationInfo().setState(IterationState.UNCONTROLLED);
                PersistenceHelper.manager.delete(prevIter);
            }

            VersionControlServerHelper.removeControlBranchFor(old);
		} else if(iterationsOf(old).size() < 1)
            	VersionControlServerHelper.removeControlBranchFor(old);

        if (!VersionControlHelper.hasPredecessor(old)) {
            // The master is deleted only when this iteration has no predecessor, no iterations of
            // the master remain, and the context is not in multi_delete_mode.
            if (allIterationsOf(old.getMaster()).size() == 0 &&  !"multi_delete_mode".equals(MethodContext.getContext().get("multi_delete_mode"))){
                PersistenceHelper.manager.delete(old.getMaster());
            }
            }

            transaction.commit();
            transaction = null;
		} catch (PersistenceException pe) {
            pe.printStackTrace();
			throw new VersionControlException(pe);
		} catch(WTException we) {
                    we.printStackTrace();
                    throw new VersionControlException(we);
		} catch (WTPropertyVetoException wpve) {
                    wpve.printStackTrace();
                    throw new VersionControlException(wpve);
		} finally {
			if (transaction != null) {
                transaction.rollback();
			}
        }
	}

	/**
	 * Deletes iterations, their control branches and the masters left without iterations.
	 */
	protected void removeIterations(WTCollection iterations)
		throws VersionControlException, ConflictException {

	  for(Iterator cItr = iterations.classIterator(); cItr.hasNext(); ) {
		Class theIterClass;
		WTCollection theIterations;
		// These lists are rebuilt for each iteration class, so each class is processed and
		// committed separately.
		WTArrayList aul = new WTArrayList();
		WTArrayList mWithNoIter = new WTArrayList();
		Class theMasterClass;
		try {
		  theIterClass = (Class)cItr.next();
		  theMasterClass = WTIntrospector.getClassInfo(theIterClass).getOtherSideRole("master").getValidClassInfo()
				  .getBusinessClass();
		  theIterations = iterations.subCollection(theIterClass, false);
		  for (Iterator i = theIterations.persistableIterator();
			   i.hasNext(); ) {
				Iterated iteration = (Iterated)i.next();
				if ( iteration.getIterationInfo().isLatest() ) {
				  // Latest iterations are collected for the UNCONTROLLED-then-delete pass below.
				  aul.connect(iteration, theIterations);
				}

				// The master becomes a deletion candidate when this iteration has no predecessor,
				// or its predecessor is itself being deleted in this transaction.
				if (!VersionControlHelper.hasPredecessor(iteration) ||
					existsInTXMapForDelete(VersionControlHelper.getPredecessor(iteration)) ) {
						mWithNoIter.connect(iteration, theIterations);
                }
		  }
		} catch (WTException e) {
			throw new VersionControlException(e);
		}
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			WTSet allLatestNext = new WTHashSet();
			// first set all latest as uncont.
			if (aul.size() > 0) {
				for (Iterator i = aul.persistableIterator(); i.hasNext(); ) {
					Iterated iteration = (Iterated)i.next();
					// The latest ones are marked first; the iterations found from them are marked
					// and then deleted through doRemoveIterations.
					iteration.getIterationInfo().setState(IterationState.UNCONTROLLED);
				}
				// get iterations of the collection rather than of the master
                QueryResult next = iterationsOf (aul, theIterClass, false);
                while (next.hasMoreElements()) {
					Iterated iteration = (Iterated)next.nextElement();
					iteration.getIterationInfo().setState(IterationState.UNCONTROLLED);
					allLatestNext.add(iteration);
                }
				if (allLatestNext.size() > 0)
					doRemoveIterations(allLatestNext);
			}

			// Branches are removed for every iteration of the class, latest or not.
			removeControlBranches(theIterations, theIterClass);
            if (mWithNoIter.size() > 0) {
           	//get all masters with no iterations.
                QueryResult qrMWithNoIter = hasMasterWithNoIterations(mWithNoIter, theIterClass, theMasterClass);
                WTHashSet toBeDeleted = new WTHashSet();
               	while (qrMWithNoIter.hasMoreElements()) {
           			Object masterObjectPair[] = (Object[]) qrMWithNoIter.nextElement();
           			toBeDeleted.add((Persistable)masterObjectPair[0]);
           		}
           		//delete masters.
            if (toBeDeleted.size() > 0 && !"multi_delete_mode".equals(MethodContext.getContext().get("multi_delete_mode"))) 
                    PersistenceHelper.manager.delete(toBeDeleted); 
            }

			transaction.commit();
			transaction = null;
		} catch (PersistenceException pe) {
			throw new VersionControlException(pe);
		} catch (ConflictException ce ){
			throw ce;
		} catch( VersionControlException ve )
		{
			throw ve;
		} catch (WTException we) {
			throw new VersionControlException(we);
		} catch (WTPropertyVetoException wpve)
		{
			throw new VersionControlException(wpve);
		}finally {
			if (transaction != null) {
                transaction.rollback();
			}
            }

		}
	}

	/**
	 * Inflates the modifiers of the iterations and refreshes their persistent predecessors.
	 */
	protected void restore(
		WTCollection iterations)
		throws VersionControlException {

		try {
			Iterator iacs;
			Iterated iteration;
			iacs = iterations.persistableIterator();
			WTArrayList undoLatest = new WTArrayList();
			while(iacs.hasNext()) {
				iteration = (Iterated) iacs.next();
				// Modifiers are inflated while the iterations are walked; persistent predecessors
				// are collected and refreshed in one batch call.
				iteration.getIterationInfo().getModifier().inflate();
				// Predecessors that were never stored are skipped, since they cannot be refreshed.
				if (iteration.getIterationInfo().getPredecessor().hasPersistence() ) {
					undoLatest.add(iteration.getIterationInfo().getPredecessor());
				}
			}
			CollectionsHelper.manager.refresh(undoLatest);
		} catch (WTException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Signals the persistence of iterations and of new versions, and contributes the summary events.
	 *
     * @param iterations <code>WTCollection</code> of <code>Iterated</code> objects.
	 *
     * @exception VersionControlException if an unexpected exception occurs.
     */
	protected void signalPersistenceOf(
        WTCollection iterations)
		throws VersionControlException {

		try {
			logger.trace("ENTER signalPersistenceOf(WTCollection)");
			if (logger.isDebugEnabled()) {
				logger.debug("signalPersistenceOf -> iterations.size() = " + iterations.size());
				StringBuilder sb = new StringBuilder("[");
				for (Iterator i = iterations.persistableIterator(); i.hasNext(); ) {
					Persistable p = (Persistable)i.next();
					sb.append(p + ", ");
				}
				if (sb.length() > 3) {
					sb.delete(sb.length()-3, sb.length());
				}
				sb.append("]");
				logger.debug("signalPersistenceOf -> iterations = " + sb.toString());
			}
			// NEW_ITERATION goes out for every iteration, before any NEW_VERSION; a veto here
			// stops the rest.
			dispatchVetoableMultiObjectEvent("NEW_ITERATION", iterations); // iterations
			Iterated iteration;
            WTCollection newVers = null;
			// new versions and their predecessors, held back so that the summary events
			// are fired after the NEW_VERSION event
			ArrayList tempList = new ArrayList();
			for (Iterator iteratorIterator = iterations.persistableIterator(); iteratorIterator.hasNext(); ) {
				iteration = (Iterated)iteratorIterator.next();
				// An iteration with no predecessor key starts a new version. It gets a create
				// summary event and none of the revise-type ones.
				if (iteration.getIterationInfo().getPredecessor().getKey() == null) {
					if (newVers == null)
                        newVers = new WTArrayList();
                    newVers.connect(iteration, iterations);

                    if (iteration instanceof Notifiable) {
                        CreateSummaryEvent createSum = CreateSummaryEvent.getSummaryEvent();
                        createSum.contribute((Notifiable)iteration);
                    }
				} else {
					Iterated pred = (Iterated) iteration.getIterationInfo().getPredecessor().getObject();

					// A predecessor on another branch means a new version; an iteration on the
					// same branch only gets NEW_ITERATION.
					if (!VersionControlHelper.inSameBranch(iteration, pred)) {
						if (newVers == null)
                            newVers = new WTArrayList();
                        newVers.connect(iteration, iterations);

						// only objects that are not checked out get a summary event
						if (iteration instanceof Notifiable && (!(iteration instanceof Workable) || !WorkInProgressHelper.isCheckedOut((Workable)iteration))) {
							// The pair is kept in the order new iteration, then predecessor; the
							// loop below reads it by index 0 and 1.
							Notifiable[] newNotifiable = { (Notifiable)iteration, (Notifiable)pred };
							tempList.add(newNotifiable);
						}
					}
				}
			}
			// NEW_VERSION is only dispatched when at least one new version was found; without one,
			// none of the held-back summary events fire.
			if (newVers != null) {
				dispatchVetoableMultiObjectEvent("NEW_VERSION", newVers);

                // fire the one-off, new view version or revise summary event for each new version
                Notifiable[] notifiables;
                for (Iterator iterator = tempList.iterator(); iterator.hasNext(); ) {
                    notifiables = (Notifiable[]) iterator.next();
                    Notifiable newDoc = notifiables[0];
                    Notifiable oldDoc = notifiables[1];
                    // One-off takes precedence over a change of view. A new version whose view is
                    // null, or equal to the predecessor's, gets the revise event.
                    if (newDoc instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned)newDoc)) {
                        OneOffVersionSummaryEvent sumEvent = OneOffVersionSummaryEvent.getSummaryEvent();
                        sumEvent.contribute(newDoc, oldDoc);
                    } else if (newDoc instanceof ViewManageable && ((ViewManageable)newDoc).getView() != null &&
                               !((ViewManageable)newDoc).getView().equals(((ViewManageable)oldDoc).getView())) {
                        NewViewVersionSummaryEvent sumEvent = NewViewVersionSummaryEvent.getSummaryEvent();
                        sumEvent.contribute(newDoc, oldDoc);
                    } else {
                        ReviseNewVersionSummaryEvent sumEvent = ReviseNewVersionSummaryEvent.getSummaryEvent();
                        sumEvent.contribute(newDoc, oldDoc);
                    }
                }
            }
        } catch (VersionControlException vce) {
            // Already a VersionControlException, so it is rethrown without another wrap.
            vce.printStackTrace();
            throw vce;
        } catch (WTException e) {
            e.printStackTrace();
            throw new VersionControlException(e);
		} catch (WTPropertyVetoException wpve) {
            wpve.printStackTrace();
            throw new VersionControlException(wpve);
		}
		logger.trace("EXIT signalPersistenceOf(WTCollection)");
	}

	/**
	 * Stores the master object, just before the iteration.
     * If the Master for an iteration has no series, its series is set
     * based on the versioned object's series.
     *
     * @param iterations the group of iterations to be processed.
     *
     * @exception VersionControlException if an unexpected exception occurs.
     */
	protected void storeMasterOf(
        WTCollection iterations)
		throws VersionControlException {

		Transaction transaction = new Transaction();
		try {
			transaction.start();
			Iterator iacs = iterations.persistableIterator();
			// Sets, so a master shared by several iterations is stored or updated only once.
			WTSet masterNoSeries = new WTHashSet(iterations.size());
            WTSet masterWithSeries = new WTHashSet(iterations.size());
			Iterated iteration;
			Mastered master;

			VersionControlServerHelper.initalizeIterationCookies(iterations);

            while(iacs.hasNext()) {
                iteration = (Iterated) iacs.next();
                master = iteration.getMaster();

                // Once the restore context key is set, the loop ends at the first iteration, so no
                // master is collected, stored or updated.
                if(MethodContext.getContext() != null && MethodContext.getContext().get("ixb_restore_context_key") != null) {
                    break;
                }

                // This is read before the series is assigned, so setSeries stays true only for
                // masters whose series is filled in here.
                boolean setSeries = (master.getSeries() == null);

                if(iteration instanceof Versioned && setSeries) {
                    String versionedSeries = VersionControlHelper.getSeriesType((Versioned)iteration);
                    if(versionedSeries != null)
                        master.setSeries(versionedSeries);
                    else {
                        // default to the Harvard series
                        master.setSeries("wt.series.HarvardSeries");
                    }
                }

                // A persistent master is updated only when its series was just set. A
                // non-persistent master is stored with whatever series it has. A persistent master
                // that already had a series is left untouched.
                if(iteration instanceof Versioned && PersistenceHelper.isPersistent(master) && setSeries && master.getSeries() != null) {
                    masterWithSeries.add(master);
                } else if(!PersistenceHelper.isPersistent(master)){
                    masterNoSeries.add(master);
                }
            }

            if (masterNoSeries.size() > 0)
			    PersistenceHelper.manager.store(masterNoSeries);
			if (masterWithSeries.size() > 0)
                // update the series of the persistent masters
                PersistenceServerHelper.manager.update(masterWithSeries);
			transaction.commit();
			transaction = null;
		} catch (PersistenceException pe) {
			throw new VersionControlException(pe);
		} catch (WTException e) {
			throw new VersionControlException(e);
		} catch (WTPropertyVetoException wpve) {
			throw new VersionControlException(wpve);
		}
		finally {
			if (transaction != null) {
                transaction.rollback();
			}
        }

    }

	/**
	 * Stores the version control branch control branch if none exists.
	 */
	protected void storeControlBranchOf(
        WTCollection iterations)
		throws VersionControlException {

		Map toBeBranched = new HashMap();
		Transaction transaction = new Transaction();
		try {
			WTSet cbNotNeeded;
			// iterations registered in the transaction context under this key get no control branch
			if (Transaction.containsKeyInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY, true, false))
				cbNotNeeded = (WTSet)Transaction.getInContext(SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY, true, false);
			else
				cbNotNeeded = CollectionsHelper.EMPTY_SET;

			Iterator iacs = iterations.persistableIterator();
			Map controlBranchMap = new HashMap();
			transaction.start();



			while(iacs.hasNext()) {
				Iterated iteration = (Iterated)iacs.next();
				// A branch is only made for a first iteration that is not in the ignore set; later
				// iterations reuse the branch of their version.
				if ( !cbNotNeeded.contains(iteration) && isFirstIteration(iteration) ) {
                    ControlBranch controlBranch = VersionControlServerHelper.getControlBranch(iteration);

                    // A branch that is already persistent is left as it is. One that exists but is
                    // not yet stored gets its business fields reset from this iteration instead of
                    // being replaced.
                    if (controlBranch != null && PersistenceHelper.isPersistent(controlBranch)) {
						continue;
					}

					if (controlBranch == null) {
						controlBranch = ControlBranch.newControlBranch(iteration);
                    } else {
                        controlBranch.setUntrustedBusinessFields(iteration);
					}
                    	// controlBranchMap maps iteration to branch for the store; toBeBranched
                    	// maps branch back to iteration so a uniqueness failure can name the
                    	// iteration.
                    	controlBranchMap.put(iteration, controlBranch);
                    	toBeBranched.put(controlBranch, iteration);
					}
            }

            // In out-of-sequence insertion mode the non-latest revise attribute update is skipped,
            // and the branches are stored as built.
            if(!isOutOfSequenceInsertionMode()) {
                NewVersionHelper.updateControlBranchAttributesNonLatestRevise(controlBranchMap);
            }
            // All new branches are stored in one call, so a uniqueness clash on any of them fails
            // the whole set.
            PersistenceHelper.manager.store(new WTHashSet(controlBranchMap.values()));
            transaction.commit();
            transaction = null;

            // set each newly stored control branch on its iteration
            Set keys = controlBranchMap.keySet();
            Iterator i = keys.iterator();
            while(i.hasNext()) {
                Iterated iteration = (Iterated)i.next();
                ControlBranch newControlBranch = (ControlBranch)controlBranchMap.get(iteration);
                iteration.setControlBranch(newControlBranch);
                iteration.getIterationInfo().setBranchId((PersistenceHelper.getObjectIdentifier(newControlBranch).getId()));
            }
        } catch (UniquenessException ue) {

        WTMessage msg = null;
        ArrayList moreMsgs = new ArrayList();
        // Each clashing object is mapped back to its iteration. The first message becomes the main
        // one and the rest go into moreInfo. A reference with no mapped iteration still gets
        // message 60, only without an identity.
        for (Object obj : ue.getObjects()) {
            Iterated iteration = (Iterated)toBeBranched.get(((ObjectReference)obj).getObject());

            WTMessage errorMsg = null;
            if(iteration == null)
                errorMsg = new WTMessage("wt.vc.vcResource", "60", null);
            else
                errorMsg = new WTMessage("wt.vc.vcResource", "60", new Object[] {IdentityFactory.getDisplayIdentity(iteration)});

            if (msg == null) {
                msg = errorMsg;
            } else {
                moreMsgs.add(errorMsg);
            }
        }
        WTMessage[] moreInfo = (WTMessage[])moreMsgs.toArray(new WTMessage[moreMsgs.size()]);
        Throwable versionControlException = null;
        // With no objects on the exception, the original UniquenessException is wrapped instead.
        if(msg == null)
            versionControlException = new VersionControlException( ue);
        else
            versionControlException = new VersionControlException(msg, moreInfo);

        versionControlException.printStackTrace();
        throw (VersionControlException)versionControlException;
    } catch (PersistenceException pe) {
            pe.printStackTrace();
			throw new VersionControlException(pe);
		} catch (WTException e) {
                e.printStackTrace();
                throw new VersionControlException(e);
        } catch (WTPropertyVetoException wpve) {
                wpve.printStackTrace();
                throw new VersionControlException(wpve);
        } finally {
			if (transaction != null) {
                transaction.rollback();
			}
        }
	}

    /**
     * Perform a validation of the collection to be deleted. If any iteration is in the
     * CONTROLLED state then prevent the delete.
     *
     * @param objectsToBeDeleted the <code>WTCollection</code> of <code>Iterated</code> objects.
     *
     * @exception VersionControlException if an unexpected exception occurs.
     */
	protected void validateDeletionOf(
        WTCollection objectsToBeDeleted)
		throws VersionControlException {
		try {
			Iterator iterator = objectsToBeDeleted.persistableIterator();
			while (iterator.hasNext()) {
				Iterated pers = (Iterated)iterator.next();
				// The first CONTROLLED iteration rejects the whole deletion.
				if (pers.getIterationInfo().getState().equals(IterationState.CONTROLLED)) {
					throw new VersionControlException("wt.vc.vcResource", "47", null);
				}
			}
		} catch (WTException e) {
			throw new VersionControlException(e);
		}
	}

    /**
     * Validates the references of a <code>BinaryLink</code>.
     *
     * @param link the <code>BinaryLink</code>.
     *
     * @throws VersionControlException if the linked objects are not persistent.
     */
    protected void validateReferencesOf(BinaryLink link)
            throws VersionControlException {

		Object all[] = link.getAllObjects();
        for (int i = 0; i < all.length; i++) {
            // Every object on the link must be persistent; the first one that is not fails the
            // check.
            if (!PersistenceHelper.isPersistent(all[i])) {
                throw new VersionControlException(null, "wt.fc.fcResource", "9", null);
            }
        }
    }

    /**
     * Validates the references of a <code>VersionToVersionLink</code>.
     *
     * @param link the <code>VersionToVersionLink</code>.
     *
     * @throws VersionControlException if the linked objects are not persistent.
     */
    protected void validateReferencesOf(
            VersionToVersionLink link)
            throws VersionControlException {

		Object all[] = link.getAllObjects();
        for (int i = 0; i < all.length; i++) {
            if (!PersistenceHelper.isPersistent(all[i])) {
                throw new VersionControlException(null, "wt.fc.fcResource", "9", null);
            }
        }
    }


    /**
     * Dispatches a vetoable <code>VersionControlServiceEvent</code>.
     *
     * @param eventType one the <code>VersionControlServiceEvent</code> fields
     * @param objectToBeProcessed the objects to be processed by the <code>VersionControlServiceEvent</code>.
     *
     * @throw wt.util.WTException
     * @throw wt.util.WTPropertyVetoException if a VetoException is encountered
     */
    protected void dispatchVetoableEvent(String eventType, WTCollection objectToBeProcessed)
    throws WTException, WTPropertyVetoException
    {
        VersionControlServiceEvent theEvent = new VersionControlServiceEvent(eventType, objectToBeProcessed);
        // Single-event dispatch; the overloads below use multi-object dispatch for the same event
        // type.
        getManagerService().dispatchVetoableEvent(theEvent, theEvent.getEventKey());
    }

    protected void dispatchVetoableMultiObjectEvent(String eventType, WTCollection objectToBeProcessed)
    throws WTException, WTPropertyVetoException {
        VersionControlServiceEvent theEvent = new VersionControlServiceEvent(eventType, objectToBeProcessed);
        getManagerService().dispatchVetoableMultiObjectEvent(theEvent, theEvent.getEventKey());
    }

    protected void dispatchVetoableMultiObjectEvent(String eventType, WTValuedMap objectToBeProcessed)
    throws WTException, WTPropertyVetoException{
        VersionControlServiceEvent theEvent = new VersionControlServiceEvent(eventType, objectToBeProcessed);
        getManagerService().dispatchVetoableMultiObjectEvent(theEvent, theEvent.getEventKey());
    }

    /**
     * Creates and initializes an instance of <code>StandardVersionControlService</code>.
     *
     * @throw wt.util.WTException
     */
    public static StandardVersionControlService newStandardVersionControlService()
    throws WTException {
        StandardVersionControlService aStandardVersionControlService = new StandardVersionControlService();
        // The service is initialized here, before it is returned to the caller.
        aStandardVersionControlService.initialize();
        return aStandardVersionControlService;
    }

    /**
     * Only view-manageable objects can branch. The new branch gets a fresh branch version id,
     * starts at the first iteration id, and is created by the session principal.
     */
    @Override
    public Versioned newBranch(Versioned pVersioned) throws WTException, VersionControlException, WTPropertyVetoException {
        if (pVersioned == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        if (!(pVersioned instanceof ViewManageable)) {
            throw new VersionControlException("wt.vc.vcResource", "58", null);
        }
        Versioned tNewIteration = (Versioned)newIteration(pVersioned, false);
        // Listeners see the copy before its version and iteration ids are replaced.
        dispatchVetoableEvent("PRE_NEW_VERSION", tNewIteration);
        VersionControlHelper.setVersionIdentifier(tNewIteration, VersionControlHelper.newBranchVersionId(tNewIteration));
        VersionControlHelper.setIterationIdentifier(tNewIteration, VersionControlHelper.firstIterationId(tNewIteration));
        tNewIteration.getIterationInfo().setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
        return tNewIteration;
    }

    @Override
    public Versioned newVersion(Versioned pVersioned) throws WTException, VersionControlException, WTPropertyVetoException {
        return newVersion(pVersioned, false);
    }

    @Override
    public Versioned newVersion(Versioned pVersioned, VersionIdentifier pVersionIdentifier, IterationIdentifier pIterationIdentifier) throws WTException, VersionControlException, WTPropertyVetoException {
        return newVersion(pVersioned, pVersionIdentifier, pIterationIdentifier, false);
    }

    /**
     * A checked-out source takes its next version id from NewVersionHelper, otherwise from
     * VersionControlHelper. Property vetoes are rethrown as WTException.
     */
    @Override
    public Versioned newVersion(Versioned pVersioned, boolean pCheckedOut) throws WTException {
        VersionIdentifier tVI;
        try {
            Object[] i18nArguments = null;
            if (pCheckedOut) {
                tVI = NewVersionHelper.nextVersionId(pVersioned);
            }
            else {
                tVI = VersionControlHelper.nextVersionId(pVersioned);
            }
            return newVersion(pVersioned, tVI, VersionControlHelper.firstIterationId(pVersioned), pCheckedOut);
        }
        catch (WTPropertyVetoException tEx) {
            throw new WTException(tEx);
        }
    }

    /**
     * Revise access is checked on the source before anything is copied. Both identifiers are taken
     * as given.
     */
    @Override
    public Versioned newVersion(Versioned pVersioned, VersionIdentifier pVersionIdentifier, IterationIdentifier pIterationIdentifier, boolean pCheckedOut) throws WTException {
        if (pVersioned == null || pVersionIdentifier == null || pIterationIdentifier == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        WTCollection tHS = new WTHashSet();
        tHS.add(pVersioned);
        NewVersionHelper.validateReviseAccessPermission(tHS);
        Object[] i18nArguments = null;
        try {
            Versioned tNewVer = (Versioned)newVersionable(pVersioned, pCheckedOut);
            VersionControlHelper.setIterationIdentifier(tNewVer, pIterationIdentifier);
            VersionControlHelper.setVersionIdentifier(tNewVer, pVersionIdentifier);
            return tNewVer;
        }
        catch (WTPropertyVetoException tEx) {
            throw new WTException(tEx);
        }
    }

    /**
     * The copy gets empty identifiers and an empty predecessor reference, so it is not linked into
     * the source's iteration chain.
     */
    @Override
    public Versioned newUncontrolledVersion(Versioned newRevisionToBranch) throws WTException, VersionControlException, WTPropertyVetoException {
        AccessControlHelper.manager.checkAccess(newRevisionToBranch, AccessPermission.REVISE);
        Versioned newVersion = (Versioned)newVersionable(newRevisionToBranch);
        newVersion.getIterationInfo().setIdentifier(new IterationIdentifier());
        newVersion.getVersionInfo().setIdentifier(new VersionIdentifier());
        newVersion.getIterationInfo().setPredecessor(ObjectReference.newObjectReference());
        return newVersion;
    }

    @Override
    public Iterated newIteration(Iterated pIterated) throws WTException, VersionControlException, WTPropertyVetoException {
        return newIteration(pIterated, true);
    }

    @Override
    public AdHocStringVersioned newAdHocStringVersion(AdHocStringVersioned pAHSVersioned, String pAdHocStringIdentifier) throws WTException, VersionControlException, WTPropertyVetoException {
        // The check runs before the copy so a refused request creates nothing.
        VersionControlHelper.isNewAdHocStringVersionAllowed(pAHSVersioned, false, true);
        AdHocStringVersioned newAdHocStringVersion = (AdHocStringVersioned)newVersionable(pAHSVersioned);
        newAdHocStringVersion.setAdHocStringIdentifier(pAdHocStringIdentifier);
        return newAdHocStringVersion;
    }

    @Override
    public String[] getNextCommonLabels(WTCollection pVC, int pIncrement) throws VersionControlException, WTException {
        return getCommonRevisionIds(pVC, pIncrement, true);
    }

    /**
     * Revise access on the source is checked before construction.
     */
    @Override
    public OneOffVersioned newOneOffVersion(OneOffVersioned pOOV) throws WTException, VersionControlException, WTPropertyVetoException {
        AccessControlHelper.manager.checkAccess(pOOV, AccessPermission.REVISE);
        return VersionControlServerHelper.service.constructNewOneOffVersion(pOOV);
    }

    @Override
    public Versionable newVersionable(Versionable pVersionable) throws WTException, VersionControlException, WTPropertyVetoException {
        return newVersionable(pVersionable, false);
    }

    /**
     * The previous iteration loses its latest flag in its own committed transaction before the
     * superseding iteration is touched. The superseding iteration is only modified in memory here
     * and is not saved.
     */
    @Override
    public Iterated supersede(Iterated pPrevIteration, Iterated pSuppersedingIteration) throws WTException, VersionControlException, WTPropertyVetoException {
        Transaction tx = new Transaction();
        if (pPrevIteration == null || pSuppersedingIteration == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        dispatchVetoableEvent("PRE_SUPERSEDE", pPrevIteration, pSuppersedingIteration);
        try {
            tx.start();
            pPrevIteration.getIterationInfo().setLatest(false);
            PersistenceServerHelper.manager.update(pPrevIteration, false);
            tx.commit();
            tx = null;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        // The superseding iteration continues the previous one's branch: its id is incremented,
        // both predecessor and derived-from point back, and branch id and control branch are
        // copied.
        VersionControlHelper.incrementIterationId(pSuppersedingIteration);
        pSuppersedingIteration.getIterationInfo().setLatest(true);
        pSuppersedingIteration.getIterationInfo().setPredecessor(ObjectReference.newObjectReference(pPrevIteration));
        VersionControlHelper.setDerivedFrom(pSuppersedingIteration, ObjectReference.newObjectReference(pPrevIteration));
        VersionControlServerHelper.setBranchIdentifier(pSuppersedingIteration, VersionControlHelper.getBranchIdentifier(pPrevIteration));
        pSuppersedingIteration.setControlBranch(VersionControlServerHelper.getControlBranch(pPrevIteration));
        dispatchVetoableEvent("POST_SUPERSEDE", pSuppersedingIteration);
        return pSuppersedingIteration;
    }

    /**
     * Requires pCurrentIteration to be the latest iteration and on the same branch as pRollbackTo.
     * Returns null when both are the same object.
     */
    @Override
    public Iterated rollback(Iterated pCurrentIteration, Iterated pRollbackTo) throws WTException, VersionControlException, WTPropertyVetoException {
        if (pCurrentIteration == null || pRollbackTo == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        if (!(VersionControlHelper.isLatestIteration(pCurrentIteration) && VersionControlHelper.inSameBranch(pCurrentIteration, pRollbackTo))) {
            throw new VersionControlException("wt.vc.vcResource", "12", null);
        }
        if (PersistenceHelper.isEquivalent(pCurrentIteration, pRollbackTo)) {
            return null;
        }
        Transaction tx = new Transaction();
        Iterated rollbackTo = null;
        try {
            tx.start();
            // Excludes the target and includes the current iteration, so everything after the
            // target is deleted and the target survives.
            Vector<Iterated> vIter = this.iterationsBetween(pRollbackTo, false, pCurrentIteration, true);
            this.dispatchVetoableEvent("PRE_ROLLBACK", vIter, pRollbackTo);
            WTArrayList objectsToBeDeleted = new WTArrayList();
            objectsToBeDeleted.addAll(vIter);
            this.validateBranchConstraint(objectsToBeDeleted, true);
            WTHashSet objectsToBeRestored = this.prepareIterationChainForDelete(objectsToBeDeleted, null, null, null, false);
            PersistenceHelper.manager.delete(objectsToBeRestored);
            // The target is re-read after the deletes so later steps act on its stored state, not
            // the caller's copy.
            rollbackTo = (Iterated)PersistenceServerHelper.manager.restore(pRollbackTo);
            WTArrayList wtObjects = new WTArrayList();
            wtObjects.add(rollbackTo);
            this.restore(wtObjects);
            this.dispatchVetoableEvent("POST_ROLLBACK", rollbackTo);
            tx.commit();
            tx = null;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return rollbackTo;
    }

    /**
     * Requires pRollupTo to be the first iteration of the branch holding pCurrentIteration.
     * Returns null when both are the same object.
     */
    @Override
    public Iterated rollup(Iterated pRollupTo, Iterated pCurrentIteration) throws WTException, VersionControlException, WTPropertyVetoException {
        if (pRollupTo == null || pCurrentIteration == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        if (!(this.isFirstIteration(pRollupTo) && VersionControlHelper.inSameBranch(pRollupTo, pCurrentIteration))) {
            throw new VersionControlException("wt.vc.vcResource", "13", null);
        }
        if (PersistenceHelper.isEquivalent(pRollupTo, pCurrentIteration)) {
            return null;
        }
        Transaction tx = new Transaction();
        Iterated rollupTo = null;
        try {
            tx.start();
            // Includes the first iteration and excludes the current one, so the current iteration
            // is kept as what is left of the collapsed range.
            Vector<Iterated> vIter = this.iterationsBetween(pRollupTo, true, pCurrentIteration, false);
            this.dispatchVetoableEvent("PRE_ROLLUP", vIter);
            WTArrayList objectsToBeDeleted = new WTArrayList();
            objectsToBeDeleted.addAll(vIter);
            this.validateBranchConstraint(objectsToBeDeleted, true);
            WTHashSet objectsToBeRestored = this.prepareIterationChainForDelete(objectsToBeDeleted, null, null, null);
            PersistenceHelper.manager.delete(objectsToBeRestored);
            rollupTo = (Iterated)PersistenceServerHelper.manager.restore(pCurrentIteration);
            WTArrayList wtObjects = new WTArrayList();
            wtObjects.add(rollupTo);
            this.restore(wtObjects);
            this.dispatchVetoableEvent("POST_ROLLUP", rollupTo);
            tx.commit();
            tx = null;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return rollupTo;
    }

    @Override
    public Iterated predecessorOf(Iterated pIterated) throws WTException, VersionControlException, PersistenceException {
        Iterated tIter = null;
        if (pIterated == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        try {
            // With no iteration info, null is returned as for a first iteration.
            if (pIterated.getIterationInfo() != null) {
                ObjectReference tIterationReference = pIterated.getIterationInfo().getPredecessor();
                // An empty reference means no predecessor. A predecessor already queued for delete
                // in this transaction is also treated as absent, so callers do not load a row that
                // is being removed.
                if (!(tIterationReference.equals(ObjectReference.newObjectReference()) || this.existsInTXMapForDelete(tIterationReference))) {
                    tIter = (Iterated)tIterationReference.getObject();
                }
            }
            return tIter;
        }
        catch (WTRuntimeException wte) {
            throw new VersionControlException(wte, "wt.vc.vcResource", "7", null);
        }
    }

    @Override
    public QueryResult iterationsOf(Iterated pIterated) throws WTException, PersistenceException {
        return AllElementsQueryHelper.getAllIterationsForBranch(pIterated.getClass(), pIterated.getBranchIdentifier());
    }

    @Override
    public QueryResult iterationsOf(long pBranchIdentifier) throws WTException, PersistenceException {
        return this.iterationsOf(pBranchIdentifier, Iterated.class);
    }

    @Override
    public QueryResult allIterationsOf(Mastered pMastered) throws WTException, PersistenceException {
        return this.allIterationsOf(pMastered, false, true);
    }

    /**
     * The master query runs with access enforcement off so the chain is not broken by unreadable
     * links. READ filtering happens after the chain is built, and the previous setting is always
     * put back.
     */
    @Override
    public QueryResult allIterationsFrom(Iterated pIterated) throws WTException, PersistenceException {
        QueryResult result;
        boolean acl = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            result = this.allIterationsOf(pIterated.getMaster());
            // The result cursor is rewound so filterIterations starts from the first row.
            result.reset();
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(acl);
        }
        return this.filterIterations(pIterated, result);
    }

    @Override
    public WTKeyedMap allIterationsFrom(WTCollection wtcol) throws WTException {
        QueryResult qr;
        boolean acl = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            qr = this.allIterationsOf(this.getMasters(wtcol), false);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(acl);
        }
        WTKeyedMap returnHash = new WTKeyedHashMap();
        // Groups the combined query rows per master so each input element is filtered against its
        // own master's iterations only.
        WTKeyedMap iterMap = StandardVersionControlService.mapByMaster(new WTArrayList(qr));
        Iterator iVC = wtcol.persistableIterator();
        while (iVC.hasNext()) {
            Iterated element = (Iterated)iVC.next();
            returnHash.put(element, this.filterIterations(element, (QueryResult)iterMap.get(element.getMaster())));
        }
        return returnHash;
    }

    /**
     * Keyed by master reference. Each value holds that master's iterations in input order. An
     * empty input gives an empty map.
     */
    private static WTKeyedMap mapByMaster(WTCollection wtcol) throws WTException {
        WTKeyedMap uniqueKeys = new WTKeyedHashMap();
        Iterator iVC = wtcol.persistableIterator();
        while (iVC.hasNext()) {
            Iterated iter = (Iterated)iVC.next();
            ObjectReference ref = iter.getMasterReference();
            QueryResult qr = (QueryResult)uniqueKeys.get(ref);
            if (qr == null) {
                QueryResult temp = new QueryResult();
                uniqueKeys.put(ref, temp);
                qr = temp;
            }
            ObjectVector tempvec = new ObjectVector();
            tempvec.addElement(iter);
            qr.append(tempvec);
        }
        return uniqueKeys;
    }

    private WTCollection getMasters(WTCollection wtcol) throws WTException {
        WTCollection masterTemp = new WTArrayList();
        Iterator iVC = wtcol.persistableIterator();
        while (iVC.hasNext()) {
            masterTemp.add(((Iterated)iVC.next()).getMasterReference());
        }
        return masterTemp;
    }

    /**
     * Keeps only the predecessor chain that starts at pIterated, read in the order pQR returns it.
     * A row is kept only when it is the predecessor of the last kept row, so other branches and
     * later iterations are skipped. Example: rows C(pred B), X(pred W), B(pred A), A(no pred)
     * starting at C give C, B, A. The walk stops once the last kept row has no predecessor. The
     * chain is then reduced to what the session may READ.
     */
    private QueryResult filterIterations(Iterated pIterated, QueryResult pQR) throws WTException {
        if (pQR.size() == 0) {
            return pQR;
        }
        boolean foundStart = false;
        pQR.reset();
        IteratedObjectVector tempResults = new IteratedObjectVector();
        while (pQR.hasMoreElements()) {
            Iterated temp = (Iterated)pQR.nextElement();
            if (PersistenceHelper.isEquivalent(pIterated, temp)) {
                foundStart = true;
            }
            if (!foundStart) continue;
            // The start row is added here. Comparing it with its own predecessor then fails, so it
            // is not added twice.
            if (tempResults.size() == 0) {
                tempResults.addElement(temp);
            }
            Iterated prevResult = (Iterated)tempResults.lastElement();
            ObjectIdentifier tempOID = PersistenceHelper.getObjectIdentifier(temp);
            ObjectIdentifier prevPredOID = (ObjectIdentifier)prevResult.getIterationInfo().getPredecessor().getKey();
            if (prevPredOID == null) break;
            if (!prevPredOID.equals(tempOID)) continue;
            tempResults.addElement(temp);
        }
        return new QueryResult(AccessControlHelper.manager.filterObjects(tempResults, AccessPermission.READ));
    }

    @Override
    public QueryResult allVersionsOf(Versioned pVersioned) throws WTException, PersistenceException {
        if (pVersioned == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        return AllElementsQueryHelper.getAllLatestIterationsForMaster(pVersioned.getMaster());
    }

    @Override
    public QueryResult allVersionsOf(Mastered pMastered) throws WTException, PersistenceException {
        return this.allVersionsOf(pMastered, false);
    }

    @Override
    public QueryResult allVersionsOf(WTCollection pMVC, Class pClass) throws WTException, PersistenceException {
        logger.debug((Object)"In allVersionsOf.");
        if (pMVC == null || pMVC.size() == 0) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        return AllElementsQueryHelper.getAllLatestIterationsForMasters(pMVC, false);
    }

    @Override
    public QueryResult allVersionsOf(WTCollection pMVC, boolean pIncludeNoAdHocStrings) throws WTException, PersistenceException {
        logger.debug((Object)"In allVersionsOf.");
        if (pMVC == null || pMVC.size() == 0) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        return AllElementsQueryHelper.getAllLatestIterationsForMasters(pMVC, pIncludeNoAdHocStrings);
    }

    /**
     * The first entry is the latest iteration of pVersioned's own branch. After that, one latest
     * iteration is added each time the branch id changes while walking back along the predecessor
     * chain. A branch seen again after a different one would be added again.
     */
    @Override
    public QueryResult allVersionsFrom(Versioned pVersioned) throws WTException, PersistenceException {
        QueryResult qr = this.allIterationsFrom(pVersioned);
        long branchID = VersionControlHelper.getBranchIdentifier(pVersioned);
        IteratedObjectVector retVal = new IteratedObjectVector();
        retVal.addElement(this.getLatestIteration(pVersioned, false));
        while (qr.hasMoreElements()) {
            Iterated elem = (Iterated)qr.nextElement();
            if (branchID == VersionControlHelper.getBranchIdentifier(elem)) continue;
            retVal.addElement(this.getLatestIteration(elem, false));
            branchID = VersionControlHelper.getBranchIdentifier(elem);
        }
        return new QueryResult(retVal);
    }

    @Override
    public WTKeyedMap allVersionsFrom(WTCollection wtCol) throws WTException, PersistenceException {
        // Mixed collections are rejected up front because every element is later cast to
        // Versioned.
        if (wtCol.size() != wtCol.subCollection(Versioned.class).size()) {
            throw new WTRuntimeException("Collection contains non-Versioned objects.  Only wt.vc.Versioned objects supported.");
        }
        WTKeyedMap returnHash = new WTKeyedHashMap();
        WTKeyedMap allIters = this.allIterationsFrom(wtCol);
        Iterator iVC = wtCol.persistableIterator();
        while (iVC.hasNext()) {
            Versioned element = (Versioned)iVC.next();
            long branchID = VersionControlHelper.getBranchIdentifier(element);
            IteratedObjectVector retVal = new IteratedObjectVector();
            retVal.addElement(this.getLatestIteration(element, false));
            QueryResult qr = (QueryResult)allIters.get(element);
            while (qr.hasMoreElements()) {
                Iterated elem = (Iterated)qr.nextElement();
                if (branchID == VersionControlHelper.getBranchIdentifier(elem)) continue;
                retVal.addElement(this.getLatestIteration(elem, false));
                branchID = VersionControlHelper.getBranchIdentifier(elem);
            }
            returnHash.put(element, retVal);
        }
        return returnHash;
    }

    /**
     * Access is off so an unreadable predecessor still counts. True when there is no predecessor
     * or the predecessor lies on another branch, as at the start of a new version.
     */
    @Override
    public boolean isFirstIteration(Iterated pIterated) throws WTException, VersionControlException {
        boolean _return = false;
        boolean acl = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Iterated predecessor = this.predecessorOf(pIterated);
            if (predecessor == null || !VersionControlHelper.inSameBranch(pIterated, predecessor)) {
                _return = true;
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(acl);
        }
        return _return;
    }

    @Override
    public QueryResult iterationsOf(long pBranchIdentifier, Class pClass) throws WTException, PersistenceException {
        return AllElementsQueryHelper.getAllIterationsForBranch(pClass, pBranchIdentifier);
    }

    @Override
    public QueryResult iterationsOf(WTCollection pMVC, Class pClass, boolean pIncludeNoAdHocStrings) throws WTException, PersistenceException {
        logger.debug((Object)"In iterationsOf.");
        QuerySpec qs = new QuerySpec(pClass);
        // Only a query on Iterated itself also returns subclasses. Other classes are matched
        // exactly.
        if (pClass != Iterated.class) {
            try {
                qs.setDescendantQuery(false);
            }
            catch (WTPropertyVetoException wtpve) {
            }
        }
        qs.appendWhere(VersionControlHelper.getSearchCondition(pClass, pMVC, false), ARRAY_OF_ZERO);
        // A second condition is ANDed only when no-ad-hoc-string rows are to be left out.
        if (!pIncludeNoAdHocStrings) {
            qs.appendAnd();
            qs.appendWhere(VersionControlHelper.getSearchCondition(pClass, pIncludeNoAdHocStrings), ARRAY_OF_ZERO);
        }
        logger.debug(qs);
        return PersistenceHelper.manager.find((StatementSpec)qs);
    }

    /**
     * pIteration must have iteration info and an initialized branch id, must not be persistent
     * yet, and its branch must already hold at least one iteration. An equal iteration series is
     * rejected.
     */
    @Override
    public Iterated insertIteration(Iterated pIteration) throws VersionControlException, WTException {
        if (pIteration.getIterationInfo() == null) {
            throw new VersionControlException("wt.vc.vcResource", "20", null);
        }
        if (!VersionControlHelper.isBranchIdInitialized(pIteration)) {
            throw new VersionControlException("wt.vc.vcResource", "21", null);
        }
        if (PersistenceHelper.isPersistent(pIteration)) {
            throw new VersionControlException("wt.vc.vcResource", "22", null);
        }
        QueryResult qrExistingITs = this.iterationsOf(pIteration);
        if (qrExistingITs.size() < 1) {
            Object[] args = new Object[]{new Long(VersionControlHelper.getBranchIdentifier(pIteration)).toString()};
            throw new VersionControlException("wt.vc.vcResource", "23", args);
        }
        Iterated tempPrev = null;
        Iterated tempAfter = null;
        Series iterSeries = VersionControlHelper.getIterationIdentifier(pIteration).getSeries();
        // The first existing iteration with a lower series sets the insert point. If none with a
        // higher series came before it, the new iteration is appended as the latest. Otherwise it
        // goes between that iteration and the last higher one seen.
        while (qrExistingITs.hasMoreElements()) {
            Iterated tempIter = (Iterated)qrExistingITs.nextElement();
            if (VersionControlHelper.getIterationIdentifier(tempIter).getSeries().equals(iterSeries)) {
                Object[] args = new Object[]{iterSeries.toString()};
                throw new VersionControlException("wt.vc.vcResource", "24", args);
            }
            if (VersionControlHelper.getIterationIdentifier(tempIter).getSeries().lessThan(iterSeries)) {
                if (tempAfter == null) {
                    return this.appendIteration(pIteration);
                }
                return this.insertIteration(tempIter, pIteration, tempAfter);
            }
            tempAfter = tempIter;
            tempPrev = null;
        }
        // Reached when every existing series is higher than the new one. The new iteration is
        // inserted ahead of the lowest one with no predecessor.
        if (tempPrev == null && tempAfter != null) {
            return this.insertIteration(tempPrev, pIteration, tempAfter);
        }
        Object[] args = new Object[]{iterSeries.toString()};
        throw new VersionControlException("wt.vc.vcResource", "25", args);
    }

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
        return (Versioned) leftLeftMap.values().persistableIterator().next();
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
        for (Map.Entry me : (Set<Map.Entry>) targets.entrySet()) {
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
        for (Map.Entry me : (Set<Map.Entry>) targets.entrySet()) {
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
        for (Map.Entry me : (Set<Map.Entry>) newTargetMap.entrySet()) {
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
        for (Map.Entry me : (Set<Map.Entry>) newTargetMap.entrySet()) {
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
        for (Map.Entry me : (Set<Map.Entry>) oldNewMap.entrySet()) {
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

    queryspec.appendWhere(VersionControlHelper.getSearchCondition(cls, oldIter.getIterationInfo().getBranchId()), ARRAY_OF_ZERO);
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

	@Override
	public Ufid[] getInwardsMergesOf(Iterated iterated)
			throws WTException, VersionControlException
	{
		return getMergeUfidsOf(iterated, true);
	}

	/**
	 * Returns the version labels available for a new version of the given object. The labels are
	 * taken at the level of the given series or, without a series, at the level implied by the
	 * object's view and the requested view. Returns an empty array when no labels apply.
	 *
	 * @param versioned the object whose available labels are wanted
	 * @param seriesName an explicit series value, may be null or empty
	 * @param viewRef the view of interest, may be null
	 * @param includeLatest if true, the current label is added to the candidates
	 * @param maxNumberOfLabels the maximum number of labels to return
	 */
	@Override
	public String[] getAvailableVersionLabels(Versioned versioned, String seriesName,
			ViewReference viewRef, boolean includeLatest, int maxNumberOfLabels)
			throws VersionControlException, WTException
	{
		// A null object yields no labels rather than an error.
		if (versioned == null) {
			return new String[0];
		} else {
			try {
				View contextView = null;
				if (versioned instanceof ViewManageable) {
					contextView = ViewHelper.getView((ViewManageable) versioned);
				}
	
		        View defaultView = null;
				if (viewRef == null || viewRef.getObject() == null) {		            
		            defaultView = contextView;
		        } else {
		            defaultView = (View) viewRef.getObject();
		        }
	
		        MultilevelSeries workingSeries = null;
		        
		        // identify the version's current series
		        VersionIdentifier vid = VersionControlHelper.getVersionIdentifier(versioned);
				// This series is changed in place below through setValueWithoutValidating, toRight
				// and toLeft.
				MultilevelSeries inputSeries = vid.getSeries();
		        
		        // if an explicit series is provided, show all labels at that same level
		        int level = 1;
				if (seriesName != null && seriesName.length() > 0) {
		            inputSeries.setValueWithoutValidating(seriesName);
		            SeriesHelper.validateInSeriesRange(inputSeries);
		            workingSeries = inputSeries;
		            level = workingSeries.getLevel();
		            
		        // otherwise derive the level from the views, or use the first level
		        } else {
		            if (defaultView != null && contextView != null) {
		                if (contextView.equals(defaultView)) { 
		                    workingSeries = inputSeries;
		                    level = workingSeries.getLevel().intValue();
		                    
		                } else if (ViewHelper.service.isChildOf(contextView, defaultView)) {
		                    workingSeries = inputSeries;
		                    // The requested view is a parent of the object's view, so the labels
		                    // come from one level deeper than the current one.
		                    level = workingSeries.getLevel().intValue() + 1;
		                    workingSeries.toRight();
		                    
		                } else {
		                    // The views are unrelated, so no labels apply.
		                    return new String[0];
		                }
		                
		            } else if (defaultView != null) {
		                // A view was requested but the object has no view, so no labels apply.
		                return new String[0];
		                
		            } else {
		                // Without any view the series is moved left to level 1, matching the
		                // default level.
		                workingSeries = inputSeries;
		                while (workingSeries.getLevel().intValue() > 1) {
		                    workingSeries.toLeft();
		                }
		            }
		        }

		        // query the labels of the master on the view
		        ViewReference localViewRef = defaultView != null ? ViewReference.newViewReference(defaultView) : null;		        
		        QuerySpec query = getAvailableLabelsQuerySpec(versioned.getMasterReference(), localViewRef);		        
				QueryResult labelResult = PersistenceServerHelper.manager.query(query);

				// keep the distinct candidates at the wanted level
				Set distinct = new HashSet();
		        // A clone is used for parsing the query rows, so setting each row's value leaves
		        // workingSeries untouched.
		        MultilevelSeries series = (MultilevelSeries) workingSeries.clone();
				while (labelResult.hasMoreElements()) {					
			        // Each row is an Object[] whose first element is the label string.
			        Object[] currentSeries = (Object[]) labelResult.nextElement();
			        String nextSeries = (String) currentSeries[0];
			        series.setValueWithoutValidating(nextSeries);
			        // Only labels at the level chosen above count. Labels at deeper or shallower
			        // levels are skipped.
			        if (series.getLevel().intValue() == level) {
			        	distinct.add(nextSeries);
			        }
				}

				// add the current label to the candidates if requested
		        if (includeLatest) {
		            // The current label is added to the candidates. Otherwise the series is reset
		            // before the revision list is built from it.
		            distinct.add(workingSeries.getValue());
		        } else {
			        workingSeries.reset();
		        }

				// build the revision list
				String[] result = (String[]) SeriesHelper.service.getRevisionList(workingSeries,
		                maxNumberOfLabels, false, distinct).toArray(new String[] {});

		        // A configured filter delegate may still narrow the labels. Without one, the
		        // series result is returned as is.
		        VersionLabelFilterDelegate filterDelegate = getLabelFilterDelegate();
				if(filterDelegate != null) {
		            result = filterDelegate.filterLabels(versioned, result, maxNumberOfLabels);
		        }
				return result;

			} catch (Exception t) {
				// Exceptions that are not WTExceptions are wrapped in a VersionControlException.
				// WTExceptions are rethrown unchanged.
				if (!(t instanceof WTException)) {
					t = new VersionControlException(t);
				}
				throw (WTException) t;
			}
		}
	}

	@Override
	public Ufid[] getOutwardMergesOf(Iterated iterated)
			throws WTException, VersionControlException
	{
		return getMergeUfidsOf(iterated, false);
	}

	@Override
	public WTValuedMap newIterations(WTCollection c)
			throws WTException, VersionControlException, WTPropertyVetoException
	{
		return newIterations(c, true);
	}

	@Override
	public WTValuedMap newIterations(WTCollection iterateds, boolean copyAcl)
			throws WTException, VersionControlException, WTPropertyVetoException
	{
		// A null collection throws. An empty one yields an empty map.
		if (iterateds == null)
			throw new VersionControlException("wt.vc.vcResource", "0", null);

		// Force a full refresh so that the cloner copies every attribute.
		RefreshSpec rs = new RefreshSpec();
		rs.setForceRefresh(true);
		// Access checking is disabled so the refresh of the sources cannot be refused by access
		// control.
		rs.setDisableAccess(true);
		CollectionsHelper.manager.refresh(iterateds, rs);

		// When the import context flag is set, the predecessor and derived-from trail
		// is not recorded on the new iterations.
		Object context = MethodContext.getContext().get("ixb_new_iteration_context/key");
		// The trail is recorded unless the context key holds exactly the import value.
		boolean updateTrail = (
			context == null || !context.equals("ixb_new_iteration_context/value"));


		// Returned mapping. Derived objects keyed by corresponding source objects.
		WTValuedMap map =
			new WTValuedHashMap(
				WTValuedHashMap.getInitialCapacity(iterateds.size()),
				iterateds.getKeyMask(),
				1);

		// Map of source objects to the folders owning the source objects.
		WTValuedMap folderEntryToFolderMap =
			FolderHelper.service.getCabinetBasedToFolderMap(
				iterateds.subCollection(FolderEntry.class));

		WTValuedMap entriesAndFolders =
			new WTValuedHashMap(
				WTValuedHashMap.getInitialCapacity(iterateds.size()),
				iterateds.getKeyMask(),
				1);

		// For each source object ...
		for (Iterator i = iterateds.persistableIterator(); i.hasNext();)
		{
			//  ... create a derived object (a clone of the source) ...
			Iterated iterated = (Iterated) i.next();
			PersistenceCloner cloner = new PersistenceCloner(iterated);
			Iterated clone = (Iterated) cloner.getClone();
			// The clone is made non-persistent with id 0, so saving it creates a new row instead
			// of updating the source.
			PersistenceHelper.makeNonPersistent(clone);
			clone.getPersistInfo().getObjectIdentifier().setId(0);

			//  ... then set its master and iteration modifier
			clone.setMasterReference(iterated.getMasterReference());
			VersionControlHelper.setIterationModifier(
				clone,
				SessionHelper.manager.getPrincipalReference());
			
			// Only used when updateTrail is true.
			ObjectReference iteratedRefToSource = ObjectReference.newObjectReference(iterated);				
			
			// record the source as predecessor and derived-from object
			if (updateTrail)
			{
				clone.getIterationInfo().setPredecessor(iteratedRefToSource);
				VersionControlHelper.setDerivedFrom(clone, iteratedRefToSource);				
			}

			// The clone gets its own control branch, branch id 0 and no note, and carries none of
			// these over from the source.
			clone.setControlBranch(ControlBranch.newControlBranch(clone));
			clone.getIterationInfo().setBranchId(0);
			clone.getIterationInfo().setNote(null);
			// Copy the ACL.
			if (copyAcl && iterated instanceof AdHocControlled)
				clone =
					(Iterated) AccessControlServerHelper.manager.copyPermissions(
						(AdHocControlled) iterated,
						(AdHocControlled) clone);
			// The clone goes into the folder of its source
			if (iterated instanceof FolderEntry)
				entriesAndFolders.put(clone, folderEntryToFolderMap.get(iterated));

			// Domain should go from old to new, if old is domain administered
			if (iterated instanceof DomainAdministered) {
				((DomainAdministered)clone).setDomainRef(
				   ((DomainAdministered)iterated).getDomainRef());	
			}
						
			map.put(iterated, clone);
		}

		// Assign the derived folder entries to the folders of their sources.
		if (!entriesAndFolders.isEmpty())
			FolderHelper.assignLocations(entriesAndFolders);

		// The clones are not saved here. The map is keyed by source.
		return map;
	}

	@Override
	public WTValuedMap supersede(WTValuedMap iterationsMap)
			throws WTException, VersionControlException, WTPropertyVetoException
	{
		// Null or empty input throws before the transaction starts.
		if (iterationsMap == null || iterationsMap.isEmpty())
			throw new VersionControlException("wt.vc.vcResource", "0", null);

		Transaction t = new Transaction();
		try
		{
			t.start();

			// Listeners may veto before any flag or identifier changes. They get a read-only view
			// of the map.
			dispatchVetoableMultiObjectEvent("PRE_SUPERSEDE",
				CollectionsHelper.unmodifiableWTValuedMap(iterationsMap));

			// Control branch of each predecessor, inflated in one pass.
			WTValuedMap login =new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(iterationsMap.size()));
			Iterator ii = iterationsMap.wtKeySet().persistableIterator();
			while (ii.hasNext())
			{
				Iterated iteration = (Iterated) ii.next();
				ControlBranch cb = iteration.getControlBranch();
				if (cb == null)
				{
					long branchId = VersionControlHelper.getBranchIdentifier(iteration);
					ObjectIdentifier oid =
						ObjectIdentifier.newObjectIdentifier(ControlBranch.class, branchId);
					login.put(iteration, oid);
				}
				else
					login.put(iteration, cb);
			}
			// Inflate turns the object identifiers stored for unloaded control branches into
			// ControlBranch objects in one pass.
			login.wtValues().inflate();

			// Link each derived iteration to its predecessor.
			Iterator i = iterationsMap.entrySet().iterator();
			while (i.hasNext())
			{
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) i.next();
				Iterated predecessor = (Iterated) entry.getKeyAsPersistable();
				Iterated derived = (Iterated) entry.getValueAsPersistable();

				// ... increment the iteration number, set the latest flag on the
				// iteration, and remove the latest flag on the predecessor to be
				// superseded.
				predecessor.getIterationInfo().setLatest(false);
				VersionControlHelper.incrementIterationId(derived);
				derived.getIterationInfo().setLatest(true);

				// Make predecessor the predecessor of the object we are superseding.
				ObjectReference predRef = ObjectReference.newObjectReference(predecessor);
				derived.getIterationInfo().setPredecessor(predRef);

				// Record "derived from" trail
				VersionControlHelper.setDerivedFrom(derived, ObjectReference.newObjectReference(predecessor));
				
				// carry forward the branch identifier
				VersionControlServerHelper.setBranchIdentifier(
					derived,
					VersionControlHelper.getBranchIdentifier(predecessor));
				// After the inflate above each value is a ControlBranch, including the
				// entries that were put in as object identifiers.
				ControlBranch cb = (ControlBranch) login.getPersistable(predecessor);
				derived.setControlBranch(cb);
			}

			// Only the predecessors, the map keys, are updated here. The derived iterations are
			// not saved by this method.
			PersistenceServerHelper.manager.update(iterationsMap.wtKeySet(), false);

			dispatchVetoableMultiObjectEvent("POST_SUPERSEDE",
				CollectionsHelper.unmodifiableWTCollection(iterationsMap.wtValues()));
			t.commit();
			// Clearing t means the finally block rolls back only when commit was not reached.
			t = null;
		}
		finally
		{
			if (t != null)
				t.rollback();
		}
		return iterationsMap;
	}

	@Override
	public WTValuedMap newVersions(WTCollection iterateds) throws
		WTException, VersionControlException, WTPropertyVetoException
	{
		return newVersions(iterateds, false);
	}

	@Override
	public WTValuedMap newVersions(WTKeyedMap versionMap) throws
		WTException, VersionControlException, WTPropertyVetoException
	{
		return newVersions(versionMap, false);
	}

	/**
	 * Computes the next version identifier and the first iteration identifier for each
	 * object and creates the new versions from them.
	 *
	 * @param iterateds the Versioned objects to be revised
	 * @param reviseFromNonLatest if true, the next version identifier allows revising a non-latest version
	 * @see #newVersions(WTKeyedMap, boolean)
	 */
	@Override
	public WTValuedMap newVersions(WTCollection iterateds,
		boolean reviseFromNonLatest) throws WTException
	{
		WTCollection versionedObs = new WTHashSet();

		for (Iterator i = iterateds.persistableIterator(); i.hasNext();)
			versionedObs.add(((Versioned) i.next()).getMasterReference());

		// The masters of all inputs are inflated together before the per-object identifier
		// lookups.
		versionedObs.inflate();

		try
		{
			WTKeyedHashMap versionMap = null;

			if (iterateds != null)
			{

				for (Iterator i = iterateds.persistableIterator(); i.hasNext();)
				{
					Versioned versioned = (Versioned) i.next();

					// Filled in the order version identifier, then iteration identifier. The
					// overload also accepts the reverse order.
					Object[] versionAndIterationId =
						new Object[] {
							reviseFromNonLatest
								? NewVersionHelper.nextVersionId(versioned)
								: VersionControlHelper.nextVersionId(versioned),
							VersionControlHelper.firstIterationId(versioned)
						};

					if (versionMap == null)
						versionMap = new WTKeyedHashMap();

					versionMap.put(versioned, versionAndIterationId);
				}
			}

			// If iterateds is empty, versionMap is still null here, and the overload throws
			// VersionControlException.
			return newVersions(versionMap, reviseFromNonLatest);

		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

	/**
	 * Creates new versions of the key objects of the supplied map and stamps them with the
	 * version and iteration identifiers held in the map.
	 *
	 * @param versionMap keys are the Versioned objects to be revised (source objects), values are
	 *  Object arrays of length 2 holding a VersionIdentifier and an IterationIdentifier, in either order
	 * @param reviseFromNonLatest true for supporting revise from non-latest versions
	 * @return map of source objects to the new versions
	 * @exception VersionControlException thrown if the map is null or a value is not an array
	 *  of two non-null elements
	 * @exception WTException
	 */
	@Override
	public WTValuedMap newVersions(WTKeyedMap versionMap, boolean reviseFromNonLatest)
		throws WTException
	{
		logger.trace("ENTER newVersions(WTKeyedMap, boolean)");

		if (versionMap != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("newVersions -> versionMap.size() = " + versionMap.size());
				logger.debug("newVersions -> versionMap.keySet() = " + versionMap.keySet());
				logger.debug("newVersions -> allowNonLatestRevise = " + reviseFromNonLatest);
			}

			WTValuedMap map = new WTValuedHashMap();

			WTArrayList list = null;

			for (Iterator i = versionMap.wtKeySet().persistableIterator(); i.hasNext();)
			{
				Versioned versioned = (Versioned) i.next();

				if (list == null)
					list = new WTArrayList();

				list.addElement(versioned);
			}

			// do authorization checks before getting into revising activities
			NewVersionHelper.validateReviseAccessPermission(list);
			// The pairing loop below walks this list and the source list side by side, so
			// newVersionables must return one new version per source, in the source order.
			WTList newVersionList = newVersionables(list, reviseFromNonLatest);

			// Pair each source with its new version.
			for (Iterator i = newVersionList.persistableListIterator(), j = list.persistableIterator();
				i.hasNext();)
			{

				Versioned newVersion = (Versioned) i.next();
				Versioned source = (Versioned) j.next();

				Object[] versionAndIterationIds = (Object[]) versionMap.get(source);
				VersionIdentifier versionId = null;
				IterationIdentifier iterationId = null;

				// Each value must be an array of exactly two non-null elements.
				if (versionAndIterationIds.length != 2
					|| versionAndIterationIds[0] == null
					|| versionAndIterationIds[1] == null)
				{
					throw new VersionControlException("wt.vc.vcResource", "0", null);
				}
				// Either order is accepted. Whichever element is not a VersionIdentifier is cast
				// to IterationIdentifier.
				if (versionAndIterationIds[0] instanceof VersionIdentifier)
				{
					versionId = (VersionIdentifier) versionAndIterationIds[0];
					iterationId = (IterationIdentifier) versionAndIterationIds[1];
				}
				else
				{
					versionId = (VersionIdentifier) versionAndIterationIds[1];
					iterationId = (IterationIdentifier) versionAndIterationIds[0];
				}
				try
				{
					VersionControlHelper.setIterationIdentifier(
						newVersion,
						iterationId);
					VersionControlHelper.setVersionIdentifier(newVersion, versionId);
				}
				catch (WTPropertyVetoException e)
				{
					throw new WTException(e);
				}
	         map.put(source, newVersion);
			}
			logger.trace("EXIT newVersions(WTKeyedMap, boolean)");
			return map;
		}
		else
		{
			throw new VersionControlException("wt.vc.vcResource", "0", null);
		}
	}

	/**
	 * Creates new versionables without allowing revise from non-latest versions.
	 *
	 * @param iterateds
	 * @exception WTException
	 * @exception VersionControlException
	 * @exception WTPropertyVetoException
	 */
	@Override
	public WTList newVersionables(WTList iterateds)
		throws WTException, VersionControlException, WTPropertyVetoException
	{
		return newVersionables(iterateds, false);
	}

	@Override
	public Iterated refresh(VersionForeignKey fk)
			throws WTException
	{
		if (fk == null)
			return null;

		Iterated iteration = null;
		QuerySpec qs = new QuerySpec(fk.getClassname());
		try {
			// Restricts the query to the foreign key's exact class, without subclasses.
			qs.setDescendantQuery(false);
		} catch (WTPropertyVetoException e) {
			// ignored; this method does not declare WTPropertyVetoException
		}
		QueryResult qr = PersistenceServerHelper.manager.query(fk.appendKeyCriteria(qs));
		// A null query result leaves the method returning null.
		if (qr != null) {
			// No row means the object is gone. Exactly one row is returned after a read access
			// check. More than one row means the key is ambiguous.
			switch (qr.size()) {
				case 0: throw new ObjectNoLongerExistsException(null, "wt.fc.fcResource", "7", new Object[] { fk });
				case 1:
					iteration = (Iterated) qr.nextElement();
					AccessControlHelper.manager.checkAccess(iteration, AccessPermission.READ);
					break;
				default:
					throw new VersionControlException("wt.fc.fcResource", "37", new Object[] { fk, new Integer(qr.size()) });
			}
		}
		return iteration;
	}

	/**
	 * Maps each iterated of the collection to the latest iteration of its branch. Non-persistent
	 * objects map to null and working copies map to themselves; both are removed from the
	 * input collection.
	 *
	 * @param allOwners if false, objects marked for delete are filtered out of the query
	 * @return map of the input iterateds to their latest iterations
	 */
	@Override
	public WTValuedMap getLatestIterations(WTCollection collection,
		boolean allOwners) throws WTException, VersionControlException
	{
		// Null or empty input throws. Non-persistent objects map to null, and working copies map
		// to themselves.
		if (collection == null || collection.size() < 1)
			throw new VersionControlException("wt.vc.vcResource", "0", null);

		WTValuedMap theLatests = new WTValuedHashMap(collection.size());
		Map latests = new HashMap();

		// key each persistent, checked-in iterated by its branch identifier;
		// put non-persistent objects and working copies straight into the results
		for (Iterator i = collection.persistableIterator(); i.hasNext();)
		{
			Iterated iterated = (Iterated) i.next();
			if (!PersistenceHelper.isPersistent(iterated))
			{
				theLatests.put(iterated, null);
				// Removes the object from the caller's collection, so the caller's collection
				// shrinks, and only the remaining objects are queried by class below.
				i.remove();
			}
			else
				if (iterated instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) iterated))
				{
					theLatests.put(iterated, iterated);
					i.remove();
				}
				else
					latests.put(new Long(iterated.getBranchIdentifier()), iterated);
		}

		// now query for latests
		for (Iterator classes = collection.classIterator(); classes.hasNext();)
		{
			Class type = (Class) classes.next();
			QuerySpec q = new QuerySpec(type);
			long[] values = new long[collection.subCollection(type).size()];

			int j = 0;
			for (Iterator i = collection.subCollection(type).persistableIterator(); i.hasNext(); ++j)
				values[j] = ((Iterated) i.next()).getBranchIdentifier();

			q.appendWhere(
				new SearchCondition(type, "iterationInfo.branchId", values),
				ARRAY_OF_ZERO);
			q.appendAnd();
			// Restricts the rows to the latest iterations of the given branches.
			q.appendWhere(VersionControlHelper.getSearchCondition(type, true), ARRAY_OF_ZERO);

			// Standard access control, filtering of marked-for-delete objects unless
			// allOwners is set, and the organization restriction when it is enabled.
			CompositeAccessController passthrough = new CompositeAccessController();
			passthrough.addComponent(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);
			// Marked-for-delete objects are filtered out only when allOwners is false.
			if (!allOwners)
			{
				passthrough.addComponent(MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER);
			}
			if (RestrictToOrgAccessController.WOD_LOCAL_SEARCH_RESTRICT)
			{
				passthrough.addComponent(new RestrictToOrgAccessController());
			}
			StandardACProcessor ac = new StandardACProcessor(passthrough);

			// now run the query with the controller.
			logger.debug(q);
			for (QueryResult r = PersistenceServerHelper.manager.query(q, ac);
				r.hasMoreElements();
				)
			{
				Iterated source = (Iterated) r.nextElement();
				// The query result is matched back to the input object through its branch
				// identifier. The returned map is keyed by the caller's objects, not by the
				// objects the query found.
				theLatests.put(
					(Iterated) latests.get(new Long(source.getBranchIdentifier())),
					source);
			}
		}

		return theLatests;
	}

	@Override
	public void deleteIterations(WTCollection collection,ConflictResolution[] resolutions,
		boolean allowNonLatestIterationDeletions) throws
		VersionControlException, WTException, WTPropertyVetoException
	{
		// A null or empty collection throws at the else branch.
		if (collection != null && collection.size() >= 1)
		{
			// Register the caller's conflict resolutions.
			if (resolutions != null && resolutions.length > 0)
				ConflictServerHelper.setInputConflictResolutions(resolutions);

			ArrayList allReadings = new ArrayList();
			WTArrayList conBranches[][] = null;

			validateBranchConstraint(collection, false);

			// Group by master.
			WTHashSet[] groups = VersionControlServerHelper.groupByMaster(collection);
			// Group by branch.
			conBranches = new WTArrayList[groups.length][];
			for (int i = 0; i < groups.length; ++i)
				conBranches[i] = VersionControlServerHelper.groupByBranch(groups[i]);

			// check for the latest iterations
			WTCollection latestIterationColl = new WTHashSet();
			for (int w = 0; w < conBranches.length; ++w)
			{
				for (int z = 0; z < conBranches[w].length; ++z)
				{
					WTArrayList objects = conBranches[w][z];
					// The last element of each branch group is the one tested for the latest flag.
					Iterated latest = (Iterated) objects.getPersistable(objects.size() - 1);
					if (latest.getIterationInfo().isLatest())
					{

						VersionControlResolutionType resolution =
							(VersionControlResolutionType) ConflictServerHelper.getResolution(
								latest,
								VersionControlConflictType.LATEST_ITERATION_DELETE);
						// A latest iteration may only be deleted when the caller supplied the
						// ALLOW_LATEST_ITERATION_DELETE resolution for it. Every other latest
						// iteration is collected as a conflict.
						if (resolution == null
							|| !resolution.equals(
								VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE))
							latestIterationColl.add(latest);
					}
				}
			}
			if (latestIterationColl.size() > 0)
			{
				String displayIdentifiers = null;
				Iterator itLatest = latestIterationColl.persistableIterator();
				StringBuffer buff = new StringBuffer();
				while (itLatest.hasNext())
				{
					Iterated iterated = (Iterated) itLatest.next();
					displayIdentifiers =
						((WTObject) iterated).getDisplayIdentity()
							+ "."
							+ iterated.getIterationIdentifier().getValue()
							+ " ";
					buff.append(displayIdentifiers);
				}
				Object[] objectArray = { buff.toString()};
				ResolutionType[] types =
					new ResolutionType[] { VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE };
				ConflictElement conflictEle =
					new ConflictElement(
						VersionControlConflictType.LATEST_ITERATION_DELETE,
						types,
						VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE,
						latestIterationColl,
						new WTMessage("wt.vc.vcResource", "35", objectArray));
				allReadings.add(conflictEle);
			}
			if (allReadings.size() > 0)
			{
				ConflictElement conflicts[] =
					new ConflictElement[allReadings.size()];
				allReadings.toArray(conflicts);
				// Thrown before the transaction starts, so no iteration has been touched. The
				// caller can retry with the matching resolution.
				throw new VersionControlException(conflicts);
			}

			Transaction t = new Transaction();
			try
			{
				t.start();

				HashMap misaligned = new HashMap();
				HashMap rlinks = new HashMap();
				HashMap tlinks = new HashMap();
				HashMap ilinks = new HashMap();
				// The pre events run before any chain is adjusted. The maps filled here and by
				// makeChainAndAdjust are handed to the post events once the delete is done.
				throwPreRollupRollbackEvents(conBranches, rlinks, tlinks);

				WTHashSet branch = new WTHashSet(collection.size());

				for (int i = 0; i < conBranches.length; ++i)
					for (int j = 0; j < conBranches[i].length; ++j)
						makeChainAndAdjust(
							conBranches[i][j],
							branch,
							ilinks,
							misaligned,
							allowNonLatestIterationDeletions);

				// Delete the collected iterations.
				PersistenceHelper.manager.delete(
					(WTHashSet) CollectionsHelper.manager.refresh(branch));

				throwPostRollupRollbackEvents(rlinks, tlinks, ilinks, misaligned);

				t.commit();
				// Clearing t means the finally block rolls back only when commit was not reached.
				t = null;
			}
			finally
			{
				if (t != null)
					t.rollback();
			}
		}
		else
		{
			throw new VersionControlException("wt.vc.vcResource", "0", null);
		}
	}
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
            Iterated iteration = (Iterated)qr.nextElement();
            ObjectReference orPredecessor = iteration.getIterationInfo() != null ? iteration.getIterationInfo().getPredecessor() : null;
            ObjectReference orDerived = null;
            Object[] newObject = new Object[2];

            newObject[0] = iteration;
            orDerived = VersionControlHelper.getDerivedFrom(iteration);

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
            Iterated iteration = (Iterated)qr.nextElement();

            // Once a hidden iteration is met, it and all later iterations of its branch are left
            // out. Earlier iterations of that branch were already kept, so this depends on the
            // order of the underlying result.
            if (SandboxHelper.isObjectHidden(iteration)) {
                hiddenSandboxBrid = iteration.getBranchIdentifier();
            } else
                if (iteration.getBranchIdentifier() != hiddenSandboxBrid)
                    newResult.addElement(iteration);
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
     * @param reportErrors flag passed to the revise validation
     * @return true if revisable
     */
    public boolean isRevisable(Versioned versioned, boolean reportErrors)
    throws VersionControlException, WTException {
        WTList list = new WTArrayList(1);
        list.add(versioned);
        return isRevisable(list, reportErrors);
    }

    /**
     * Checks whether the objects of the given collection can be revised.
     *
     * @param collection the objects to check
     * @param reportErrors flag passed to the revise validation
     * @return true if revisable
     */
    public boolean isRevisable(WTCollection collection, boolean reportErrors)
    throws VersionControlException, WTException {
        return ReviseValidator.isRevisable(collection, null, reportErrors);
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
            ObjectReference predecessor = checked_out.getIterationInfo().getPredecessor();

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
               ObjectReference predecessor = checked_out.getIterationInfo().getPredecessor();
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
        String[] nextLabels = SeriesHelper.service.getRevisionList(series, count, false, null).toArray(new String[0]);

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
        String[] nextLabels = SeriesHelper.service.getRevisionList(series, count, false, null).toArray(new String[0]);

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

    /**
     * Returns the latest iterations of all versions of the given master. If
     * <b>firstIterations</b> is true, each element of the result is a pair of
     * the latest iteration and the iteration its version was derived from
     * (or null).
     *
     * @param master the master.
     * @param firstIterations whether to pair each version with the iteration it was derived from.
     *
     * @return the versions of the master.
     *
     * @exception WTException if there is an internal error.
     * @exception PersistenceException from the underlying persistence service.
     **/
    public QueryResult allVersionsOf(Mastered master, boolean firstIterations) throws WTException, PersistenceException {
        QueryResult result = AllElementsQueryHelper.getAllLatestIterationsForMaster(master);
        // Without pairing, the query result is returned exactly as found.
        if (!firstIterations) return result;

        Vector processed = new Vector(result.size());

        int index = 0;

        // Keyed by each latest iteration; a version without an entry keeps null as its
        // derived-from element.
        WTValuedMap map = getFirstIterations(new WTArrayList(result));

        //Set containing all iterations that need to be inflated.
        WTSet fixUp = new WTHashSet(WTHashSet.getInitialCapacity(result.size()));

        //First pass.  Set the derived-from iteration of each version's first iteration where it differs from its predecessor;
        //otherwise leave it null.
        while (result.hasMoreElements()) {
            Object object = result.nextElement();

            Iterated succ = (Iterated) object;

            Object data[] = new Object[2];

            data[0] = succ;

            Iterated iteration = (Iterated) map.getPersistable(succ);

            if (iteration != null) {
                ObjectReference link = VersionControlHelper.getPredecessor(iteration);

                ObjectReference derivedFrom = VersionControlHelper.getDerivedFrom(iteration);

                // The derived-from iteration is reported only when it differs from the
                // predecessor; for an ordinary chain the two are equal and the pair keeps null.
                if (link != null && derivedFrom != null && !link.equals(derivedFrom)) {
                    //If it hasn't been inflated, inflate it later on.
                    if (!derivedFrom.isObjectInflated()) {
                        // Until the batch inflation below, data[1] holds the reference rather than
                        // the iteration.
                        fixUp.add(derivedFrom);
                        data[1] = derivedFrom;
                    } else    //If it is already inflated just assign.
                    {
                        data[1] = derivedFrom.getObject();
                    }
                }
            } else {
                data[1] = null;
            }

            processed.add(index++, data);
        }

        if (fixUp.size() > 0) {
            //Inflate all those missing iterations.
            Iterator setIterator = fixUp.persistableIterator();

            while (setIterator.hasNext()) {
                //Replace the matching references with the iteration.
                Iterated table = (Iterated) setIterator.next();
                for (int i = 0; i < processed.size(); i++) {
                    Object[] data = (Object[]) processed.get(i);
                    if (data[1] != null) {
                        // References compare by object identifier, so a reference built from the
                        // inflated iteration matches the stored one in each row that still holds a
                        // reference.
                        ObjectReference objRef = ObjectReference.newObjectReference(table);
                        if (objRef.equals(data[1])) {
                            data[1] = table;
                        }
                    }

                }
            }
        }

        // The returned elements are Object[2] pairs, not Iterated, unlike the plain result
        // returned when firstIterations is false.
        result = new QueryResult(new ObjectVector(processed));

        // Reset so the caller reads the pairs from the first one.
        result.reset();

        return result;
    }

    /**
     * Returns the iteration that <b>object</b> directly derived from, that
     * is, the iteration from which object was copied.
     *
     * @param object the new iteration.
     *
     * @return the iteration that <b>object</b> was derived from, or null if there is no such object.
     *
     * @exception VersionControlException if there is an internal error.
     **/
    public Iterated derivedFrom(Iterated object)
            throws VersionControlException, WTException {
        // derivedFroms calls the same overload with false in place of true.
        ObjectReference ref = derivedFrom(object, true);
        return (ref == null) ? null : (Iterated) ref.getObject();
    }


    /**
     * Returns the iteration that each item in collection was directly derived from, that
     * is, the iteration from which the item was copied.
     *
     * @param objects the new iterations.
     *
     * @return the iterations that the items were derived from (key: new iteration, value: reference to the derived-from iteration)
     *
     * @exception VersionControlException if there is an internal error.
     **/
    public WTValuedMap derivedFroms(WTCollection objects)
            throws VersionControlException, WTException {
        Iterated object = null;
        ObjectReference ref = null;
        WTValuedMap resultsMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(objects.size()));
        for (Iterator it = objects.persistableIterator(); it.hasNext(); ) {
            object = (Iterated) it.next();
            ref = derivedFrom(object, false);
            // Objects without a derived-from iteration get no entry, so looking them up in the map
            // gives null.
            if (ref == null) {
                continue;
            }
            resultsMap.put(object, ref);
        }
        return resultsMap;
    }

    /**
     * Return the first iteration in the version control history, a.k.a.
     * the iteration without a predecessor.
     *
     * @param master the master.
     *
     * @return the first iteration.
     *
     * @exception WTException if there is an internal error.
     **/
    public Iterated getFirstIterationOf(Mastered master)
            throws WTException {
        // The iteration class is found through the master's "iteration" role, so the query targets
        // the right subclass of Iterated.
        Class iden = master.getClassInfo().getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
        QuerySpec qs = new QuerySpec(iden);
        int index[] = new int[]{0};
        qs.appendWhere(VersionControlHelper.getSearchCondition(iden, master), index);
        qs.appendAnd();
        // The first iteration is the one whose predecessor id is 0.
        qs.appendWhere(new SearchCondition(iden, "iterationInfo.predecessor.key.id", "=", Long.valueOf(0L)), index);
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        // No iteration found gives null, not an exception.
        if (qr.size() == 0) {
            return null;
        }
        // If several rows match, only the first one is returned.
        return (Iterated) qr.nextElement();
    }


    /**
     * StandardVersionControlService.allIterationsOf()
     * return all iterations of the given masters
     *
     * @param masters
     * @param ascending
     * @return QueryResult
     */
    public QueryResult allIterationsOf(WTCollection masters, boolean ascending) throws wt.util.WTException, wt.pom.PersistenceException {
        // masters must be Mastered
        if (masters.size() != masters.subCollection(Mastered.class).size()) {
            // Thrown as a runtime exception before any query runs, as soon as one element is not
            // Mastered.
            throw new wt.util.WTRuntimeException("Collection contains non-Mastered objects.  Only wt.vc.Mastered objects supported.");
        }


        return AllElementsQueryHelper.getAllIterationsForMasters(masters, ascending);
    }


    protected WTKeyedMap getReviseLabelMap(WTValuedMap reviseIteratedMap, int increment) throws WTException {
        WTKeyedMap newMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(reviseIteratedMap.size()));

        for (Iterator itr = reviseIteratedMap.entrySet().iterator(); itr.hasNext(); ) {
            WTValuedMap.WTValuedEntry vme = (WTValuedMap.WTValuedEntry) itr.next();
            Versioned v = (Versioned) vme.getKeyAsPersistable();
            Versioned iteration = (Versioned) vme.getValueAsPersistable();
            Series series = VersionControlHelper.getVersionIdentifier(iteration).getSeries();
            // Each key is paired with the increment list computed from the series of its
            // iteration's version identifier.
            Object newLabels = SeriesHelper.service.getIncrementList(series, increment, false, null);
            newMap.put(v, newLabels);
        }
        return newMap;
    }

    /**
     * Stores <b>predule</b> between <b>predecessor</b> and <b>successor</b>,
     * updates the successor to follow the inserted iteration and dispatches
     * the insert events.
     **/
    private Iterated insertIteration(Iterated predecessor,
                                     Iterated predule,
                                     Iterated successor)
            throws VersionControlException, WTException {
        Transaction trans = new Transaction();
        Iterated inserted = null;

        try {
            // The flag is set before the transaction starts so that everything dispatched during
            // the insert sees it, and the finally block clears it on success and failure alike.
            setOutOfSequenceInsertionMode(true);
            trans.start();


            dispatchVetoableEvent("PRE_INSERT_ITERATION", predule);

            // The inserted iteration sits before the successor in the chain, so it can never be
            // the latest one.
            predule.getIterationInfo().setLatest(false);

            // With no predecessor, the inserted iteration takes over the successor's old
            // predecessor, so the chain stays unbroken.
            predule.getIterationInfo().setPredecessor(predecessor == null ? successor.getIterationInfo().getPredecessor() :
                    ObjectReference.newObjectReference(predecessor));

            // Derived-from is set to the same reference as the predecessor, keeping the two in
            // step as they are for the successor below.
            VersionControlHelper.setDerivedFrom(predule, (predecessor == null
                    ? successor.getIterationInfo().getPredecessor()
                    : ObjectReference.newObjectReference(predecessor)));


            // Access enforcement is off only while the folder is assigned and is restored to its
            // previous setting even if that fails.
            boolean originalAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                if ((predule instanceof FolderEntry) && (successor instanceof FolderEntry)) {
                    FolderHelper.assignLocation((FolderEntry) predule, FolderHelper.getFolder((FolderEntry) successor));
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(originalAccessEnforcement);
            }


            //store the predule object.
            inserted = (Iterated) PersistenceServerHelper.manager.store(predule, PersistenceHelper.getCreateStamp(predecessor), null);


            //Make the successor follow the inserted iteration.
            successor.getIterationInfo().setPredecessor(ObjectReference.newObjectReference(inserted));

            //set the derived from info to keep it in sync with the predecessor info.
            VersionControlHelper.setDerivedFrom(successor, ObjectReference.newObjectReference(inserted));

            //store the successor object.
            PersistenceServerHelper.manager.update(successor, false);


            // dispatch postInsert event
            dispatchVetoableEvent("POST_INSERT_ITERATION", inserted);

            trans.commit();
            // Clearing the reference marks the commit, so the finally block rolls back only when
            // an exception left the transaction open.
            trans = null;

            if (predecessor != null) {
                predecessor.getIterationInfo().getPredecessor().deflate();
            }
        } catch (WTPropertyVetoException veto) {
            throw new VersionControlException(veto);
        } finally {
            if (trans != null) {
                trans.rollback();
            }

            setOutOfSequenceInsertionMode(false);
        }

        return inserted;
    } // insertIteration


    /**
     * Only the presence of the key in the current method context matters, not the value stored
     * under it.
     */
    protected static boolean isOutOfSequenceInsertionMode() {
        return MethodContext.getContext().get(OUT_OF_SEQUENCE_INSERTION) != null;
    }

    protected static boolean isInsertNodeMultiMode() {
        return MethodContext.getContext().get(INSERT_NODE_MULTI_MODE) != null;
    }


    private static void setOutOfSequenceInsertionMode(boolean onOff) {
        final MethodContext c = MethodContext.getContext();

        if (onOff) {
            c.put(OUT_OF_SEQUENCE_INSERTION, new Object());
        } else {
            c.remove(OUT_OF_SEQUENCE_INSERTION);
        }
    }

    /**
     * A caller that switches this mode on must switch it off again, since it stays in the method
     * context until removed.
     */
    static void setInsertNodeMultiMode(boolean onOff) {
        final MethodContext c = MethodContext.getContext();

        if (onOff) {
            c.put(INSERT_NODE_MULTI_MODE, new Object());
        } else {
            c.remove(INSERT_NODE_MULTI_MODE);
        }
    }

    //Assigns a oneOffVersion value to all elements of a collection whose one-off identifier has yet to be persisted.
    protected void assignOneOffSeries(WTCollection col) throws WTException {
        Map<Long, OneOffVersioned> toOneoff = new HashMap<Long, OneOffVersioned>();
        WTList olds = new WTArrayList(col.size());
        WTList predecessors = new WTArrayList(col.size(), 2);
        for (final OneOffVersioned neww : (Collection<OneOffVersioned>) col.persistableCollection()) {
            if (neww.getOneOffVersionIdentifier() != null && !neww.getOneOffVersionIdentifier().isPersisted()) {
                ObjectReference key = neww.getMasterReference();
                // Keyed by master id; a second pending one-off for the same master makes put
                // return the first one and aborts the whole call.
                if (toOneoff.put(((ObjectIdentifier) key.getKey()).getId(), neww) != null) {
                    throw new RuntimeException("I don't support one-offing multiple versions of the same master at a time.  File an SPR.");
                }
                olds.add(key);
                predecessors.add(neww.getIterationInfo().getPredecessor().getObject());
            }
        }

        // Returning here skips the lock and the query when no element has an unpersisted one-off
        // identifier.
        if (toOneoff.isEmpty()) {
            return;
        }

        NativeSQLSupport nativeSQLSupport = (NativeSQLSupport) DataServiceFactory.getDefault().get(NativeSQLSupport.class);

        try {
            // The masters are locked before the current maximum is read, so the read and the
            // assignment below happen while the lock is held for the rest of the transaction.
            nativeSQLSupport.lock(olds);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new WTException(e);
        }

        Map<Long, String> m = new HashMap<Long, String>();

        QuerySpec spec = new QuerySpec();
        spec.setAdvancedQueryEnabled(true);
        // Two aliases of ControlBranch: cbRight is restricted to the predecessors' branches, and
        // cbLeft collects every branch of the same master, version, view and ad hoc identifier,
        // whose largest one-off id is wanted.
        int cbLeft = spec.appendClassList(ControlBranch.class, false);
        int cbRight = spec.appendClassList(ControlBranch.class, false);

        spec.appendSelectAttribute("masterReference.key.id", cbLeft, false);
        // The version ids are left-padded to 60 characters before MAX so that longer ids sort
        // above shorter ones. For example, as plain strings "9" beats "10", but padded "        9"
        // sorts below "       10". The padding is removed again by the trim when the row is read.
        spec.appendSelect(
                SQLFunction.newSQLFunction("MAX",
                        SQLFunction.newSQLFunction("LPAD",
                                new ColumnExpression[]{new ClassAttribute(ControlBranch.class, "oneOffVersionId"),
                                        new ConstantExpression(Integer.valueOf(60))})), new int[]{cbLeft}, false);

        spec.appendWhere(new SearchCondition(ControlBranch.class, "masterReference.key.id",
                ControlBranch.class, "masterReference.key.id"), new int[]{cbLeft, cbRight});
        spec.appendAnd();

        spec.appendWhere(new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id",
                predecessors.toIdArray()), new int[]{cbRight});
        spec.appendAnd();

        spec.appendWhere(new SearchCondition(ControlBranch.class, "versionId",
                ControlBranch.class, "versionId"), new int[]{cbLeft, cbRight});
        spec.appendAnd();

        spec.appendWhere(new SearchCondition(ControlBranch.class, "viewId",
                ControlBranch.class, "viewId"), new int[]{cbLeft, cbRight});
        spec.appendAnd();

        // COALESCE turns a null ad hoc identifier into a single space on both sides, so two
        // branches that both lack one still compare equal. A plain SQL equality on two nulls is
        // never true.
        SQLFunction leftPredIsNull = SQLFunction.newSQLFunction("COALESCE",
                new ColumnExpression[]{new ClassAttribute(ControlBranch.class, "adHocStringIdentifier"),
                        new ConstantExpression(Character.valueOf(' '))});

        SQLFunction rightPredIsNull = SQLFunction.newSQLFunction("COALESCE",
                new ColumnExpression[]{new ClassAttribute(ControlBranch.class, "adHocStringIdentifier"),
                        new ConstantExpression(Character.valueOf(' '))});

        spec.appendWhere(new SearchCondition(leftPredIsNull, "=", rightPredIsNull), new int[]{cbLeft, cbRight});

        spec.appendAnd();
        // Only predecessor branches in a non-working state count, and only those without a session
        // owner, per the condition after this one.
        spec.appendWhere(new SearchCondition(new ClassAttribute(ControlBranch.class, "wipState"),
                "IN", new ArrayExpression(WorkInProgressHelper.getNonWorkingStateStrs())), new int[]{cbRight});

        spec.appendAnd();

        spec.appendWhere(new SearchCondition(ControlBranch.class, "sessionOwner", "=", Long.valueOf(0)), new int[]{cbRight});

        // Grouping by master yields one row per master: its id and the padded maximum one-off id.
        spec.appendGroupBy(new ClassAttribute(ControlBranch.class, "masterReference.key.id"), new int[]{cbLeft}, false);
        QueryResult qr = PersistenceServerHelper.manager.query(spec);
        while (qr.hasMoreElements()) {
            Object[] row = (Object[]) qr.nextElement();

            // row[1] is null when none of the grouped branches has a one-off id, which leads to a
            // fresh series below.
            m.put(((Number) row[0]).longValue(), row[1] != null ? ((String) row[1]).trim() : null);
        }

        for (Map.Entry<Long, OneOffVersioned> ent : toOneoff.entrySet()) {
            Series s;
            String series = m.get(ent.getKey());
            // An existing maximum is incremented to give the next one-off id; otherwise the series
            // starts at its initial value.
            if (series != null) {
                s = Series.newSeries(OneOffVersionIdentifier.class.getName(), series);
                try {
                    s.increment();
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            } else {
                s = Series.newSeries(OneOffVersionIdentifier.class.getName());
            }

            try {
                ent.getValue().getOneOffVersionInfo().setIdentifier(OneOffVersionIdentifier.newOneOffVersionIdentifier(s));
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
    }


    /**
     * StandardVersionControlService.removeControlBranches()
     * Removes the control branches of the given objects that no longer have
     * any iteration of <b>containerOf</b> on them.
     *
     * @param objects
     * @param containerOf
     * @return int the number of removed control branches
     */
    private int removeControlBranches(WTCollection objects,
                                      Class containerOf)
            throws wt.util.WTException {
        logger.debug("In removeControlBranches.");
        try {

            QuerySpec controlBranchSpec = new QuerySpec(ControlBranch.class);
            controlBranchSpec.setAdvancedQueryEnabled(true);

            CompositeWhereExpression compositeExpression =
                    new CompositeWhereExpression(LogicalOperator.AND);

            // - subselect for finding the control branches of the given objects.
            QuerySpec controlBranchSubselect = new QuerySpec();

            controlBranchSubselect.setAdvancedQueryEnabled(true);
            int position = controlBranchSubselect.appendClassList(ControlBranch.class, false); // - branching class
            controlBranchSubselect.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{position}, false);

            // - restrict to the branches of the given objects
            controlBranchSubselect.appendWhere(new SearchCondition(ControlBranch.class,
                            "thePersistInfo.theObjectIdentifier.id", getBranchIds(objects)),
                    new int[]{position});

            // - correlated select of the controlled objects, aliased with prefix "B"
            QuerySpec selectControlledSpec = new QuerySpec();
            selectControlledSpec.setAdvancedQueryEnabled(true);
            // The "B" alias prefix keeps the aliases of the correlated subselect apart from those
            // of the outer query.
            selectControlledSpec.getFromClause().setAliasPrefix("B");
            int controlledPosition = selectControlledSpec.addClassList(containerOf, false);
            selectControlledSpec.appendSelect(new ClassAttribute(containerOf, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{controlledPosition}, true);

            // - the tables joined by the correlated condition
            TableExpression[] table = new TableExpression[2];
            String[] aliases = new String[2];
            table[0] = controlBranchSubselect.getFromClause().getTableExpressionAt(position);
            aliases[0] = controlBranchSubselect.getFromClause().getAliasAt(position);
            table[1] = selectControlledSpec.getFromClause().getTableExpressionAt(controlledPosition);
            aliases[1] = selectControlledSpec.getFromClause().getAliasAt(controlledPosition);

            // A branch qualifies as empty when no containerOf row has its id as
            // iterationInfo.branchId.
            SearchCondition hookup = new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id", containerOf, "iterationInfo.branchId");

            // The AND is appended before the NOT EXISTS condition that joins onto it.
            controlBranchSubselect.appendAnd();
            selectControlledSpec.appendWhere(hookup, table, aliases);

            // - keep only branches without any controlled object
            controlBranchSubselect.appendWhere(new NegatedExpression(new ExistsExpression(selectControlledSpec)), null);
            logger.debug(controlBranchSubselect);
            ClassAttribute ida2a2 = new ClassAttribute(ControlBranch.class,
                    "thePersistInfo.theObjectIdentifier.id");
            SubSelectExpression subselect = new SubSelectExpression(controlBranchSubselect);

            // The outer query selects whole ControlBranch objects by id, because remove needs
            // persistables rather than ids.
            SearchCondition idIn = new SearchCondition(ida2a2, "IN", subselect);
            compositeExpression.append(idIn);

            // - ands onto main control branch spec
            controlBranchSpec.appendWhere(compositeExpression, ARRAY_OF_ZERO);

            // - find and remove the matching control branches
            WTHashSet controlBranchSet = new wt.fc.collections.WTHashSet();
            PersistenceHelper.manager.find(controlBranchSpec, controlBranchSet);
            wt.fc.PersistenceServerHelper.manager.remove(controlBranchSet);
            // The count is the number of branches found and passed to remove.
            return controlBranchSet.size();
        } catch (wt.util.WTPropertyVetoException wtpve) {
            throw new wt.util.WTException(wtpve);
        }
    }

    /**
     * StandardVersionControlService.hasMasterWithNoIterations()
     * Finds the masters of the given objects that have no iteration of
     * <b>containerOf</b>.
     *
     * @param objects
     * @param containerOf
     * @param masterBrancher
     * @return QueryResult
     */
    private QueryResult hasMasterWithNoIterations(WTCollection objects,
                                                  Class containerOf,
                                                  Class masterBrancher)
            throws wt.util.WTException {
        logger.debug("In hasMasterWithNoIterations.");
        try {

            // - here we want search criteria necessary to find potential orphans
            // that is, masters without any containers related to them

            QuerySpec masterSpec = new QuerySpec();
            masterSpec.setAdvancedQueryEnabled(true);
            // Descendant classes of masterBrancher are included, so masters of subclasses are
            // found as well.
            int position = masterSpec.appendClassList(masterBrancher, true);
            try {
                masterSpec.setDescendantQuery(true);
            } catch (wt.util.WTPropertyVetoException e) {
                e.printStackTrace();
            }

            masterSpec.appendWhere(new SearchCondition(masterBrancher, "thePersistInfo.theObjectIdentifier.id",
                            getMasterIds(objects, false)),
                    new int[]{position});


            // - correlated subselect of the iterations, aliased with prefix "B"
            QuerySpec finderSpec = new QuerySpec();

            finderSpec.getFromClause().setAliasPrefix("B");
            int finderPosition = finderSpec.addClassList(containerOf, false);

            finderSpec.appendSelect(new ClassAttribute(containerOf, "thePersistInfo.theObjectIdentifier.id"),
                    new int[]{finderPosition}, true);

            TableExpression[] tables = new TableExpression[2];
            String[] aliases = new String[2];

            tables[0] = masterSpec.getFromClause().getTableExpressionAt(position);
            aliases[0] = masterSpec.getFromClause().getAliasAt(position);
            tables[1] = finderSpec.getFromClause().getTableExpressionAt(finderPosition);
            aliases[1] = finderSpec.getFromClause().getAliasAt(finderPosition);


            // Correlates each master with the iterations that reference it; masters with none
            // survive the NOT EXISTS below.
            SearchCondition corr_scond = new SearchCondition(masterBrancher, "thePersistInfo.theObjectIdentifier.id", containerOf, "masterReference.key.id");
            masterSpec.appendAnd();
            finderSpec.appendWhere(corr_scond, tables, aliases);

            masterSpec.appendWhere(new NegatedExpression(new ExistsExpression(finderSpec)), null);
            logger.debug(masterSpec);
            return PersistenceHelper.manager.find((StatementSpec) masterSpec);
        } catch (wt.util.WTPropertyVetoException wtpve) {
            throw new wt.util.WTException(wtpve);
        }
    }

    /**
     * Returns the ids of the objects whose predecessor is one of the given
     * objects.
     *
     * @param objects the objects that impact the return values
     * @param objectClass the Class to search against
     * @return QueryResult
     */
    protected QueryResult successorsOf(WTCollection objects, Class objectClass) throws WTException {
        QuerySpec qs = new QuerySpec();

        try {
            // Only objectClass itself is searched, not its subclasses.
            qs.setDescendantQuery(false);
        } catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }

        qs.setAdvancedQueryEnabled(true);
        int position[] = new int[]{
                qs.addClassList(objectClass, false)
        };

        // Only ids are selected, not whole objects.
        qs.appendSelect(new ClassAttribute(objectClass, "thePersistInfo.theObjectIdentifier.id"), position, false);

        // - search condition
        qs.appendWhere(new SearchCondition(objectClass, "iterationInfo.predecessor.key.id", getObjectIds(objects)), position);

        return PersistenceServerHelper.manager.query(qs);
    }


    /**
     * Given the object, return the object or objects whose predecessor it is.
     *
     * @param iteration the object to search against.
     * @return QueryResult
     */
    protected QueryResult successorsOf(Iterated iteration) throws WTException {
        QuerySpec qs = new QuerySpec(iteration.getClass());

        qs.appendWhere(new SearchCondition(iteration.getClass(),
                        "iterationInfo.predecessor.key", "=", PersistenceHelper.getObjectIdentifier(iteration)),
                ARRAY_OF_ZERO);

        return PersistenceHelper.manager.find((StatementSpec) qs);
    }

  /**
   * Fetch the iterations lying between fromIterated and toIterated, in order
   * from fromIterated to toIterated.
   * @param fromIterated starting iteration
   * @param fromOpen boolean flag that determines whether the returned vector includes fromIterated
   * @param toIterated last iteration
   * @param toOpen boolean flag that determines whether the returned vector includes toIterated
   * @return a Vector object containing the returned objects
   * @see #allIterationsFrom
   **/
  protected Vector iterationsBetween(Iterated fromIterated, boolean fromOpen, Iterated toIterated,
                                    boolean toOpen) throws WTException, VersionControlException,
      WTPropertyVetoException {
    // Both ends are required. A null end fails before any query runs.
    if (fromIterated == null || toIterated == null) {
      throw new VersionControlException("wt.vc.vcResource", "0", null);
    }

    Vector iterations = new Vector();

    // When both ends are the same iteration, it is returned at most once. Either open flag
    // includes it, and both flags false give an empty vector.
    if ((PersistenceHelper.isEquivalent(fromIterated, toIterated))) {
      if (fromOpen || toOpen) {
        iterations.addElement(fromIterated);
      }
      return iterations;
    }

    // the starting iteration goes first
    if (fromOpen) {
      iterations.addElement(fromIterated);
    }
    // Results are read in the order allIterationsFrom returns them, starting from toIterated
    // itself. The loop then collects the iterations that lie between the two ends. If fromIterated
    // is never met, every remaining element is collected.
    QueryResult all = allIterationsFrom(toIterated);
    // skip the first element, which is toIterated itself
    Iterated lastThing = (Iterated) all.nextElement();

    // now, create a temp vector to hold the second half
    Vector temp = new Vector();
    Iterated anIterated = null;
    while (all.hasMoreElements()) {
      anIterated = (Iterated) all.nextElement();
      if ((PersistenceHelper.isEquivalent(anIterated, fromIterated))) {
        break;
      }
      temp.addElement(anIterated);
    }

    // add in the middle
    for (int i = temp.size(); i > 0; i--) {
      iterations.addElement(temp.elementAt(i-1));
    }

    // add in the last element
    if (toOpen) {
      iterations.addElement(toIterated);
    }

    return iterations;
  }


  private static class AllElementsQueryHelper {


    // ============================ public =============================
    /**
     * Return a list of all the elements of a master regardless of state or view
     * @return a list (type <CODE>QueryResult</CODE>) of all of the items in the ordered collection identified by the master record
     **/
    public static QueryResult getAllIterationsForMaster(Mastered master,
                                                        boolean filterInvisible,
                                                        boolean excludePrivateWorkingCopies) throws
        WTException {
      QuerySpec qs = initQuerySpec(master);
      Class qtype = qs.getPrimaryClass();
      // Invisible filtering applies only to Interoperable types. For other types the flag is
      // ignored.
      if (filterInvisible && Interoperable.class.isAssignableFrom(qtype)) {
        addTerminalFilteringToQuerySpec(qs, qtype);
      }
      // Private working copies can be excluded only for Workable types.
      if (excludePrivateWorkingCopies &&
          Workable.class.isAssignableFrom(qtype)) {
        qs.setAdvancedQueryEnabled(true);
        qs.appendAnd();
        qs.appendWhere(VersionControlHelper.
                       getPrivateWorkingCopySearchCondition(qtype, false),
                       new int[] {
                       0});
      }
      return find(qs);
    }

    /**
     * Return a list of all the elements of a collection of masters
     * @param collection a collection of the masters to find iterations for
     * @return a list (type <CODE>QueryResult</CODE>) of all of the items in the ordered collection identified by the masters
     */
    public static QueryResult getAllIterationsForMasters(WTCollection
        collection, boolean filterInvisible) throws WTException {
      QueryResult toReturn = new QueryResult();
      // One query runs per class found in the collection. Results are appended class by class, so
      // the ordering holds only within each class. An empty collection gives an empty result.
      for (Iterator i = collection.classIterator(); i.hasNext(); ) {
        Class baseClass = (Class) i.next();
        WTCollection c = collection.subCollection(baseClass);

        // get the class of the iterated from the master
        Class mbase = WTIntrospector.getClassInfo(baseClass).
            getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
        QuerySpec qs = new QuerySpec(mbase);
        addOrderByClauses(mbase, qs);

        SearchCondition sc = new SearchCondition(mbase,
                                                 "masterReference.key.id",
                                                 c.toIdArray());
        qs.appendWhere(sc, new int[] {
                       0, 1});

        if (filterInvisible && Interoperable.class.isAssignableFrom(mbase)) {
          addTerminalFilteringToQuerySpec(qs, mbase);
        }

        QueryResult q = find(qs);
        // add it to the list
        toReturn.append(q.getObjectVectorIfc());
      }
      return toReturn;
    }

    /**
     * Return a list of all the latest elements of a collection of masters regardless of state or view
     * @param collection a collection of the masters to find iterations for
     * @return a list (type <CODE>QueryResult</CODE>) of the latest iterations of all of the items in the ordered collection identified by the masters in the collection
     **/
    public static QueryResult getAllLatestIterationsForMasters(WTCollection
        collection, boolean filterInvisible) throws WTException {
      QueryResult toReturn = new QueryResult();
      for (Iterator i = collection.classIterator(); i.hasNext(); ) {
        Class baseClass = (Class) i.next();
        WTCollection c = collection.subCollection(baseClass);

        // get the class of the iterated from the master
        Class mbase = WTIntrospector.getClassInfo(baseClass).
            getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
        QuerySpec qs = new QuerySpec(mbase);
        addOrderByClauses(mbase, qs);

        SearchCondition sc = new SearchCondition(mbase,
                                                 "masterReference.key.id",
                                                 c.toIdArray());
        qs.appendWhere(sc, new int[] {
                       0, 1});
        qs.appendAnd();
        qs.appendWhere(VersionControlHelper.
                       getSearchCondition(qs.getPrimaryClass(), true),
                       new int[] {
                       0});
        // Private working copies are always excluded here for Workable types. The single-master
        // variant below has no such option.
        if (Workable.class.isAssignableFrom(mbase)) {
          qs.appendAnd();
          qs.appendWhere(VersionControlHelper.
                         getPrivateWorkingCopySearchCondition(qs.
              getPrimaryClass(), false), new int[] {
                         0});
        }
        if (filterInvisible && Interoperable.class.isAssignableFrom(mbase)) {
          addTerminalFilteringToQuerySpec(qs, mbase);
        }
        QueryResult q = find(qs);
        // add it to the list
        toReturn.append(q.getObjectVectorIfc());
      }
      return toReturn;
    }

    /**
     * Return a list of all the latest elements of a master regardless of view
     * @return a list (type <CODE>QueryResult</CODE>) of all of the items in the ordered collection identified by the master record
     **/
    public static QueryResult getAllLatestIterationsForMaster(Mastered master) throws
        WTException {
      QuerySpec qs = initQuerySpec(master);
      qs.appendAnd();
      // Only the latest-iteration condition is added. Neither invisible objects nor private
      // working copies are filtered.
      qs.appendWhere(VersionControlHelper.
                     getSearchCondition(qs.getPrimaryClass(), true),
                     new int[] {
                     0});
      return find(qs);
    }

    public static QueryResult getAllIterationsForBranch(Class initialClass, long branchID) throws
        WTException {

      // Subclasses are queried only when the class is exactly Iterated. Any other class matches
      // its own table only.
      QuerySpec qs = initQuerySpec(initialClass, Iterated.class == initialClass);

      SearchCondition branchSC = VersionControlHelper.getSearchCondition(
          initialClass,
          branchID);

      // initQuerySpec(Class, boolean) appends no where clause, so the branch condition is the
      // first one and needs no appendAnd.
      qs.appendWhere(branchSC, new int[] {
                     0});
      return find(qs);
    }

    public static QueryResult getAllIterationsForBranches(Class initialClass,
                                                   long[] branchIDs) throws
        WTException {
      QuerySpec qs = initQuerySpec(initialClass, Iterated.class == initialClass);
      // All branch ids go into one condition, so a single query covers every branch.
      SearchCondition sc = new SearchCondition(initialClass,
                                               "iterationInfo.branchId",
                                               branchIDs, false);
      qs.appendWhere(sc, new int[] {
                     0});
      return find(qs);
    }

    static Class getIteratedClass(Mastered master) throws WTException {
      return master.getClassInfo().getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
    }

    static QuerySpec initQuerySpec(Class initial,
                                   boolean includeSubclasses) throws
        WTException {
      QuerySpec qs = new QuerySpec(initial);
      if (!includeSubclasses) {
        try {
          qs.setDescendantQuery(false);
        } catch (WTPropertyVetoException wtve) {
          // A veto on the descendant flag is rethrown as a WTException.
          throw new WTException(wtve);
        }
      }
      addOrderByClauses(initial, qs);
      return qs;
    }

    static QuerySpec initQuerySpec(Mastered master) throws WTException {
      Class iteratedType = getIteratedClass(master);
      QuerySpec qs = initQuerySpec(iteratedType, true);
      // This master condition is the first where clause. Callers append their extra conditions
      // after it with appendAnd.
      qs.appendWhere(VersionControlHelper.getSearchCondition(iteratedType,
          master), new int[] {
                     0});
      return qs;
    }

    static void addOrderByClauses(Class iteratedType,
                                  QuerySpec qs) throws WTException {
      // append the ordering for each interface the type implements
      if (ViewManageable.class.isAssignableFrom(iteratedType)) {
        new ViewManageableOrderByPrimitive().appendOrderBy(qs, 0, true);
        new ViewManageableOrderByVariation1Primitive().appendOrderBy(qs, 0,
            true);
        new ViewManageableOrderByVariation2Primitive().appendOrderBy(qs, 0,
            true);
      }
      if (Versioned.class.isAssignableFrom(iteratedType)) {
        new VersionedOrderByPrimitive().appendOrderBy(qs, 0,
            true);
      }
      if (OneOffVersioned.class.isAssignableFrom(iteratedType)) {
        new OneOffVersionedOrderByPrimitive().appendOrderBy(qs, 0,
            true);
      }
      if (AdHocStringVersioned.class.isAssignableFrom(iteratedType)) {
        new AdHocStringVersionedOrderByPrimitive().appendOrderBy(qs, 0,
            true);
      }
      if (Iterated.class.isAssignableFrom(iteratedType)) {
        new IteratedOrderByPrimitive().appendOrderBy(qs, 0,
            true);
      }
      if (Workable.class.isAssignableFrom(iteratedType)) {
        new WorkableOrderByPrimitive().appendOrderBy(qs, 0, true);
      }
      if (SessionEditedIteration.class.isAssignableFrom(iteratedType)) {
        new SessionEditedIterationOrderByPrimitive().appendOrderBy(qs, 0, true);
      }
    }

    static void addTerminalFilteringToQuerySpec(QuerySpec qs,
                                                Class iteratedType) throws
        WTException {
      qs.setAdvancedQueryEnabled(true);
      // qs must already have a where clause; a NOT EXISTS subquery over the
      // same branch is appended to it
      QuerySpec notExistsSpec = new QuerySpec();
      notExistsSpec.appendClassList(iteratedType, false);
      try {
        // The "anti" prefix keeps the subquery's table alias distinct from the outer query's alias
        // for the same class.
        notExistsSpec.getFromClause().setAliasPrefix("anti");
      } catch (WTPropertyVetoException wtve) {
        throw new WTException(wtve);
      }
      // Only existence matters to the NOT EXISTS test, so the subquery selects NULL.
      notExistsSpec.appendSelect(KeywordExpression.NULL, ARRAY_OF_ZERO, true);

      // Index 0 of each FROM clause is joined. The outer query's iterated class must therefore be
      // its first table.
      TableExpression[] tablesToUse = new TableExpression[] {
          notExistsSpec.getFromClause().getTableExpressionAt(0),
          qs.getFromClause().getTableExpressionAt(0)};
      String[] aliasesToUse = new String[] {
          notExistsSpec.getFromClause().getAliasAt(0),
          qs.getFromClause().getAliasAt(0)};
      // join the subquery to the outer query on the branch id
      notExistsSpec.appendWhere(new SearchCondition(iteratedType,
                                                    "iterationInfo.branchId",
                                                    iteratedType,
                                                    "iterationInfo.branchId"),
                                tablesToUse, aliasesToUse);
      // add a condition for hidden objects
      SandboxHelper.addHiddenObjectCriteria(notExistsSpec, iteratedType, 0,
                                            LogicalOperator.AND, true);

      // An outer row is dropped whenever some row on the same branch meets the hidden-object
      // criteria added to the subquery.
      qs.appendAnd();
      qs.appendNot();
      qs.appendWhere(new ExistsExpression(notExistsSpec), new int[] {
                     0});
    }

    static QueryResult find(StatementSpec statement) throws WTException {
      // The whole result is read into memory before it is returned.
      IteratedObjectVector v = new IteratedObjectVector();
      for (QueryResult qresult = PersistenceHelper.manager.find(statement);
           qresult.hasMoreElements(); ) {
        v.addElement(qresult.nextElement());
      }
      return new QueryResult(v);
    }
  }

  // ================ Methods for dispatching WTEvents ====================
  private void dispatchSingleObjectMergeEvent(Versioned versionedOnBaseline,
                                              Versioned theChild,
                                              Versioned theMergedObject,
                                              boolean isPre) throws
      WTException, WTPropertyVetoException {
    // isPre selects PRE_MERGE and otherwise POST_MERGE.
    String theEvent = (isPre ? "PRE_MERGE" : "POST_MERGE");
    VersionControlServiceEvent.fireSingleObjectMergeEvent(getManagerService(),
        theEvent, versionedOnBaseline, theChild, theMergedObject);
  }

  private void dispatchMultiObjectMergeEvent(WTValuedMap mergedObjsToBaseline,
                                             WTValuedMap mergedObjsToChild,
                                             WTValuedMap mergedIterationsToBaseline,
                                             WTValuedMap mergedIterationsToChild,
                                             boolean isPre) throws
      WTException, WTPropertyVetoException {
    // isPre selects PRE_MERGE and otherwise POST_MERGE.
    String theEvent = (isPre ? "PRE_MERGE" : "POST_MERGE");
    VersionControlServiceEvent.fireMultiObjectMergeEvent(getManagerService(),
        theEvent, mergedObjsToBaseline, mergedObjsToChild,
        mergedIterationsToBaseline, mergedIterationsToChild);
  }

  /**
   * Duplicate an object implementing java.io.Serializable
   * @param original the Serializable to duplicate
   * @return the duplicated Serializable
   * @exception WTException thrown if the duplication operation fails
   */
  private static Object duplicate(Serializable original) throws WTException {

    // Null in gives null out.
    if (original == null) {
      return null;
    }

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // This deep copy goes through serialization, so the whole reachable graph must be
      // Serializable. The output stream is closed before toByteArray, so all bytes are present
      // when they are read back.
      try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
        // serialize the object
        oos.writeObject(original);
        oos.flush();
      }

      try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.
          toByteArray());
          ObjectInputStream ois = new ObjectInputStream(bais)) {
          Object dupe = ois.readObject();
          // A Persistable copy is made non-persistent so it does not carry the original's
          // persistent identity.
          if (dupe instanceof Persistable) {
              PersistenceHelper.makeNonPersistent((Persistable)dupe);
          }
          return dupe;
      }
    } catch (Exception ex) {
      // Any failure, including a non-serializable member, is reported with the class name of the
      // original.
      Object[] args = new Object[] {
          original.getClass().getName()};
      throw new WTException(ex, "wt.vc.vcResource", "11", args);
    }
  }

  private void copyAdminAttrs(final WTValuedMap from, final WTValuedMap to,
                              final String note) throws WTException, WTPropertyVetoException {

      // The folder lookup runs with access enforcement off. The prior setting is restored in
      // finally even if the lookup throws.
      boolean originalAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
      final WTValuedMap fromU2fMap;
      try {
          fromU2fMap = FolderHelper.service.getFolderedToFolderMap(from.wtValues());
      } finally {
          SessionServerHelper.manager.setAccessEnforced(originalAccessEnforcement);
      }
      // Keys of `to` are the targets and values are their sources. `from` is used only for the
      // folder lookup, so its values should cover every source in `to`.
      Iterator i = to.entrySet().iterator();
      while (i.hasNext()) {
          Map.Entry entry = (Map.Entry) i.next();
          WTReference toU = (WTReference) entry.getKey();
          WTReference fromU = (WTReference) entry.getValue();

          Iterated source = (Iterated) fromU.getObject();
          Iterated target = (Iterated) toU.getObject();

          // Each target's iteration id is advanced before its note and creator are set.
          VersionControlHelper.incrementIterationId(target);
          VersionControlHelper.setNote(target, note);

          VersionControlServerHelper.carryForwardVersionCreator(source, target);
          // Only the target's type is checked, so the source must implement the same interfaces or
          // the cast fails.
          if (target instanceof AdHocControlled) {
              // copy the permissions of the source over
              AdHocControlled copyTo = (AdHocControlled) target;
              AdHocControlled copyFrom = (AdHocControlled) source;
              AccessControlServerHelper.manager.copyPermissions(copyFrom, copyTo);
          }

          // carry over admin domain, etc.
          if (target instanceof DomainAdministered) {
              DomainAdministered a2b = (DomainAdministered) target;
              DomainAdministered b2b = (DomainAdministered) source;
              a2b.setDomainRef(AdminDomainRef.newAdminDomainRef(b2b.getDomainRef()));
              a2b.setInheritedDomain(b2b.isInheritedDomain());
          }

          if (target instanceof Foldered) {
              Foldered a2b = (Foldered) target;
              // If a source has no folder in the map, the target gets folder info built with a
              // null folder.
              WTReference folderRef = (WTReference)fromU2fMap.get(source);
              Folder inFolder = folderRef != null ? (Folder)folderRef.getObject() : null;
              a2b.setFolderingInfo(FolderingInfo.newFolderingInfo(inFolder));
          }

          if (target instanceof LifeCycleManaged) {
              LifeCycleManaged a2b = (LifeCycleManaged) target;
              LifeCycleManaged b2b = (LifeCycleManaged) source;
              LifeCycleHelper.setLifeCycle(a2b,
                      LifeCycleTemplateReference.newLifeCycleTemplateReference(b2b.getLifeCycleTemplate()));
              a2b.setState(b2b.getState());
          }

          if (target instanceof TeamManaged) {
              TeamManaged a2b = (TeamManaged) target;
              TeamManaged b2b = (TeamManaged) source;
              // Fresh reference objects are built from the source's references rather than sharing
              // them. A null reference stays null.
              TeamTemplateReference ttr = b2b.getTeamTemplateId();
              TeamTemplateReference ttref = null;
              if (ttr != null) {
                  ttref = TeamTemplateReference.newTeamTemplateReference(ttr);
              }
              a2b.setTeamTemplateId(ttref);
              TeamReference tr = b2b.getTeamId();
              TeamReference tref = null;
              if (tr != null) {
                  tref = TeamReference.newTeamReference(tr);
              }
              a2b.setTeamId(tref);
          }

          if (target instanceof ViewManageable) {
              ViewManageable a2b = (ViewManageable) target;
              ViewManageable b2b = (ViewManageable) source;
              ViewReference vr = b2b.getView();
              ViewReference vref = null;
              if (vr != null) {
                  vref = ViewReference.newViewReference(vr);
              }
              a2b.setView(vref);
          }

          if (target instanceof WTContained) {
              WTContained a2b = (WTContained) target;
              WTContained b2b = (WTContained) source;
              WTContainerRef wcr = b2b.getContainerReference();
              WTContainerRef wcref = null;
              if (wcr != null) {
                  wcref = WTContainerRef.newWTContainerRef(wcr);
              }
              a2b.setContainerReference(wcref);
          }
      }
  }

  private static Folder getFolder(FolderEntry entry, boolean isAttrsOnly) throws WTException {
    // When isAttrsOnly is set, the folder is read without access checks. The prior setting is
    // restored afterwards.
    if (!isAttrsOnly) {
        return FolderHelper.service.getFolder(entry);
    } else {
        boolean originalAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return FolderHelper.service.getFolder(entry);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(originalAccessEnforcement);
        }
    }
  }

  // Deletes the masters of the given iterations that have no iterations left
  private void processPostMultiDelete(final Object[] args) throws
      VersionControlException {
    // Null or empty arguments do nothing.
    if (args == null || args.length == 0) {
      return;
    }
    // Masters are tracked by reference string, so each master is queried once even when several
    // deleted iterations share it.
    final HashSet checkedMasterReferences = new HashSet(args.length);
    final ReferenceFactory refFactory = new ReferenceFactory();
    try {
      for (int i = 0; i < args.length; ++i) {
        // Every argument must be an Iterated. Anything else fails on the cast.
        final Iterated iter = (Iterated) args[i];
        String mref = refFactory.getReferenceString(iter.getMasterReference());
        if (checkedMasterReferences.contains(mref)) {
            //already processed
            continue;
        }
        final Mastered master = iter.getMaster();
        // the master is deleted once it has no iterations left
        QueryResult result = allIterationsOf(master);
        // A master is removed only when no iterations of it remain.
        if (result.size() == 0) {
          PersistenceHelper.manager.delete(master);
        }
        checkedMasterReferences.add(mref);
      }
    } catch (PersistenceException pex) {
      pex.printStackTrace();
      throw new VersionControlException(pex);
    } catch (WTException ex) {
      ex.printStackTrace();
      throw new VersionControlException(ex);
    }
  }

  // splits the chain wherever a predecessor link is broken and prepares
  // each part for delete
  private void makeChainAndAdjust(WTArrayList chain, WTHashSet checkedKids,
                                  HashMap<Long, Iterated> vPreds, HashMap<Long, Iterated> vKids,
                                  boolean recursive) throws WTException,
      VersionControlException, WTPropertyVetoException {

    // A null or empty chain does nothing.
    if (chain == null || chain.size() < 1) {
      return;
    }

    int size = chain.size();
    int splitPoint = size; //default to the size

    if (chain.size() > 1) {
      int indx = chain.size() - 1;
      Iterated iter = (Iterated) chain.getPersistable(indx);
      ObjectReference predRef = iter.getIterationInfo().getPredecessor();

      // This walks backward from the top of the chain. Each element is expected to be the
      // predecessor of the one above it. For example, with [A, B, C, D] where C's predecessor is
      // not B, [C, D] is prepared first and splitPoint becomes 2. [A, B] is prepared after the
      // loop.
      for (indx = chain.size() - 2; indx >= 0; indx--) {
        iter = (Iterated) chain.getPersistable(indx);

        // a break in the chain: the part above it is prepared on its own
        if (!(ObjectReference.newObjectReference(iter)).equals(predRef)) {
          WTHashSet preparedIterations = prepareIterationChainForDelete(new WTArrayList(
              chain.subList(indx + 1, splitPoint)), checkedKids, vPreds, vKids,
              recursive);
          // Results are merged into checkedKids before the next part is prepared, so later parts
          // see the kids already handled.
          checkedKids.addAll(preparedIterations);
          splitPoint = indx + 1;
        }
        predRef = iter.getIterationInfo().getPredecessor();
      }
    }
    // An unbroken chain, or one of a single element, is prepared as a whole.
    if (splitPoint == chain.size()) {
      // no break in the chain
      WTHashSet preparedIterations = prepareIterationChainForDelete(chain, checkedKids,
          vPreds, vKids, recursive);
      checkedKids.addAll(preparedIterations);
    }
    else {
      // the part of the chain below the lowest break
      WTHashSet preparedIterations = prepareIterationChainForDelete(new WTArrayList(chain.
          subList(0, splitPoint)), checkedKids, vPreds, vKids, recursive);
      checkedKids.addAll(preparedIterations);
    }
    return;
  }

  private WTHashSet prepareIterationChainForDelete(WTArrayList chain,
                                                   WTHashSet checkedKids,
                                                   HashMap<Long, Iterated> vPreds,
                                                   HashMap<Long, Iterated> vKids)
      throws WTException, VersionControlException, WTPropertyVetoException {

    // This overload always prepares recursively.
    return prepareIterationChainForDelete(chain, checkedKids, vPreds, vKids,
                                          true);
  }

	/**
	 * Internal method only.  Reroots the Iterations in iterationChain around
         * the iterations that are being deleted and returns the iterations of the
         * chain, marked as uncontrolled.
	 */
	private WTHashSet prepareIterationChainForDelete(WTArrayList iterationChain,
                        WTHashSet orphanIterations, HashMap<Long,Iterated> latestBranches, HashMap<Long,Iterated> differentLineages, boolean clearCache)
		throws WTException, VersionControlException, WTPropertyVetoException
	{
                // An empty or null chain yields null, not an empty set.
                if(iterationChain == null || iterationChain.size() < 1){
                    return null;
                }
                WTHashSet result = new WTHashSet(iterationChain.size());
                Iterated firstIteration = (Iterated)iterationChain.getPersistable(0);
                Iterated lastIteration = (Iterated)iterationChain.getPersistable(iterationChain.size()-1);
                Iterated predecessor = predecessorOf(firstIteration);
		// The latest flag moves back only when the chain ends at the latest iteration and its
		// predecessor is in the same branch. The predecessor also takes over the folder and
		// cabinet of the removed iteration.
		if( VersionControlHelper.isLatestIteration(lastIteration)
                    && VersionControlHelper.inSameBranch(predecessor,lastIteration) )
		{
                        // Reassign the absolute latest bit:
			predecessor.getIterationInfo().setLatest(true);
			lastIteration.getIterationInfo().setLatest(false);
			if(predecessor instanceof Foldered){
                            FolderServerHelper.service.setFolderChange((Foldered)predecessor,getFolder((FolderEntry)lastIteration,true));
                        }
                        if(predecessor instanceof CabinetMember){
                            FolderServerHelper.service.setCabinetChange((CabinetMember)predecessor,(Cabinet)getFolder((FolderEntry)lastIteration,true));
                        }

			WTCollection updateThese = new WTArrayList(2);
			updateThese.add(lastIteration);
			updateThese.add(predecessor);

                        CollectionsServerHelper.manager.restore(updateThese);
			PersistenceServerHelper.manager.update(updateThese,clearCache);
                        // The predecessor is recorded under its branch id.
                        if (differentLineages != null)
                            differentLineages.put(new Long(predecessor.getBranchIdentifier()), predecessor);
		}
                 // No matter what, set the predecessor information for
                 // successors in other branches:
		QueryResult qr = successorsOf(iterationChain,orphanIterations);
		WTCollection updateThese = new WTHashSet(qr.size());
		while(qr.hasMoreElements()){
			Iterated someone = (Iterated)qr.nextElement();
			// A null predecessor gives an empty reference, which leaves the successors with no
			// predecessor.
			ObjectReference ref = predecessor==null ? ObjectReference.newObjectReference() : ObjectReference.newObjectReference(predecessor);
			someone.getIterationInfo().setPredecessor( ref );
			VersionControlHelper.setDerivedFrom(someone,ref);
			updateThese.add(someone);

                        // Remember successors in the branch of the last iteration when the chain starts a new branch
			if (VersionControlHelper.inSameBranch(lastIteration,someone) && !VersionControlHelper.inSameBranch(firstIteration, predecessor) && latestBranches != null)
			    latestBranches.put(new Long(someone.getBranchIdentifier()),someone);
		}

                // add to the orphanIterations:
                WTSet allOrphanIterations = new WTHashSet( (orphanIterations==null?0:orphanIterations.size()) + updateThese.size());
                if(orphanIterations!=null){
                    allOrphanIterations.addAll(orphanIterations);
                }
                allOrphanIterations.addAll(updateThese);

		qr = derivedFromSuccessorsOf(iterationChain,allOrphanIterations);
		while(qr.hasMoreElements()){
                    Iterated nextDFSuccessor = (Iterated)qr.nextElement();
                    // Iterations derived from a deleted iteration are re-pointed to their own
                    // predecessor, which may itself have just been reset above.
                    VersionControlHelper.setDerivedFrom( nextDFSuccessor, nextDFSuccessor.getIterationInfo().getPredecessor() );
                    updateThese.add(nextDFSuccessor);
		}

                // Save all reference changes:
		PersistenceServerHelper.manager.update(updateThese,clearCache);

		// When the chain ends at the latest iteration and does not follow a predecessor in its own
		// branch, only the last iteration is marked uncontrolled and returned. The other chain
		// members are left untouched here.
		if( VersionControlHelper.isLatestIteration(lastIteration)
                        && !( predecessor!=null && VersionControlHelper.inSameBranch(firstIteration,predecessor) ))
                {
			lastIteration.getIterationInfo().setState(IterationState.UNCONTROLLED);
			result.add(lastIteration);
			return result;
		}

		Iterated iterToUpdate = null;
		for (int ii = iterationChain.size()-1; ii >= 0; ii--){
                    // The first and last entries use the references already held and modified
                    // above.
                    if (ii == 0)
                        iterToUpdate = firstIteration;
                    else if (ii == iterationChain.size()-1)
                        iterToUpdate = lastIteration;
                    else
                        iterToUpdate = (Iterated)iterationChain.getPersistable(ii);
                    if (iterToUpdate.getIterationInfo().isLatest())
                        iterToUpdate.getIterationInfo().setLatest(false);
                    iterToUpdate.getIterationInfo().setState(IterationState.UNCONTROLLED);
                    result.add(iterToUpdate);
		}
		return result;
	}


	/**
	 * Internal method only. check to make sure that the given set of iterations are valid
         * for branching.
	 */
	private void validateBranchConstraint(WTCollection itersTobeDeleted, boolean iterDelete) throws WTException, VCBranchPointException
	{
		WTHashSet branchPoints = new WTHashSet();
                WTHashSet[] masters = null;
		WTArrayList[][] lineages = null;
                WTHashSet allBranchIdentifiers = new WTHashSet();

                QueryResult qr = this.getBranchedControlBranches(itersTobeDeleted);
                // if there are any, call numOfIterations
                if (qr != null && qr.size()>0) {
                    // this whole block is just to find if the implied merge volumes sum
                    // to the same as the delete volumes.
                    isoTesting:
                    {
                        // When only iterations are deleted, any non-working-copy branch that
                        // starts at one of them blocks the delete.
                        if (iterDelete)
                        {   // only iterations are being deleted.  all branching off
                            // must have been rolled back to an earlier point already
                            while (qr.hasMoreElements()) {
                                ControlBranch branch = (ControlBranch)qr.nextElement();
                                if ((branch.getWipState() != null) && (WorkInProgressHelper.isWorkingCopy(WorkInProgressState.toWorkInProgressState(branch.getWipState()))))
                                { }
                                else {
                                    branchPoints.add(branch.getBranchPoint());
                                }
                            }
        		    // An entire master is deleted.
                        } else {
                            WTKeyedHashMap allControlBranches = new WTKeyedHashMap(qr.size());
                            while(qr.hasMoreElements()) {
                                ControlBranch branch = (ControlBranch)qr.nextElement();
                                allControlBranches.put(branch, branch);
                            }

                            int i, j;
                            // group iterations to be deleted by masters, then branches
                            masters = VersionControlServerHelper.groupByMaster(itersTobeDeleted);
                            lineages = new WTArrayList[masters.length][];
                            for (i = 0; i < masters.length; i++) {
                                // group every master's iterations by branch
                                lineages[i] = VersionControlServerHelper.groupByBranch(masters[i]);
                                for (j = 0; j < lineages[i].length; j++) {
                                    // get a lineage
                                    WTArrayList iterationChain = lineages[i][j];
                                    // get any one of iteration in the iterationChain
                                    if (iterationChain != null && (iterationChain.size() > 0)) {
                                        Iterated anyIter     = (Iterated)iterationChain.getPersistable(0);
                                        ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(ControlBranch.class, anyIter.getBranchIdentifier());
                                        allBranchIdentifiers.add(key);
                                    }
                                }
                            }

                            //Get Deleted Control Branches. Top Level.
                            WTHashSet deletedBranches    = new WTHashSet();
                            deletedBranches.addAll(allControlBranches.keySet());
                            // What remains are control branches that start at a deleted iteration
                            // but have no deleted iterations of their own, so they would outlive
                            // their branch point. Each one blocks the delete unless it is a
                            // working copy.
                            deletedBranches.removeAll(allBranchIdentifiers);
                            Iterator deletedBranchKeys = deletedBranches.queryKeyIterator();
                            while (deletedBranchKeys.hasNext()) {
                                ObjectIdentifier branchKey = (ObjectIdentifier)deletedBranchKeys.next();
    							if (!allControlBranches.containsKey(branchKey)) // no longer in the map, skip it
    								continue;

                                ControlBranch cb = (ControlBranch)allControlBranches.get(branchKey);
                                ObjectReference branchPoint  = cb.getBranchPoint();

                                if (cb.getWipState() == null || !(WorkInProgressHelper.isWorkingCopy(WorkInProgressState.toWorkInProgressState(cb.getWipState())))) {
                                    branchPoints.add(branchPoint);
                                }

                                // Walk up the predecessor branches
                                ControlBranch top = cb;
                                // Ancestor control branches that also branch from deleted
                                // iterations block as well. They are removed from the map so later
                                // passes skip them through the containsKey checks.
                                while ((top = top.getPredecessor()) != null) {
                                    ControlBranch predecessorCB = (ControlBranch)allControlBranches.get(top);
                                    if (predecessorCB != null) {
                                        branchPoints.add(predecessorCB.getBranchPoint());
                                        allControlBranches.remove(predecessorCB);
                                    }
                                }
                            }
                            //     lineages build  a hashmap
                            // key is branchid, value is the number of all iterations in this branch
                            HashMap branch2InitNum = new HashMap();

                            for (i = 0; i < lineages.length; i++)
                                for (j = 0; j < lineages[i].length; j++) {
                                    WTArrayList iterationChain = lineages[i][j];
                                    Iterated orignialTo        = (Iterated)iterationChain.getPersistable(iterationChain.size()-1);
                                    ObjectIdentifier key       = ObjectIdentifier.newObjectIdentifier(ControlBranch.class, orignialTo.getBranchIdentifier());
                                    // This checks branches that both start at a deleted iteration
                                    // and lose iterations of their own. Such a branch counts as
                                    // merged, and so blocks, when its last deleted iteration is
                                    // not the latest or when the deleted iterations do not form an
                                    // unbroken predecessor run.
                                    if(allControlBranches.containsKey(key))
                                    {
        					boolean isMerged = false;
        					if (!orignialTo.getIterationInfo().isLatest()) {
        					    isMerged = true;
        					}
        					else if (iterationChain.size() > 1) { //more than 1 iterations
        					    ObjectReference predecessor = orignialTo.getIterationInfo().getPredecessor();
        					    int posBranchCommonPoint = 0;
        					    // This walks back from the last entry and checks that each earlier
        					    // entry is the predecessor of the one after it. The first break
        					    // records where the run stops.
        					    for (int mi = iterationChain.size()-2; mi >= 0; mi--) {
        						Iterated it = (Iterated)iterationChain.getPersistable(mi);
        						if (ObjectReference.newObjectReference(it).equals(predecessor)) {
        						    predecessor = it.getIterationInfo().getPredecessor();
        						}
        						else {
        						    posBranchCommonPoint = mi+1;
        						    isMerged = true;
        						    break;
        						}
        					    }
        					    // An unbroken run ending at the latest iteration can still block
        					    // if the branch holds more iterations than are being deleted. The
        					    // expected count is stored here and compared with the database
        					    // count below. A single latest iteration is neither marked merged
        					    // nor counted, so its branch does not block.
        					    if (posBranchCommonPoint == 0) {
        						Iterated first = (Iterated)iterationChain.getPersistable(0);
        						branch2InitNum.put(new Long(first.getBranchIdentifier()), new Integer(iterationChain.size()));
        					    }
        					    else
        						isMerged = true;
        					}
        					if (isMerged) {
                                                    ControlBranch cb = (ControlBranch)allControlBranches.get(key);
                                                    branchPoints.add(cb.getBranchPoint());
                                                    // Walk up the predecessor branches
                                                    ControlBranch top = cb;
                                                    while ((top = top.getPredecessor()) != null) {
                                                        ControlBranch predecessorCB = (ControlBranch)allControlBranches.get(top);
                                                        if (predecessorCB != null) {
                                                            branchPoints.add(predecessorCB.getBranchPoint());
                                                            allControlBranches.remove(predecessorCB);
                                                        }
                                                    }
        					}
                                    }
                                }

                            if (branch2InitNum.keySet() != null && branch2InitNum.keySet().size() > 0) {
                                QueryResult qrNums = numOfIterations(branch2InitNum.keySet());
                                // query the database
                                while (qrNums.hasMoreElements()) {
                                    Object[] rowData = (Object[])qrNums.nextElement();
                                    Long branchId    = new Long(((Number)rowData[0]).longValue());
                                    int numOfIteration = ((Number)rowData[1]).intValue();
                                    // A count that differs from the chain size means the branch
                                    // keeps iterations outside the deletion set. For example, a
                                    // branch with 3 iterations in the database and 2 being deleted
                                    // blocks the delete.
                                    if (((Integer)branch2InitNum.get(branchId)).intValue() != numOfIteration) {
                                        // an iteration is merged back
                                        ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(ControlBranch.class, branchId.longValue());

    					if(!allControlBranches.containsKey(key)) // no longer in the map, skip it
    								continue;

                                        ControlBranch cb = (ControlBranch)allControlBranches.get(key);
                                        branchPoints.add(cb.getBranchPoint());
                                        // Walk up the predecessor branches
                                        ControlBranch top = cb;
                                        while ((top = top.getPredecessor()) != null) {
                                            ControlBranch predecessorCB = (ControlBranch)allControlBranches.get(top);
                                            if (predecessorCB != null) {
                                                branchPoints.add(predecessorCB.getBranchPoint());
                                                allControlBranches.remove(predecessorCB);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

		// Every branch point collected above blocks the delete, and all of them are reported
		// together in one exception.
		if (branchPoints.size() > 0) {
		    throw new VCBranchPointException(branchPoints);
		}
	}

        /**
         *  Counts the iterations of each of the given branch identifiers, grouped
         *  by branch identifier.
         */
        private QueryResult numOfIterations(Set branchInitNums) throws WTException
        {
    		QuerySpec qs = new QuerySpec();
    		qs.appendClassList(Iterated.class, false);
    		qs.setAdvancedQueryEnabled(true);
    		// select iterationBranch, count(iterationBranch)
                ClassAttribute ca = new ClassAttribute(Iterated.class, "iterationInfo.branchId");
                // The query returns one row per branch id as (branchId, count). For example, ids
                // {7, 9} could give (7, 3) and (9, 1).
                String sql_function_name = "COUNT";

                qs.appendSelect(ca, new int[] {0}, false);
                qs.appendSelect(SQLFunction.newSQLFunction(sql_function_name, ca), new int[] {0}, false);
    		Iterator itr = branchInitNums.iterator();
    		long[] array = new long[branchInitNums.size()];
    		for (int i = 0; i < branchInitNums.size(); i++) {
    		    long branchId = ((Long)itr.next()).longValue();
    		    array[i]      = branchId;
    		}
                qs.appendOpenParen();
    		qs.appendWhere(
                    new SearchCondition(
                        new ClassAttribute(Iterated.class, "iterationInfo.branchId"),
                        "IN",
                        new ArrayExpression(array)), new int[] {0});
                qs.appendCloseParen();
                qs.appendGroupBy(ca, new int[] {0}, false);
    		return (PersistenceServerHelper.manager.query(qs));
        }

        private QueryResult getBranchedControlBranches(WTCollection iterationSet) throws WTException
	{
                // select * from control branch where branch point in iterationSet
                QuerySpec qs = new QuerySpec(ControlBranch.class);
    		// Only the id of each key is used, so branch points of any class match.
    		Iterator itr = iterationSet.queryKeyIterator();
    		long[] array = new long[iterationSet.size()];
    		for (int i = 0; i < iterationSet.size(); i++) {
    		    ObjectIdentifier key = (ObjectIdentifier)itr.next();
    		    array[i]             = key.getId();
    		}
                qs.appendOpenParen();
                qs.appendWhere(new SearchCondition(
                    new ClassAttribute(ControlBranch.class,"branchPoint.key.id"),
                    "IN",
                    new ArrayExpression(array)), new int[] {0});
                qs.appendCloseParen();
		return( PersistenceHelper.manager.find((StatementSpec) qs) );
	}

	/**
	 * Internal method only. Returns the iterations whose predecessor is in iteratedList,
	 * leaving out iteratedList itself and those of considerThese that share its class and masters.
	 */
	private QueryResult successorsOf(WTCollection iteratedList, WTHashSet considerThese) throws WTException
	{
		if(iteratedList==null || iteratedList.size()<1){
			return null;
		}

                // select * from iteratedclass where predecessor in (iteratedList)
                Class aClass = iteratedList.persistableIterator().next().getClass();
		QuerySpec qs = new QuerySpec(aClass);
    		try{
	    		qs.setDescendantQuery(false);
	    	}catch(WTPropertyVetoException wtpve){
	    		throw new WTException(wtpve);
	    	}

		Iterator itr = iteratedList.persistableIterator();
		WTSet refs = new WTHashSet(iteratedList.size());
		for(int ii=0; ii<iteratedList.size(); ii++){
			refs.add( ((Iterated)itr.next()).getMasterReference() );
		}

                qs.appendOpenParen();
		qs.appendWhere(
                    new SearchCondition(aClass,
                                        "iterationInfo.predecessor.key.id",
                                        iteratedList.toIdArray()),
                    new int[] {0});
                qs.appendCloseParen();

                qs.appendAnd();
		WTCollection exclude = new WTHashSet();
		exclude.addAll(iteratedList);
		if(considerThese!=null){
			itr = considerThese.persistableIterator();
			while(itr.hasNext()){
				Iterated per = (Iterated)itr.next();
				// Exact class equality matches the non-descendant query above.
				if(per.getClass()== aClass){
					if(refs.contains( per.getMasterReference() )){
					    exclude.add(per);
					}
				}
			}
		}

                qs.appendOpenParen();
                qs.appendWhere(
                    new SearchCondition(aClass,
                                        "thePersistInfo.theObjectIdentifier.id",
                                        exclude.toIdArray(), true),
                                        new int[] {0});
                qs.appendCloseParen();

		return( PersistenceServerHelper.manager.query(qs) );
	}

	/**
	 * Internal method only. Returns the iterations derived from an iteration in
	 * iteratedList, leaving out iteratedList itself and considerThese.
	 */
	private QueryResult derivedFromSuccessorsOf(WTCollection iteratedList, WTSet considerThese) throws WTException
	{
		if(iteratedList==null || iteratedList.size()<1){
			return null;
		}
                // A non-Iterated class has no derived-from link, so null is returned.
                Class aClass = (Class)iteratedList.classIterator().next();
                if( !Iterated.class.isAssignableFrom(aClass)){
                    return null;
                }
                // select * from iteratedclass where derivedfrom in (iteratedList)
		QuerySpec qs = new QuerySpec(aClass);
    		try{
	    		qs.setDescendantQuery(false);
	    	}catch(WTPropertyVetoException wtpve){
	    		throw new WTException(wtpve);
	    	}
		qs.appendWhere(
                    new SearchCondition(aClass,
                                        "iterationInfo.derivedFrom.key.id",
                                        iteratedList.toIdArray()),
                    new int[] {0});
                qs.appendAnd();
		WTCollection exclude = new WTHashSet();
		exclude.addAll(iteratedList);
		// This removes the chain itself and every iteration already handled by the caller.
		exclude.addAll(considerThese);
		qs.appendWhere(
                    new SearchCondition(aClass,
                                        "thePersistInfo.theObjectIdentifier.id",
                                        exclude.toIdArray(), true),
                        new int[] {0});

		return( PersistenceServerHelper.manager.query(qs) );
	}

	/**
	 * Internal method only. Takes the parameters map (of lists, and incomplete references)
	 * and an instance of QueryResults of all possible items and returns the best match for
	 * a predecessor to the given target.
	 */
	private Versioned getAPossiblePredecessor(Hashtable<String, Object> aParamMap) throws WTException
	{
		Versioned predecessor = null;

		/*********** Parse Internal Variables */
		Iterated original =      (Iterated)aParamMap.get("target");
		QueryResult allVersions =      (QueryResult)aParamMap.get("AllVersionsQR");
		VersionIdentifier originalVID =           (VersionIdentifier)aParamMap.get("targetVID");
		View originalView =                (View)aParamMap.get("targetView");
		OneOffVersionIdentifier originalOVID =    (OneOffVersionIdentifier)aParamMap.get("targetOneOffVID");

                Series oneOffSeries = null;
                if(originalOVID!= null){
                    oneOffSeries = originalOVID.getSeries();
                }

		// Without a target, its version identifier or the candidate list, there is nothing to
		// search and null is returned.
		if( allVersions==null || original==null || originalVID==null){
			return predecessor;
		}

		MultilevelSeries thisSeries = originalVID.getSeries();

		// With a view, the target's own view is tried first, then each parent view in turn.
		// Without a view, only candidates that also have no view can match.
		if(originalView!=null){
			/*********** Try to find a Versioned with same VersionSeries & targetView */
			predecessor = getPredInLowerVersions(allVersions, thisSeries, originalView, oneOffSeries);
			if(predecessor!=null){
				return predecessor;
			}
			/*********** Try to find a Versioned with same VersionSeries & viewPath(targetView) */
			int origVersionLevel = originalVID.getVersionLevel();
			View[] parentViews = getParentViews(aParamMap);
			int length = parentViews==null ? 0 : parentViews.length;
			for(int ii=0;  ii<length && predecessor==null;  ii++){
				/******** Get tempVersionSeries as a multilevelSeries of value equal to originalVID! */
				MultilevelSeries tempVersionSeries =    originalVID.getSeries();

				View parentView = parentViews[ii];
				/*****************************************************************
				 * Step the series and try to find 1st versioned with this
				 * series and this view, without a oneOffSeries...
				 *****************************************************************/
				for(int jj=0; jj<=(ii<=origVersionLevel?ii:origVersionLevel) && predecessor==null;
						predecessor = getPredInLowerVersions(allVersions, tempVersionSeries, parentView, null)){
					try{
						tempVersionSeries.toLeft();
					}catch(Exception e){}
					jj++;
					try{
						tempVersionSeries.increment();
					}catch(Exception e){}
				}
			}
		}else{
			predecessor = getPredInLowerVersions(allVersions, thisSeries, null, oneOffSeries);
		}
		return predecessor;
	}

	/**
	 * Internal method only. If a Versioned object is found in allVersions whose VersionIdentifier.Series
	 * and View.Name equal thisSeries and thisViewName then it is returned.  Otherwise null is returned.
	 */
	private Versioned getObjectBySeriesAndView(QueryResult allVersions, Series thisSeries, View thisView, Series thisOneOffSeries)
		throws WTException
	{
		String originalViewName = null;

		try{
			originalViewName = thisView == null ? null : thisView.getName();
			// The same QueryResult is scanned again on every series step, so it must be rewound
			// first.
			allVersions.reset();
			String originalOVIDSeriesValue = thisOneOffSeries==null ? null : thisOneOffSeries.getValue();
			while(allVersions.hasMoreElements()){
				Versioned thisVersioned = (Versioned)allVersions.nextElement();

				String viewName = null;
				String oneOffSeriesValue = null;

				// Working copies are never returned as predecessors.
				if( thisVersioned instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)thisVersioned)){
					continue;
				}
				if( thisVersioned instanceof ViewManageable){
					View versionView = ViewHelper.getView((ViewManageable)thisVersioned);
					if(versionView!=null){
						viewName = versionView.getName();
					}
				}
				Series oneOffSeries = null;
				if( thisVersioned instanceof OneOffVersioned ){
				    OneOffVersionIdentifier tempOVID = ((OneOffVersioned)thisVersioned).getOneOffVersionIdentifier();
				    if (tempOVID != null) {
					oneOffSeries = tempOVID.getSeries();
				    }
				    oneOffSeriesValue = oneOffSeries!=null ? oneOffSeries.getValue() : null;
				}

				// A candidate is skipped unless its series value, view name and one-off series all
				// match. Two null view names count as a match.
				if( !(VersionControlHelper.getVersionIdentifier(thisVersioned).getSeries().getValue().equals(thisSeries.getValue())) ||
				    !(originalViewName==null && viewName==null || originalViewName!=null && viewName!=null && originalViewName.equals(viewName)) ||
				    !(thisOneOffSeries==null && oneOffSeries==null || oneOffSeriesValue==null && originalOVIDSeriesValue==null || oneOffSeriesValue!=null &&
                                      originalOVIDSeriesValue != null && oneOffSeries.equals(thisOneOffSeries))
				   ){
					continue;
				}
				/*************************************
				 * we found the Versioned we are looking for so return it.
				 */
				return(thisVersioned);
			}
		}catch(WTException wte){
			return null;
		}
		return null;
	}

	/**
	 * Internal.  Will step the ThisSeries through it's lower values starting with
	 * the current until it finds a Versioned (or runs out of lower values) that was
	 * in the same branch and view as this Iterated.
	 */
	private Versioned getPredInLowerVersions(QueryResult allVersions, Series thisSeries, View thisView, Series oneOffSeries)
		throws WTException
	{
		Versioned predecessor = null;
		// One-off values below the current one are tried first, keeping the main series. Any
		// failure other than an invalid increment ends this phase and falls back to the main
		// series.
		if(oneOffSeries!=null && oneOffSeries.getValue()!=null){
			while(predecessor==null){
				try{
					oneOffSeries.decrement();
					predecessor = getObjectBySeriesAndView(allVersions, thisSeries, thisView, oneOffSeries);
					if(predecessor!=null){
						break;
					}
				}catch(SeriesIncrementInvalidException incrExcep){
					throw new WTException(incrExcep);
			    	}catch(Exception e){
					break;
			    	}
			}
		}
		while(predecessor==null){
			try{
				// The series is decremented before each lookup, so only values strictly lower than
				// the starting value are matched. The loop ends when decrement fails.
				thisSeries.decrement();
				predecessor = getObjectBySeriesAndView(allVersions, thisSeries, thisView, null);
			}catch(SeriesIncrementInvalidException incrExcep){
				throw new WTException(incrExcep);
		    	}catch(Exception e){
				break;
		    	}
		}
		return predecessor;
	}

	/**
	 * Internal method only.  Takes a branch identifier and returns the Iterated
	 * with the lowest iteration series in it.
	 */
	private Iterated getFirstIterationOf(long branchIdentifier)
		throws VersionControlException, WTException
	{
		Iterated first = null;
		QueryResult allIterations = iterationsOf(branchIdentifier);
		while( allIterations.hasMoreElements() ){
			Iterated thisOne = (Iterated)allIterations.nextElement();
			// A branch with no iterations yields null.
			if( first==null || thisOne.getIterationInfo().getIdentifier().getSeries().lessThan( first.getIterationInfo().getIdentifier().getSeries()) ) {
				first = thisOne;
			}
		}
		return first;
	}

	/**
	 * Internal method only. Determines if thisView is in testThese.  A null thisView
	 * matches only a null or empty testThese.
	 */
	private boolean isAChildView(View thisView, View[] testThese){
		// A non-null view is matched against the list by name, case-sensitively.
		if( thisView==null ){
			return (testThese==null || testThese.length==0) ? true : false;
		}
		boolean result = false;
		String viewName = thisView.getName();
		for(int ii=0; ii<testThese.length && result==false; ii++){
			result = viewName.equals(testThese[ii].getName());
		}
		return result;
	}

    /**
     * Returns true only when ms1 sorts below ms2; equal or greater gives false. The series with
     * more levels gets toLeft once per extra level, then the shared levels are compared through
     * getSubvalue, stepping both left each time. toLeft acts on the passed series themselves, so
     * callers see them moved afterwards.
     */
    private boolean lowerVersion(MultilevelSeries ms1, MultilevelSeries ms2) {
        if (ms1.equals(ms2)) {
            return false;
        }
        if (ms1.greaterThan(ms2)) {
            return false;
        }

        int ms1Level = ms1.getLevel();
        int ms2Level = ms2.getLevel();

        try {
            if (ms2Level > ms1Level) {
                for (int i = 0; i < (ms2Level - ms1Level); i++)
                    ms2.toLeft();
            } else if (ms1Level > ms2Level) {
                for (int i = 0; i < (ms1Level - ms2Level); i++)
                    ms1.toLeft();
            }
        } catch (Exception ex) {
        }

        // The smaller level count is the number of levels compared.
        int max = (ms1Level > ms2Level) ? ms2Level : ms1Level;

        try {
            Series ss1 = ms1.getSubvalue();
            Series ss2 = ms2.getSubvalue();

            for (int i = 0; i < max; i++) {
                if (ss1.greaterThan(ss2)) {
                    return false;
                }
                try {
                    ms1.toLeft();
                } catch (Exception e) {
                }
                try {
                    ms2.toLeft();
                } catch (Exception e) {
                }

                ss1 = ms1.getSubvalue();
                ss2 = ms2.getSubvalue();
            }
        } catch (Exception ex) {
            // A failure while reading or comparing subvalues counts as lower, the same result as
            // finishing the loop.
            return true;
        }

        return true;
    }

    /**
     * Caches the parents of "targetView" under "parentViews"; null when neither key is present.
     */
    private View[] getParentViews(Hashtable<String, Object> parms)
            throws VersionControlException, WTException {
        View[] parms_parentViews = (View[]) parms.get("parentViews");
        if (null == parms_parentViews) {
            View parms_view = (View) parms.get("targetView");
            if (null != parms_view) {
                parms_parentViews = ViewHelper.service.getAllParents(parms_view);
                if (null != parms_parentViews)
                    parms.put("parentViews", parms_parentViews);
            }
        }

        return parms_parentViews;

    }

    /**
     * Prefers the object matching the branch-point Ufid, and falls back to getAPossiblePredecessor
     * when there is no Ufid or no match.
     */
    private Iterated getBestMatchPredecessor(Hashtable<String, Object> parms)
            throws VersionControlException, WTException {
        Iterated theIterated = null;

        Ufid theUfid = (Ufid) parms.get("BPUfid");

        if (theUfid != null) {
            theIterated = (Iterated) FederatableServerHelper.service.findCorrespondingObject(theUfid);
            if (theIterated != null && parms.containsKey("BPUfid")) {
                // insertNodeVersion then stores this marker in the new control branch instead of
                // the Ufid string, and insertNodeGetSuccessors skips branches carrying it.
                parms.put("BPUfidFinal", "$$FINALIZED$$");
            }
        }


        if (theIterated == null) {
            theIterated = getAPossiblePredecessor(parms);
        }

        return theIterated;

    }

    /**
     * Copies the target's identifiers into parms. Null values are skipped, so their keys stay
     * absent. "targetIID" holds the series, not the identifier.
     */
    private void fillTargetDetails(Hashtable<String, Object> parms) throws WTException, VersionControlException {
        Versioned target = (Versioned) parms.get("target");

        VersionIdentifier targetVID = target.getVersionIdentifier();
        if (targetVID != null)
            parms.put("targetVID", targetVID);

        IterationIdentifier targetIID = target.getIterationIdentifier();
        if (targetIID != null)
            parms.put("targetIID", targetIID.getSeries());

        View aView = (target instanceof ViewManageable) ? ViewHelper.getView((ViewManageable) target) : null;
        if (aView != null)
            parms.put("targetView", aView);

        OneOffVersionIdentifier theOneOffVID = (target instanceof OneOffVersioned) ? ((OneOffVersioned) target).getOneOffVersionIdentifier() : null;
        if (theOneOffVID != null) {
            parms.put("targetOneOffVID", theOneOffVID);
            Series theOneOffSeries = theOneOffVID.getSeries();
            if (theOneOffSeries != null) {
                parms.put("targetOneOffSeries", theOneOffSeries);
            }
        }
    }

    /**
     * Rejects a null, already persistent or unnumbered object. A federatable object with an
     * existing Ufid must match targetUfid by string. Without FederatableInfo it gets one carrying
     * targetUfid. Existing info with no Ufid is left as is.
     */
    private void insertNodeVerifyTarget(Iterated newIt, Ufid targetUfid) throws WTException, VersionControlException {

        if (newIt == null)
            throw new VersionControlException("wt.vc.vcResource", "0", null);

        if (PersistenceHelper.isPersistent(newIt))
            throw new VersionControlException("wt.vc.vcResource", "22", null);

        if (newIt.getIterationIdentifier() == null ||
                newIt.getIterationIdentifier().getSeries() == null)
            throw new VersionControlException("wt.vc.vcResource", "20", null);

        if (newIt instanceof Versioned) {
            if (((Versioned) newIt).getVersionIdentifier() == null ||
                    ((Versioned) newIt).getVersionIdentifier().getSeries() == null)
                throw new VersionControlException("wt.vc.vcResource", "38", null);
        }

        if (newIt instanceof Federatable && targetUfid != null) {
            FederatableInfo finfo = ((Federatable) newIt).getFederatableInfo();
            Ufid ufid = null;
            if (finfo != null) {
                ufid = finfo.getUfid();
                if (ufid != null) {
                    if ((ufid.toString().equals(targetUfid.toString())) != true) {
                        throw new VersionControlException("wt.vc.vcResource", "39", null);
                    }
                }
            } else {
                try {
                    ((Federatable) newIt).setFederatableInfo(new FederatableInfo());
                    ((Federatable) newIt).getFederatableInfo().setUfid(targetUfid);

                } catch (WTPropertyVetoException wpve) {
                    throw new VersionControlException(wpve);
                }
            }
        }
    }

    /**
     * Three paths. An unpersisted master means the object is simply stored, with any branch-point
     * Ufid recorded. A persisted master with no versions means a new version. Otherwise a match by
     * version series, view and one-off series adds an iteration, and no match adds a version after
     * its best predecessor.
     */
    private Iterated insertNode(Iterated newIt, Hashtable<String, Object> parms) throws WTException, VersionControlException {

        Iterated targetIt = null;

        try {
            // Set before any return so the finally block always clears it. The mode does not nest:
            // clearing removes the key even if a caller had set it.
            setSkipVersionChecksMode(true);

            if (newIt == null)
                return null;

            Mastered theMaster = newIt.getMaster();

            if (!PersistenceHelper.isPersistent(theMaster)) {

                Ufid parentUfid = (Ufid) parms.get("BPUfid");
                if (parentUfid != null) {
                    ControlBranch cb = ControlBranch.newControlBranch(newIt);
                    cb.setBranchPointUfid(parentUfid.toString());
                    newIt.setControlBranch(cb);
                }

                targetIt = (Iterated) PersistenceHelper.manager.store(newIt);

                return targetIt;
            }

            QueryResult currentVersions = allVersionsOf(theMaster);
            if ((currentVersions == null) || (currentVersions.size() == 0)) {
                // no Versions of this object. Simply fall back on node behavior
                return insertNodeVersion(newIt, parms);
            } else {
                fillTargetDetails(parms);
                // insertNodeGetSuccessors reuses this result rather than querying the versions
                // again.
                parms.put("AllVersionsQR", currentVersions);

                // fillTargetDetails must have stored "targetVID", or this cast and getSeries fail.
                targetIt = getObjectBySeriesAndView(currentVersions,
                        ((VersionIdentifier) parms.get("targetVID")).getSeries(),
                        (View) (parms.get("targetView")),
                        (Series) (parms.get("targetOneOffSeries")));

                if (targetIt == null) {
                    // this is a new version, or a new view
                    Versioned pred = (Versioned) getBestMatchPredecessor(parms);
                    if (null != pred)
                        parms.put("Predecessor", pred);

                    return insertNodeVersion(newIt, parms);
                } else {
                    ControlBranch targetCB = VersionControlServerHelper.getControlBranch(targetIt);

                    /* we need to update the control branch data, for the BPUfid value */
                    copyBranchInfo(targetIt, newIt);


                    // in the branch case we need overwrite the target CB BPUfid with the input one.
                    String bpUfid = targetCB.getBranchPointUfid();
                    Ufid pUfid = (Ufid) parms.get("BPUfid");

                    // The stored branch-point Ufid is replaced when one is given and the stored
                    // one is missing or differs.
                    if (pUfid != null &&
                            ((bpUfid != null && (bpUfid.equals((pUfid.toString())) != true)) || bpUfid == null)) {
                        // need to overwrite the branch UFID pointer
                        targetCB.setBranchPointUfid(pUfid.toString());
                    }

                    // The new iteration, successor relinking and merges commit or roll back
                    // together.
                    Transaction trx = new Transaction();

                    try {
                        trx.start();

                        targetIt = insertIteration(newIt);

                        insertNodeGetSuccessors(parms);
                        insertNodeUpdateSuccessors(targetIt, parms);
                        insertNodeCreateMerges(targetIt, parms);

                        trx.commit();
                        // A null transaction tells the finally block the commit succeeded, so no
                        // rollback follows.
                        trx = null;
                    } finally {
                        if (trx != null)
                            trx.rollback();
                    }

                }
            }
        } catch (WTPropertyVetoException wpve) {
            throw new VersionControlException(wpve);
        } finally {
            setSkipVersionChecksMode(false);
        }

        return targetIt;
    }

    /**
     * True while any value sits under the key in the current method context.
     */
    protected static boolean isSkipVersionChecksMode() {
        MethodContext ctx = MethodContext.getContext();
        return (ctx.get(SVCS_SKIP_VERSION_CHECKS) != null);
    }

    static void setSkipVersionChecksMode(boolean mode) {
        if (mode) {
            MethodContext.getContext().put(SVCS_SKIP_VERSION_CHECKS, new Object());
        } else {
            MethodContext.getContext().remove(SVCS_SKIP_VERSION_CHECKS);
        }
    }

    private QueryResult getControlBranchesOf(Versioned topmostVersion) throws WTException, VersionControlException {
        QuerySpec queryspec = new QuerySpec(ControlBranch.class);
        queryspec.appendWhere(VersionControlHelper
                        .getSearchCondition(ControlBranch.class, topmostVersion.getMaster()),
                ARRAY_OF_ZERO);
        return PersistenceServerHelper.manager.query(queryspec);
    }

    private void insertNodeGetSuccessors(Hashtable<String, Object> parms)
            throws WTException, VersionControlException {
        // In an ixb restore context "SuccessorCBs" is never set, so insertNodeUpdateSuccessors
        // returns early.
        if (MethodContext.getContext() != null && MethodContext.getContext().get("ixb_restore_context_key") != null)
            return;

        Versioned target = (Versioned) parms.get("target");
        Ufid targetUfid = (Ufid) parms.get("targetUfid");
        String targetUfidStr = null;

        // Branches of the target itself are never successors.
        long targetVersionBranchID = VersionControlHelper.getBranchIdentifier(target);
        if (targetUfid != null)
            targetUfidStr = targetUfid.toString();

        QueryResult currentVersions = (QueryResult) parms.get("AllVersionsQR");
        QueryResult cbs = getControlBranchesOf(target);

        // Keys are control branches; values are the first iteration on each.
        Hashtable successorCBs = new Hashtable<ControlBranch, Iterated>();

        ObjectReference nullOR = ObjectReference.newObjectReference();
        while (cbs != null && cbs.hasMoreElements()) {
            ControlBranch cb = (ControlBranch) cbs.nextElement();

            long cbBID = cb.getBranchIdentifier();

            if (cbBID == targetVersionBranchID)
                continue;

            String cbUfid = cb.getBranchPointUfid();

            // Branches marked finalized are already linked and never become successors again.
            if ("$$FINALIZED$$".equals(cbUfid))
                continue;

            // A branch pointed at the target's Ufid is taken as a successor with no ordering
            // check.
            if (targetUfidStr != null && cbUfid != null
                    && cbUfid.equals(targetUfidStr)) {
                // we've been branch pointed here..
                successorCBs.put(cb, getFirstIterationOf(cbBID));
                continue;
            }

            // Otherwise a branch is a successor when one of its versions comes after the target
            // and its branch point comes before it, so the target sits between them. A missing
            // branch point counts as before everything.
            if (currentVersions != null) {
                // The same result is walked once per control branch, so it must be rewound each
                // time.
                currentVersions.reset();

                while (currentVersions.hasMoreElements()) {
                    Versioned v = (Versioned) currentVersions.nextElement();

                    // get the CB of every one of them, and then if the BID is the same, check the BP
                    long versionBranchID = VersionControlHelper.getBranchIdentifier(v);

                    if (versionBranchID == cbBID) {
                        ObjectReference bpRef = cb.getBranchPoint();
                        Versioned t = bpRef.equals(nullOR) ? (Versioned) null :
                                (Versioned) bpRef.getObject();

                        if (isPredecessor(target, v) && isPredecessor(t, target)) {
                            successorCBs.put(cb, getFirstIterationOf(cbBID));
                        }
                    }
                }
            }
        }

        parms.put("SuccessorCBs", successorCBs);
    }

    /**
     * Same name, or v1 among v2's parents; a null view gives false.
     */
    private boolean lowerOrEqualView(View v1, View v2) throws WTException {

        if (v1 == null || v2 == null)
            return false;

        if (v1.getName().equals(v2.getName()))
            return true;

        return isAChildView(v1, ViewHelper.service.getAllParents(v2));

    }

    /**
     * True when x comes before y. In the same branch the iteration series decides. Across branches
     * without a one-off on x, x's view must be equal to or a parent of y's, or both absent. Then
     * either the versions match and y is a one-off or x's iteration is lower, or x's version is
     * lower. With a one-off on x, y needs a one-off of the same version, a lower one-off or an
     * equal one with a lower iteration, and a view of the same name or neither view.
     */
    private boolean isPredecessor(Versioned x, Versioned y)
            throws WTException, VersionControlException {

        boolean xIsPredecessorOfY = false;

        // A null x with a non-null y means a branch without a branch point, which precedes
        // everything.
        if (y != null && x == null)
            return true; // obvious case

        Series xIIDSeries = x.getIterationIdentifier().getSeries();
        Series yIIDSeries = y.getIterationIdentifier().getSeries();
        if (VersionControlHelper.inSameBranch(x, y)) {
            if (xIIDSeries.lessThan(yIIDSeries))
                return true;
            return false;
        } else {
            MultilevelSeries x_VesionNumber = x.getVersionIdentifier().getSeries();
            MultilevelSeries y_VesionNumber = y.getVersionIdentifier().getSeries();
            Series x_VesionA = null;
            Series y_VesionA = null;
            if (x instanceof OneOffVersioned) {
                OneOffVersionIdentifier aOneA =
                        ((OneOffVersioned) x).getOneOffVersionIdentifier();
                x_VesionA = (aOneA != null) ? aOneA.getSeries() : null;
            }
            if (y instanceof OneOffVersioned) {
                OneOffVersionIdentifier bOneA =
                        ((OneOffVersioned) y).getOneOffVersionIdentifier();
                y_VesionA = (bOneA != null) ? bOneA.getSeries() : null;
            }

            String x_VerStr = (x_VesionA != null) ? x_VesionA.getValue() : null;
            String y_VerStr = (y_VesionA != null) ? y_VesionA.getValue() : null;

            View xView = (x instanceof ViewManageable) ? ViewHelper.getView((ViewManageable) x) : null;
            View yView = (y instanceof ViewManageable) ? ViewHelper.getView((ViewManageable) y) : null;

            if (x_VerStr == null) {
                if (((xView == null && yView == null) || lowerOrEqualView(xView, yView)) &&
                        ((x_VesionNumber.equals(y_VesionNumber) &&
                                (y_VerStr != null || xIIDSeries.lessThan(yIIDSeries))) ||
                                lowerVersion(x_VesionNumber, y_VesionNumber))) {
                    xIsPredecessorOfY = true;
                }
            } else {
                if (y_VerStr != null && x_VesionNumber.equals(y_VesionNumber) &&
                        (((x_VesionA.equals(y_VesionA)) && xIIDSeries.lessThan(yIIDSeries)) ||
                                x_VesionA.lessThan(y_VesionA)) &&
                        ((xView == null && yView == null) ||
                                (xView != null && yView != null && xView.getName().equals(yView.getName())))) {
                    xIsPredecessorOfY = true;
                }

            }

            return xIsPredecessorOfY;
        }
    }

    /**
     * Builds a control branch after "Predecessor", or none, then saves with events, successor
     * updates and merges in one transaction.
     */
    private Iterated insertNodeVersion(Iterated newIt, Hashtable<String, Object> parms)
            throws WTException, VersionControlException, WTPropertyVetoException {
        Versioned targetIt = null;

        ControlBranch cb = ControlBranch.newControlBranch(newIt);
        ObjectReference nullOR = ObjectReference.newObjectReference();
        ObjectReference predCB_OR = null;
        ObjectReference predIt_OR = null;

        if (parms.containsKey("Predecessor")) {
            Iterated predecessor = (Iterated) parms.get("Predecessor");

            if (predecessor != null) {
                ControlBranch predecessorCB = VersionControlServerHelper.getControlBranch(predecessor);
                predCB_OR = ObjectReference.newObjectReference(predecessor);

                predIt_OR = ObjectReference.newObjectReference(predecessorCB);
            }
        }

        // predCB_OR refers to the predecessor iteration and predIt_OR to its control branch
        cb.setPredecessorReference(predIt_OR);
        cb.setBranchPoint(predCB_OR);

        // An empty reference is used instead of null; branch points are compared against an empty
        // reference elsewhere.
        newIt.getIterationInfo().setPredecessor(predCB_OR == null ? nullOR : predCB_OR);
        VersionControlHelper.setDerivedFrom(newIt, predCB_OR == null ? nullOR : predCB_OR);

        //Setting branch ufid
        if (parms.containsKey("BPUfid")) {
            Ufid baseUfid = (Ufid) parms.get("BPUfid");
            String baseFinalizedUfid = (String) parms.get("BPUfidFinal");

            if (baseUfid != null) {
                // The finalized marker wins when getBestMatchPredecessor resolved the Ufid.
                if (baseFinalizedUfid == null) {
                    cb.setBranchPointUfid(baseUfid.toString());
                } else {
                    cb.setBranchPointUfid(baseFinalizedUfid);
                }
            }
        }

        newIt.setControlBranch(cb);

        // This fills "SuccessorCBs", which insertNodeUpdateSuccessors reads inside the
        // transaction.
        insertNodeGetSuccessors(parms);

        Transaction trx = new Transaction();

        try {
            trx.start();

            dispatchVetoableEvent("PRE_INSERT_ITERATION", newIt);

            targetIt = (Versioned) PersistenceHelper.manager.save(newIt);

            if (parms.containsKey("SuccessorCBs"))
                insertNodeUpdateSuccessors(targetIt, parms);
            insertNodeCreateMerges(targetIt, parms);

            dispatchVetoableEvent("POST_INSERT_ITERATION", targetIt);

            trx.commit();
            trx = null;
        } finally {
            if (trx != null)
                trx.rollback();
        }

        return targetIt;
    }

    /**
     * A Ufid with no matching object, or a null theIt, does nothing. Both must share a master and
     * lie on different branches. inField chooses direction: true links from the merged object to
     * theIt.
     */
    private void createMerge(Versioned theIt, Ufid ufid, boolean inField)
            throws WTException, VersionControlException {

        Versioned mergedIt =
                (Versioned) FederatableServerHelper.service.findCorrespondingObject(ufid);
        Versioned currIt = theIt;


        if (currIt == null || mergedIt == null)
            return;

        ObjectReference theMRef = currIt.getMasterReference();

        if (theMRef == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        } else if (!theMRef.equals(mergedIt.getMasterReference()))
            throw new VersionControlException("wt.vc.vcResource", "32", new Object[]{theMRef, mergedIt.getMaster()});
        else if (VersionControlHelper.inSameBranch(currIt, mergedIt))
            throw new VersionControlException("wt.vc.vcResource", "33", new Object[]{currIt, mergedIt});

        Versioned aIt = null;
        Versioned bIt = null;

        if (inField) {
            aIt = currIt;
            bIt = mergedIt;
        } else {
            aIt = mergedIt;
            bIt = currIt;
        }

        try {
            // The events fire before and after the link is stored, both naming aIt as the result.
            dispatchSingleObjectMergeEvent(aIt, bIt, aIt, true);

            MergeInfoLink mil = MergeInfoLink.newMergeInfoLink(bIt, aIt);
            mil = (MergeInfoLink) PersistenceHelper.manager.store(mil);

            dispatchSingleObjectMergeEvent(aIt, bIt, aIt, false);
        } catch (WTPropertyVetoException wpve) {
            throw new VersionControlException(wpve);
        }
    }

    private void insertNodeCreateMerges(Iterated theIt, Hashtable parms)
            throws WTException, VersionControlException {

        // Only federatable objects get merge links.
        if (!(theIt instanceof Federatable))
            return;

        // "inMerges" holds Ufids; null means no merges.
        Ufid[] inEntry = (Ufid[]) parms.get("inMerges");

        /* if a merge entry is specified create one. */
        if (inEntry != null) {
            for (int i = 0; i < inEntry.length; i++) {
                createMerge((Versioned) theIt, inEntry[i], true);
            }
        }

        inEntry = (Ufid[]) parms.get("inMerges");
        if (inEntry != null) {
            for (int i = 0; i < inEntry.length; i++) {
                createMerge((Versioned) theIt, inEntry[i], false);
            }
        }
    }

    /**
     * Re-points each successor branch and its first iteration at theIt. A branch-point Ufid equal
     * to the target Ufid is marked finalized so it is not matched again.
     */
    private void insertNodeUpdateSuccessors(Iterated theIt, Hashtable parms)
            throws WTException, VersionControlException, WTPropertyVetoException {

        if (!parms.containsKey("SuccessorCBs"))
            return;

        Hashtable successorCBs = (Hashtable) parms.get("SuccessorCBs");

        if (successorCBs.size() == 0)
            return;

        Enumeration succBIDs = successorCBs.keys();

        ObjectReference newEntryOR = ObjectReference.newObjectReference(theIt);

        Ufid targetUfid = (Ufid) (parms.get("targetUfid"));
        String targetUfidStr = (targetUfid != null) ? targetUfid.toString() : null;

        ControlBranch theItCB = VersionControlServerHelper.getControlBranch(theIt);

        while (succBIDs.hasMoreElements()) {
            ControlBranch succCB = (ControlBranch) succBIDs.nextElement();
            Iterated succ = (Iterated) successorCBs.get(succCB);

            if (succCB == null || succ == null)
                continue;


            String entryUfid = succCB.getBranchPointUfid();
            if (entryUfid != null && targetUfidStr != null) {
                if (entryUfid.equals(targetUfidStr))
                    succCB.setBranchPointUfid("$$FINALIZED$$");
            }

            /* we need to update the control branch and the successor */
            succCB.setPredecessor(theItCB);
            succCB.setBranchPoint(newEntryOR);
            PersistenceServerHelper.manager.update(succCB, false);

            succ.getIterationInfo().setPredecessor(newEntryOR);

            VersionControlHelper.setDerivedFrom(succ, newEntryOR);

            PersistenceServerHelper.manager.update(succ, false);
        }
    }

    /**
     * Only non-versionable objects are allowed. An existing branch with iterations gets a new
     * iteration; otherwise the object is stored.
     */
    private Iterated insertNodeIteration(Iterated newIt)
            throws VersionControlException, WTException {


        if (newIt == null || newIt instanceof Versionable)
            throw new VersionControlException("How come a Versioned object came here?");

        Transaction trx = new Transaction();


        try {
            trx.start();

            if (VersionControlHelper.isBranchIdInitialized(newIt) == true) {
                if (iterationsOf(newIt).size() > 0)
                    insertIteration(newIt);
                else
                    PersistenceHelper.manager.store(newIt);
            } else
                PersistenceHelper.manager.store(newIt);

            trx.commit();
            trx = null;
        } finally {
            if (trx != null)
                trx.rollback();
        }

        // The argument is returned, not the stored result.
        return newIt;
    }

    /**
     * Non-versioned objects and an empty branch point both give null.
     */
    private Iterated getBranchPointOf(Iterated theIt)
            throws VersionControlException, WTException {
        if (theIt instanceof Versioned) {
            ControlBranch cb = VersionControlServerHelper.getControlBranch(theIt);
            ObjectReference branchPoint = cb.getBranchPoint();
            if (!branchPoint.equals(ObjectReference.newObjectReference()))
                return (Iterated) branchPoint.getObject();
            else return null;
        } else return null;
    }

    /**
     * Returns the ufids of the iterations linked to the given one by merge
     * info links, or null if there are none.
     */
    private Ufid[] getMergeUfidsOf(Iterated iteration, boolean findSources) throws WTException {
        // Returns null, not an empty array, when there are no links. It also returns null for a
        // null iteration or one that is not both Versioned and Federatable.
        Ufid[] ufids = null;
        if (iteration != null && iteration instanceof Versioned && iteration instanceof Federatable) {
            Class linkClass = MergeInfoLink.class;
            QuerySpec spec = new QuerySpec(linkClass);
            // With findSources the given iteration is matched on role B and the source iterations
            // are returned. Otherwise it is matched on role A and the merged iterations are
            // returned.
            String roleAttr = findSources ? "roleBObjectRef.key.id" : "roleAObjectRef.key.id";
            spec.appendWhere(new SearchCondition(linkClass, roleAttr, "=", PersistenceHelper.getObjectIdentifier(iteration).getId()),
                    ARRAY_OF_ZERO);
            QueryResult result = PersistenceServerHelper.manager.query(spec);
            if (result != null && result.size() > 0) {
                Vector ufidList = new Vector();
                while (result.hasMoreElements()) {
                    MergeInfoLink link = (MergeInfoLink)result.nextElement();
                    ufidList.add(getUfidOf(findSources ? link.getSourceIteration() : link.getMergedIteration()));
                }
                if (ufidList.size() > 0) {
                    ufids = new Ufid[ufidList.size()];
                    ufidList.copyInto(ufids);
                }
            }
        }
        return ufids;
    }

    /**
     * Returns distinct master ids; the HashSet drops duplicates and keeps no order. With
     * fromMastered every element must be Mastered, otherwise Iterated, or the cast fails. Empty
     * input gives an empty array.
     */
    private long[] getMasterIds(WTCollection wtcol, boolean fromMastered) throws WTException {
        Iterator iter = wtcol.persistableIterator();
        HashSet set = new HashSet();
        while (iter.hasNext()) {
            if (fromMastered) {
                set.add(new Long(PersistenceHelper.getObjectIdentifier((Mastered)iter.next()).getId()));
            } else {
                set.add(new Long(PersistenceHelper.getObjectIdentifier(((Iterated)iter.next()).getMaster()).getId()));
            }
        }
        Long[] tmp = (Long[])set.toArray(new Long[set.size()]);
        long[] masterIds = new long[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            masterIds[i] = tmp[i].longValue();
        }
        return masterIds;
    }

    /**
     * Returns distinct branch ids of Iterated elements, in no particular order.
     */
    private long[] getBranchIds(WTCollection wtcol) throws WTException {
        Iterator iter = wtcol.persistableIterator();
        HashSet set = new HashSet();
        while (iter.hasNext()) {
                set.add(new Long(((Iterated)iter.next()).getBranchIdentifier()));
        }
        Long[] tmp = (Long[])set.toArray(new Long[set.size()]);
        long[] branchIds = new long[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            branchIds[i] = tmp[i].longValue();
        }
        return branchIds;
    }

    /**
     * Returns one id per element in iterator order. The array is sized from size(), so the
     * iterator must yield exactly that many persistables.
     */
    private long[] getObjectIds(WTCollection wtcol) throws WTException {
        Iterator iter = wtcol.persistableIterator();
        long[] objectIds = new long[wtcol.size()];
        int i = 0;
        while (iter.hasNext()) {
            objectIds[i] = PersistenceHelper.getObjectIdentifier((Persistable)iter.next()).getId();
            i++;
        }
        return objectIds;
    }
    
    protected void addDirective(WTCollection objsToDelete) throws WTException
    {
        // Registers, against the before-completion manifest, one ad hoc foreign key existence
        // directive per class present in objsToDelete. It covers rows of that class whose
        // iterationInfo.predecessor id points at an object in objsToDelete.
        Manifest manifest = PersistenceServerHelper.getGlobalTransactionManifest(Transaction.BEFORE_COMPLETION_MANIFEST_KEY);
        Iterator members = objsToDelete.classIterator();
        while (members.hasNext()) {
            Class currentClass = (Class)members.next();
            ManifestServerHelper.addQueryAdhocForeignKeyExistenceDirective(
                currentClass,
                "iterationInfo.predecessor.key.id",
                currentClass,
                "thePersistInfo.theObjectIdentifier.id",
                objsToDelete,
                manifest,
                "REFERENTIAL_INTEGRITY_DIRECTIVE_KEY"
            );
        }

        // Contribute iterations being deleted to summary event.
        DeleteSummaryEvent.getSummaryEvent().contribute(objsToDelete);
    }
    
    /**
     * The list lives in the transaction's global map, so entries accumulate over every call in the
     * transaction. It is created on first use.
     */
    private void putInTXMapForDelete(WTCollection c) throws WTException
    {
        Map map = Transaction.getGlobalMap();

        /*
         * Add the set of iterations deleted to the map.
         */
        WTArrayList list = (WTArrayList)map.get("VC_ALL_DELETED_ITERATIONS");
        if(list == null) {
            list = new WTArrayList();
            map.put("VC_ALL_DELETED_ITERATIONS", list);
        }
        
        list.addAll(c);
    }

    private boolean existsInTXMapForDelete(ObjectReference ref) throws WTException
    {
        boolean result = false;

        WTArrayList list = (WTArrayList)(Transaction.getGlobalMap().get("VC_ALL_DELETED_ITERATIONS"));
        if (list == null) return result;

        // Matching is by QueryKey, so a different reference object to the same persistent object
        // still counts. Returns false when nothing was recorded in this transaction.
        QueryKey refKey = ref.getKey();
        
        for (Iterator itr = list.referenceIterator(); itr.hasNext();) {
            ObjectReference cur = (ObjectReference)itr.next();
            if (cur != null && cur.getKey().equals(refKey)) {
                result = true;
                break;
            }
        }
            
        return result;
    }



    /**
     * This method checks to make sure that if the iteration being rolled
     * up is the first iteration of a branch and there is more than 1 
     * iteration from branch, all iterations from branch should be rolled up
     * back to the first iteration of branch
     * Similarly, if the iteration being rolled back is the last latest iteration
     * and there is more than one iteration from the branch, then iterations back
     * up to the first iteration of branch, which is to be rolled back.
     * 
     * @param iterations
     * @param rollupMap
     * @param rollbackMap
     */
    private void throwPreRollupRollbackEvents( WTArrayList[][] iterations, HashMap<Long, Vector<Iterated>> rollupMap,
            HashMap<Long, Vector<Iterated>> rollbackMap )
        throws WTException, WTPropertyVetoException
    {                    
        // Maps the predecessor of a branch's last iteration to the iterations that get a
        // PRE_ROLLBACK event. That predecessor is null when the last iteration has none, which a
        // HashMap accepts as a key. rollupMap and rollbackMap are filled for the caller, keyed by
        // branch id, so a later list on the same branch replaces an earlier one.
        HashMap preRollbackMap = new HashMap();
        //For all branches throw pre rollup/rollback event.
        for ( int i = 0; i < iterations.length; i++ )
        {
            for ( int j = 0; j < iterations[i].length; j++ )
            {
                //if last iteration on branch is the latest then we need to throw pre-rollback event.
                {
                    // Each list is one branch: its first element is checked as the branch's first
                    // iteration and its last as the latest. An empty list fails on the lookup at
                    // index -1.
                    WTArrayList iterList = iterations[i][j];
                    Iterated iter = (Iterated)iterList.getPersistable( iterList.size() - 1 );
                    Iterated predeccessor = iter.getIterationInfo().getPredecessor() == null ? null : (Iterated)iter.getIterationInfo().getPredecessor().getObject();
                    Iterated firstIteration = (Iterated)iterList.getPersistable(0);
                    boolean isIterLatest = VersionControlHelper.isLatestIteration(iter);
                    boolean isFirstIteration = isFirstIteration(firstIteration);
                    if ( isIterLatest )
                    {
                        int endOfVector = iterList.size();
                        if ( iterList.size() > 1 )
                        {
                            //stop at the first iteration back from the end that is not the predecessor of the last one.
                            ObjectReference predeccessorRef = iter.getIterationInfo().getPredecessor();
                            // predeccessorRef stays fixed to the last iteration's predecessor and
                            // is not moved back with k. Take [a,b,c] where c's predecessor is b.
                            // At k=1 b matches, and at k=0 a does not, so endOfVector is 0.
                            // rollbackMap then gets all three, but no pre-rollback is recorded.
                            for ( int k = iterList.size() - 2; k >= 0; k-- )
                            {
                                ObjectReference iterRef = ObjectReference.newObjectReference( (Iterated)iterList.getPersistable( k ) );
                                if ( !iterRef.equals( predeccessorRef ) )
                                {
                                    endOfVector = k;
                                    break;
                                }
                            }
                        }
                        // A pre-rollback is recorded only here, and not when the list starts at
                        // the branch's first iteration. endOfVector stays at the list size only
                        // for a single iteration or for a pair whose first element is the last
                        // one's predecessor.
                        if (endOfVector == iterList.size())
                        {
                            //unless the first iteration of the branch is included,
                            //throw pre-rollback for the whole list
                            if( !isFirstIteration )
                            {
                                rollbackMap.put( Long.valueOf( iter.getBranchIdentifier() ), wtArrayListToVector( iterList, 0, iterList.size() ) );
                                preRollbackMap.put( predeccessor, wtArrayListToVector( iterList, 0, iterList.size() ) );
                            }
                        }
                        else                            
                            rollbackMap.put( Long.valueOf( iter.getBranchIdentifier() ), wtArrayListToVector( iterList, endOfVector, iterList.size() ) );
                        
                    }                    
                    //if first iteration on branch is the first iteration of branch adjust vector accordingly.
                    if( isFirstIteration  )
                    {
                        int endOfVector = iterList.size();
                        if ( iterList.size() > 1 )
                        {
                            ObjectReference predecessorRef = iter.getIterationInfo().getPredecessor();
                            
                            // Unlike the loop above, predecessorRef walks back with k, so each
                            // element is compared to the predecessor of the one after it. The loop
                            // does not break, so the lowest break wins. Take [a,b,d] where b's
                            // predecessor is a and d's is c. At k=1 there is a break (endOfVector
                            // 2), at k=0 a match, so the rollup covers [a,b].
                            for ( int k = iterList.size() - 2; k >= 0; k-- )
                            {
                                Iterated curIter = (Iterated)iterList.getPersistable( k );
                                ObjectReference iterRef = ObjectReference.newObjectReference( curIter );
                                if ( !iterRef.equals( predecessorRef ) )
                                {
                                    endOfVector = k + 1;
                                }
                                predecessorRef = curIter.getIterationInfo().getPredecessor();
                            }
                        }
                        // An unbroken chain covers the whole list, but gets no rollup entry when
                        // its last iteration is the latest.
                        if ( endOfVector == iterList.size() )
                        {
                            //unless the latest iteration is included, throw pre-rollup for the whole list
                            if( !isIterLatest )
                                rollupMap.put( Long.valueOf( iter.getBranchIdentifier() ), wtArrayListToVector( iterList, 0, iterList.size() ) );                            
                        }
                        else
                            rollupMap.put( Long.valueOf( iter.getBranchIdentifier() ), wtArrayListToVector( iterList, 0, endOfVector ) );                            
                    }
                }
            }
        }
        // throw pre rollup and pre rollback events.
        for ( Iterator rollupIterator = rollupMap.values().iterator(); rollupIterator.hasNext(); )
        {
            Vector iters = (Vector)rollupIterator.next();
            dispatchVetoableEvent( "PRE_ROLLUP", iters );
        }
        // PRE_ROLLBACK goes out only for preRollbackMap, with the predecessor as an extra
        // argument. rollbackMap entries made in the else branch above get no pre event here.
        for ( Object obj : preRollbackMap.keySet() )
        {
            dispatchVetoableEvent( "PRE_ROLLBACK",
                                   (Vector)preRollbackMap.get( obj ), obj );
        }        
    }

    
    /**
     * Throws the post rollup and post rollback events for each branch.
     * @param rollupMap
     * @param rollbackMap
     * @param rollupIterations
     * @param rollbackIterations
     * @throws WTPropertyVetoException 
     * @throws WTException 
     */
    private void throwPostRollupRollbackEvents( HashMap<Long, Vector<Iterated>> rollupMap, HashMap<Long, Vector<Iterated>> rollbackMap,
            HashMap<Long, Iterated> rollupIterations, HashMap<Long, Iterated> rollbackIterations )
    throws WTException, WTPropertyVetoException
    {        
        //For all branches throw post rollup/rollback event.
        for ( Iterator branchIds = rollupMap.keySet().iterator(); branchIds.hasNext();   )
        {
            Long curBranchId = (Long)branchIds.next();
            // One event per branch with a rollup entry, carrying whatever rollupIterations holds
            // for that branch id.
            dispatchVetoableEvent( "POST_ROLLUP", rollupIterations.get( curBranchId ) );
        }
        for ( Iterator branchIds = rollbackMap.keySet().iterator(); branchIds.hasNext();   )
        {
            Long curBranchId = (Long)branchIds.next();
            dispatchVetoableEvent( "POST_ROLLBACK", rollbackIterations.get( curBranchId ) );
        }
    }

    /**
     * Copies the half-open range [startNdx, endNdx); equal indices give an empty vector. Capacity
     * is the full list size whatever the range.
     */
    private Vector<Iterated> wtArrayListToVector(WTArrayList iterList, int startNdx, int endNdx)
    throws WTException
    {
        Vector<Iterated> iterations = new Vector<Iterated>( iterList.size() );
        for( int m = startNdx; m < endNdx; m++ )
        {
            Iterated current = (Iterated)iterList.getPersistable( m );
            iterations.add( current );
        }        
        return iterations;
    }
    
    /**
     * Records the iterations being checked in with the transaction's tracker.
     * 
     * @param iterations the iterations being checked in
     */
    private void preCheckin(WTValuedMap iterations) throws WTException {
        // One tracker per transaction, created on first use. preChangeFolder, postChangeFolder and
        // postChangeDomain look it up under the same key.
        HistoricalIterationsTracker tracker = (HistoricalIterationsTracker)
            Transaction.getCurrentTransaction().getLocalMap().get(
                HISTORICAL_ITERATIONS_KEY);

        if (tracker == null) {
            tracker = new HistoricalIterationsTracker();
            Transaction.getCurrentTransaction().getLocalMap().put(
                HISTORICAL_ITERATIONS_KEY, tracker);
        }
        
        tracker.addIterationsInCheckin(iterations.wtValues());
    }


    private void preChangeFolder(WTValuedMap oldMappings, WTValuedMap newMappings)
        throws WTException
    {
        HistoricalIterationsTracker tracker =
        (HistoricalIterationsTracker)Transaction.getInContext(HISTORICAL_ITERATIONS_KEY, false, false);
        
        // A missing tracker means no filtering, so every Iterated key is considered. The tracker
        // is created only once an iteration actually changes domain.
        for (Iterator itr = oldMappings.entrySet().iterator(); itr.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)itr.next();
            FolderEntry key = (FolderEntry)entry.getKeyAsPersistable();
            
            if (key instanceof Iterated &&
                (tracker == null ||
                 tracker.isUpdateByChangeFolderNeeded((Iterated)key))) {
                DomainAdministered oldAdminDomain = (DomainAdministered)entry.getValueAsPersistable();
                DomainAdministered newAdminDomain = (DomainAdministered)newMappings.getPersistable(key);
                
                // Nothing to track when the move stays within the
                // same domain
                if (!DomainAdministeredHelper.sameAdministrativeDomain(oldAdminDomain, newAdminDomain)) {
                    if (tracker == null) {
                        tracker = new HistoricalIterationsTracker();
                        Transaction.getCurrentTransaction().getLocalMap().put(
                            HISTORICAL_ITERATIONS_KEY, tracker);
                    }
                    
                    tracker.addIterationInChangeFolder((Iterated)key);
                }
            }
        }         
    }

    
    /**
     * Updates historical iteration domain, cabinet, and owner as
     * necessary during a change folder which affects the folder,
     * cabinet, or owner of the moved entry.
     * 
     * @param oldFolders the old folders that each item was controlled in
     * @param newFolders the new folders that each iteration belongs to
     */
    private void postChangeFolder(WTValuedMap oldFolders, WTValuedMap newFolders)
        throws WTException
    {
        // Access enforcement is off while history is updated. The previous setting is restored in
        // the finally block even when an exception is thrown.
        boolean historyExempt = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            HistoricalIterationsTracker tracker =
            (HistoricalIterationsTracker)Transaction.getInContext(HISTORICAL_ITERATIONS_KEY, false, false);
                      
            // Only the iterations among the moved entries are handled
            WTCollection items = new WTHashSet(newFolders.wtKeySet().subCollection(Iterated.class, true));
            
            QueryResult allIterations = getAllIterationsOf(items);
            
            // Collect up iterations by branch
            Map allIterationsByBranch = VersionControlServerHelper.mapByBranch(new WTHashSet(allIterations));
            
            // Moved iterations grouped by their old folder
            Map workingCollections = new HashMap();
            
            for (Iterator itr = items.persistableIterator(); itr.hasNext();) {
                FolderEntry key = (FolderEntry)itr.next();

                // items holds only Iterated entries. With no tracker every moved iteration is
                // handled; with one, only those it flags.
                if (tracker == null ||
                    (key instanceof Iterated &&
                     tracker.isUpdateByChangeFolderNeeded((Iterated)key))) {
                    Folder oldFolder = (Folder)oldFolders.getPersistable(key);
                    ObjectReference oldFolderRef = ObjectReference.newObjectReference(oldFolder);
                    
                    AdminDomainRef oldAdminDomainRef = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)oldFolder);
                    CabinetReference oldCab = FolderHelper.getCabinetReference(oldFolder);
                    WTPrincipalReference oldOwner = OwnershipHelper.getOwnerReference((Ownable)oldFolder);
                    
                    Folder newFolder = (Folder)newFolders.getPersistable(key);
                    ObjectReference newFolderRef = ObjectReference.newObjectReference(newFolder);
                    AdminDomainRef newAdminDomainRef = null;

                    CabinetReference newCab = null;
                    WTPrincipalReference newOwner = null;

                    if (newFolder instanceof DomainAdministered) {
                        newAdminDomainRef = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)newFolder);
                    }
                    
                    newCab = FolderHelper.getCabinetReference(newFolder);
                    if (newFolder instanceof Ownable) {
                        newOwner = OwnershipHelper.getOwnerReference((Ownable)newFolder);
                    }
                    
                    // An iteration is queued only if its domain, cabinet, owner or folder changed.
                    // newAdminDomainRef and newOwner stay null when the new folder is not
                    // DomainAdministered or not Ownable.
                    if (!refsEqual(oldAdminDomainRef, newAdminDomainRef) ||
                        !refsEqual(oldCab, newCab) ||
                        !refsEqual(oldOwner, newOwner) ||
                        !refsEqual(oldFolderRef, newFolderRef)) {
                        if (!refsEqual(oldFolderRef, newFolderRef)) {
                            // Send a move notification for every other
                            // iteration in the history of the moved one
                            if(key instanceof Notifiable && !(key instanceof Workable
                            		&& WorkInProgressHelper.isCheckedOut((Workable)key))) {
                            	Iterator iter = ((WTSet)allIterationsByBranch.get(new Long(((Iterated)key).getBranchIdentifier()))).persistableIterator();
                            	FolderEntry eachObject = null;
                            	while(iter.hasNext()) {
                            		eachObject = (FolderEntry)iter.next();
                            		if(!PersistenceHelper.isEquivalent(key, eachObject))
                            			MoveSummaryEvent.getSummaryEvent().contribute((Notifiable)eachObject, oldFolder, newFolder);
                            	}
                            }

                        }

                        // Grouping by old folder lets one updateHistoricalIterations call per
                        // folder pass that folder's domain, cabinet, owner and folder reference.
                        if (!workingCollections.containsKey(oldFolder)) {
                            workingCollections.put(oldFolder, new WTArrayList());
                        }
                        ((WTCollection)workingCollections.get(oldFolder)).add(key);
                    }
                }
            }
     
            
            // For the given items, set all historical to have the
            // proper owner, cabinet, and folder
            for (Iterator itr = workingCollections.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry)itr.next();
                Folder oldFolder = (Folder)entry.getKey();
                WTCollection collection = (WTCollection)entry.getValue();
    
                ObjectReference oldFolderRef = ObjectReference.newObjectReference(oldFolder);

                // The old folder is cast to DomainAdministered and Ownable here and above, so it
                // must be both.
                AdminDomainRef oldAdminDomainRef = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)oldFolder);
                CabinetReference oldCab = FolderHelper.getCabinetReference(oldFolder);
                WTPrincipalReference oldOwner = OwnershipHelper.getOwnerReference((Ownable)oldFolder);

                updateHistoricalIterations(collection,
                                           oldAdminDomainRef,
                                           oldCab,
                                           oldOwner,
                                           oldFolderRef);
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(historyExempt);
        }
    }

    private QueryResult getAllIterationsOf(WTCollection collection)
        throws WTException
    {
        // Queries the class name and id of all iterations on the
        // branches of the given items, one query per iterated class,
        // combined with a union.
        List queries = new ArrayList();
        
        WTSet items = new WTHashSet(collection.size(),2);
        items.addAll(collection);
        // The ids from toIdArray are matched against iterationInfo.branchId of each Iterated
        // class; classes that are not Iterated get no query.
        long[] branchIds = items.toIdArray();
        
        for (Iterator itr = collection.classIterator(); itr.hasNext();) {
            Class clazz = (Class)itr.next();
            if (!Iterated.class.isAssignableFrom(clazz)) {
                continue;
            }
            QuerySpec spec = new QuerySpec();
            int firstPos = spec.appendClassList(clazz, false);
            int[] ints = new int[] { firstPos };
            spec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.classname"),
                              ints,
                              false);
            spec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.id"),
                              ints,
                              false);
            spec.appendWhere(new SearchCondition(clazz,
                                                 "iterationInfo.branchId",
                                                 branchIds),
                             ints);

            
            queries.add(spec);
        }

        // UNION_ALL keeps duplicate rows; each row holds a class name and an id.
        StatementSpec superStatement = VersionControlServerHelper.getStatementSpec(queries, SetOperator.UNION_ALL);
         return PersistenceServerHelper.manager.query(superStatement);
    }


    private void preChangeDomain(WTList pids, WTList mappedDomains)
        throws WTException
    {
        List displayIdentities = null;
        List domainPaths = null;
        for (ListIterator iter = pids.referenceListIterator(); iter.hasNext();) {
            DomainAdministered obj = (DomainAdministered)((WTReference)iter.next()).getObject();
            
            if (obj instanceof Iterated) {
                // Latest iterations may change domain; any other iteration makes the whole call
                // fail.
                if (VersionControlHelper.isLatestIteration((Iterated)obj)) {
                    continue;
                }

                if(displayIdentities == null) {
                    displayIdentities = new LinkedList();
                    domainPaths = new LinkedList();
                }

                displayIdentities.add(IdentityFactory.getDisplayIdentity(obj));

                AdminDomainRef domain;
                if (mappedDomains.size() == 1) {
                    domain = (AdminDomainRef)mappedDomains.get(0);
                } else {
                    // mappedDomains holds either one domain for all pids or one per pid at the
                    // same index. previousIndex is the index of the element just returned by
                    // next().
                    domain = (AdminDomainRef)mappedDomains.get(iter.previousIndex());
                }

                domainPaths.add(AdministrativeDomainHelper.manager.getDisplayDomainPath(domain));
            }
        }
        
        // One exception lists every offending iteration with the domain path it would move to,
        // rather than failing on the first.
        if(displayIdentities != null) {
            WTMessage[] msgs = WTMessage.getMessages("wt.vc.vcResource", "48", new Object[] {displayIdentities.toArray(), domainPaths.toArray() });
            throw new WTException(msgs);
        }
    }
    
    private void postChangeDomain(WTCollection iterations)
        throws WTException
    {
        HistoricalIterationsTracker tracker = (HistoricalIterationsTracker)
            Transaction.getInContext(HISTORICAL_ITERATIONS_KEY, false, false);
        
        // Iterations grouped by their current domain
        Map workingCollections = null;
        
        for (Iterator itr = iterations.persistableIterator(); itr.hasNext();) {
            Iterated key = (Iterated)itr.next();
            
            // Without a tracker every iteration is considered; only DomainAdministered ones are
            // grouped.
            if (tracker == null ||
                (tracker.isUpdateByChangeDomainNeeded(key))) {
                if (key instanceof DomainAdministered) {
                    if (workingCollections == null) {
                        workingCollections = new HashMap();
                    }
                    
                    // Groups by the domain each iteration holds when this runs. That ref is passed
                    // as the domain for its history, with cabinet, owner and folder passed as
                    // null.
                    AdminDomainRef ref = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)key);
                    WTCollection collection = (WTCollection)workingCollections.get(ref);
                    if (collection == null) {
                        collection = new WTArrayList();
                        workingCollections.put(ref, collection);
                    }
                    collection.add(key);
                }
            }
        }
        
        if (workingCollections != null) {
            // For the given collections (sorted by domain), set all
            // historical to have the proper domain
            for (Iterator itr = workingCollections.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry)itr.next();
                AdminDomainRef oldAdminDomainRef = (AdminDomainRef)entry.getKey();
                WTCollection collection = (WTCollection)entry.getValue();
                
                updateHistoricalIterations(collection,
                                           oldAdminDomainRef,
                                           null,
                                           null,
                                           null);
            }
        }
    }


    /**
     * Batch-updates the non-latest iterations of each class in the collection to the given domain,
     * cabinet, owner and folder. Null references leave their columns untouched. Returns the total
     * row count over all classes and both domain groups.
     */
    int updateHistoricalIterations(WTCollection iterations, ObjectReference toDomainReference,
                                            ObjectReference toCabinetReference,
                                            ObjectReference toOwnerReference,
                                            ObjectReference toFolderReference) throws WTException {
        int updateCount = 0;
        try {
            WTCollection inheritedIter = new WTArrayList();
            WTCollection noninheritedIter = new WTArrayList();
                
            //separate iterations in inherited(iterations not contained in context domain but which will now
            // need to be added) and noninherited(iterations already contained in context domain)
            separate_inherited_from_non_inherited_domain(iterations, inheritedIter,
                                                     noninheritedIter);
            
            //Run the batch updates separately for each class in the collection.
            for (Iterator i = iterations.classIterator(); i.hasNext();) {
                UpdateBatchSpec inheritedSpec = new UpdateBatchSpec();
                UpdateBatchSpec noninheritedSpec = new UpdateBatchSpec();

                Class iterationsType = ((Class)i.next());
                
                ClassTableExpression targetTableInherited =  new ClassTableExpression(iterationsType);
                ClassTableExpression targetTableNoninherited =  new ClassTableExpression(iterationsType);

                inheritedSpec.setTarget(targetTableInherited);
                noninheritedSpec.setTarget(targetTableNoninherited);

                int numberofExpressions = 0; // number of values that need to be changed
                                             // for this type of iteration
                UpdateColumnExpression domainUpdateColumnExpression = null;
                if(toDomainReference != null) {
                    domainUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(DomainAdministered.class,
                                           "domainRef.key.id"),
                                           new ConstantExpression(new Long(((ObjectIdentifier)toDomainReference.getKey()).getId())));
                    numberofExpressions++;
                }


                UpdateColumnExpression cabinetUpdateColumnExpression = null;
                if(toCabinetReference != null) {
                    // Foldered types keep their cabinet inside folderingInfo; other types use the
                    // CabinetMember column.
                    if(Foldered.class.isAssignableFrom(iterationsType)) {
                        cabinetUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class,
                                           "folderingInfo.cabinet.key.id"),
                                           new ConstantExpression(new Long(((ObjectIdentifier)toCabinetReference.getKey()).getId())));
                        numberofExpressions++;        
                    } else {
                        cabinetUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(CabinetMember.class,
                                           "cabinet.key.id"),
                                           new ConstantExpression(new Long(((ObjectIdentifier)toCabinetReference.getKey()).getId())));
                        numberofExpressions++;                                            
                    
                    }
                }
                
                UpdateColumnExpression ownerUpdateColumnExpression = null;
                if(toOwnerReference != null) {
                    // A reference without a key clears the owner column to id 0 rather than
                    // skipping it.
                    ObjectIdentifier ownerIdentifier = (ObjectIdentifier)toOwnerReference.getKey();
                    if(ownerIdentifier !=  null) {
                        ownerUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Ownable.class,
                                           "ownership.owner.key.id"),
                                           new ConstantExpression(new Long(ownerIdentifier.getId())));
                    } else {
                        ownerUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Ownable.class,
                                           "ownership.owner.key.id"),
                                           new ConstantExpression(new Long(0)));
                    }
                    numberofExpressions++;
                }

                UpdateColumnExpression folderUpdateColumnExpression = null, folderClassUpdateColumnExpression = null;
                // Folder columns apply only to Foldered types. A cabinet as target clears the
                // parent folder to id 0 and an empty class name. Any other target is written as a
                // SubFolder parent.
                if(toFolderReference != null && Foldered.class.isAssignableFrom(iterationsType)) {
                    if(Cabinet.class.isAssignableFrom(toFolderReference.getReferencedClass())) {
                        folderUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class, "folderingInfo.parentFolder.key.id"),
                                           new ConstantExpression(new Long(0)));
                        folderClassUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class, "folderingInfo.parentFolder.key.classname"),
                                           ConstantExpression.newExpression(""));
                    } else {
                        folderUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class, "folderingInfo.parentFolder.key.id"),
                                           new ConstantExpression(new Long(((ObjectIdentifier)toFolderReference.getKey()).getId())));
                        
                        folderClassUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class, "folderingInfo.parentFolder.key.classname"),
                                           ConstantExpression.newExpression(SubFolder.class.getName()));
                    }
                    // Counts two because both the parent folder id and its class name are written.
                    numberofExpressions +=2;
                }                                

                // Index 0 holds the columns for inherited iterations and index 1 those for
                // non-inherited ones. Both later lookups rely on this order.
                ArrayList updateColumnExpressionList = new ArrayList(2);
                boolean hasNonInheritedIterations = true;

                // At least one of the domain, cabinet, owner or folder references must apply to
                // this type. Otherwise the call fails here for every class in the collection.
                if(numberofExpressions == 0) {
                    throw new NullPointerException("Either a destination domain, cabinet, or owner must be specified");
                }
                
                /* In the following loop we perform the following: If a domain is modified and we are 
                                                                   updating the historical
                                                                   iterations then we should only set domain
                                              on the inheritedIterations(which were originally in some subdomain of context 
                                              domain but are now lifted to the current context domain)
                                              and not on the noninherited iterations(which lie in the same domain as the newDomain);
                                              So for qualifying the context domain to be set we need to 
                                              change number of expressions.
                                              And also in one special case noninheritedIterationbatch spec is not needed to be processed 
                                              at all when updating historical iterations after a domain has been
                                              modified.So do not update columns if no expressions
                */ 
                for (int k=0; k<2; k++) { 
                    int batchUpdatecount = 0;
                    // In the second pass the domain column is dropped, because non-inherited
                    // iterations already sit in the target domain. For example, domain plus owner
                    // gives 2 expressions: pass 0 builds [domain, owner] and pass 1 builds
                    // [owner]. With the domain alone, pass 1 drops to 0.
                    if(k==1 && domainUpdateColumnExpression != null) {
                        numberofExpressions = numberofExpressions - 1;
                    }
                    
                    // This is reached only in pass 1, since a zero count is rejected before the
                    // loop. No array is added, so the list then holds a single entry, and
                    // hasNonInheritedIterations must guard the get(1) below.
                    if(numberofExpressions == 0 ) {
                        hasNonInheritedIterations = false;
                        continue;
                    }
                           
                    UpdateColumnExpression[] updateColumnExpressionArray = null;
                    updateColumnExpressionArray = new UpdateColumnExpression[numberofExpressions];
                    if(domainUpdateColumnExpression != null && k ==0) {
                         updateColumnExpressionArray[batchUpdatecount++] = domainUpdateColumnExpression;
                    }
                    if(cabinetUpdateColumnExpression != null) {
                        updateColumnExpressionArray[batchUpdatecount++] = cabinetUpdateColumnExpression;
                    }
                    if(ownerUpdateColumnExpression !=null) {
                        updateColumnExpressionArray[batchUpdatecount++] = ownerUpdateColumnExpression;
                    }
                    // The folder takes two slots, id then class name. The class name goes into the
                    // last slot without an increment, so the folder pair must stay the final
                    // entries in the array.
                    if(folderUpdateColumnExpression !=null) {
                        updateColumnExpressionArray[batchUpdatecount++] = folderUpdateColumnExpression;
                        updateColumnExpressionArray[batchUpdatecount] = folderClassUpdateColumnExpression;
                    }
                
                    updateColumnExpressionList.add(updateColumnExpressionArray);
                }
                
                if(inheritedIter.size() > 0) {
                    updateCount += updateHistoricalIterations(inheritedSpec, (UpdateColumnExpression[])updateColumnExpressionList.get(0), inheritedIter, iterationsType);
                }
                // The flag is false when only the domain changes; non-inherited iterations then
                // have nothing to update.
                if(noninheritedIter.size() > 0 && hasNonInheritedIterations) {
                    updateCount += updateHistoricalIterations(noninheritedSpec, (UpdateColumnExpression[])updateColumnExpressionList.get(1), noninheritedIter, iterationsType);
                }
            }
        } catch(WTPropertyVetoException wpe) {
            throw new WTRuntimeException(wpe);
        }
        return updateCount;
    }
    
    /**
     * Every iteration goes into exactly one of the two output collections. Only DomainAdministered
     * objects that report an inherited domain count as inherited.
     */
    private void separate_inherited_from_non_inherited_domain(WTCollection iterations, WTCollection inheritedIter, 
                                                              WTCollection noninheritedIter) throws WTException {
        Collection collection = iterations.persistableCollection();

        /*For each element in iterations check if its a domain administration; If it is an administration and is an inherited 
         *domain then list it in inheritedIter otherwise list it in noninheritedIter*/
        for(Iterator iter = collection.iterator(); iter.hasNext();) {
            Iterated iterated = (Iterated)iter.next();
            if(iterated instanceof DomainAdministered && 
               ((DomainAdministered)iterated).isInheritedDomain()) {
                inheritedIter.connect(iterated, iterations, true);
            } else {
                noninheritedIter.connect(iterated, iterations, true);
            }
        }
    }
    
    /**
     * Restricts the update to rows whose latest flag is false and whose branch id is among the ids
     * of the given iterations of this type. The latest iterations are never touched here.
     */
    private int updateHistoricalIterations(UpdateBatchSpec batchSpec, UpdateColumnExpression[] updateColumnExpressionArray, WTCollection iterations, Class iterationType) throws WTException {
        int batchUpdationCount = 0;
    
        try {
            // set columns to update
            batchSpec.setUpdateColumns(updateColumnExpressionArray);
                
            // update only the historical iterations
            batchSpec.appendWhere(new SearchCondition(iterationType, "iterationInfo.latest", "FALSE"),
                                                   LogicalOperator.AND);
                
            long[] iterationObjectIdentifiers = null;
                
            //collect the ids of the iterations of this type
            if(iterations.isEnabled(2)) {
                iterationObjectIdentifiers = iterations.subCollection(iterationType,
                                                false).toIdArray();
            } else {
                iterationObjectIdentifiers = new WTArrayList(iterations.subCollection(iterationType, false), 2).toIdArray();
            }
                                
            // With no ids of this type, no statement runs and 0 is returned.
            if(iterationObjectIdentifiers.length>0) {
                batchSpec.appendWhere(new SearchCondition(iterationType, "iterationInfo.branchId",
                                                iterationObjectIdentifiers),
                                                LogicalOperator.AND);
                // do the actual update
                batchUpdationCount = PersistenceServerHelper.manager.execute(batchSpec);
            }
        } catch (WTPropertyVetoException wpe) {
            throw new WTException(wpe);
        }
        return batchUpdationCount;
    }

    /**
     * Records which iterations an operation already covers. Iterations in a checkin need neither
     * folder nor domain updates. Iterations in a folder change need no domain update. Both sets
     * are created lazily, so null means empty.
     */
    private static class HistoricalIterationsTracker{

        private WTSet iterationsInCheckin, iterationsInChangeFolder;
        
        void addIterationsInCheckin(WTCollection iterations) {
            if(iterationsInCheckin == null) {
                iterationsInCheckin = new WTHashSet(iterations.size());
            }
            
            iterationsInCheckin.addAll(iterations);
        } 

        void addIterationInChangeFolder(Iterated iteration) {
            if(iterationsInChangeFolder == null) {
                iterationsInChangeFolder = new WTHashSet();
            }
            iterationsInChangeFolder.add(iteration);
        }

        boolean isUpdateByChangeFolderNeeded(Iterated iteration) {
            
            // If this iteration is in the set iterationsInCheckin then no need to update
            if(iterationsInCheckin != null ) {
                if(iterationsInCheckin.contains(iteration)) {
                    return false;
                }
            }
            return true;
        }

        boolean isUpdateByChangeDomainNeeded(Iterated iteration) {
            
            // If this iteration is in checkin then no need for updating the domains associated 
            if(iterationsInCheckin != null ) {
                if(iterationsInCheckin.contains(iteration)) {
                    return false;
                }
            }
            
            // If this iteration is in iterationsInChangeFolder then no need to update the domain either
            if(iterationsInChangeFolder != null) {
                if(iterationsInChangeFolder.contains(iteration)) {
                    return false;
                }
            }
            return true;

        }
        
    }
    
    
    /**
     * Check to see if the specified ObjectReferences are equal. Note for null references that
     * this returns true.
     * @param ref1 the first ObjectReference to check for equality
     * @param ref2 the second ObjectReference to check for equality
     * @return true if the ObjectReferences are equal
     * @see ObjectReference#equals(Object otherObject)
     */
    boolean refsEqual(ObjectReference ref1, ObjectReference ref2)
    {
        // Two nulls count as equal; a single null never does.
        if((ref1 == null && ref2 == null) || (ref1 != null && ref2 != null && ref1.equals(ref2)))
            return true;

        return false;
    }

    /**
     * Fails with a VersionControlException naming the first master whose latest iteration lacks
     * the permission. It then posts identity-change or modify summary events for the Notifiable
     * latest iterations. A null or empty collection does nothing.
     */
    protected void changeIdentityAccessCheck(WTCollection masters,
            AccessPermission permission)
        throws WTException
    {
        if(masters!=null && masters.size()!=0)
        {
            // Enforcement is off so the query sees every latest iteration, whatever the user may
            // read. The original flag is restored in the finally block.
            boolean currentFlag = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                // The query result is cached in the method context keyed by this masters
                // collection, so repeated checks in the same call reuse it.
                QueryResult result = (QueryResult)MethodContext.getContext().get(masters);
                if (result == null) {
                    result = AllElementsQueryHelper.getAllLatestIterationsForMasters(masters,true);
                    MethodContext.getContext().put(masters, result);
                }
                // Enforcement is turned back on so the filter applies the current user's access.
                SessionServerHelper.manager.setAccessEnforced(true);
                QueryResult accessible = AccessControlHelper.manager.filterObjects(result, permission);
                if(result.size()!=accessible.size())
                {
                     WTArrayList diff = new WTArrayList(result);
                     diff.removeAll(new WTArrayList(accessible));
                     Iterated notAccessible = (Iterated)(diff.persistableIterator()).next();
                     Object[] messageArgs = new Object[] { IdentityFactory.getDisplayIdentifier(notAccessible.getMaster()), permission.getDisplay() }; 
                     throw new VersionControlException("wt.vc.vcResource",
                                                "55",
                                                messageArgs);
                }

                // Each master reference maps to itself, so the lookup below swaps an iteration's
                // master reference for the equal instance held in the given collection.
                WTKeyedMap newLatestHashMap = new WTKeyedHashMap(masters.size());
                for(Iterator it=masters.iterator(); it.hasNext();) {
                    ObjectReference objRef = (ObjectReference)it.next();
                    newLatestHashMap.put(objRef,objRef);
                }
                // The set drops duplicate iterations, so each one contributes at most one event.
                Iterator it=(new WTHashSet(result)).persistableIterator(Notifiable.class, true);
                while(it.hasNext())
                {
                        Iterated newIterated = (Iterated)it.next();
                        // set its master reference
                        try {
                                newIterated.setMasterReference(
                                                (ObjectReference)newLatestHashMap.get(newIterated.getMasterReference()));
                        }
                        catch(WTPropertyVetoException wtpve){
                                        throw new VersionControlException(wtpve);
                        }
                        // Identity changes contribute a duplicate as the post-event image. MODIFY
                        // contributes a modify event. Other permissions post no event.
                        if (permission == AccessPermission.MODIFY_IDENTITY) {
                                WTObject postEventSaveImage
                                                = ( (WTObject)newIterated ).duplicate();
                                ChangeIdentitySummaryEvent.getSummaryEvent().
                                                contribute( (Notifiable)newIterated,
                                                (Notifiable)postEventSaveImage );
                        } else {
                                if (permission == AccessPermission.MODIFY) {
                                        ModifySummaryEvent.getSummaryEvent().contribute((Notifiable)newIterated);
                                }
                        }
                }
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(currentFlag);
            }
        }
    }

    /**
     * For a given collection of versions, returns a sorted List of version ids
     * from a query that fetches the version ids from all existing versions 
     * of the versions passed in within the same view.
     * 
     * @param versions a WTCollection of versions to query with; the first one
     *                 determines the series used for sorting.
     * @return List containing the version ids of all the versions queried
     * @throws VersionControlException
     */
    
    private List<String> getExistingRevisionIdsInSameView(WTCollection versions)
        throws VersionControlException
    {
        if (versions == null || versions.size() == 0) {
            return new ArrayList<String>(0);
        } else {
            try {
                QuerySpec qs = getExistingRevisionIdsInSameViewQuerySpec(versions);
                QueryResult qr = PersistenceServerHelper.manager.query(qs);

                // We use the first entry of collection to determine the sorting order
                MultilevelSeries firstseries = VersionControlHelper.getVersionIdentifier(
                        (Versioned)versions.persistableIterator().next()).getSeries();
                int level = firstseries.getLevel();
                // For multi-level series, the leftmost value of the first version is the base that
                // the query rows must share.
                if (level > 1) firstseries.toLeft();
                String basevalue = firstseries.getValue();

                //We sort versions here using a MultiLevelSeries and a comparator
                Set sortedSeries = new TreeSet(MultilevelSeries.getMulitlevelSeriesComparator());
                while (qr.hasMoreElements()) {
                    //Only one column selected in query: versionId
                    String versionId = (String)((Object[])qr.nextElement())[0];
                    // Each row gets a clone so that firstseries keeps its value for the base
                    // comparison.
                    MultilevelSeries series = (MultilevelSeries)firstseries.clone();
                    series.setValueWithoutValidating(versionId);

                    // Only ids at the same level as the first version are kept. Above level 1,
                    // only those sharing its leftmost value are kept.
                    if (level == series.getLevel().intValue()) {
                        if (level > 1) {
                            series.toLeft();
                            if (!basevalue.equals(series.getValue())) continue;
                            // toLeft changed the value, so the full id is restored before the
                            // series is stored.
                            series.setValueWithoutValidating(versionId);
                        }
                        // The TreeSet also drops ids the comparator treats as equal.
                        sortedSeries.add(series);
                    }
                }
                
                List ver = new ArrayList(sortedSeries.size());
                for (Iterator i = sortedSeries.iterator(); i.hasNext(); ) {
                    ver.add(((MultilevelSeries)i.next()).getValue());
                }
                return ver;
            } catch (Exception e) {
                if (!(e instanceof VersionControlException)) {
                    e = new VersionControlException(e);
                }
                throw (VersionControlException)e;
            }
        }
    }
    
    /**
     * Self-joins ControlBranch. The first alias is pinned to the given branch ids. The second
     * alias must have the same master and the same view, or no view on both sides. Distinct
     * selection yields each version id once.
     */
    private QuerySpec getExistingRevisionIdsInSameViewQuerySpec(WTCollection versions)
        throws VersionControlException
    {
        QuerySpec qs = null;
        try {
            qs = new QuerySpec();
            int masterIndex = qs.appendClassList(ControlBranch.class, false);
            int iterIndex = qs.appendClassList(ControlBranch.class, false);
            
            qs.setDistinct(true);

            //SELECT iter.versionId
            qs.appendSelect(new ClassAttribute(ControlBranch.class, "versionId"), 
                    new int[] { iterIndex }, false);

            // Sized to the collection, so the persistable iterator must yield exactly size()
            // elements.
            long targetIterationBranchIDs[] = new long[versions.size()];
            int branchIdIndex = 0;
            for (Iterator ite = versions.persistableIterator(); ite.hasNext(); ) {
                Versioned target = (Versioned)ite.next();
                targetIterationBranchIDs[branchIdIndex++] = target.getBranchIdentifier();
            }

            //WHERE master.theObjectIdentifier.id IN (target Iteration branch ids)
            SearchCondition sc = new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id", targetIterationBranchIDs);
            qs.appendWhere(sc, new int[] { masterIndex });
            
            qs.appendAnd();
            
            //WHERE master.masterReference = iter.masterReference
            sc = new SearchCondition(ControlBranch.class, "masterReference.key.id", ControlBranch.class, "masterReference.key.id");
            qs.appendWhere(sc, new int[] { masterIndex, iterIndex });
            
            qs.appendAnd();
            qs.appendOpenParen();
            
            //WHERE master.viewId = iter.viewId OR(
            sc = new SearchCondition(ControlBranch.class, "viewId", ControlBranch.class, "viewId");
            qs.appendWhere(sc, new int[] {masterIndex, iterIndex});
            
            qs.appendOr();
            qs.appendOpenParen();

            //master.viewId IS NULL AND iter.viewId IS NULL
            sc = new SearchCondition(ControlBranch.class, "viewId", true);
            qs.appendWhere(sc, new int[] {masterIndex});
            qs.appendAnd();
            sc = new SearchCondition(ControlBranch.class, "viewId", true);
            qs.appendWhere(sc, new int[] {iterIndex});

            qs.appendCloseParen();
            qs.appendCloseParen();
            
            return qs;        
        } catch (Exception e) {
            throw new VersionControlException(e);
        }
    }

    /**
     * Clones the version identifier series of the given Versioned and moves the clone
     * down to the lowest value of the series.
     *
     * @param versioned  Object to get series from
     * @return the cloned MultilevelSeries
     * @throws VersionControlException
     */

    private MultilevelSeries getSeriesClone(Versioned versioned)
        throws VersionControlException
    {
        try {
            MultilevelSeries series = (MultilevelSeries)VersionControlHelper.getVersionIdentifierSeries(versioned).clone();
            series.setValueWithValidation(versioned.getVersionIdentifier().getValue(), versioned.getVersionIdentifier().getSeries().getLevel());
            try {
                // Decrementing past the lowest value throws, which is the only exit of this loop.
                while (true) {
                    series.decrement();
                }
            } catch (SeriesIncrementOutOfBoundsException e) {
                //means we're done
            }
            return series;
        } catch (CloneNotSupportedException e) {
            throw new VersionControlException(e);
        } catch (SeriesException e) {
            throw new VersionControlException(e);
        } catch (WTPropertyVetoException e) {
            throw new VersionControlException(e);
        }
    }

    /**
     * Clones the version identifier series from the given target Versioned, and sets the result to be
     * the given next string.
     *
     * @param versioned  Object to get series from
     * @param next       Valid next string
     * @return Validated clone MultilevelSeries with version being the given next string
     * @throws VersionControlException
     */

    private MultilevelSeries getValidatedSeriesClone(Versioned versioned, String next) 
        throws VersionControlException
    {
        // Sets the clone to the given value at the versioned's level. The result is then checked
        // against the versioned through validateSeries, so an invalid next value fails as a
        // VersionControlException.
        try {
            MultilevelSeries series = getSeriesClone(versioned);
            series.setValueWithValidation(next, versioned.getVersionIdentifier().getSeries().getLevel());
            VersionIdentifier nextID = VersionIdentifier.newVersionIdentifier(series);
            VersionControlHelper.validateSeries(versioned, nextID, false);
            return series;
        } catch (WTException e) {
            throw new VersionControlException(e);
        } catch (WTPropertyVetoException e) {
            throw new VersionControlException(e);
        }
    }

    /**
     * Returns a query to get the version labels from existing versions in a design line. Callers of this
     * method may have to append more conditions than what are listed here (view, application).
     *
     * @param master ObjectReference to the master for the design line
     * @param view Optional ViewReference to the view for the design line (use null if not specified)
     * @return QuerySpec a query to get the version ids of the already existing versions of the design line
     * @throws VersionControlException
     */

    private QuerySpec getAvailableLabelsQuerySpec(ObjectReference master, ViewReference view)
        throws VersionControlException
    {
        // The iteration class comes from the master's "iteration" role, so the master must define
        // that role.
        try {
            Class iteratedClass = WTIntrospector.getClassInfo(master.getReferencedClass()).getOtherSideRole("iteration").getValidClass();

            QuerySpec qs = new QuerySpec();
            int[] index = new int[] {qs.appendClassList(iteratedClass, false)};
            qs.setDistinct(true);
            qs.appendSelect(new ClassAttribute(iteratedClass, "versionInfo.identifier.versionId"), index, false);
            
            SearchCondition sc = new SearchCondition(iteratedClass, "masterReference.key.id", new long[] { ((ObjectIdentifier)master.getKey()).getId() });
            qs.appendWhere(sc, index);

            // View filtering applies only to ViewManageable classes. Without a view, only versions
            // with no view match.
            if (view != null && ViewManageable.class.isAssignableFrom(iteratedClass)) {
                qs.appendAnd();
                long vo = ((ObjectIdentifier)view.getKey()).getId();
                qs.appendWhere(new SearchCondition(iteratedClass, "view.key.id", new long[] {vo }), index);
            } else if (ViewManageable.class.isAssignableFrom(iteratedClass)) {
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(iteratedClass, "view", "IS NULL"), index);
            }

            qs.appendAnd();
            qs.appendWhere(VersionControlHelper.getSearchCondition(iteratedClass, true), index);
            
            qs.appendAnd();
            // Only rows with no one-off version id qualify, so one-off versions never supply a
            // label.
            qs.appendWhere(new SearchCondition(iteratedClass, "oneOffVersionInfo.identifier." +
                                 "oneOffVersionId", true), index);

            return qs;
        } catch (Exception e) {
            if (!(e instanceof VersionControlException)) {
                e = new VersionControlException(e);
            }
            throw (VersionControlException)e;
        }
    }


    /**
     * This method allows subclasses to provide vetoable versions of events
     *
     * @param event, the string identifier of the event
     * @param inputs, A Vector of parameters to the event
     * @param target, the target of the event, usually a destination persistable, or array of persistables, etc.
     *
     */
    protected void dispatchVetoableEvent( String event, Vector inputs, Object target )
                    throws WTException, WTPropertyVetoException
    {
            // The event is vetoable, so a listener's veto reaches the caller as an exception.
            VersionControlServiceEvent eventImpl =
                            new VersionControlServiceEvent( event, inputs, target );
            getManagerService().dispatchVetoableEvent( eventImpl, eventImpl.getEventKey() );
    }

    /**
     * Puts the master references of the given iterations into the transaction global map
     * under the given key.
     *
     * @param key Key under which the masters are stored in the transaction global map.
     * @param collection Collection of iterations whose masters are put into the transaction map.
     */

    private void addMastersToTransactionMap(Object key, WTCollection collection) throws WTException
    {
        // The set holds each master once, even when several iterations share it. The put replaces
        // any earlier set stored under the same key.
        WTSet masters = new WTHashSet(WTHashSet.getInitialCapacity(collection.size()));
        for (Iterator ite = collection.persistableIterator(); ite.hasNext(); ) {
            Iterated iterated = (Iterated)ite.next();
            masters.add(iterated.getMasterReference());
        }
        wt.pom.Transaction.getGlobalMap().put(key, masters);
    }


    /**
     * When the undo-checkout key is in the transaction map, iterations of the masters it lists are
     * deleted with access enforcement off. All others are still deleted under normal access. Empty
     * groups cause no delete call.
     */
    private void doRemoveIterations(WTSet iterations) throws WTException
    {
        WTSet toDelete, toDeleteIgnored;
        if (wt.pom.Transaction.getGlobalMap().get(SB_UNDO_CHECKOUT_IGNORE_ACCESS) != null) {
            // iterations of these masters are deleted without access enforcement
            WTSet ignoredMasters = (WTSet) wt.pom.Transaction.getGlobalMap().get(SB_UNDO_CHECKOUT_IGNORE_ACCESS);
            toDeleteIgnored = new WTHashSet(WTHashSet.getInitialCapacity(iterations.size()));
            toDelete = new WTHashSet(WTHashSet.getInitialCapacity(iterations.size()));
            for (Iterator ite = iterations.persistableIterator(); ite.hasNext(); ) {
                Iterated iterated = (Iterated) ite.next();
                if (ignoredMasters.contains(iterated.getMasterReference())) {
                    toDeleteIgnored.add(iterated);
                } else {
                    toDelete.add(iterated);
                }
            }
            if (toDeleteIgnored.size() > 0) {
                // The previous enforcement flag is restored even when the delete fails.
                boolean currentFlag = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    PersistenceHelper.manager.delete(toDeleteIgnored);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(currentFlag);
                }
            }
            if (toDelete.size() > 0) {
                PersistenceHelper.manager.delete(toDelete);
            }
        } else {
            PersistenceHelper.manager.delete(iterations);
        }
    }

    /**
     * Return the label filter delegate registered for Versioned.
     *
     * @return label filter delegate.
     * @throws wt.util.WTException
     */
    protected static VersionLabelFilterDelegate getLabelFilterDelegate() throws WTException {
        return (VersionLabelFilterDelegate) DefaultServices.getService(Versioned.class, VersionLabelFilterDelegate.class, null);
    }

  /**
   * Returns the revision labels every persisted Versioned member of c could move to. It returns an
   * empty array when no member qualifies or when members differ in series, level or leading
   * revision value.
   */
  private String[] getCommonRevisionIds( WTCollection c, int direction, boolean probe ) throws VersionControlException, WTException {
    try {
      WTCollection versioncoll = c.subCollection( Versioned.class );

      if ( versioncoll.size() == 0 ) return new String[0];

      // drop objects that are not yet persisted
      WTCollection temp = new WTArrayList( versioncoll.size() );
      Persistable p;
      Iterator i = versioncoll.persistableIterator();
      while ( i.hasNext() ) {
        p = (Versioned)i.next();
        if ( !PersistenceHelper.isPersistent(p) ) temp.add(p);
      }

      // Non-persistent objects are removed in a second pass so that versioncoll is not changed
      // while its own iterator is in use.
      i = temp.persistableIterator();
      while ( i.hasNext() ) versioncoll.remove( i.next() );
      if ( versioncoll.size() == 0 ) return new String[0];

      Versioned v;
      String uniqueSeriesName, leadingValue;
      MultilevelSeries series, processMasterSeries;
      int level;
      i = versioncoll.persistableIterator();
      v = (Versioned)i.next();

      // A single object has nothing to be compared with, so the series checks run only for two or
      // more.
      if ( versioncoll.size() > 1 ) {

        // all objects must share the same series and the same leading revision levels
        processMasterSeries = getValidatedSeriesClone(v, VersionControlHelper.getVersionIdentifier(v).getValue() );
        uniqueSeriesName = processMasterSeries.getUniqueSeriesName();

        // Without a unique series name, sameness cannot be checked, so no labels are offered.
        if ( (uniqueSeriesName == null) || (uniqueSeriesName.length() == 0) ) return new String[0];
  
        level = processMasterSeries.getLevel().intValue();
        // For a multilevel series, toLeft moves to the leading level, so members must also agree
        // on that value and not only on series and depth.
        if ( level > 1 ) processMasterSeries.toLeft();
        leadingValue = processMasterSeries.getValue();
  
        while ( i.hasNext() ) {
          series = VersionControlHelper.getVersionIdentifier( (Versioned)i.next() ).getSeries();
  
          if ( !uniqueSeriesName.equals( series.getUniqueSeriesName() ) ) return new String[0];
          if ( level != series.getLevel().intValue() ) return new String[0];
          if ( level > 1 ) {
            series.toLeft();
            if ( !leadingValue.equals( series.getValue() ) ) return new String[0];
          }
        }
      }

      List revisionList = getExistingRevisionIdsInSameView(versioncoll);
      // The clone is positioned at the last existing revision id, so revisionList is assumed to be
      // non-empty.
      processMasterSeries = getValidatedSeriesClone(v, (String)revisionList.get(revisionList.size()-1) );
      // A probe keeps the series at that position; otherwise it is reset before increments are
      // computed.
      if ( !probe ) processMasterSeries.reset();
      HashSet revisionSet = new HashSet(revisionList);
      List retList = SeriesHelper.service.getIncrementList(processMasterSeries, direction, false, revisionSet);
      String[] retArray = (String[])retList.toArray(new String[0]);

      // The filter delegate is optional; without one the labels are returned unfiltered.
      VersionLabelFilterDelegate filter = getLabelFilterDelegate();
      if (filter != null) {
        retArray = filter.filterLabels(versioncoll, retArray, direction);
      }
  
      return retArray;
    } catch ( WTPropertyVetoException wtpve ) {
      throw new VersionControlException( wtpve );
    }
  }

  /**
   * Builds the new version as a new iteration of c, then restarts its iteration numbering. A null
   * c is rejected.
   */
  protected Versionable newVersionable( Versionable c, boolean ruleCheck ) throws WTException {
    try {
      if ( c == null ) throw new VersionControlException("wt.vc.vcResource", "0", null);
  
      VersionControlHelper.isNewVersionableAllowed( c, false, true );
  
      Versionable versionable = (Versionable)newIteration(c, false);
  
      WTCollection collection = new WTArrayList(1);
      collection.add(c);
  
      final boolean tmp_result = (ruleCheck) && (NonLatestReviseValidator.isEnabled(c));
  
      // Predecessors are recorded before PRE_NEW_VERSION is dispatched, so veto listeners can see
      // them.
      if ( tmp_result ) {
        WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(1));
        map.put(c,versionable);
        NewVersionHelper.setNonLatestRevisePredecessors(map);
      }
      // When the rule applies, the event also carries the original-to-new map; otherwise only the
      // new object is sent.
      if ( tmp_result ) {
        WTValuedMap map = new WTValuedHashMap(1);
        map.put(c,versionable);
        VersionControlServiceEvent event = new VersionControlServiceEvent("PRE_NEW_VERSION", versionable, map);
        getManagerService().dispatchVetoableEvent(event, event.getEventKey());
      } else {
        dispatchVetoableEvent("PRE_NEW_VERSION", versionable);
      }
  
      // The identifier is reset only after the vetoable event, so listeners see the object before
      // its numbering restarts.
      VersionControlHelper.setIterationIdentifier( versionable, VersionControlHelper.firstIterationId(versionable) );
      IterationInfo ii = versionable.getIterationInfo();
      ii.setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
      return versionable;
    } catch ( WTPropertyVetoException wtpve ) {
      throw new WTException( wtpve );
    }
  }

  /**
   * Every element is checked before any new iteration is made, so one disallowed element stops the
   * whole list.
   */
  protected WTList newVersionables( WTList collection, boolean ruleCheck ) throws WTException {
    if ( collection == null ) throw new VersionControlException("wt.vc.vcResource", "0", null);
    Iterator iter = collection.persistableListIterator();
    while (iter.hasNext()) {
      VersionControlHelper.isNewVersionableAllowed( (Versionable)iter.next(), false, true );
    }
  
    WTValuedMap map = null;
    try {
      map = newIterations(collection, false);
      
      final boolean tmp_result = (ruleCheck) && (NewVersionHelper.checkEnabled(NonLatestReviseValidator.checkEnabled(collection)));
      if ( tmp_result ) NewVersionHelper.setNonLatestRevisePredecessors(map);
      if ( tmp_result ) {
        VersionControlServiceEvent event = new VersionControlServiceEvent("PRE_NEW_VERSION", map.wtValues(), map);
  
        getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
      } else {
        dispatchVetoableMultiObjectEvent("PRE_NEW_VERSION", map.wtValues());
      }
      WTList retvect = new WTArrayList(map.size());
      Versionable v;
      IterationInfo ii;
      // Walking the input list, not the map, keeps the result in input order; the map is keyed by
      // the original object.
      Iterator inputIterator = collection.persistableListIterator();
      while (inputIterator.hasNext()) {
        v = (Versionable)inputIterator.next();
        v = (Versionable)map.getPersistable(v);
        VersionControlHelper.setIterationIdentifier( v, VersionControlHelper.firstIterationId(v) );
        ii = v.getIterationInfo();
        ii.setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
        retvect.add( v );
      }
      return retvect;
    } catch ( WTPropertyVetoException wtpve ) {
      throw new WTException( wtpve );
    }

  }

  /**
   * Maps each object to the lowest-series iteration on its own branch, or to null if none is
   * found.
   */
  protected WTValuedMap getFirstIterations(WTCollection arg_collection) throws WTException {
    WTValuedMap returnmap = new WTValuedHashMap(arg_collection.size());

    QueryResult iterations = iterationsOf( arg_collection, Iterated.class, true );
    Iterated def,iter,first;
    Iterator inputIterator = arg_collection.persistableIterator();
    while ( inputIterator.hasNext() ) {
      def = (Iterated)inputIterator.next();
      first = null;

      // The shared query result is rewound for every object, so each object scans all iterations.
      iterations.reset();
      while ( iterations.hasMoreElements() ) {
        iter = (Iterated)iterations.nextElement();
        if ( iter.getBranchIdentifier() == def.getBranchIdentifier() )
          if ( (first == null) || (iter.getIterationInfo().getIdentifier().getSeries().lessThan( first.getIterationInfo().getIdentifier().getSeries() )) )
            first = iter;
      }

      returnmap.put(def,first);
    }

    return returnmap;
  }

  /**
   * A reference with no key is treated as absent. doLoad forces the referenced object to be
   * fetched.
   */
  private ObjectReference derivedFrom(Iterated iter, boolean doLoad) {
    ObjectReference derivedFrom = VersionControlHelper.getDerivedFrom(iter);
    if(derivedFrom != null && derivedFrom.getKey() == null)
        derivedFrom = null;

    if (doLoad && derivedFrom != null) {
        derivedFrom.getObject();
    }
    return derivedFrom;
  }

  /**
   * Provides a map of all master objects to their latest iteration, given a collection of master objects.
   * @param c The collection that is searched for latest iterations.
   * @return A ValuedMap where each key is a master object, and each value is its latest
   *   iteration.
   */
  @Override
  public WTValuedMap getMasterLatestIterationMap(WTCollection c) throws WTException {
    // One query is built per concrete class, and the queries are merged with UNION ALL into a
    // single round trip.
    List statementSpecs = new ArrayList();

    Class theClass;
    Iterator iter = c.classIterator();
    while (iter.hasNext()) {
      theClass = (Class)iter.next();
      statementSpecs.add(getMasterLatestIterationQuerySpec(theClass, c));
    }
    StatementSpec spec = VersionControlServerHelper.getStatementSpec(statementSpecs, SetOperator.UNION_ALL);
    WTValuedHashMap theMap = new WTValuedHashMap();
    return (WTValuedHashMap)PersistenceHelper.manager.find(spec, theMap);
  }

  private QuerySpec getMasterLatestIterationQuerySpec(Class clazz, WTCollection c) throws WTException {
    QuerySpec spec;
    Class iterationClass;
    // The iteration class is found through the master's "iteration" role.
    iterationClass = WTIntrospector.getClassInfo(clazz).getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
    spec = new QuerySpec();
    spec.appendClassList(iterationClass, false);
    spec.appendSelect(new ClassAttribute(iterationClass, "masterReference.key.classname"), false);
    spec.appendSelect(new ClassAttribute(iterationClass, "masterReference.key.id"), false);
    spec.appendSelect(new ClassAttribute(iterationClass, "thePersistInfo.theObjectIdentifier.classname"), false);
    spec.appendSelect(new ClassAttribute(iterationClass, "thePersistInfo.theObjectIdentifier.id"), false);
    // Only the iteration flagged latest is selected for each master.
    spec.appendWhere(new SearchCondition(iterationClass, "iterationInfo.latest", "TRUE"), new int[]{0});
    spec.appendAnd();
    spec.appendWhere(new SearchCondition(iterationClass, "masterReference.key.id", c.subCollection(clazz).toIdArray()), new int[]{0});
    return spec;
  }
}
