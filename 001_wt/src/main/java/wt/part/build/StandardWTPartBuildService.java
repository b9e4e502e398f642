package wt.part.build;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.build.BuildReference;
import wt.build.BuildServiceEvent;
import wt.enterprise.EnterpriseServiceEvent;
import wt.epm.EPMDocument;
import wt.epm.facade.EPMCommonFacade;
import wt.epm.workspaces.EPMWorkspace;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockServerHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.introspection.ReflectionHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.StandardOccurrenceService;
import wt.org.UserNotFoundException;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.QuantityUnit;
import wt.part.StandardWTPartService;
import wt.part.SyncedWithCADStatus;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.QueueHelper;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.VersionReference;

public class StandardWTPartBuildService extends StandardManager implements WTPartBuildService {

    /**
     * Bundle name passed with message keys to WTException for the localized errors raised by the
     * uniqueness and built-occurrence checks below.
     */
    private static final String RESOURCE = "wt.part.partResource";

    /**
     * Marker stored in the Transaction global map rather than the MethodContext, so
     * build-from-CAD-or-part mode lasts for the whole transaction; PRE_BUILD and setBuildFromPart
     * put it, POST_BUILD removes it, and isBuildFromCADOrPartMode only tests for its presence.
     */
    private static final Object BUILD_WITH_CAD_OR_PART_KEY = new Object();
    /**
     * MethodContext key for the map from BuildReference to DeletedBuildReference that PRE_BUILD
     * fills and canCreateOccurrence reads to refuse recreating occurrences whose build reference
     * was recorded as deleted.
     */
    private static final Object DBR_BUILD_REFERENCES_KEY = new Object();
    /**
     * MethodContext key for the set of ObjectIdentifiers of parts being deleted; occurrence
     * removal skips creating records for occurrences whose context is in this set.
     */
    private static final Object DELETED_PARTS_SET_KEY = new Object();
    /**
     * Set only around the nested saves done by the replace-part handling; while present,
     * pre-modify processing of occurrences and records skips validation, uniqueness checks and the
     * status sync back to records.
     */
    private static final Object REPLACE_PART_OCCURRENCES = new Object();
    /**
     * Guard set while one side of the occurrence/record status sync is being saved, so the
     * pre-modify handler for the other side returns at once instead of writing the status back.
     */
    private static final Object DBR_OR_OCCURRENCE_MODIFIED = new Object();
    /**
     * MethodContext key for a HashSet of build references that canCreateOccurrence collects during
     * a build for persistent occurrences kept under their unchanged name; POST_BUILD deletes the
     * matching records and then removes the set.
     */
    private static final Object SUBSUMED_OCC_BRS_SET = new Object();

    /**
     * Public so callers can flag a disassociation; disassociatePartStructureLinks puts it,
     * validation and the uniqueness check skip while it is present, and the PRE_MODIFY listener
     * removes it after processing the occurrences.
     */
    public static final Object PART_DISASSOCIATED_KEY = new Object();

    /**
     * Its presence in the MethodContext makes isSaveAsOperation true, which skips record deletion
     * in disassociation and the built-occurrence checks; the POST_MULTI_COPY listener removes it.
     */
    public static final Object PART_SAVEAS_KEY = new Object();

    /**
     * Key into the Transaction global map whose Boolean TRUE value marks a part import; the string
     * is used exactly as written, trailing space included, so code setting the flag must use this
     * constant.
     */
    public static final String PART_IXB_KEY = "StandardWTPartBuildService.PART_IXB_KEY ";

    /**
     * MethodContext key whose String value, when present, replaces the default CAD-synchronized
     * value that getPublishToCAD returns.
     */
    private static String PUBLISH_TO_CAD = "PUBLISH_TO_CAD";

    /**
     * MethodContext key cleared together with the save-as flag by the POST_MULTI_COPY listener.
     */
    public static String SAVE_AS_DBRS_MAP = "SAVE_AS_DBRS_MAP";

    /**
     * Static and changeable through setChunkSize, so a new size applies to every later
     * processInChunks call in the server, not just one instance.
     */
    private static int CHUNK_SIZE = 1000;

    private static Logger log = LogR.getLogger(StandardWTPartBuildService.class.getName());

    /**
     * Queue created at startup by createReverseBuildQueue if it does not exist yet.
     */
    public static String PART_TO_CAD_BUILD_QUEUE_NAME = "PartToCadBuildQueue";

    /**
     * Class and method names resolved by reflection in partToCADBuild, so the helper need not be
     * known to this class at compile time.
     */
    private static String BUILD_FROM_PART_HELPER_CLASS = "wt.part.build.PartToCadBuildHelper";

    private static String BUILD_FROM_PART_METHOD = "partToCADBuild";


    /**
     * Registers one listener per event type; each adapter narrows the event target to the object
     * types it handles and forwards them, so the order of steps inside each listener body is the
     * order the handlers see the data.
     */
    protected void performStartupProcess() throws ManagerException {
        //Updating usage links when occurrences are stored
        getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                KeyedEvent keyedEvent = (KeyedEvent) event;
                WTCollection prePersistObjs = (WTCollection) keyedEvent.getEventTarget();
                // Only occurrences are handled on store; other objects in the same batch are
                // ignored here.
                WTCollection preStoreTargets = prePersistObjs.subCollection(PartUsesOccurrence.class);
                if (!preStoreTargets.isEmpty()) {
                    processPreStoreOccurrences(preStoreTargets);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                KeyedEvent keyedEvent = (KeyedEvent) event;
                WTCollection preModifyTargets = (WTCollection) keyedEvent.getEventTarget();
                WTCollection usageLinks = preModifyTargets.subCollection(WTPartUsageLink.class);
                // Usage links being modified are checked first so a child-part replacement can
                // turn occurrences into records and set the replace flag before the occurrences
                // themselves are processed.
                if (usageLinks != null && !usageLinks.isEmpty()) {//replacepart
                    checkForReplacePart(usageLinks);
                }
                WTCollection occurrences = preModifyTargets.subCollection(PartUsesOccurrence.class);
                if (occurrences != null && !occurrences.isEmpty()) {
                    // Validation compares against the stored state before
                    // processPreModifyOccurrences changes links, and the disassociation flag is
                    // removed only afterwards so it covers both steps of this one batch.
                    validateBuiltOccurrenceModification(occurrences);
                    processPreModifyOccurrences(occurrences);
                    if (isPartDissassociated())
                        MethodContext.getContext().remove(PART_DISASSOCIATED_KEY);
                }
                WTCollection dbrs = preModifyTargets.subCollection(DeletedBuildReference.class);
                if (dbrs != null && !dbrs.isEmpty()) {
                    // Changes to records are copied onto the matching occurrences unless a guard
                    // flag shows the change came from that copy itself.
                    processPreModifyDBRs(dbrs);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        //Handling modification of occurrence on link pre-delete event
        getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // Occurrences removed as link objects update their usage link and may leave a
                // DeletedBuildReference behind.
                processPreDeleteEventForOccurrences((KeyedEvent) event);
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));

        //Handling deletion of parts pre-delete event
        getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // Deleting parts removes their records and remembers the part ids so occurrence
                // removal in the same method context does not create new records for them.
                processPreDeleteEventForParts((KeyedEvent) event);
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        //Handling creation of new iterations.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // A new iteration receives copies of its predecessor's records.
                processNewIterationEvent((KeyedEvent) event);
            }
        }, VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));


        getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableEvent(Object event) throws WTException {
                // Clears the save-as markers once the copy is done so later operations in the same
                // method context are not treated as save-as.
                MethodContext.getContext().remove(SAVE_AS_DBRS_MAP);
                MethodContext.getContext().remove(PART_SAVEAS_KEY);
            }
        }, EnterpriseServiceEvent.generateEventKey("POST_MULTI_COPY"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // The build-mode flag is set before the record map is built and before any
                // occurrence is created, because canCreateOccurrence, the delete handlers and the
                // quantity logic all read it during the build.
                Transaction.getGlobalMap().put(BUILD_WITH_CAD_OR_PART_KEY, BUILD_WITH_CAD_OR_PART_KEY);
                // A fresh set per build, so build references collected in one build never leak
                // into the next.
                MethodContext.getContext().put(SUBSUMED_OCC_BRS_SET, new HashSet());

                StandardWTPartBuildService.this.buildDBRMapBuildFromCAD((BuildServiceEvent) event);
            }
        }, BuildServiceEvent.generateEventKey("PRE_BUILD"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // Teardown order matters: removeDBRsForSubsumedOccurrences reads
                // SUBSUMED_OCC_BRS_SET, so that set is removed only after it runs.
                MethodContext.getContext().remove(DBR_BUILD_REFERENCES_KEY);
                Transaction.getGlobalMap().remove(BUILD_WITH_CAD_OR_PART_KEY);
                StandardWTPartBuildService.this.removeDBRsForSubsumedOccurrences((BuildServiceEvent) event);
                MethodContext.getContext().remove(SUBSUMED_OCC_BRS_SET);
            }
        }, BuildServiceEvent.generateEventKey("POST_BUILD"));

        // Runs at every startup; it is a no-op when the queue already exists.
        createReverseBuildQueue();
    }

    /**
     * Creates the part-to-CAD build queue as administrator inside a fresh session context, and the
     * finally block puts the previous context back whatever happens. A missing administrator user
     * is only logged, and any other failure is logged without being rethrown, so startup continues
     * even when the queue cannot be created.
     */
    public void createReverseBuildQueue() {
        SessionContext pushContext = SessionContext.newContext();
        Object prevK = null;
        try {
            SessionHelper.manager.setAdministrator();
            if (QueueHelper.manager.getQueue(PART_TO_CAD_BUILD_QUEUE_NAME) == null) {
                QueueHelper.manager.createQueue(PART_TO_CAD_BUILD_QUEUE_NAME, true);
                log.warn("Created " + PART_TO_CAD_BUILD_QUEUE_NAME);
            }
        } catch (UserNotFoundException unf) {
            log.error("StandardWTPartBuildService: failed to set Administrator (ok if installation)");
        } catch (Exception ex) {
            log.error("Unable to create the " + PART_TO_CAD_BUILD_QUEUE_NAME + ". Background PartToCadBuild tasks will not execute", ex);
        } finally {
            SessionContext.setContext(pushContext);
        }
    }

    /**
     * Factory that constructs and initializes the service in one call.
     */
    public static StandardWTPartBuildService newStandardWTPartBuildService() throws WTException {
        StandardWTPartBuildService theService = new StandardWTPartBuildService();
        theService.initialize();
        return theService;
    }


    /**
     * Navigates from the part across ParentAssemblyDeletedBuildReference to the other side, so the
     * collection holds DeletedBuildReference objects, which callers cast directly. Returns null
     * for a null part and an empty list when the part has none.
     */
    public WTCollection getDeletedBuildReferences(WTPart parentAssembly)
            throws WTException {
        if (parentAssembly == null)
            return null;

        WTCollection brs = new WTArrayList();

        QueryResult qr = PersistenceHelper.manager.navigate(parentAssembly, "deletedBuildReference", ParentAssemblyDeletedBuildReference.class, true);
        while (qr.hasMoreElements()) {
            brs.add(qr.nextElement());
        }
        return brs;
    }

    /**
     * Batch form that navigates with otherSide false, so each value in the returned map is a
     * collection of the ParentAssemblyDeletedBuildReference link objects, not of the records
     * themselves. Returns null for a null or empty input.
     */
    public WTKeyedMap getDeletedBuildReferences(WTCollection parentAssemblies)
            throws WTException {
        if (parentAssemblies == null || parentAssemblies.size() == 0) {
            return null;
        }
        NavigateSpec navSpec = PersistenceHelper.buildNavigateSpec(parentAssemblies, "deletedBuildReference", ParentAssemblyDeletedBuildReference.class, false);
        SourceLinkMapResultProcessor srmrp = new SourceLinkMapResultProcessor(parentAssemblies, "deletedBuildReference", ParentAssemblyDeletedBuildReference.class);
        try {
            srmrp.setTargetMap(new WTKeyedHashMap(parentAssemblies.size()));
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
        PersistenceHelper.manager.find(navSpec, srmrp);
        return (WTKeyedMap) srmrp.getTargetMap();
    }

    /**
     * Like the batch form above, but unwraps each link to its DeletedBuildReference, so the result
     * maps each part to a WTHashSet of records. Parts without records are absent; a null or empty
     * input gives null, and no matches give an empty map.
     */
    public WTKeyedMap getDeletedBuildReferences2(WTCollection parentAssemblies)
            throws WTException {
        if (parentAssemblies == null || parentAssemblies.size() == 0) {
            return null;
        }
        NavigateSpec navSpec = PersistenceHelper.buildNavigateSpec(parentAssemblies, "deletedBuildReference", ParentAssemblyDeletedBuildReference.class, false);
        SourceLinkMapResultProcessor srmrp = new SourceLinkMapResultProcessor(parentAssemblies, "deletedBuildReference", ParentAssemblyDeletedBuildReference.class);
        try {
            srmrp.setTargetMap(new WTKeyedHashMap(parentAssemblies.size()));
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
        PersistenceHelper.manager.find(navSpec, srmrp);
        WTKeyedMap res = (WTKeyedMap) srmrp.getTargetMap();
        WTKeyedMap newRes = new WTKeyedHashMap();
        if (res != null && res.size() > 0) {
            for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) res.entrySet()) {
                WTPart part = (WTPart) entry.getKeyAsPersistable();
                WTCollection col = (WTCollection) entry.getValue();
                if (col != null && col.size() != 0) {
                    for (ParentAssemblyDeletedBuildReference parb : (Collection<ParentAssemblyDeletedBuildReference>) col.persistableCollection()) {
                        DeletedBuildReference dbr = parb.getDeletedBuildReference();
                        WTCollection dbrsCol = (WTCollection) newRes.get(part);
                        // The set is created on the first record of a part and put again after
                        // every add; the repeated put is harmless because it stores the same set.
                        if (dbrsCol == null) {
                            dbrsCol = new WTHashSet();
                        }
                        dbrsCol.add(dbr);
                        newRes.put(part, dbrsCol);
                    }
                }
            }
        }
        return newRes;
    }


    /**
     * A null old name makes the overload treat a persistent occurrence as kept under its current
     * name.
     */
    public boolean canCreateOccurrence(PartUsesOccurrence occurrence)
            throws WTException {

        return canCreateOccurrence(occurrence, null);
    }

    /**
     * Decides whether an occurrence may be created during a build. Null gives false and an
     * occurrence without a build reference gives true. A persistent occurrence whose name is
     * unchanged is allowed and its build reference is recorded as subsumed. Otherwise the answer
     * is false only when the build reference is a key of the record map built at PRE_BUILD.
     * Example: a stored occurrence named R1 checked with old name R1 returns true at once; with
     * old name R2 it falls through to the map lookup.
     */
    public boolean canCreateOccurrence(PartUsesOccurrence occurrence, String oldOccurrenceName)
            throws WTException {
        if (occurrence == null)
            return false;

        BuildReference br = occurrence.getSourceIdentification();
        if (br == null)
            return true;

        if (PersistenceHelper.isPersistent(occurrence)) {
            HashSet subsumedOccs = (HashSet) MethodContext.getContext().get(SUBSUMED_OCC_BRS_SET);
            if (oldOccurrenceName == null || oldOccurrenceName.equals(occurrence.getName())) {
                // The set exists only between PRE_BUILD and POST_BUILD; outside a build nothing is
                // recorded.
                if (subsumedOccs != null)
                    subsumedOccs.add(br);
                return true;
            }
        }

        Map map = (Map) MethodContext.getContext().get(DBR_BUILD_REFERENCES_KEY);
        // With no map (outside a build) or no recorded deletions, nothing blocks creation.
        if (map == null || map.isEmpty()) {
            return true;
        }
        if (map.keySet().contains(br)) {
            return false;
        }
        return true;
    }


    /**
     * Moves the occurrences of the given links to a build status, creating occurrences for
     * unsynced each-quantity links that have none. Links mapped to null get their stored
     * occurrences looked up first, which also writes them into the caller's map. Only changed or
     * new occurrences are saved. The result is re-read from the database for every link, not only
     * for the changed ones. An empty input returns an empty map without touching storage.
     */
    public WTKeyedMap setForCADSynchronization(WTKeyedMap linkOccMap, BuildStatus status)
            throws WTException {
        WTKeyedHashMap usageLinkOccsMap = new WTKeyedHashMap();
        WTCollection usageLinksWithoutAssociatedOccurrences = new WTArrayList();

        if (linkOccMap.isEmpty())
            return usageLinkOccsMap;

        for (Iterator i = linkOccMap.wtKeySet().referenceIterator(); i.hasNext(); ) {
            ObjectReference link = (ObjectReference) i.next();
            WTCollection occurrences = (WTCollection) linkOccMap.get(link);
            if (occurrences == null) {
                usageLinksWithoutAssociatedOccurrences.add(link);
            }
        }
        if (!usageLinksWithoutAssociatedOccurrences.isEmpty()) {
            linkOccMap.putAll(OccurrenceHelper.service.getUsesOccurrences(usageLinksWithoutAssociatedOccurrences));
        }

        WTKeyedMap allOccsToBeSaved = new WTKeyedHashMap();
        for (Iterator i = linkOccMap.wtKeySet().persistableIterator(); i.hasNext(); ) {
            WTPartUsageLink link = (WTPartUsageLink) i.next();
            WTCollection occurrences = (WTCollection) linkOccMap.get(link);
            // A link with occurrences only has their statuses updated; the create branch below
            // applies only to links that have none.
            if (occurrences != null && occurrences.size() > 0) {
                for (Iterator j = occurrences.iterator(); j.hasNext(); ) {
                    ObjectReference ref = (ObjectReference) j.next();
                    PartUsesOccurrence occurrence = (PartUsesOccurrence) ref.getObject();
                    updateOccurrenceAndMap(occurrence, status, allOccsToBeSaved);
                }
            } else {
                double linkQuantity = link.getQuantity().getAmount();
                SyncedWithCADStatus syncedWithCADStatus = link.getCadSynchronized();
                // Creates occurrences only for a link not yet synced with CAD, a target status
                // other than NOT_BUILT, and a positive quantity in EA units.
                if (syncedWithCADStatus != null &&
                        syncedWithCADStatus.equals(SyncedWithCADStatus.NO) &&
                        !status.equals(BuildStatus.NOT_BUILT) &&
                        linkQuantity > 0 &&
                        (link.getQuantity().getUnit()).equals(QuantityUnit.EA)) {
                    try {
                        // One occurrence per whole unit, rounding any fraction up: quantity 3
                        // gives kk = 0, 1, 2, so three occurrences, and 2.5 also gives three,
                        // because kk = 2 is still below 2.5.
                        for (int kk = 0; kk < linkQuantity; kk++) {
                            PartUsesOccurrence newOccurrence =
                                    PartUsesOccurrence.newPartUsesOccurrence(link);
                            newOccurrence.setBuildStatus(status);
                            allOccsToBeSaved.put(newOccurrence, null);
                        }
                    }
                    catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
            }
        }
        // Everything is saved in one call, and the returned saved collection is dropped because
        // the map is rebuilt by the query on the next line.
        saveUsesOccurrences(allOccsToBeSaved);
        return OccurrenceHelper.service.getUsesOccurrences(linkOccMap.wtKeySet());
    }


    /**
     * List form that only changes statuses through updateOccurrenceAndMap, never creates
     * occurrences, and returns null when no occurrence needed a change.
     */
    public WTCollection setForCADSynchronization(List<PartUsesOccurrence> occurrences, BuildStatus status)
            throws WTException {
        WTKeyedHashMap allOccsToBeSaved = new WTKeyedHashMap();
        for (PartUsesOccurrence occ : occurrences) {
            updateOccurrenceAndMap(occ, status, allOccsToBeSaved);
        }
        return saveUsesOccurrences(allOccsToBeSaved);
    }


    /**
     * Deletes every DeletedBuildReference of the given parts unless a save-as is running, then
     * flags the method context as a disassociation and moves each occurrence not at NOT_BUILT to
     * TO_BE_BUILT. Occurrences are changed in memory only and returned for the caller to save; the
     * flag lets that later save pass the built checks. Either argument may be null or empty, but a
     * non-empty argument holding none of its expected type throws.
     */
    public WTCollection disassociatePartStructureLinks(WTCollection parts, WTCollection occurrences)
            throws WTException {
        WTCollection returnValue = new WTHashSet();
        // Save-as keeps the records, because they belong to the copied structure.
        if (isSaveAsOperation() || parts == null || parts.isEmpty()) {
            //Only one of the collection need to contain elements
        } else {
            WTCollection partsInput = parts.subCollection(WTPart.class);
            if (partsInput == null || partsInput.isEmpty()) {
                throw new WTException("First argument needs to contain WTParts...");
            }
            WTKeyedMap dbrMap = getDeletedBuildReferences2(partsInput);
            if (dbrMap != null && !dbrMap.isEmpty()) {
                WTSet dbrs = returnAllDBRs(dbrMap);
                PersistenceHelper.manager.delete(dbrs);
            }
        }
        if (occurrences == null || occurrences.isEmpty()) {
            //Only one of the collection need to contain elements
        } else {
            WTCollection occurrencesInput = occurrences.subCollection(PartUsesOccurrence.class);
            if (occurrencesInput == null || occurrencesInput.isEmpty()) {
                throw new WTException("Second argument needs to contain PartUsesOccurrences...");
            }
            // Set before the loop, so it is already in place when the caller saves the returned
            // occurrences and the PRE_MODIFY listener reads it.
            MethodContext.getContext().put(PART_DISASSOCIATED_KEY, PART_DISASSOCIATED_KEY);
            for (Iterator j = occurrencesInput.persistableIterator(); j.hasNext(); ) {
                PartUsesOccurrence occurrence = (PartUsesOccurrence) j.next();
                try {
                    // NOT_BUILT occurrences keep their status, and every other status, BUILT
                    // included, becomes TO_BE_BUILT.
                    if (!BuildStatus.NOT_BUILT.equals(occurrence.getBuildStatus())) {
                        occurrence.setBuildStatus(BuildStatus.TO_BE_BUILT);
                    }
                } catch (WTPropertyVetoException ve) {
                    throw new WTException(ve);
                }
                returnValue.add(occurrence);
            }
        }
        return returnValue;
    }

    /**
     * Returns null when there is nothing to save, so callers must allow a null result.
     */
    protected WTCollection saveUsesOccurrences(WTKeyedMap allOccsToBeSaved)
            throws WTException {
        WTCollection status = null;
        if (allOccsToBeSaved.size() > 0) {
            status =
                    OccurrenceHelper.service.saveUsesOccurrenceAndData(allOccsToBeSaved);
        }
        return status;
    }


    /**
     * BUILT occurrences are never downgraded and occurrences already at the target status are not
     * queued. Example: a TO_BE_BUILT occurrence with target NOT_BUILT is changed and put in the
     * map with a null value, while a BUILT one is left as is.
     */
    protected void updateOccurrenceAndMap(PartUsesOccurrence occurrence, BuildStatus status, WTKeyedMap allOccsToBeSaved)
            throws WTException {
        BuildStatus oldStatus = occurrence.getBuildStatus();
        try {
            if (!oldStatus.equals(BuildStatus.BUILT) && !oldStatus.equals(status)) {
                occurrence.setBuildStatus(status);
                allOccsToBeSaved.put(occurrence, null);
            }
        } catch (WTPropertyVetoException ve) {
            throw new WTException(ve.getLocalizedMessage());
        }
    }

    /**
     * Runs before occurrences are removed. Unless importing, it updates each affected usage link's
     * quantity, CAD-synchronized status and source identification, from the occurrences that will
     * remain. Outside build mode it then records a DeletedBuildReference for each removed
     * occurrence that has a build reference. For occurrences without one, it clears the occurrence
     * id on matching records.
     */
    private void processPreDeleteEventForOccurrences(KeyedEvent event) throws WTException {
        WTCollection preRemoveTargets = (WTCollection) event.getEventTarget();
        WTCollection occurrences = preRemoveTargets.subCollection(PartUsesOccurrence.class);
        if (occurrences == null || occurrences.isEmpty())
            return;
        boolean isPartImportXML = isPartImportOperation();
        // Read once before both phases; build mode suppresses the quantity change in the first
        // phase and all record creation in the second.
        boolean buildFromCADOrPartMode = isBuildFromCADOrPartMode();
        // Holds ids of links whose quantity unit changed in this transaction; such links lose
        // their source identification below.
        Set deletedLinksWithQuantityUnitUpdatedSet = (Set) Transaction.getGlobalMap().get(StandardWTPartService.USAGE_LINK_QUANTITY_UNIT_CHANGE_KEY);
        if (!isPartImportXML) {
            //Update CAD Synced status and Quantity for usage links
            WTKeyedMap linkOccMap = createLinkToOccsMap(occurrences);
            WTCollection linksToUpdate = new WTHashSet();
            ReferenceFactory rf = new ReferenceFactory();
            // References of links deleted in the same transaction; their occurrences leave the
            // link untouched because the link itself is going away.
            List deletedLinkRefsList = (List) Transaction.getGlobalMap().get(StandardOccurrenceService.DELETED_LINKS_REFERENCES_KEY);

            if (linkOccMap.size() > 0) {
                // Stored occurrences per link, still including the ones being removed; the
                // quantity calculation needs them before they are subtracted.
                WTKeyedMap linkOccsMap = OccurrenceHelper.service.getUsesOccurrences(linkOccMap.wtKeySet());
                for (Iterator links = linkOccMap.wtKeySet().persistableIterator(); links.hasNext(); ) {
                    boolean updated = false;
                    WTPartUsageLink link = (WTPartUsageLink) links.next();
                    if (deletedLinkRefsList != null && deletedLinkRefsList.contains(rf.getReference(link))) {
                        //skip link which is being deleted as well in this transaction
                        continue;
                    }
                    WTCollection existingOccurrences = (WTCollection) linkOccsMap.get(link);
                    WTCollection deletedOccurrences = (WTCollection) linkOccMap.get(link);
                    if (deletedOccurrences == null) {
                        continue;
                    }
                    // Must run before removeAll below, because the remove rule compares the link
                    // amount with the sum over all stored occurrences. Example: an EA link of 3
                    // whose occurrences sum to 3 loses one occurrence of 1 and becomes 2; losing
                    // all three would give 0, which is raised to 1.
                    updated = updateQuantityAmountForAddRemove(buildFromCADOrPartMode, link, existingOccurrences, deletedOccurrences, true);
                    existingOccurrences.removeAll(deletedOccurrences);
                    // Status is recomputed only from the occurrences that survive the removal.
                    SyncedWithCADStatus syncedWithCADStatus =
                            WTPartBuildHelper.getSyncedWithCADStatus(existingOccurrences);
                    //calculate CAD Synced Status
                    SyncedWithCADStatus initialStatus = link.getCadSynchronized();
                    if (initialStatus == null || !initialStatus.equals(syncedWithCADStatus)) {
                        try {
                            link.setCadSynchronized(syncedWithCADStatus);
                            updated = true;
                        }
                        catch (WTPropertyVetoException ve) {
                            //Ignored
                        }
                    }
                    // The set holds raw ids, so the link is compared by its object identifier id
                    // rather than by the link object.
                    if (deletedLinksWithQuantityUnitUpdatedSet != null && deletedLinksWithQuantityUnitUpdatedSet.contains(link.getPersistInfo().getObjectIdentifier().getId())) {
                        try {
                            link.setSourceIdentification(null);
                            updated = true;
                        } catch (WTPropertyVetoException ve) {
                            throw new WTException(ve);
                        }
                    }
                    // Links are written once with a server-side update after all changes are
                    // collected, not once per change.
                    if (updated) {
                        linksToUpdate.add(link);
                    }
                }
                if (!linksToUpdate.isEmpty()) {
                    PersistenceServerHelper.manager.update(linksToUpdate);
                }
            }
        }

        if (!buildFromCADOrPartMode) {
            WTCollection dbrsToSave = new WTArrayList();
            WTCollection occsWithoutBuildRefsToDelete = new WTArrayList();
            // Filled by processPreDeleteEventForParts; occurrences of a parent part deleted in the
            // same method context get no record, since that part's records were just deleted.
            Set deletedPartsSet = (Set) MethodContext.getContext().get(
                    DELETED_PARTS_SET_KEY);
            if (deletedPartsSet == null) {
                deletedPartsSet = new HashSet();
            }
            String publishToCAD = getPublishToCAD();
            for (PartUsesOccurrence occ : (Collection<PartUsesOccurrence>) occurrences.persistableCollection()) {
                if (deletedPartsSet.contains((ObjectIdentifier) occ.getContextReference().getKey())) {
                    continue;
                }
                BuildReference br = occ.getSourceIdentification();
                // With no build reference there is nothing to record; such occurrences instead
                // detach any record still pointing at their occurrence id.
                if (br == null) {
                    occsWithoutBuildRefsToDelete.add(occ);
                    continue;
                }
                DeletedBuildReference dbr = DeletedBuildReference.newDeletedBuildReference();
                try {
                    dbr.setParentAssemblyReference(occ.getContextReference());
                    dbr.setSourceIdentification(br);
                    dbr.setChildPartMasterReference(ObjectReference.newObjectReference(occ.getLink().getRoleBObject()));
                    // The record's synchronized value comes from getPublishToCAD, so a caller can
                    // override the default through the method context.
                    dbr.setCadSynchronized(DBRCADSynchronized.toDBRCADSynchronized(publishToCAD));
                    dbrsToSave.add(dbr);
                } catch (WTPropertyVetoException ve) {
                    throw new WTException(ve);
                }
            }
            if (!dbrsToSave.isEmpty()) {
                PersistenceHelper.manager.save(dbrsToSave);
            }
            if (!occsWithoutBuildRefsToDelete.isEmpty()) {
                removeOccenceIDFromDBRs(occsWithoutBuildRefsToDelete);
            }
        }

    }

    /**
     * Starts from the DBRCADSynchronized default and lets a String under PUBLISH_TO_CAD in the
     * method context override it. Callers convert the result with toDBRCADSynchronized or compare
     * it with the string form of NO or PENDING, so an override must be one of those names.
     */
    protected String getPublishToCAD() throws WTException {
        String publishToCAD = DBRCADSynchronized.getDBRCADSynchronizedDefault().toString();
        Object contextObject = MethodContext.getContext().get(PUBLISH_TO_CAD);
        if (contextObject != null) {
            publishToCAD = (String) contextObject;
        }
        return publishToCAD;
    }

    /**
     * For each new part iteration, copies the records of the iteration it was derived from onto
     * the new one, keeping build reference, child master, synchronized value and occurrence id.
     * Non-part targets are ignored, and a missing derived-from map ends the handler.
     */
    private void processNewIterationEvent(KeyedEvent event) throws WTException {
        WTCollection targets = (WTCollection) event.getEventTarget();
        WTCollection parts = targets.subCollection(WTPart.class);
        if (parts == null || parts.isEmpty())
            return;
        WTValuedMap partsMap = VersionControlHelper.getDerivedFroms(parts, false);
        if (partsMap == null)
            return;
        //Copy the deleted build references of the previous iteration to the new one
        WTSet dbrsToSave = new WTHashSet();
        WTKeyedHashMap dbrCreateStampMap = new WTKeyedHashMap();
        for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) partsMap.entrySet()) {
            WTPart newPart = (WTPart) entry.getKeyAsPersistable();
            WTPart originalPart = (WTPart) entry.getValueAsPersistable();
            WTCollection deletedBuildRefs = getDeletedBuildReferences(originalPart);
            if (deletedBuildRefs == null || deletedBuildRefs.isEmpty()) {
                continue;
            }
            for (DeletedBuildReference dbr : (Collection<DeletedBuildReference>) deletedBuildRefs.persistableCollection()) {
                DeletedBuildReference dbrClone = DeletedBuildReference.newDeletedBuildReference();
                try {
                    dbrClone.setSourceIdentification(dbr.getSourceIdentification());
                    dbrClone.setChildPartMasterReference(dbr.getChildPartMasterReference());
                    dbrClone.setParentAssembly(newPart);
                    dbrClone.setCadSynchronized(dbr.getCadSynchronized());
                    dbrClone.setUsesOccurrenceIdentifier(dbr.getUsesOccurrenceIdentifier());
                } catch (WTPropertyVetoException ve) {
                    throw new WTException(ve);
                }
                dbrsToSave.add(dbrClone);
                //Keep the create stamp of the original
                dbrCreateStampMap.put(dbrClone, PersistenceHelper.getCreateStamp(dbr));
            }
        }
        if (!dbrsToSave.isEmpty()) {
            // Stored through the server helper with the create-stamp map, so each copy keeps its
            // original's creation time rather than the store time.
            PersistenceServerHelper.store(dbrsToSave, dbrCreateStampMap, null);
        }
    }


    /**
     * Deletes all records of the parts about to be deleted and then publishes their ids in the
     * method context. The id of every part is added, even one without records, so occurrence
     * removal skips every one of them. The put replaces any set left by an earlier delete in the
     * same context.
     */
    private void processPreDeleteEventForParts(KeyedEvent event) throws WTException {
        WTCollection targets = (WTCollection) event.getEventTarget();
        WTCollection parts = targets.subCollection(WTPart.class);
        if (parts == null || parts.isEmpty())
            return;
        WTSet deletedBuildRefs = new WTHashSet();
        Set partIdsSet = new HashSet();
        for (WTPart part : (Collection<WTPart>) parts.persistableCollection()) {
            WTCollection dbrs = getDeletedBuildReferences(part);
            partIdsSet.add(PersistenceHelper.getObjectIdentifier(part));
            if (dbrs != null && !dbrs.isEmpty()) {
                deletedBuildRefs.addAll(dbrs);
            }
        }
        if (!deletedBuildRefs.isEmpty()) {
            PersistenceHelper.manager.delete(deletedBuildRefs);
        }
        MethodContext.getContext().put(DELETED_PARTS_SET_KEY, partIdsSet);
    }


    /**
     * Always leaves a map under the key, empty when the build targets no parts, so
     * canCreateOccurrence sees the state of this build rather than an older one.
     */
    private void buildDBRMapBuildFromCAD(BuildServiceEvent event) throws WTException {
        WTCollection targets = (WTCollection) event.getEventTarget();
        WTCollection parts = targets.subCollection(WTPart.class);
        if (parts == null || parts.isEmpty()) {
            MethodContext.getContext().put(DBR_BUILD_REFERENCES_KEY, new HashMap());
            return;
        }
        Map map = createBuildReferenceToDBRsMap(parts);
        MethodContext.getContext().put(DBR_BUILD_REFERENCES_KEY, map);
    }

    /**
     * After a build, deletes the records whose build reference was collected as subsumed, meaning
     * a stored occurrence with that build reference was kept, so the record no longer describes a
     * deletion. The record map is rebuilt here from the database. Nothing is done when the build
     * had no parts or no subsumed references.
     */
    private void removeDBRsForSubsumedOccurrences(BuildServiceEvent event) throws WTException {
        WTCollection targets = (WTCollection) event.getEventTarget();
        WTCollection parts = targets.subCollection(WTPart.class);
        if (parts == null || parts.isEmpty()) {
            return;
        }
        HashSet subSumedOccBrs = (HashSet) MethodContext.getContext().get(SUBSUMED_OCC_BRS_SET);
        if (subSumedOccBrs == null || subSumedOccBrs.isEmpty()) {
            return;
        }
        Map map = createBuildReferenceToDBRsMap(parts);
        if (map == null || map.isEmpty()) {
            return;
        }
        WTSet dbrsToBeDeleted = new WTHashSet();
        for (BuildReference brToBeRemoved : (HashSet<BuildReference>) subSumedOccBrs) {
            DeletedBuildReference dbrToBeRemoved = (DeletedBuildReference) map.get(brToBeRemoved);
            if (dbrToBeRemoved != null) {
                dbrsToBeDeleted.add(dbrToBeRemoved);
            }
        }
        PersistenceHelper.manager.delete(dbrsToBeDeleted);
    }

    /**
     * Flattens the part-to-records map into one map keyed by each record's build reference. If two
     * records share a build reference, the one iterated later overwrites the earlier, so each key
     * yields a single record.
     */
    private Map<BuildReference, DeletedBuildReference> createBuildReferenceToDBRsMap(WTCollection parts) throws WTException {
        Map map = new HashMap();
        if (parts == null || parts.isEmpty()) {
            return map;
        }
        WTKeyedMap dbrMap = getDeletedBuildReferences2(parts);
        if (dbrMap == null || dbrMap.isEmpty()) {
            return map;
        }

        for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) dbrMap.entrySet()) {
            WTPart part = (WTPart) entry.getKeyAsPersistable();
            WTCollection col = (WTCollection) entry.getValue();
            if (col != null && !col.isEmpty()) {
                for (Iterator i = col.persistableIterator(); i.hasNext(); ) {
                    DeletedBuildReference dbr = (DeletedBuildReference) i.next();
                    map.put(dbr.getSourceIdentification(), dbr);
                }
            }
        }
        return map;
    }

    /**
     * Rejects changing the BUILT status of an occurrence outside the operations that may do so
     * (build mode, disassociation, save-as, import, replace part). Each occurrence is mapped to
     * itself, and a forced refresh replaces the values with the stored copies, so the in-memory
     * and stored statuses can be compared pair by pair.
     */
    private void validateBuiltOccurrenceModification(WTCollection occurrences)
            throws WTException {
        if (occurrences == null || occurrences.size() == 0) {
            return;
        }
        if (isBuildFromCADOrPartMode()) {
            return;
        }
        if (isPartDissassociated()) {
            return;
        }
        if (isSaveAsOperation()) {
            return;
        }
        if (isPartImportOperation()) {
            return;
        }
        if (isReplacePart()) {
            return;
        }

        WTKeyedMap posOccMap = new WTKeyedHashMap(occurrences.size());
        for (Iterator iter = occurrences.persistableIterator(); iter.hasNext(); ) {
            Persistable per1 = (Persistable) iter.next();
            posOccMap.put(per1, per1);
        }
        RefreshSpec rs = new RefreshSpec();
        try {
            rs.setForceRefresh(true);
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
        CollectionsHelper.manager.refresh(posOccMap, rs);

        for (Iterator iter = posOccMap.wtKeySet().persistableIterator(); iter.hasNext(); ) {
            PartUsesOccurrence puo = (PartUsesOccurrence) iter.next();
            PartUsesOccurrence severPuo = (PartUsesOccurrence) posOccMap.get(puo);
            // Becoming BUILT in memory while the stored copy is not raises the error naming the
            // occurrence, with "Null" used when it has no name; the reverse change, leaving a
            // stored BUILT, raises the error without arguments.
            if (puo.getBuildStatus().equals(BuildStatus.BUILT)) {
                if (!severPuo.getBuildStatus().equals(BuildStatus.BUILT)) {
                    String occIdentity = null;
                    if (puo.getName() != null) {
                        occIdentity = puo.getName();
                    } else {
                        occIdentity = "Null";
                    }
                    Object args[] =
                            {
                                    occIdentity
                            };
                    throw new WTException(RESOURCE,
                            "267", args);
                }
            } else {
                if (severPuo.getBuildStatus().equals(BuildStatus.BUILT)) {
                    throw new WTException(RESOURCE,
                            "268", null);
                }
            }
        }

    }

    /**
     * Lives in the Transaction global map, so the flag holds across method calls until POST_BUILD
     * or setBuildFromPart(false) removes it.
     */
    private static boolean isBuildFromCADOrPartMode() throws WTException {
        return Transaction.getGlobalMap().containsKey(BUILD_WITH_CAD_OR_PART_KEY);
    }

    private static boolean isReplacePart() {
        return (MethodContext.getContext().get(REPLACE_PART_OCCURRENCES) != null);
    }

    private static boolean isPartDissassociated() {
        return (MethodContext.getContext().get(PART_DISASSOCIATED_KEY) != null);
    }

    private static boolean isSaveAsOperation() {
        return (MethodContext.getContext().get(PART_SAVEAS_KEY) != null);
    }

    /**
     * Only a Boolean TRUE counts; a missing key or FALSE means no import.
     */
    private static boolean isPartImportOperation() throws WTException {
        Boolean isImport = (Boolean) Transaction.getGlobalMap().get(PART_IXB_KEY);
        return isImport != null && isImport;
    }

    /**
     * True only while one side of the status sync is being saved, which is how
     * processPreModifyOccurrences and processPreModifyDBRs avoid calling each other in turn.
     */
    private static boolean isOccOrDBRBuildStatusModified() throws WTException {
        return ((MethodContext.getContext().get(DBR_OR_OCCURRENCE_MODIFIED)) != null);
    }


    /**
     * Applies only to links whose unit is not EA. Such a link may carry exactly one occurrence, so
     * any stored occurrence or a new batch of other than one throws. The single occurrence then
     * takes the link's unit and amount: a 2.5 kg link gives its new occurrence a quantity of 2.5
     * kg. EA links are left untouched. The occurrence's existing quantity object is changed in
     * place when it has one.
     */
    protected void validateAndUpdateOccurrenceQuantity(WTPartUsageLink theUsageLink, WTCollection existingOccs,
                                                       WTCollection newOcc) throws WTException {

        if (!theUsageLink.getQuantity().getUnit().equals(QuantityUnit.EA)) {

            if ((existingOccs != null && existingOccs.size() >= 1) || (newOcc.size() != 1)) {
                throw new WTException("Occurrence can not be more than 1 for non each quantity");
            } else {
                PartUsesOccurrence uses = (PartUsesOccurrence) newOcc.persistableIterator().next();
                if (uses.getQuantity() == null) {
                    uses.setQuantity(theUsageLink.getQuantity());
                } else {
                    uses.getQuantity().setUnit(theUsageLink.getQuantity().getUnit());
                    uses.getQuantity().setAmount(theUsageLink.getQuantity().getAmount());
                }
            }
        }
    }

    /**
     * Before new occurrences are stored, recomputes each affected link's CAD-synchronized status
     * and quantity, forces new occurrences of a synced link to NOT_BUILT, and enforces that,
     * outside build mode, only one link between a given parent and child is synced. Changed links
     * are written in one server-side update. Imports skip all of this.
     */
    private void processPreStoreOccurrences(WTCollection occurrences) throws WTException {
        if (isPartImportOperation()) {
            return;
        }
        WTKeyedMap linkOccsMap = createLinkToOccsMap(occurrences);
        WTKeyedMap existingLinkOccsMap = OccurrenceHelper.service.getUsesOccurrences(linkOccsMap.wtKeySet());
        WTCollection linksToUpdate = new WTArrayList();
        boolean buildFromCADOrPartMode = isBuildFromCADOrPartMode();
        Map linkToListOfUses = new HashMap();
        for (Iterator links = linkOccsMap.wtKeySet().persistableIterator(); links.hasNext(); ) {
            boolean updated = false;
            WTPartUsageLink link = (WTPartUsageLink) links.next();
            SyncedWithCADStatus initialStatus = null;
            SyncedWithCADStatus syncedWithCADStatus = null;
            WTCollection existingOccurrences = (WTCollection) existingLinkOccsMap.get(link);
            // A link with no stored occurrences starts from NO, and the link is marked for update
            // if it was not NO already.
            if (existingOccurrences == null || existingOccurrences.isEmpty()) {
                syncedWithCADStatus = link.getCadSynchronized();
                if (syncedWithCADStatus == null || !syncedWithCADStatus.equals(SyncedWithCADStatus.NO)) {
                    syncedWithCADStatus = SyncedWithCADStatus.NO;
                    updated = true;
                }
            } else {
                syncedWithCADStatus = WTPartBuildHelper.getSyncedWithCADStatus(existingOccurrences);
                if (link.getCadSynchronized() != null && !link.getCadSynchronized().equals(syncedWithCADStatus)) {
                    updated = true;
                }
            }
            // The status before the new occurrences are folded in; the change test below compares
            // against it.
            initialStatus = syncedWithCADStatus;
            WTCollection newOcc = (WTCollection) linkOccsMap.get(link);
            if (newOcc == null) {
                continue;
            }
            // Runs before the quantity update, so a non-EA link holding a second occurrence fails
            // before anything is changed.
            validateAndUpdateOccurrenceQuantity(link, existingOccurrences, newOcc);
            // Adding uses the same rule as removal. Example: an EA link of 2 whose stored
            // occurrences sum to 2 gains one of 1 and becomes 3; a link of 4 with sum 1 gaining 1
            // stays 4, because the total of 2 is lower.
            boolean quantityUpdated = updateQuantityAmountForAddRemove(buildFromCADOrPartMode, link, existingOccurrences, newOcc, false);
            for (Iterator newOccs = newOcc.persistableIterator(); newOccs.hasNext(); ) {
                PartUsesOccurrence newOcc1 = (PartUsesOccurrence) newOccs.next();
                //New occurrences of a link already synced with CAD start as not built
                if (initialStatus.equals(SyncedWithCADStatus.YES) || initialStatus.equals(SyncedWithCADStatus.SYNCED_PENDING)) {
                    try {
                        if (!newOcc1.getBuildStatus().equals(BuildStatus.BUILT)) {
                            newOcc1.setBuildStatus(BuildStatus.NOT_BUILT);
                        }
                    } catch (WTPropertyVetoException ve) {
                        throw new WTException(ve);
                    }
                }
                //calculate CAD Synced Status
                syncedWithCADStatus = WTPartBuildHelper.calculateNewSyncedWithCADStatus(syncedWithCADStatus, newOcc1);
            }


            // Parent and child are compared by their string forms; the map groups child strings by
            // parent string across all links of this batch.
            String usedBy = link.getUsedBy().toString();
            String uses = link.getUses().toString();

            List usesList = (List) linkToListOfUses.get(usedBy);
            if (usesList == null) {
                usesList = new ArrayList();
                linkToListOfUses.put(usedBy, usesList);
            }

            // Outside build mode a synced link fails if another stored link with the same parent
            // and child is already synced, or if an earlier link in this batch with the same pair
            // was found synced.
            if (!syncedWithCADStatus.equals(SyncedWithCADStatus.NO) && !buildFromCADOrPartMode) {
                if (hasBuiltEachUsageLink(link) || usesList.contains(uses)) {
                    throw new WTException(RESOURCE, "265", new Object[]
                            {
                                    IdentityFactory.getDisplayIdentity(link.getUsedBy()),
                                    IdentityFactory.getDisplayIdentity(link.getUses())
                            });
                }
            }

            // Recorded even in build mode, so later links of the same batch see this pair as
            // taken.
            if (!syncedWithCADStatus.equals(SyncedWithCADStatus.NO))
                usesList.add(uses);

            boolean linkUpdated = false;
            // The link is written when its status changed or when it already differed from the
            // stored value; a vetoed property change is ignored and does not by itself mark the
            // link for update.
            if (!syncedWithCADStatus.equals(initialStatus) || updated) {
                try {
                    link.setCadSynchronized(syncedWithCADStatus);
                    linkUpdated = true;
                } catch (WTPropertyVetoException ve) {
                    //Ignored
                }
            }
            if (quantityUpdated || linkUpdated) {
                linksToUpdate.add(link);
            }
        }
        if (!linksToUpdate.isEmpty()) {
            PersistenceServerHelper.manager.update(linksToUpdate);
        }
    }

    /**
     * Linear scan that returns the first stored occurrence equal to the given one, or null when
     * none matches.
     */
    protected PartUsesOccurrence getExistingOcc(WTCollection existingOccs, PartUsesOccurrence newOcc) throws WTException {
        for (Iterator iter = existingOccs.persistableIterator(); iter.hasNext(); ) {
            PartUsesOccurrence existingOcc = (PartUsesOccurrence) iter.next();
            if (existingOcc.equals(newOcc)) {
                return existingOcc;
            }
        }
        return null;
    }

    /**
     * Keeps an EA link's quantity at least equal to the sum of its occurrence quantities, outside
     * build mode only. When the link amount equals the stored sum, the change is applied directly,
     * and a removal that would reach 0 leaves 1. When they differ, a removal changes nothing and
     * an addition only raises the amount to the new total when that total is larger. Returns true
     * when the amount was changed in memory, and the caller must then save the link.
     */
    protected boolean updateQuantityAmountForAddRemove(boolean buildFromCADOrPartMode, WTPartUsageLink theUsageLink, WTCollection existingOccs, WTCollection newOcc, boolean remove) throws WTException {
        //If not build from CAD or Part mode, then it is outside of build from
        // either of them
        if (!buildFromCADOrPartMode) {
            double linkQtyAmount = theUsageLink.getQuantity().getAmount();
            double newQtyAmount = linkQtyAmount;
            if (theUsageLink.getQuantity().getUnit().equals(QuantityUnit.EA)) {

                double existingFactor = 0.0;
                double newFactor = 0.0;

                existingFactor = WTPartHelper.getOccurrencesQuantitySum(existingOccs);
                newFactor = WTPartHelper.getOccurrencesQuantitySum(newOcc);

                // Example: link 1 with stored sum 0 and 3 added does not match, so the total of 3
                // exceeds 1 and the link becomes 3.
                if (linkQtyAmount == existingFactor) {
                    if (remove) {
                        newQtyAmount = newQtyAmount - newFactor;
                        if (newQtyAmount == 0.0) {
                            newQtyAmount = 1;
                        }
                    } else {
                        newQtyAmount = newQtyAmount + newFactor;
                    }
                } else if (!remove) {
                    double finalAmount = existingFactor + newFactor;
                    if (linkQtyAmount < finalAmount) {
                        newQtyAmount = finalAmount;
                    }
                }

                if (newQtyAmount != linkQtyAmount) {
                    theUsageLink.getQuantity().setAmount(newQtyAmount);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Groups occurrences by their usage link. Link references are refreshed first with delete
     * action 1; if none remain after the refresh, an empty map is returned. Each value is a
     * WTHashSet, created on the first occurrence of a link. Any failure, checked or not, is
     * rethrown as a WTException carrying only the message.
     */
    private WTKeyedMap createLinkToOccsMap(WTCollection occurrences) throws WTException {
        WTKeyedMap usageLinkOccMap = new WTKeyedHashMap();
        WTHashSet refs = new WTHashSet();
        for (Iterator i = occurrences.persistableIterator(); i.hasNext(); ) {
            refs.add(((PartUsesOccurrence) i.next()).getLinkReference());
        }
        try {
            RefreshSpec refreshSpec = new RefreshSpec();
            refreshSpec.setDeleteAction(1);
            CollectionsHelper.manager.refresh(refs, refreshSpec);
            if (!refs.isEmpty()) {
                for (Iterator i = occurrences.persistableIterator(); i.hasNext(); ) {
                    PartUsesOccurrence occurrence = (PartUsesOccurrence) i.next();
                    WTPartUsageLink link = (WTPartUsageLink) occurrence.getLink();
                    WTCollection occs = (WTCollection) usageLinkOccMap.get(link);
                    if (occs == null) {
                        occs = new WTHashSet();
                    }
                    occs.add(occurrence);
                    usageLinkOccMap.put(link, occs);
                }
            }
        } catch (Exception e) {
            throw new WTException(e.getMessage());
        }

        return usageLinkOccMap;
    }

    /**
     * When occurrences are modified, recomputes each affected link's CAD-synchronized status from
     * the union of the modified and stored occurrences, and writes the links whose status changed.
     * It then pushes occurrence build status to matching records. Build mode, disassociation,
     * save-as and replace part set fine, which skips the uniqueness check. Replace part also hands
     * link writes to the commit listener and skips the record sync.
     */
    private void processPreModifyOccurrences(WTCollection occurrences) throws WTException {
        if (isPartImportOperation()) {
            return;
        }
        boolean fine = false;
        boolean replacePart = false;

        if (isBuildFromCADOrPartMode()) {
            fine = true;
        }
        if (isPartDissassociated()) {
            fine = true;
        }
        if (isSaveAsOperation()) {
            fine = true;
        }
        if (isReplacePart()) {
            fine = true;
            replacePart = true;
        }
        WTKeyedMap linksToOccsMap = createLinkToOccsMap(occurrences);
        WTKeyedMap linksToAllOccsMap = OccurrenceHelper.service.getUsesOccurrences(linksToOccsMap.wtKeySet());
        WTCollection linksToUpdate = new WTArrayList();
        Map linkToListOfUses = new HashMap();
        for (Iterator links = linksToOccsMap.wtKeySet().persistableIterator(); links.hasNext(); ) {
            WTPartUsageLink link = (WTPartUsageLink) links.next();
            WTSet setOfOccs = new WTHashSet();
            if (linksToOccsMap != null && !linksToOccsMap.isEmpty()) {
                setOfOccs.addAll((WTCollection) linksToOccsMap.get(link));
            }
            if (linksToAllOccsMap != null && !linksToAllOccsMap.isEmpty()) {
                setOfOccs.addAll((WTCollection) linksToAllOccsMap.get(link));
            }
            // The modified in-memory occurrences are added before the stored ones, so the status
            // reflects the pending changes together with the occurrences that are not being
            // modified.
            SyncedWithCADStatus syncedWithCADStatus = WTPartBuildHelper.getSyncedWithCADStatus(setOfOccs);
            if (link.getCadSynchronized() == null || !link.getCadSynchronized().equals(syncedWithCADStatus)) {
                String usedBy = link.getUsedBy().toString();
                String uses = link.getUses().toString();

                List usesList = (List) linkToListOfUses.get(usedBy);
                if (usesList == null) {
                    usesList = new ArrayList();
                    linkToListOfUses.put(usedBy, usesList);
                }
                try {
                    // Same one-synced-link-per-pair rule as on store, but checked only for links
                    // whose status actually changes.
                    if (!fine && !syncedWithCADStatus.equals(SyncedWithCADStatus.NO)) {
                        if (hasBuiltEachUsageLink(link) || usesList.contains(uses)) {
                            throw new WTException(RESOURCE, "265", new Object[]
                                    {
                                            IdentityFactory.getDisplayIdentity(link.getUsedBy()),
                                            IdentityFactory.getDisplayIdentity(link.getUses())
                                    });
                        }
                    }

                    link.setCadSynchronized(syncedWithCADStatus);
                    linksToUpdate.add(link);
                }
                catch (WTPropertyVetoException ve) {
                    //Ignore CAD Synced Attribute
                } finally {
                    // In finally so the pair is recorded even when the property change is vetoed
                    // and silently ignored.
                    if (!syncedWithCADStatus.equals(SyncedWithCADStatus.NO))
                        usesList.add(uses);
                }
            }
        }
        if (!linksToUpdate.isEmpty()) {
            if (replacePart) {
                // During replace part the links are not updated here; they are passed to the
                // commit listener, which handles them at commit.
                StandardWTPartService.UsageLinkCommitListener.addLinksForReplacePart(linksToUpdate);
            } else {
                PersistenceServerHelper.manager.update(linksToUpdate);
            }
        }

        // Skipped when this modification was itself caused by a record update, which would
        // otherwise write the same status back.
        if (!replacePart && !isOccOrDBRBuildStatusModified()) {
            syncDBRBuildStatusWithOccurrences(occurrences);
        }
    }


    /**
     * Copies occurrence build status onto records with the same occurrence id under the same
     * parent assemblies: TO_BE_BUILT gives PENDING, NOT_BUILT gives NO, and any other status
     * leaves the record unchanged. Occurrences without a positive id, and BUILT ones, are left
     * out. Example: occurrence id 7 at TO_BE_BUILT sets every matching record with id 7 to
     * PENDING.
     */
    private void syncDBRBuildStatusWithOccurrences(WTCollection occurrences) throws WTException {
        Collection refs = new HashSet();
        Map occId2CADSync = new HashMap();

        for (Iterator i = occurrences.persistableIterator(); i.hasNext(); ) {
            PartUsesOccurrence occ = (PartUsesOccurrence) i.next();
            if (occ.getUsesOccurrenceIdentifier() <= 0l || BuildStatus.BUILT.equals(occ.getBuildStatus())) {
                continue;
            }
            refs.add(occ.getContextReference());
            // The long id is boxed to Long, which matches the boxed value used for the lookup on
            // each record below.
            occId2CADSync.put(occ.getUsesOccurrenceIdentifier(), occ.getBuildStatus());
        }

        if (!occId2CADSync.isEmpty()) {
            WTCollection otm = findMatchingDeletedBuildReferencesByOccID(occId2CADSync.keySet(), refs);
            if (!otm.isEmpty()) {
                WTCollection dbrs = new WTHashSet();
                for (Iterator i = otm.persistableIterator(); i.hasNext(); ) {
                    DeletedBuildReference dbr = (DeletedBuildReference) i.next();
                    BuildStatus bld = (BuildStatus) occId2CADSync.get(dbr.getUsesOccurrenceIdentifier());
                    if (BuildStatus.TO_BE_BUILT.equals(bld)) {
                        dbr.setCadSynchronized(DBRCADSynchronized.PENDING);
                        dbrs.add(dbr);
                    } else if (BuildStatus.NOT_BUILT.equals(bld)) {
                        dbr.setCadSynchronized(DBRCADSynchronized.NO);
                        dbrs.add(dbr);
                    }

                }
                if (!dbrs.isEmpty()) {
                    try {
                        // The guard makes processPreModifyDBRs return at once for this update; the
                        // finally block clears it even if the update fails.
                        MethodContext.getContext().put(DBR_OR_OCCURRENCE_MODIFIED, DBR_OR_OCCURRENCE_MODIFIED);
                        PersistenceServerHelper.manager.update(dbrs);

                    } finally {
                        MethodContext.getContext().remove(DBR_OR_OCCURRENCE_MODIFIED);
                    }
                }
            }
        }
    }


    /**
     * For removed occurrences without a build reference, sets the occurrence id of every matching
     * record to 0. Ids of 0 or less are skipped everywhere, so this detaches those records from
     * the occurrence. BUILT occurrences and those without a positive id are left out.
     */
    private void removeOccenceIDFromDBRs(WTCollection occByNoBuild) throws WTException {

        Collection refs = new HashSet();
        Collection occId = new HashSet();

        for (Iterator i = occByNoBuild.persistableIterator(); i.hasNext(); ) {
            PartUsesOccurrence occ = (PartUsesOccurrence) i.next();
            if (occ.getUsesOccurrenceIdentifier() <= 0l || BuildStatus.BUILT.equals(occ.getBuildStatus())) {
                continue;
            }
            refs.add(occ.getContextReference());
            occId.add(Long.valueOf(occ.getUsesOccurrenceIdentifier()));
        }

        if (!occId.isEmpty()) {
            WTCollection otm = findMatchingDeletedBuildReferencesByOccID(occId, refs);
            if (!otm.isEmpty()) {
                WTCollection newDBRs = new WTHashSet();
                for (Iterator i = otm.persistableIterator(); i.hasNext(); ) {
                    DeletedBuildReference dbr = (DeletedBuildReference) i.next();
                    try {
                        dbr.setUsesOccurrenceIdentifier(0l);
                        newDBRs.add(dbr);
                    } catch (WTPropertyVetoException ve) {
                        throw new WTException(ve);
                    }
                }
                if (!newDBRs.isEmpty()) {
                    PersistenceServerHelper.manager.update(newDBRs);
                }

            }
        }
    }


    /**
     * Reverse of syncDBRBuildStatusWithOccurrences: when records with a positive occurrence id are
     * modified, matching occurrences under the same parent become TO_BE_BUILT for PENDING and
     * NOT_BUILT for any other value. Nothing happens during replace part, or when the record
     * change came from the occurrence side.
     */
    private void processPreModifyDBRs(WTCollection targets) throws WTException {

        if (isReplacePart() || isOccOrDBRBuildStatusModified()) {
            return;
        }

        Collection refs = new HashSet();
        Map occId2CADSync = new HashMap();

        for (Iterator i = targets.persistableIterator(); i.hasNext(); ) {
            DeletedBuildReference dbr = (DeletedBuildReference) i.next();
            if (dbr.getUsesOccurrenceIdentifier() <= 0l) {
                continue;
            }
            refs.add(dbr.getParentAssemblyReference());
            occId2CADSync.put(dbr.getUsesOccurrenceIdentifier(), dbr.getCadSynchronized());
        }

        if (!occId2CADSync.isEmpty()) {
            WTCollection otm = findMatchingUsesOccurrencesByOccID(occId2CADSync.keySet(), refs);
            if (!otm.isEmpty()) {
                WTKeyedMap otmToSave = new WTKeyedHashMap();
                for (Iterator i = otm.persistableIterator(); i.hasNext(); ) {
                    PartUsesOccurrence occ = (PartUsesOccurrence) i.next();
                    DBRCADSynchronized cadsync = (DBRCADSynchronized) occId2CADSync.get(occ.getUsesOccurrenceIdentifier());
                    try {
                        if (DBRCADSynchronized.PENDING.equals(cadsync)) {
                            occ.setBuildStatus(BuildStatus.TO_BE_BUILT);
                        } else {
                            occ.setBuildStatus(BuildStatus.NOT_BUILT);
                        }
                        otmToSave.put(occ, null);
                    } catch (WTPropertyVetoException ve) {
                        throw new WTException(ve);
                    }
                }
                if (!otmToSave.isEmpty()) {
                    try {
                        // Occurrence validation is switched off and the guard set only for this
                        // save, so processPreModifyOccurrences does not push the status back; both
                        // are reset in finally.
                        OccurrenceHelper.service.setSkipValidation(true);
                        MethodContext.getContext().put(DBR_OR_OCCURRENCE_MODIFIED, DBR_OR_OCCURRENCE_MODIFIED);
                        OccurrenceHelper.service.saveUsesOccurrenceAndData(otmToSave);
                    } finally {
                        OccurrenceHelper.service.setSkipValidation(false);
                        MethodContext.getContext().remove(DBR_OR_OCCURRENCE_MODIFIED);
                    }
                }
            }
        }
    }

    /**
     * Returns occurrences whose occurrence id is one of the given ids and whose context id is one
     * of the given parent ids; an empty id collection returns an empty list without querying. Both
     * conditions apply to the single class in the from clause, index 0 in key.
     */
    @Override
    public WTCollection findMatchingUsesOccurrencesByOccID(Collection<Long> brIDs, Collection<ObjectReference> pRefs) throws WTException {
        WTCollection result = new WTArrayList();
        if (brIDs.size() == 0) {
            return result;
        }
        long ids[] = new long[brIDs.size()];
        int i = 0;
        for (Long br : brIDs) {
            ids[i++] = br.longValue();
        }
        long pids[] = new long[pRefs.size()];
        i = 0;
        for (ObjectReference boo : pRefs) {
            pids[i++] = ((ObjectIdentifier) boo.getKey()).getId();
        }
        int key[] = {0};
        QuerySpec query = new QuerySpec(PartUsesOccurrence.class);
        query.appendWhere(new SearchCondition(PartUsesOccurrence.class, "usesOccurrenceIdentifier", ids, false), key);
        query.appendAnd();
        query.appendWhere(new SearchCondition(PartUsesOccurrence.class, "contextReference.key.id", pids, false), key);
        QueryResult qr = PersistenceServerHelper.manager.query(query);
        while (qr.hasMoreElements()) {
            result.add((PartUsesOccurrence) qr.nextElement());
        }
        return result;
    }

    /**
     * Same query shape as findMatchingUsesOccurrencesByOccID, run against DeletedBuildReference
     * with the parent assembly id in place of the context id.
     */
    private WTCollection findMatchingDeletedBuildReferencesByOccID(Collection<Long> brIDs, Collection<ObjectReference> pRefs) throws WTException {
        WTCollection result = new WTArrayList();
        if (brIDs.size() == 0) {
            return result;
        }
        long ids[] = new long[brIDs.size()];
        int i = 0;
        for (Long br : brIDs) {
            ids[i++] = br.longValue();
        }
        long pids[] = new long[pRefs.size()];
        i = 0;
        for (ObjectReference boo : pRefs) {
            pids[i++] = ((ObjectIdentifier) boo.getKey()).getId();
        }
        int key[] = {0};
        QuerySpec query = new QuerySpec(DeletedBuildReference.class);
        query.appendWhere(new SearchCondition(DeletedBuildReference.class, "usesOccurrenceIdentifier", ids, false), key);
        query.appendAnd();
        query.appendWhere(new SearchCondition(DeletedBuildReference.class, "parentAssemblyReference.key.id", pids, false), key);
        QueryResult qr = PersistenceServerHelper.manager.query(query);
        while (qr.hasMoreElements()) {
            result.add((DeletedBuildReference) qr.nextElement());
        }
        return result;
    }

    //Replace Part Scenario.
    private void checkForReplacePart(WTCollection links) throws WTException {
        // Handles usage links being modified: when a link's child differs from the stored copy,
        // the child is being replaced. A synced link whose parent and child pair is already synced
        // on another link is rejected first, unless publish-to-CAD is NO. For each stored
        // occurrence of a replaced link, a new record is created when a build reference is known;
        // otherwise the occurrence is kept for updating existing records. The occurrence's status
        // is reset from publish-to-CAD.
        WTKeyedMap linksToOriginalLinksMap = new WTKeyedHashMap();
        String publishToCAD = getPublishToCAD();
        for (Iterator iter = links.persistableIterator(); iter.hasNext(); ) {
            WTPartUsageLink link = (WTPartUsageLink) iter.next();
            if (!publishToCAD.equals(SyncedWithCADStatus.NO.toString()) && hasBuiltEachUsageLink(link)) {
                throw new WTException(RESOURCE, "265", new Object[]
                        {
                                IdentityFactory.getDisplayIdentity(link.getUsedBy()),
                                IdentityFactory.getDisplayIdentity(link.getUses())
                        });
            }
            linksToOriginalLinksMap.put(link, link);
        }
        if (linksToOriginalLinksMap.isEmpty()) {
            return;
        }
        // Stored occurrences, looked up before the refresh below replaces the map values with the
        // stored links.
        WTKeyedMap linksToAllOccsMap = OccurrenceHelper.service.getUsesOccurrences(linksToOriginalLinksMap.wtKeySet());

        // Build references held in the method context under the key the EPM facade provides,
        // consulted for occurrences that no longer carry one; entries are removed from that same
        // map as they are used.
        WTKeyedHashMap manuallyDeletedBuildRefs = (WTKeyedHashMap) MethodContext.getContext().get(EPMCommonFacade.getFacade().getDeletedBuildReferences());

        if (manuallyDeletedBuildRefs == null || manuallyDeletedBuildRefs.isEmpty()) {
            manuallyDeletedBuildRefs = new WTKeyedHashMap();
        }

        RefreshSpec rs = new RefreshSpec();
        try {
            rs.setForceRefresh(true);
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
        // The forced refresh turns each value into the stored copy, so the key is the modified
        // link and the value the stored one.
        CollectionsHelper.manager.refresh(linksToOriginalLinksMap, rs);

        WTKeyedMap occsToSave = new WTKeyedHashMap();
        WTCollection dbrsToSave = new WTArrayList();
        WTKeyedMap occToLinkMap = new WTKeyedHashMap();
        for (Iterator iter = linksToOriginalLinksMap.wtKeySet().persistableIterator(); iter.hasNext(); ) {
            WTPartUsageLink originalLink = (WTPartUsageLink) iter.next();
            WTPartUsageLink refreshedLink = (WTPartUsageLink) linksToOriginalLinksMap.get(originalLink);
            // Only a changed child counts as a replacement; links modified in other ways skip all
            // of the following.
            if (!originalLink.getRoleBObjectId().equals(refreshedLink.getRoleBObjectId())) {
                WTCollection occs = (WTCollection) linksToAllOccsMap.get(refreshedLink);
                if (occs == null) {
                    continue;
                }
                for (Iterator i = occs.persistableIterator(); i.hasNext(); ) {
                    PartUsesOccurrence occ = (PartUsesOccurrence) i.next();
                    // In build mode no occurrence of a replaced link is touched.
                    if (isBuildFromCADOrPartMode()) {
                        continue;
                    }
                    BuildReference br = null;
                    if (occ.getSourceIdentification() != null) {
                        br = occ.getSourceIdentification();
                    } else if (manuallyDeletedBuildRefs.containsKey(occ)) {
                        br = (BuildReference) manuallyDeletedBuildRefs.get(occ);
                    }
                    if (br != null) {
                        DeletedBuildReference newDBR = DeletedBuildReference.newDeletedBuildReference();
                        try {
                            newDBR.setParentAssemblyReference(occ.getContextReference());
                            newDBR.setSourceIdentification(br);
                            newDBR.setChildPartMasterReference(ObjectReference.newObjectReference((ObjectIdentifier) occ.getLink().getRoleBObjectRef().getKey()));
                            newDBR.setCadSynchronized(DBRCADSynchronized.toDBRCADSynchronized(publishToCAD));
                            newDBR.setUsesOccurrenceIdentifier(occ.getUsesOccurrenceIdentifier());
                            dbrsToSave.add(newDBR);
                        } catch (WTPropertyVetoException ve) {
                            throw new WTException(ve);
                        }
                        manuallyDeletedBuildRefs.remove(occ);
                    } else {
                        occToLinkMap.put(occ, ObjectReference.newObjectReference((ObjectIdentifier) refreshedLink.getRoleBObjectRef().getKey()));
                    }
                    try {
                        // Only PENDING leads to TO_BE_BUILT; every other publish-to-CAD value
                        // gives NOT_BUILT.
                        if (DBRCADSynchronized.PENDING.toString().equals(publishToCAD)) {
                            occ.setBuildStatus(BuildStatus.TO_BE_BUILT);
                        } else {
                            occ.setBuildStatus(BuildStatus.NOT_BUILT);
                        }
                        occsToSave.put(occ, null);
                    } catch (WTPropertyVetoException ve) {
                        throw new WTException(ve);
                    }
                }
                manuallyDeletedBuildRefs.remove(refreshedLink);
            }
        }
        if (!occsToSave.isEmpty()) {
            try {
                // The flag makes the nested pre-modify handling skip validation, uniqueness and
                // record sync and defer link updates; finally removes it even on failure.
                MethodContext.getContext().put(REPLACE_PART_OCCURRENCES, REPLACE_PART_OCCURRENCES);
                OccurrenceHelper.service.saveUsesOccurrenceAndData(occsToSave);
            } finally {
                MethodContext.getContext().remove(REPLACE_PART_OCCURRENCES);
            }
        }
        if (!dbrsToSave.isEmpty()) {
            PersistenceHelper.manager.save(dbrsToSave);
        }

        if (!occToLinkMap.isEmpty()) {
            // Occurrences with no build reference available update the synchronized value of their
            // existing records instead of getting new ones.
            updateExistingDBRSForReplace(occToLinkMap, publishToCAD);
        }
    }

    /**
     * Sets the synchronized value of records matching the given occurrences' ids and parents to
     * the publish-to-CAD value. Only the map keys are used; the child references stored as values
     * are not read. The save runs under the replace flag so processPreModifyDBRs leaves the
     * occurrences alone.
     */
    private void updateExistingDBRSForReplace(WTKeyedMap occToLinkMap, String publishToCAD) throws WTException {
        Collection refs = new HashSet();
        Map occId2Occ = new HashMap();

        for (Iterator i = occToLinkMap.wtKeySet().persistableIterator(); i.hasNext(); ) {
            PartUsesOccurrence occ = (PartUsesOccurrence) i.next();
            if (occ.getUsesOccurrenceIdentifier() <= 0l) {
                continue;
            }
            refs.add(occ.getContextReference());
            occId2Occ.put(occ.getUsesOccurrenceIdentifier(), occ);
        }

        if (!occId2Occ.isEmpty()) {
            WTCollection otm = findMatchingDeletedBuildReferencesByOccID(occId2Occ.keySet(), refs);
            if (!otm.isEmpty()) {
                WTCollection dbrs = new WTHashSet();
                for (Iterator i = otm.persistableIterator(); i.hasNext(); ) {
                    DeletedBuildReference dbr = (DeletedBuildReference) i.next();
                    dbr.setCadSynchronized(DBRCADSynchronized.toDBRCADSynchronized(publishToCAD));
                    dbrs.add(dbr);
                }
                if (!dbrs.isEmpty()) {
                    try {
                        MethodContext.getContext().put(REPLACE_PART_OCCURRENCES, REPLACE_PART_OCCURRENCES);
                        PersistenceHelper.manager.save(dbrs);
                    } finally {
                        MethodContext.getContext().remove(REPLACE_PART_OCCURRENCES);
                    }
                }
            }
        }
    }

    /**
     * Queries for any other usage link, with a different id, that has the same parent and child
     * and a CAD-synchronized value other than NO. Only the id column is selected, because just the
     * existence of a row matters. The link's own id is read, so it must be persistent.
     */
    private boolean hasBuiltEachUsageLink(WTPartUsageLink theUsageLink) throws WTException {
        int[] srcIndx = {0};
        QuerySpec qs = new QuerySpec();
        int a = qs.appendFrom(new ClassViewExpression(WTPartUsageLink.class));
        qs.setSelect(a, false);
        qs
                .appendSelect(new ClassAttribute(WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id"),
                        new int[]
                                {
                                        a
                                }, false);
        qs.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key.id", "=",
                PersistenceHelper
                        .getObjectIdentifier(theUsageLink.getUsedBy()).getId()),
                srcIndx);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleBObjectRef.key.id", "=",
                PersistenceHelper
                        .getObjectIdentifier(theUsageLink.getUses()).getId()),
                srcIndx);
        qs.appendAnd();
        qs.appendWhere(
                new SearchCondition(WTPartUsageLink.class, "cadSynchronized", "<>", SyncedWithCADStatus.NO),
                srcIndx);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id", "<>",
                theUsageLink.getPersistInfo().getObjectIdentifier().getId()), srcIndx);
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

        return qr.hasMoreElements();
    }

    /**
     * Flattens every record collection of the map into one set, ignoring null or empty values.
     */
    private WTSet returnAllDBRs(WTKeyedMap dbrMap) throws WTException {
        WTSet set = new WTHashSet();
        if (dbrMap != null && dbrMap.size() > 0) {
            for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) dbrMap.entrySet()) {
                WTCollection col = (WTCollection) entry.getValue();
                if (col != null && col.size() != 0) {
                    for (DeletedBuildReference dbr : (Collection<DeletedBuildReference>) col.persistableCollection()) {
                        set.add(dbr);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Marks each link true when its occurrence quantities sum to the link amount. A non-EA link
     * with exactly one occurrence is true without comparing amounts. Example: an EA link of 3 with
     * occurrences summing to 3 is true, and one summing to 2 is false. Links are read as given,
     * with no refresh.
     */
    public WTKeyedMap checkFullyOccurrenceMode(WTCollection links)
            throws WTException {
        WTKeyedMap occurrenceMode = new WTKeyedHashMap();
        if (links != null && links.size() > 0) {
            WTKeyedMap linkToOccsMap = OccurrenceHelper.service.getUsesOccurrences(links);
            for (Iterator iter = links.persistableIterator(); iter.hasNext(); ) {
                boolean fullyOccurrenceMode = false;
                WTPartUsageLink link = (WTPartUsageLink) iter.next();
                WTCollection sycWithCads = (WTCollection) linkToOccsMap.get(link);
                if (link.getQuantity().getUnit().equals(QuantityUnit.EA) || sycWithCads.size() != 1) {
                    if (WTPartHelper.getOccurrencesQuantitySum(sycWithCads) == link.getQuantity().getAmount()) {
                        fullyOccurrenceMode = true;
                    }
                } else {
                    fullyOccurrenceMode = true;
                }
                occurrenceMode.put(link, Boolean.valueOf(fullyOccurrenceMode));
            }
        }
        return occurrenceMode;
    }

    /**
     * Toggles the same transaction-wide flag that PRE_BUILD sets, so callers outside a build event
     * can put the handlers into build mode.
     */
    public void setBuildFromPart(boolean mode) throws WTException {
        if (mode)
            Transaction.getGlobalMap().put(BUILD_WITH_CAD_OR_PART_KEY,
                    BUILD_WITH_CAD_OR_PART_KEY);
        else
            Transaction.getGlobalMap().remove(BUILD_WITH_CAD_OR_PART_KEY);
    }

    /**
     * Rebuilds each link's occurrences from a list of names in one transaction. Existing
     * occurrences whose name is listed are kept, the other stored ones are deleted, and each
     * unmatched name becomes a new NOT_BUILT occurrence. Unsaved links are saved first. Example:
     * stored R1 and R2 with names R2 and R3 keeps R2, deletes R1, creates R3, and maps the link to
     * R2 and R3. The caller's name collections are changed in place.
     */
    public WTKeyedMap saveUsageLinksAndOccurrences(WTKeyedMap link_referencePrefixList)
            throws WTException {
        WTKeyedMap linkOccurrenceMap = new WTKeyedHashMap();

        if (link_referencePrefixList == null || link_referencePrefixList.isEmpty()) {
            return linkOccurrenceMap;
        }

        Transaction t = new Transaction();
        try {
            t.start();

            WTSet occsToDelete = new WTHashSet();
            WTCollection savedOccsCol = null;
            WTKeyedMap occsToBeSaved = new WTKeyedHashMap();

            WTKeyedMap linkOccsMap = OccurrenceHelper.service.getUsesOccurrences(link_referencePrefixList.wtKeySet());
            for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) link_referencePrefixList.entrySet()) {
                WTPartUsageLink link = (WTPartUsageLink) entry.getKeyAsPersistable();
                Collection prefixList = (Collection) link_referencePrefixList.get(link);

                WTCollection existingOccs = null;
                WTCollection matchedOccs = null;
                if (linkOccsMap != null) {
                    existingOccs = (WTCollection) linkOccsMap.get(link);
                    matchedOccs = new WTArrayList();
                }

                // Removes matched names and occurrences from both collections, so what remains
                // afterwards is exactly what to delete and what to create.
                compareOccurrencesWithReferenceDesignators(existingOccs, prefixList, matchedOccs);

                if (existingOccs != null && !existingOccs.isEmpty()) {
                    occsToDelete.addAll(existingOccs);
                }

                if (matchedOccs != null && !matchedOccs.isEmpty()) {
                    WTCollection occsCollForTheLink = (WTCollection) linkOccurrenceMap.get(link);
                    if (occsCollForTheLink == null) {
                        occsCollForTheLink = new WTArrayList();
                    }
                    occsCollForTheLink.addAll(matchedOccs);
                    linkOccurrenceMap.put(link, occsCollForTheLink);
                }

                if (prefixList != null && !prefixList.isEmpty()) {
                    // A new occurrence needs a stored link, so an unsaved link is saved and the
                    // saved instance is used from here on.
                    if (!PersistenceHelper.isPersistent(link)) {
                        link = (WTPartUsageLink) PersistenceHelper.manager.save(link);
                    }
                    for (String pre : (Collection<String>) prefixList) {
                        PartUsesOccurrence occ = PartUsesOccurrence.newPartUsesOccurrence(link);
                        occ.setName(pre);
                        occ.setBuildStatus(BuildStatus.NOT_BUILT);
                        occsToBeSaved.put(occ, null);
                    }
                }
            }

            // New occurrences are saved before the unmatched old ones are deleted.
            if (!occsToBeSaved.isEmpty()) {
                savedOccsCol = OccurrenceHelper.service.saveUsesOccurrenceAndData(occsToBeSaved);
            }

            if (!occsToDelete.isEmpty()) {
                PersistenceHelper.manager.delete(occsToDelete);
            }

            if (savedOccsCol != null) {
                for (Iterator iter = savedOccsCol.persistableIterator(); iter.hasNext(); ) {
                    PartUsesOccurrence occ = (PartUsesOccurrence) iter.next();
                    WTPartUsageLink link = (WTPartUsageLink) occ.getLink();
                    WTCollection occsCollForTheLink = (WTCollection) linkOccurrenceMap.get(link);
                    if (occsCollForTheLink == null) {
                        occsCollForTheLink = new WTArrayList();
                    }
                    occsCollForTheLink.add(occ);
                    linkOccurrenceMap.put(link, occsCollForTheLink);
                }
            }

            t.commit();
            // Setting t to null after commit tells the finally block not to roll back.
            t = null;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and rethrown as a VersionControlException after the finally
            // block rolls the transaction back.
            throw new VersionControlException(e);
        } finally {
            if (t != null) {
                t.rollback();
            }
        }
        // Refreshes the link keys so the caller sees their stored state after the occurrence
        // changes.
        CollectionsHelper.manager.refresh(linkOccurrenceMap.wtKeySet());
        return linkOccurrenceMap;
    }

    /**
     * For each name, finds the first stored occurrence with exactly that name, then removes all
     * matched names from the name list and all matched occurrences from the stored list. removeAll
     * drops every copy of a matched name. Nothing changes when either collection is null or empty.
     */
    private void compareOccurrencesWithReferenceDesignators(WTCollection existingOccs, Collection prefixList, WTCollection matchedOccs) throws WTException {
        WTSet removedProcessedOccs;
        Set removedProcessedStrings;

        if (existingOccs == null || existingOccs.isEmpty()) {
            return;
        } else if (prefixList == null || prefixList.isEmpty()) {
            return;
        }
        removedProcessedOccs = new WTHashSet();
        removedProcessedStrings = new HashSet();
        for (String pre : (Collection<String>) prefixList) {
            for (Iterator occs = existingOccs.persistableIterator(); occs.hasNext(); ) {
                PartUsesOccurrence occ = (PartUsesOccurrence) occs.next();
                if (occ.getName() != null && occ.getName().equals(pre)) {
                    removedProcessedStrings.add(pre);
                    removedProcessedOccs.add(occ);
                    matchedOccs.add(occ);
                    break;
                }
            }
        }
        if (!removedProcessedStrings.isEmpty())
            prefixList.removeAll(removedProcessedStrings);
        if (!removedProcessedOccs.isEmpty())
            existingOccs.removeAll(removedProcessedOccs);
    }

    /**
     * Callback that receives one inflated chunk of references at a time from processInChunks.
     */
    interface ChunkProcessor {
        public void processChunk(WTSet chunk) throws WTException;
    }

    /**
     * Runs the worker over the collection in chunks of at most CHUNK_SIZE references inside a
     * single transaction, so a failure in any chunk rolls back the earlier ones too. Each loop
     * turn loads and inflates the next chunk, lets the worker process it, then deflates what was
     * not inflated before. Example: 2500 references with a size of 1000 give chunks of 1000, 1000
     * and 500, then the fourth load returns false.
     */
    static void processInChunks(WTCollection brContainerCol, ChunkProcessor worker) throws WTException {
        Transaction transaction = new Transaction();
        transaction.start();
        try {
            WTHashSet buildRefsToInflate = new WTHashSet(CHUNK_SIZE, brContainerCol.getKeyMask());
            HashMap buildRefInflationMap = new HashMap(CHUNK_SIZE);
            for (Iterator iterator = brContainerCol.referenceIterator(); loadNextChunk(iterator, buildRefsToInflate, buildRefInflationMap); releaseChunk(buildRefsToInflate, buildRefInflationMap)) {
                worker.processChunk(buildRefsToInflate);
            }
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * @param partCollection - must only contain WTPart
     */
    public void lockParts(WTCollection partCollection) throws WTException {

        // A null collection throws NullPointerException; an empty one is only logged.
        if (partCollection == null) {
            throw new NullPointerException();
        }

        if (partCollection.isEmpty()) {
            log.debug("Collection passed into lockParts is empty.");
            return;
        }
        // Any element that is not a WTPart throws IllegalArgumentException before any lock is set.
        validateLockOrUnlockArgument(partCollection);

        processInChunks(partCollection, new ChunkProcessor() {
            @Override
            public void processChunk(WTSet buildRefsToInflateChunk)
                    throws WTException {
                final Iterator refIter = buildRefsToInflateChunk.referenceIterator();
                while (refIter.hasNext()) {
                    final WTReference thisRef = (WTReference) refIter.next();
                    final AdministrativelyLockable thisObj = (AdministrativelyLockable) thisRef.getObject();
                    final AdministrativeLockType existingLock = AdministrativeLockHelper.getAdministrativeLock(thisObj);
                    // Any existing administrative lock aborts the call, even one of the same
                    // part-to-CAD type, so locking an already-locked part fails.
                    if (null != existingLock) {
                        throw new WTException(partBuildResource.class.getName(), "LOCK_ERROR_LOCKED_BY_ANOTHER_TYPE",
                                new Object[]{existingLock.getDisplay()});
                    }
                    try {
                        if (log.isTraceEnabled()) {
                            log.trace("Marking object for administrative lock: " + PersistenceHelper.getObjectIdentifier((Persistable) thisObj));
                        }
                        AdministrativeLockServerHelper.setAdministrativeLock(thisObj, AdministrativeLockType.PART_TO_CAD_BUILD);
                    } catch (WTPropertyVetoException ex) {
                        throw new WTException(ex);
                    }
                }
                if (!buildRefsToInflateChunk.isEmpty()) {
                    if (log.isTraceEnabled()) {
                        log.trace("Applying administrative lock for " + buildRefsToInflateChunk.size() + " objects.");
                    }
                    // Every part in the chunk is locked in memory first, then the whole chunk is
                    // written in one server update.
                    PersistenceServerHelper.manager.update(buildRefsToInflateChunk, false);
                }
            }
        });
    }

    /**
     * Clears part-to-CAD locks under the same rules and chunking as lockParts. A lock of another
     * type throws, and a part without a lock is only logged. Only parts whose lock was actually
     * cleared are written.
     */
    public void unlockParts(WTCollection partCollection) throws WTException {

        if (partCollection == null) {
            throw new NullPointerException();
        }

        if (partCollection.isEmpty()) {
            log.debug("Collection passed into unlockParts is empty.");
            return;
        }

        validateLockOrUnlockArgument(partCollection);

        processInChunks(partCollection, new ChunkProcessor() {
            @Override
            public void processChunk(WTSet buildRefsToInflateChunk)
                    throws WTException {
                WTSet changedObjects = new WTHashSet(buildRefsToInflateChunk.size(), buildRefsToInflateChunk.getKeyMask());
                final Iterator refIter = buildRefsToInflateChunk.referenceIterator();
                while (refIter.hasNext()) {
                    final WTReference thisRef = (WTReference) refIter.next();
                    final AdministrativelyLockable thisObj = (AdministrativelyLockable) thisRef.getObject();
                    final AdministrativeLockType existingLock = AdministrativeLockHelper.getAdministrativeLock(thisObj);
                    if (AdministrativeLockType.PART_TO_CAD_BUILD.equals(existingLock)) {
                        try {
                            if (log.isTraceEnabled()) {
                                log.trace("Marking object for release of administrative lock: " + PersistenceHelper.getObjectIdentifier((Persistable) thisObj));
                            }
                            AdministrativeLockServerHelper.setAdministrativeLock(thisObj, null);
                            changedObjects.add(thisRef);
                        } catch (WTPropertyVetoException ex) {
                            throw new WTException(ex);
                        }
                    } else if (null != existingLock) {
                        throw new WTException(partBuildResource.class.getName(), "UNLOCK_ERROR_LOCKED_BY_ANOTHER_TYPE",
                                new Object[]{existingLock.getDisplay()});
                    } else {
                        log.warn("Object was not administratively locked: " + PersistenceHelper.getObjectIdentifier((Persistable) thisObj));
                    }
                }
                if (!changedObjects.isEmpty()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Clearing administrative lock for " + changedObjects.size() + " objects.");
                    }
                    PersistenceServerHelper.manager.update(changedObjects, false);
                }
            }
        });
    }

    /**
     * containsOnly lets through only collections whose every element is a WTPart.
     */
    private void validateLockOrUnlockArgument(WTCollection partCollection) {
        if (!partCollection.containsOnly(WTPart.class)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Clears the reused buffers, then takes up to CHUNK_SIZE references from the iterator,
     * remembering for each one whether it was already inflated before inflating the whole chunk.
     * Only ObjectReference and VersionReference are supported; any other type throws. Returns
     * false only when the iterator gave nothing, which ends the loop in processInChunks.
     */
    private static boolean loadNextChunk(final Iterator<?> iterator, final WTSet buildRefsToInflate, final Map<WTReference, Boolean> buildRefInflationMap) throws WTException {
        if (!buildRefsToInflate.isEmpty()) {
            buildRefsToInflate.clear();
        }
        if (!buildRefInflationMap.isEmpty()) {
            buildRefInflationMap.clear();
        }
        while (iterator.hasNext() && buildRefsToInflate.size() < CHUNK_SIZE) {
            final WTReference next = (WTReference) iterator.next();
            final boolean originallyInflated;
            if (next instanceof ObjectReference) {
                originallyInflated = ((ObjectReference) next).isObjectInflated();
            } else if (next instanceof VersionReference) {
                originallyInflated = ((VersionReference) next).isInflated();
            } else {
                throw new WTRuntimeException("Unexpected reference type: " + next.getClass().getName());
            }
            buildRefInflationMap.put(next, originallyInflated);
            buildRefsToInflate.add(next);
        }
        if (!buildRefsToInflate.isEmpty()) {
            CollectionsHelper.inflate(buildRefsToInflate);
            return true;
        }
        return false;
    }

    /**
     * Deflates only references that were not inflated when loaded, so references the caller had
     * already inflated stay inflated, then empties both buffers for the next chunk.
     */
    private static void releaseChunk(final WTSet buildRefsToInflate, final Map<WTReference, Boolean> buildRefInflationMap) throws WTException {
        for (Iterator iterator = buildRefsToInflate.referenceIterator(); iterator.hasNext(); ) {
            final WTReference next = (WTReference) iterator.next();
            if (!Boolean.TRUE.equals(buildRefInflationMap.get(next))) {
                if (next instanceof ObjectReference) {
                    ((ObjectReference) next).deflate();
                } else if (next instanceof VersionReference) {
                    ((VersionReference) next).deflate();
                } else {
                    throw new WTRuntimeException("Unexpected reference type: " + next.getClass().getName());
                }
            }
        }
        buildRefsToInflate.clear();
        buildRefInflationMap.clear();
    }

    /**
     * Package-level access to the shared chunk size.
     */
    static int getChunkSize() {
        return CHUNK_SIZE;
    }

    /**
     * Sizes below 1 are rejected; the new size applies to every later call because the field is
     * static.
     */
    static void setChunkSize(final int chunkSize) {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("Chunk size should be 1 or greater.");
        }
        CHUNK_SIZE = chunkSize;
    }

    /**
     * Finds the occurrences the given records still point to by occurrence id and parent assembly.
     * An empty collection is returned for null or empty input, or when any element is not a
     * DeletedBuildReference. Records with an id of 0 or less are ignored, and if none remain, the
     * lookup returns an empty list without querying.
     */
    public WTCollection getReplacedOccurrencesFromDBRs(WTCollection dbrs)
            throws WTException {
        WTHashSet replacedOccurrences = new WTHashSet();

        Set ids = new HashSet();
        Collection refs = new HashSet();

        if (dbrs == null || dbrs.isEmpty()) {
            return replacedOccurrences;
        } else if (!dbrs.containsOnly(DeletedBuildReference.class)) {
            return replacedOccurrences;
        }

        for (Iterator i = dbrs.persistableIterator(); i.hasNext(); ) {
            DeletedBuildReference dbr = (DeletedBuildReference) i.next();
            if (dbr.getUsesOccurrenceIdentifier() > 0l) {
                refs.add(dbr.getParentAssemblyReference());
                ids.add(Long.valueOf(dbr.getUsesOccurrenceIdentifier()));
            }
        }
        return findMatchingUsesOccurrencesByOccID(ids, refs);
    }

    /**
     * Calls the part-to-CAD build helper by reflection with the part, document, workspace and
     * container, and unwraps failures so callers see the helper's own exception where possible.
     */
    public void partToCADBuild(WTPart part, EPMDocument doc, EPMWorkspace wsOut,
                               WTContainer context) throws WTException {
        try {
            ReflectionHelper.dynamicInvoke(BUILD_FROM_PART_HELPER_CLASS,
                    BUILD_FROM_PART_METHOD,
                    new Class[]{wt.part.WTPart.class,
                            wt.epm.EPMDocument.class,
                            wt.epm.workspaces.EPMWorkspace.class,
                            wt.inf.container.WTContainer.class},
                    new Object[]{part, doc, wsOut, context});
        } catch (WTException ex) {
            // A nested WTException is rethrown as is. An invocation failure is unwrapped to its
            // target, rethrown if it is a WTException, or wrapped if it is another Exception.
            // Anything else leads to the original exception being rethrown.
            Exception e = (Exception) ex.getNestedThrowable();
            if (e != null && e instanceof WTException) {
                throw (WTException) e;
            } else if (e != null && e instanceof InvocationTargetException) {
                Throwable te = ((InvocationTargetException) e).getTargetException();
                if (te != null) {
                    if (te instanceof WTException) {
                        throw (WTException) te;
                    } else if (te instanceof Exception) {
                        throw new WTException((Exception) te);
                    }
                }
            }
            throw ex;
        }
    }
}
