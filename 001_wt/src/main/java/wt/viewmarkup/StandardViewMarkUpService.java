package wt.viewmarkup;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Level;

import wt.access.AccessControlEvent;
import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.access.SecurityLabeled;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.structure.Transform;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListener;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteHelper;
import wt.fc.delete.DeleteManagerEvent;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.DataSharingServiceEvent;
import wt.inf.sharing.SharedContainerMap;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.locks.LockHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.NavigateSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.Representable;
import wt.representation.RepresentableLink;
import wt.representation.Representation;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationHelper;
import wt.representation.RepresentationType;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.PersistableConfigSpec;
import wt.wvs.HookManager;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;
import wt.wvs.WVSLogger;

/**
 * handles persistence of Viewable and MarkUp objects and their associations
 * to other Persistable objects and each other.
 **/
public class StandardViewMarkUpService extends StandardManager
        implements ViewMarkUpService, Serializable {


    /** Serialization Version UID */
    private static final long serialVersionUID = -7706062030250350019L;

    private static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
    private static final String CLASSNAME = StandardViewMarkUpService.class.getName();

    private static final WVSLogger logger
            = WVSLogger.getLogger(StandardViewMarkUpService.class, "wt.wvs.viewmarkup");

    private KeyedEventListener listener;

    private static boolean VERBOSE = false;
    private static VisualizationHelperFactory vhf = new VisualizationHelperFactory();
    private static VisualizationHelperIfc visHelper = null;
    private static boolean requireViewableModify = false;


    static {
        // The helper and the properties are read once per class load. Any failure makes the class
        // unusable through ExceptionInInitializerError.
        try {
            visHelper = vhf.getVisHelper();
            WTProperties localProperties = WTProperties.getLocalProperties();

            VERBOSE = localProperties.getProperty("wt.viewmarkup.verbose", false);
            // An explicitly configured logger level is left alone. Only an unset level is raised
            // to DEBUG.
            if (VERBOSE && logger.getLevel() == null) {
                logger.setLevel(Level.DEBUG);
            }
            // Read once here and used by every access check in this class. A change to the
            // property needs a reload of the class.
            requireViewableModify = localProperties.getProperty("wt.viewmarkup.requireViewableModify", false);

        } catch (Throwable e) {
            logger.error("ViewMarkUpService: Error reading wt.viewmarkup.* properties", e);
            throw (ExceptionInInitializerError) new ExceptionInInitializerError(e);
        }
    }


    /**
     * Returns the conceptual class name of this service.
     **/
    @Deprecated
    public String getConceptualClassname() {

        return CLASSNAME;
    }


    /**
     * start-up -- performs the following startup sequence:
     *    1) set verbosity
     *    2) create and register the listener
     *    3) register with various persistence events
     */
    protected void performStartupProcess() throws ManagerException {

        try {
            // The value read at class load is the default, so a missing property keeps it.
            VERBOSE = WTProperties.getLocalProperties().
                    getProperty("wt.viewmarkup.verbose", VERBOSE);

            if (VERBOSE && logger.getLevel() == null) {
                logger.setLevel(Level.DEBUG);
            }

            logger.debug("StandardViewMArkUpService initializing - VERBOSE = on");

        } catch (IOException e) {
            throw new ManagerException(e.toString());
        }

        // instantiate event listener -- register for PRE_DELETE and POST_CHANGE_DOMAIN events
        listener =
                new ViewMarkUpEventListener(getConceptualClassname());

        // The same listener instance serves both keys. It tells them apart by event type.
        getManagerService().addEventListener(listener,
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        getManagerService().addEventListener(listener,
                AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));

        // make the markUps of a Viewable unrestorable along with it
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            // Only Viewables are handled. Their markups follow them into the unrestorable state.
            public void notifyVetoableEvent(Object event) throws WTException {
                Object eventTarget = ((KeyedEvent) event).getEventTarget();
                if (eventTarget instanceof Viewable) {
                    postMakeUnrestorable((Viewable) eventTarget);
                }
            }
        }, DeleteManagerEvent.generateEventKey("POST_MAKE_UNRESTORABLE"));

        // mark the markUps of a Viewable for delete along with it
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object event) throws WTException {
                Object eventTarget = ((KeyedEvent) event).getEventTarget();
                if (eventTarget instanceof Viewable) {
                    postMarkForDelete((Viewable) eventTarget);
                }
            }
        }, DeleteManagerEvent.generateEventKey("POST_MARK_FOR_DELETE"));

        // link event for access control changes
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            // Label changes on Viewables are pushed to their markups in one batch.
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                Object eventTarget = ((KeyedEvent) event).getEventTarget();
                if (eventTarget instanceof WTCollection) {
                    postSecurityLabelChangedMarkUp((WTCollection) eventTarget);
                }
            }
        }, AccessControlEvent.generateEventKey("MODIFY_SECURITY_LABELS"));


        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event)
                    throws WTException {

                // ADD_SHARE and REMOVE_SHARE carry a collection of SharedContainerMaps and use the
                // collection overload.
                DataSharingServiceEvent dse = (DataSharingServiceEvent) event;
                Object eventTarget = dse.getEventTarget();

                logger.debug("Registering handler for ADD_SHARE event");

                if (eventTarget instanceof WTCollection) {
                    processShareEvent((WTCollection) eventTarget, dse);
                } else {
                    logger.debug("Target not a instanceof WTCollection. Cannot call processShareEvent() on ADD_SHARE");
                }


            }
        }, DataSharingServiceEvent.generateEventKey("ADD_SHARE"));


        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event)
                    throws WTException {

                DataSharingServiceEvent dse = (DataSharingServiceEvent) event;
                Object eventTarget = dse.getEventTarget();

                logger.debug("REMOVE_SHARE event handler target =" + eventTarget.toString());

                if (eventTarget instanceof WTCollection) {
                    logger.debug("Registering handler for REMOVE_SHARE event");
                    processShareEvent((WTCollection) eventTarget, dse);
                } else {
                    logger.debug("Target not a instanceof WTCollection. Cannot call processShareEvent() on REMOVE_SHARE");
                }
            }
        }, DataSharingServiceEvent.generateEventKey("REMOVE_SHARE"));


        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event)
                    throws WTException {

                DataSharingServiceEvent dse = (DataSharingServiceEvent) event;
                Object eventTarget = dse.getEventTarget();

                logger.debug("Registering handler for SYNC_SHARE_PERM event");

                // The SYNC events carry a map from share to shared objects and use the map
                // overload.
                if (eventTarget instanceof WTKeyedMap) {
                    processShareEvent((WTKeyedMap) eventTarget, dse);
                } else {
                    logger.debug("target not a instanceof WTCollection. Cannot call processShareEvent() on SYNC_SHARE_PERM");
                }
            }
        }, DataSharingServiceEvent.generateEventKey("SYNC_SHARE_PERM"));


        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event)
                    throws WTException {

                logger.debug("Registering handler for SYNC_REMOVE_SHARE_PERM event");

                DataSharingServiceEvent dse = (DataSharingServiceEvent) event;
                Object eventTarget = dse.getEventTarget();

                if (eventTarget instanceof WTKeyedMap) {
                    processShareEvent((WTKeyedMap) eventTarget, dse);
                } else {
                    logger.debug("target not a instanceof WTCollection. Cannot call processShareEvent() on SYNC_REMOVE_SHARE_PERM");
                }
            }
        }, DataSharingServiceEvent.generateEventKey("SYNC_REMOVE_SHARE_PERM"));
    }


    /**
     * Factory method
     */
    public static StandardViewMarkUpService newStandardViewMarkUpService()
            throws WTException {
        StandardViewMarkUpService svm = new StandardViewMarkUpService();
        // initialize must run before the instance is used. The constructor alone does not register
        // the listeners.
        svm.initialize();
        return svm;
    }


    /**
     * Get the included markups for a MarkUp
     *
     * @param markUp
     * @return QueryResult containing MarkUps included in markUp
     * @throws WTException
     */
    public QueryResult getIncludedMarkUps(MarkUp markUp)
            throws WTException {
        logger.debug("enter getIncludedMarkUps");

        QueryResult qr = PersistenceHelper.manager.navigate(markUp,
                "markUp",
                MarkUpToIncludedInMarkUp.class);
        return qr;
    }


    /**
     * Get the included in markups for a MarkUp
     *
     * @param markUp
     * @return QueryResult containing MarkUps markUp is included in
     * @throws WTException
     */
    public QueryResult getIncludedInMarkUps(MarkUp markUp)
            throws WTException {
        logger.debug("enter getIncludedInMarkUps");

        return PersistenceHelper.manager.navigate(markUp,
                "includedInMarkUp",
                MarkUpToIncludedInMarkUp.class);
    }


    /**
     * Get the included markups for a collection of MarkUps
     *
     * @param markUpCollection
     * @return query result with markups
     * @throws WTException
     */
    public WTKeyedMap getIncludedMarkUps(WTCollection markUpCollection)
            throws WTException {

        // The collection variants all follow one pattern. One navigate query runs for the whole
        // collection, and the link lists per source are then turned into lists of the far-side
        // objects.
        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(markUpCollection,
                        "markUp",
                        MarkUpToIncludedInMarkUp.class,
                        false);

        SourceLinkMapResultProcessor srmp = new
                SourceLinkMapResultProcessor(markUpCollection,
                "markUp",
                MarkUpToIncludedInMarkUp.class);

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        Map targetMap = srmp.getTargetMap();

        // translate the targetMap returned by SourceLinkMapResultProcessor to
        // a WTKeyedMap.. a little ugly, but oh well...
        WTKeyedMap includeMarkUpMap = null;
        // The result is never null; no rows give an empty map.
        if ((targetMap != null) && (targetMap.size() != 0)) {
            includeMarkUpMap = new WTKeyedHashMap(targetMap.size());
            Map.Entry entry;
            Iterator iter = targetMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                WTList list = (WTList) entry.getValue();
                // handle null/bad case
                if (key == null || list == null || (list.size() <= 0)) {
                    // Sources with no links get no entry, so callers must treat a missing key as
                    // "none".
                    continue;
                }
                WTList mappedList = new WTArrayList(list.size());
                includeMarkUpMap.put(key, mappedList);
                for (Iterator listIter = list.persistableIterator(); listIter.hasNext(); ) {
                    MarkUpToIncludedInMarkUp mtm = (MarkUpToIncludedInMarkUp) listIter.next();
                    // The value lists hold the included markups taken from each link, not the
                    // links themselves.
                    mappedList.add(mtm.getMarkUp());
                }
            }
        } else {
            includeMarkUpMap = new WTKeyedHashMap(1);
        }
        return includeMarkUpMap;
    }


    /**
     * Get the included in markups for a collection of MarkUps
     *
     * @param markUpCollection
     * @return query result with markups
     * @throws WTException
     */
    public WTKeyedMap getIncludedInMarkUps(WTCollection markUpCollection)
            throws WTException {

        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(markUpCollection,
                        "includedInMarkUp",
                        MarkUpToIncludedInMarkUp.class,
                        false);

        SourceLinkMapResultProcessor srmp = new
                SourceLinkMapResultProcessor(markUpCollection,
                "includedInMarkUp",
                MarkUpToIncludedInMarkUp.class);

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        Map targetMap = srmp.getTargetMap();

        // translate the targetMap returned by SourceLinkMapResultProcessor to
        // a WTKeyedMap.. a little ugly, but oh well...
        WTKeyedMap includedInMarkUpMap = null;
        if ((targetMap != null) && (targetMap.size() != 0)) {
            includedInMarkUpMap = new WTKeyedHashMap(targetMap.size());
            Map.Entry entry;
            Iterator iter = targetMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                WTList list = (WTList) entry.getValue();
                // handle null or bad case
                if (key == null || list == null || (list.size() <= 0)) {
                    continue;
                }
                WTList mappedList = new WTArrayList(list.size());
                includedInMarkUpMap.put(key, mappedList);
                for (Iterator listIter = list.persistableIterator(); listIter.hasNext(); ) {
                    MarkUpToIncludedInMarkUp mtm = (MarkUpToIncludedInMarkUp) listIter.next();
                    // The value lists hold the markups that include the key.
                    mappedList.add(mtm.getIncludedInMarkUp());
                }
            }
        } else {
            includedInMarkUpMap = new WTKeyedHashMap(1);
        }
        return includedInMarkUpMap;
    }


    /**
     * Navigate from a Viewable to the MarkUps associated with it.
     *
     * @param viewable thing to start navigate from
     * @return MarkUp Link
     * @throws WTException
     */
    public QueryResult getMarkUps(Viewable viewable)
            throws WTException {

        logger.debug("enter getMarkUps");

        QueryResult qr = PersistenceHelper.manager.navigate(viewable,
                "theMarkUp",
                TheMarkUpTheViewable.class);
        return qr;
    }


    /**
     * Get the MarkUps for a collection of Viewables.
     *
     * @param viewableCollection
     * @return map containing MarkUp collections for Viewables
     * @throws WTException
     */
    public WTKeyedMap getMarkUps(WTCollection viewableCollection)
            throws WTException {

        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(viewableCollection,
                        "theMarkUp",
                        TheMarkUpTheViewable.class,
                        false);

        SourceLinkMapResultProcessor srmp = new
                SourceLinkMapResultProcessor(viewableCollection,
                "theMarkUp",
                TheMarkUpTheViewable.class);

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        Map targetMap = srmp.getTargetMap();

        // translate the targetMap returned by SourceLinkMapResultProcessor to
        // a WTKeyedMap.. a little ugly, but oh well...
        WTKeyedMap markUpMap = null;
        if ((targetMap != null) && (targetMap.size() != 0)) {
            markUpMap = new WTKeyedHashMap(targetMap.size());
            Map.Entry entry;
            Iterator iter = targetMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                WTList list = (WTList) entry.getValue();
                // handle null/bad case
                if (key == null || list == null || (list.size() <= 0)) {
                    continue;
                }
                WTList mappedList = new WTArrayList(list.size());
                markUpMap.put(key, mappedList);
                for (Iterator listIter = list.persistableIterator(); listIter.hasNext(); ) {
                    TheMarkUpTheViewable tmv = (TheMarkUpTheViewable) listIter.next();
                    mappedList.add(tmv.getMarkUp());
                }
            }
        } else {
            markUpMap = new WTKeyedHashMap(1);
        }
        return markUpMap;
    }


    /**
     * Navigate from a Viewable to the MarkUps of a certain MarkUpType associated with it.
     *
     * @param viewable   thing to start navigate from
     * @param markUpType type of MarkUp objects to fetch
     * @return WTCollection of MarkUps of proper type associated with viewable
     * @throws WTException
     */
    public WTCollection getMarkUps(Viewable viewable, MarkUpType markUpType)
            throws WTException {

        // true makes the navigation return the markups themselves, not the links.
        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(viewable,
                        "theMarkUp",
                        TheMarkUpTheViewable.class,
                        true);
        // A null type means markups of every type.
        if (markUpType != null) {
            spec.appendWhere(
                    new SearchCondition(MarkUp.class,
                            "MarkUpType",
                            SearchCondition.EQUAL,
                            markUpType.toString()), new int[]{0});
        }

        logger.debug("query spec: " + spec.toString());
        // Collected into a set, so a markup reached through two links appears once.
        return (WTHashSet) PersistenceHelper.manager.find(spec, new WTHashSet());
    }


    /**
     * Get the MarkUps of a certain MarkUpType for a WTCollection of Viewables
     *
     * @param viewableCollection
     * @param markUpType
     * @return WTKeyedMap containing WTCollections of MarkUps
     * @throws WTException
     */
    public WTKeyedMap getMarkUps(WTCollection viewableCollection,
                                 MarkUpType markUpType)
            throws WTException {

        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(viewableCollection,
                        "theMarkUp",
                        TheMarkUpTheViewable.class,
                        false);
        // Same filter as the single-viewable variant, but here the result is grouped per viewable.
        if (markUpType != null) {
            spec.appendWhere(
                    new SearchCondition(MarkUp.class,
                            "MarkUpType",
                            SearchCondition.EQUAL,
                            markUpType.toString()), new int[]{0});
        }

        logger.debug("query spec: " + spec.toString());

        SourceLinkMapResultProcessor srmp = new
                SourceLinkMapResultProcessor(viewableCollection,
                "theMarkUp",
                TheMarkUpTheViewable.class);

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        Map targetMap = srmp.getTargetMap();

        // translate the targetMap returned by SourceLinkMapResultProcessor to
        // a WTKeyedMap.. a little ugly, but oh well...
        WTKeyedMap markUpMap = null;
        if ((targetMap != null) && (targetMap.size() > 0)) {
            markUpMap = new WTKeyedHashMap(targetMap.size());
            Map.Entry entry;
            Iterator iter = targetMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                WTList list = (WTList) entry.getValue();
                // handle null/bad case
                if (key == null || list == null || (list.size() <= 0)) {
                    continue;
                }
                WTCollection mappedList = new WTArrayList(list.size());
                markUpMap.put(key, mappedList);
                for (Iterator listIter = list.persistableIterator(); listIter.hasNext(); ) {
                    TheMarkUpTheViewable tmv = (TheMarkUpTheViewable) listIter.next();
                    mappedList.add(tmv.getMarkUp());
                }
            }
        } else {
            markUpMap = new WTKeyedHashMap(1);
        }
        return markUpMap;
    }


    /**
     * Get all the clash markups attached to the iterations from the detected versions, optionally
     * restricted to clashes whose masters are in the collection of existing clashes
     *
     * @param detectedVersions
     * @param existingClashes
     * @return WTKeyedMap - keys are Viewable (detected), values are WTCollection (of clashes)
     * @throws WTException
     */
    public WTKeyedMap getInterferences(WTCollection detectedVersions,
                                       WTCollection existingClashes)
            throws WTException {

        //get all the iterations from the detected versions.

        WTKeyedMap map = VersionControlHelper.service.allIterationsFrom(detectedVersions);
        // Matching covers every iteration of the detected versions, not only the versions passed.
        // Example: detected A.2 brings in A.1 and A.2.
        WTCollection allDetectedVersions = new WTHashSet();
        for (Iterator iter = map.values().iterator(); iter.hasNext(); ) {
            allDetectedVersions.addAll((QueryResult) iter.next());
        }

        // spec to get interferences of detected versions
        QuerySpec spec = new QuerySpec();

        // The markup class is selected, so it arrives as the first column of each row.
        int lcMarkUpIdx = spec.appendClassList(LifeCycleManagedWtMarkUp.class, true);
        int theMarkUpTheViewableIdx = spec.appendClassList(TheMarkUpTheViewable.class, false);

        spec.setQueryLimit(-1);

        // select TheMarkUpTheViewable columns
        spec.appendSelectAttribute("roleAObjectRef.key.id", theMarkUpTheViewableIdx, true);
        spec.appendSelectAttribute("roleBObjectRef.key.id", theMarkUpTheViewableIdx, false);

        // now map the LifeCycleManagedWtMarkUp info
        spec.appendWhere(new SearchCondition(
                        LifeCycleManagedWtMarkUp.class,
                        "thePersistInfo." + "theObjectIdentifier." + "id",
                        TheMarkUpTheViewable.class,
                        "roleAObjectRef" + "." + "key.id"),
                new int[]{lcMarkUpIdx, theMarkUpTheViewableIdx});

        spec.appendAnd();
        spec.appendWhere(new SearchCondition(
                        new ClassAttribute(TheMarkUpTheViewable.class,
                                "roleBObjectRef" + ".key.id"),
                        SearchCondition.IN,
                        new ArrayExpression(getArrayOfOids(allDetectedVersions))),
                new int[]{theMarkUpTheViewableIdx});

        spec.appendAnd();
        spec.appendWhere(new SearchCondition(
                        MarkUp.class, "MarkUpType",
                        SearchCondition.EQUAL,
                        MarkUpType.CLASH),
                new int[]{0});


        // When existing clashes are given, both master references of a markup must be among their
        // ids.
        if (existingClashes != null && existingClashes.size() > 0) {
            long[] oids = getArrayOfOids(existingClashes);
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(
                            new ClassAttribute(LifeCycleManagedWtMarkUp.class, "masterRoleAReference" + ".key.id"),
                            SearchCondition.IN,
                            new ArrayExpression(oids)),
                    new int[]{lcMarkUpIdx});

            spec.appendAnd();
            spec.appendWhere(new SearchCondition(
                            new ClassAttribute(LifeCycleManagedWtMarkUp.class, "masterRoleBReference" + ".key.id"),
                            SearchCondition.IN,
                            new ArrayExpression(oids)),
                    new int[]{lcMarkUpIdx});
        }

        // This maps id to object. The query returns only ids, so rows have to be mapped back to
        // the viewables loaded above.
        Map reversemap = getViewablesMap(allDetectedVersions);

        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);

        WTKeyedMap allInterferences = new WTKeyedHashMap();

        // the viewable id column comes back as a BigDecimal; rows whose id
        // has no matching entry in the reverse map are skipped
        while (qr.hasMoreElements()) {
            Object[] row = (Object[]) qr.nextElement();
            Viewable key = (Viewable) reversemap.get(new Long(((BigDecimal) row[2]).longValue()));
            // as indicated above, skip anything we didn't find a match for
            if (key == null) {
                continue;
            }
            // Values are created on demand, so a viewable without interferences has no key.
            Collection c = (Collection) allInterferences.get(key);
            if (c == null) {
                c = new WTArrayList();
                allInterferences.put(key, c);
            }
            c.add(row[0]);
        }

        return allInterferences;
    }

    private long[] getArrayOfOids(WTCollection detectedVersions) {

        Iterator iter = detectedVersions.referenceIterator();
        // The array is sized from the collection and filled in its reference order. Example: three
        // references with ids 7, 9, 4 give {7, 9, 4}.
        long[] arr = new long[detectedVersions.size()];

        long i = 0;
        while (iter.hasNext()) {
            ObjectReference ref = (ObjectReference) iter.next();
            arr[(int) i++] = ((ObjectIdentifier) ref.getKey()).getId();
        }

        return arr;
    }

    private Map<Long, Object> getViewablesMap(WTCollection detectedVersions) {

        Map<Long, Object> map = new HashMap<Long, Object>(WTHashSet.getInitialCapacity(detectedVersions.size()));

        Iterator iter = detectedVersions.persistableCollection().iterator();

        while (iter.hasNext()) {
            Persistable obj = (Persistable) iter.next();
            map.put(new Long(PersistenceHelper.getObjectIdentifier(obj).getId()),
                    obj);
        }

        return map;
    }

    /**
     * Get the MarkUps of a certain MarkUpType for a Viewable or all iterations
     * of a Viewable
     *
     * @param viewable       viewable
     * @param markUpType     markUpType
     * @param allIterations  all iterations?
     * @return WTKeyedMap containing WTCollection of MarkUp of proper type associated with Viewable or its iterations.
     * @throws WTException
     */
    public WTKeyedMap getMarkUps(Viewable viewable,
                                 MarkUpType markUpType,
                                 boolean allIterations)
            throws WTException {

        WTKeyedMap markUps = new WTKeyedHashMap();
        // For an Iterated viewable allIterations picks allIterationsFrom on this iteration,
        // otherwise this iteration alone. Non-iterated viewables are looked up alone, and the
        // flag is ignored.
        if (Iterated.class.isAssignableFrom(viewable.getClass())) {
            Iterated iter = (Iterated) viewable;
            QueryResult vwListResult = null;

            if (allIterations) {
                vwListResult =  VersionControlHelper.service.allIterationsFrom(iter);
            } else {
                vwListResult = new QueryResult();
                vwListResult.getObjectVectorIfc().addElement(iter);
            }
            markUps = getMarkUps(new WTArrayList(vwListResult), markUpType);
        } else {
            markUps = getMarkUps((WTCollection) CollectionsHelper.singletonWTList(viewable), markUpType);
        }

        return markUps;

    }

    /**
     * Query up to find the single Viewable associated with this MarkUp.
     *
     * @param markUp to start navigate from
     * @return single Viewable object found.
     * @throws WTException if no Viewable objects are found, or if more than one is found.
     */
    public Viewable getViewable(MarkUp markUp)
            throws WTException {

        logger.debug("getViewable enter");
        QueryResult qr = PersistenceHelper.manager.navigate(markUp,
                "theViewable",
                TheMarkUpTheViewable.class);
        // The link must be unique: no link, or two or more, fails with INVALID_MARKUP_LINK.
        if ((qr.size() == 0) || (qr.size() > 1)) {
            throw new ViewMarkUpException(RESOURCE,
                    "INVALID_MARKUP_LINK",
                    null);
        }
        return ((Viewable) qr.nextElement());
    }


    /**
     * Navigate up from a WTCollection of MarkUps to associated Viewables.
     *
     * @param markUpCollection
     * @return WTKeyedMap mapping MarkUp -> Viewable
     * @throws WTException
     */
    public WTValuedMap getViewable(WTCollection markUpCollection)
            throws WTException {

        QueryResult qr = PersistenceHelper.navigate(markUpCollection,
                "theViewable",
                TheMarkUpTheViewable.class,
                false);
        WTValuedMap tempMap;
        if ((qr == null) || (qr.size() == 0)) {
            tempMap = new WTValuedHashMap(1);
        } else {
            tempMap = new WTValuedHashMap(qr.size());
            while (qr.hasMoreElements()) {
                TheMarkUpTheViewable tmv = (TheMarkUpTheViewable) qr.nextElement();
                // One entry is kept per markup. If a markup had several viewables, the last row
                // read wins.
                tempMap.put(tmv.getMarkUp(), tmv.getViewable());
            }
        }
        return tempMap;
    }

    /**
     * get markup enabled Viewables for a container
     *
     * @param container
     * @return parts and epm documents in the container
     */
    public WTCollection getViewables(WTContainer container)
            throws WTException {
        // find all parts in the container
        QuerySpec partQuery = new QuerySpec(WTPart.class);
        // Only WTParts and EPMDocuments in the container are returned, parts first.
        partQuery.appendWhere(new SearchCondition(WTPart.class,
                        "containerReference.key",
                        SearchCondition.EQUAL,
                        (ObjectIdentifier) ObjectReference.newObjectReference(container).getKey()),
                new int[]{0});
        QueryResult parts = PersistenceHelper.manager.find((StatementSpec) partQuery);

        // now, do the same for epmdocs
        WTCollection result = new WTArrayList(parts);

        QuerySpec epmDocQuery = new QuerySpec(EPMDocument.class);
        epmDocQuery.appendWhere(new SearchCondition(EPMDocument.class,
                        "containerReference.key",
                        SearchCondition.EQUAL,
                        (ObjectIdentifier) ObjectReference.newObjectReference(container).getKey()),
                new int[]{0});
        QueryResult epmDocs = PersistenceHelper.manager.find((StatementSpec) epmDocQuery);
        result.addAll(epmDocs);
        return result;
    }

    /**
     * Remove a MarkUp -- removes Viewable->MarkUp links too.
     *
     * @param markUp to delete
     * @return null -- API choice
     * @throws WTException
     */
    public Void deleteMarkUp(MarkUp markUp)
            throws WTException {
        logger.debug("deleteMarkUp enter");
        // The TheMarkUpTheViewable links go with the markup through the persistence layer.
        PersistenceHelper.manager.delete(markUp);
        return null; //(API Choice)
    }


    /**
     * Remove a collection of MarkUps -- removes Viewable->MarkUp links too.
     *
     * @param markUpCollection of MarkUpCollections to delete
     * @return null. API feature.
     * @throws WTException if a bad MarkUp are detected
     */
    public Void deleteMarkUp(WTSet markUpCollection)
            throws WTException {
        PersistenceHelper.manager.delete(markUpCollection);
        return null; //(API Choice)
    }


    /**
     * Explicitly unLock a MarkUp. This is likely to be used only to recover
     * a user's MarkUp that is currently locked by that user due to an
     * exception/application failure.
     *
     * @param markUp to unLock
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public void unLockMarkUp(MarkUp markUp)
            throws WTException, WTPropertyVetoException {

        LockHelper.service.unlock(markUp);
    }


    /**
     * Lock a MarkUp preventing changes until the MarkUp is unlocked
     * or committed...
     *
     * @param markup mark up
     */
    public void lockMarkUp(MarkUp markup) throws WTException,
            WTPropertyVetoException {

        LockHelper.service.lock(markup);
    }


    /**
     * Create or replace -- based on semantics of the RepresentationHelper Service -- a
     * DerivedImage and its content and associate it with the Representable passed.
     *
     * @param representable  to associate this image with
     * @param imageName      name of derived image
     * @param imagePath      full path and name of file containing image data - either
     *                       a camera file, or a thumbnail, or a 2D geometry rendering depending
     *                       on image class
     * @param addinfo        additional information stored on the image
     * @param representationType enum describing content of image file passed
     * @param derivationType a derivation type (enum)
     * @param configSpec     configspec that will be used to navigate to the image
     *                       over time (optional) null may be passed if not used
     * @param derivedFromConfigSpec
     *                       to be used if the representation changes, navigating
     *                       forward should generate the same version (then iteration) of
     *                       representation. Will be null if the representable is not
     *                       iterated.
     * @param contributor    then entity this image is derivedFrom
     * @return reference to DerivedImage created
     * @throws WTPropertyVetoException if there are problems setting various
     *                                 attributes on the objects created
     * @throws PropertyVetoException
     * @throws WTException             if there are naming problems, or if the
     *                                 configSpec passed does not implement the
     *                                 PersistableConfigSpec interface...
     */
    public DerivedImage storeDerivedImage(Representable representable,
                                          String imageName,
                                          String imagePath,
                                          String addinfo,
                                          RepresentationType representationType,
                                          DerivationType derivationType,
                                          ConfigSpec configSpec,
                                          ConfigSpec derivedFromConfigSpec,
                                          RepresentationContributor contributor)
            throws WTException, WTPropertyVetoException, PropertyVetoException {

        return storeDerivedImage(representable,
                imageName,
                imagePath,
                addinfo,
                representationType,
                derivationType,
                configSpec,
                derivedFromConfigSpec,
                contributor,
                null,
                null);
    }


    /**
     * NOTE: For internal use only
     *
     * Overloaded method that adds the possibility of storing a CADDocument name and part name in the image.
     *
     * param CADFormName The name of the CAD document in which the representation is stored.
     * param CADPartName The name of the part in the CAD document.
     */

    public DerivedImage storeDerivedImage(Representable representable,
                                          String imageName,
                                          String imagePath,
                                          String addinfo,
                                          RepresentationType representationType,
                                          DerivationType derivationType,
                                          ConfigSpec configSpec,
                                          ConfigSpec derivedFromConfigSpec,
                                          RepresentationContributor contributor,
                                          String cadFormName,
                                          String cadPartName)
            throws WTException, WTPropertyVetoException, PropertyVetoException {

        Transaction trx = null;
        try {
            logger.debug("enter storeDerivedImage");
            // Own transaction only if none is active. trx stays null otherwise, so neither commit
            // nor rollback is called here.
            if (!PersistentObjectManager.getPom().isTransactionActive()) {
                trx = new Transaction();
                trx.start();
            }
            DerivedImage image = DerivedImage.newDerivedImage(imageName);
            if ((addinfo != null) && (addinfo.length() > 0)) {
                image.setAdditionalInfo(addinfo);
            }
            image.setDerivationType(derivationType);

            // set derivedFrom...
            if (contributor != null) {
                image.setDerivedFrom(contributor);
            } else {
                // check context for this info...
                MethodContext mc = MethodContext.getContext();
                if (mc != null) {
                    // With no contributor, the derived-from reference can come from the method
                    // context key viewMarkUpDerivedFromRef. If neither is present, derivedFrom is
                    // left unset.
                    ObjectReference derivedFromRef = (ObjectReference) mc.get("viewMarkUpDerivedFromRef");
                    if (derivedFromRef != null) {
                        image.setDerivedFromReference(derivedFromRef);
                    }
                }
            }

            if((cadFormName != null) && (cadFormName.length() > 0)){
                image.setCADFormName(cadFormName);
            }

            if((cadPartName != null) && (cadPartName.length() > 0)){
                image.setCADPartName(cadPartName);
            }

            // Explicitly set the owner to the current user.
            OwnershipHelper.setOwner(image, SessionMgr.getPrincipal());

            // Owner, names and derivation data are set before this call, so they are stored with
            // the image. The object returned, not the one built above, is used from here on.
            image = (DerivedImage) RepresentationHelper.service.
                    storeRepresentation(image, representable, imageName, imagePath, representationType);
            // Config specs can only be linked to a persisted image; the internal setters throw
            // otherwise. If the representation service returns an unpersisted image, both specs
            // are skipped silently.
            if (PersistenceHelper.isPersistent(image)) {
                if (derivedFromConfigSpec != null) {
                    // false means existing config spec links on the image are left in place. Only
                    // the new copy is added.
                    setDerivedFromConfigSpecInternal(derivedFromConfigSpec, image, false);
                }
                if (configSpec != null) {
                    setRepresentableConfigSpecInternal(configSpec, image, false);
                }
            }
            if (trx != null) {
                trx.commit();
                trx = null;
            }
            return image;
        } finally {
            // Reached with trx still set only when an exception left the transaction uncommitted.
            if (trx != null) {
                trx.rollback();
            }
        }
    }


    /**
     * Store a derived image (multi-fidelity) and attach it to a representable entity. pass a cadDocument object
     * if the internalized data is specific to a CADDocument.
     *
     * @param representable            Representable to associate this image with
     *                                 It can be either an iterated or non-iterated type. Pass in the appropriate object type.
     * @param imageName                name of image
     * @param imagePath                full path and name of file containing image data - either
     *                                 a camera file, or a thumbnail, or a 2D geometry rendering depending
     *                                 on image class
     * @param addinfo                  Additional information stored on the image
     * @param representationType       enum describing content of image file passed
     * @param derivationType           derivationType
     * @param representableNavCriteria NavigationCriteria that will be used to navigate to this image, this
     *                                 MAY be different than the NavCriteria used to find the derived-from version of the
     *                                 representable. Will be null if not needed.
     * @param derivedFromNavCriteria   Navigation criteria used to create derived from representation. This
     *                                 navigation criteria is used to find the "parent" for this image. This is only applicable
     *                                 if the "derived-from" entity is an iterated object. Will be null if Represented is not
     *                                 iterated.
     * @param contributor              representation contributor.
     * @param cadFormName              String (name of CADDocument or drawing from which representation is extracted)
     * @param cadPartName              String (name of part or model for nested representations)
     * @return reference to DerivedImage created
     * @throws WTPropertyVetoException if there are problems setting various
     *                                 attributes on the objects created
     * @throws PropertyVetoException
     */
    public DerivedImage storeMultiFidelityDerivedImage(Representable representable,
                                                       String imageName,
                                                       String imagePath,
                                                       String addinfo,
                                                       RepresentationType representationType,
                                                       DerivationType derivationType,
                                                       NavigationCriteria representableNavCriteria,
                                                       NavigationCriteria derivedFromNavCriteria,
                                                       RepresentationContributor contributor,
                                                       String cadFormName,
                                                       String cadPartName) throws WTException, WTPropertyVetoException, PropertyVetoException {
        // Same path as storeDerivedImage, but with multifidelity set to true.
        return storeDerivedImage(representable,
                imageName,
                imagePath,
                addinfo,
                representationType,
                derivationType,
                representableNavCriteria,
                derivedFromNavCriteria,
                contributor,
                cadFormName,
                cadPartName,
                true);
    }


    /**
     * Create or replace -- based on semantics of the RepresentationHelper Service -- a
     * DerivedImage and its content and associate it with the Representable passed.
     *
     * @param representable            to associate this image with
     * @param imageName                name of derived image
     * @param imagePath                full path and name of file containing image data - either
     *                                 a camera file, or a thumbnail, or a 2D geometry rendering depending
     *                                 on image class
     * @param addinfo                  additional information stored on the image
     * @param representationType       enum describing content of image file passed
     * @param derivationType           a derivation type (enum)
     * @param representableNavCriteria NavigationCriteria that will be stored/copied
     *                                 for use in later navigation to derived image.
     * @param derivedFromNavCriteria   to be used if the representation changes, navigating
     *                                 forward should generate the same version (then iteration) of
     *                                 representation. Will be null if the representable is not
     *                                 iterated.
     * @param contributor              then entity this image is derivedFrom
     * @return reference to DerivedImage created
     * @throws WTPropertyVetoException if there are problems setting various
     *                                 attributes on the objects created
     * @throws PropertyVetoException
     * @throws WTException             if there are naming problems, or if the
     *                                 navigation criteria passed does not exist...
     */
    public DerivedImage storeDerivedImage(Representable representable,
                                          String imageName,
                                          String imagePath,
                                          String addinfo,
                                          RepresentationType representationType,
                                          DerivationType derivationType,
                                          NavigationCriteria representableNavCriteria,
                                          NavigationCriteria derivedFromNavCriteria,
                                          RepresentationContributor contributor)
            throws WTException, WTPropertyVetoException, PropertyVetoException {

        return storeDerivedImage(representable,
                imageName,
                imagePath,
                addinfo,
                representationType,
                derivationType,
                representableNavCriteria,
                derivedFromNavCriteria,
                contributor,
                null,
                null);
    }

    /**
     * Overloaded version that does the same as it's parent but also specifies the CADDocument
     * and part names stored on the image.
     *
     * @param representable            Representable object for which the image is created.
     * @param imageName                The image name.
     * @param imagePath                The path to the image location.
     * @param addinfo                  Additional info.
     * @param representationType       Representation type.
     * @param derivationType           Derivation type.
     * @param representableNavCriteria Representable navigation criteria.
     * @param derivedFromNavCriteria   Derived from navigation criteria.
     * @param contributor              Representation contributor.
     * @param cadFormName              Form name from which the image is created.
     * @param cadPartName              Part name which the image represents.
     * @return DerivedImage object.
     */
    public DerivedImage storeDerivedImage(Representable representable,
                                          String imageName,
                                          String imagePath,
                                          String addinfo,
                                          RepresentationType representationType,
                                          DerivationType derivationType,
                                          NavigationCriteria representableNavCriteria,
                                          NavigationCriteria derivedFromNavCriteria,
                                          RepresentationContributor contributor,
                                          String cadFormName,
                                          String cadPartName)
            throws WTException, WTPropertyVetoException, PropertyVetoException {

        // Delegates with multifidelity set to false, so a plain DerivedImage is created.
        return storeDerivedImage(representable,
                imageName,
                imagePath,
                addinfo,
                representationType,
                derivationType,
                representableNavCriteria,
                derivedFromNavCriteria,
                contributor,
                cadFormName,
                cadPartName,
                false);
    }


    /**
     * Store an image and its content and associate it with a given representable entity.
     *
     * @param representable            Representable to associate this image with
     *                                 It can be either an iterated or non-iterated type. Pass in the appropriate object type.
     * @param imageName                the name of the derived image
     * @param imagePath                full path and name of file containing image data - either
     *                                 a camera file, or a thumbnail, or a 2D geometry rendering depending
     *                                 on image class
     * @param addinfo                  Additional information stored on the image
     * @param representationType       enum describing content of image file passed
     * @param derivationType           derivation type
     * @param representableNavCriteria navigation criteria that will be used to navigate to this image
     * @param derivedFromNavCriteria   navigation criteria used to create derived from representation. This
     *                                 navigation criteria is used to find the "parent" for this image. This is only applicable
     *                                 if the "derived-from" entity is an iterated object. Will be null if not required.
     * @param contributor              representation contributor.
     * @param cadFormName              String (name of CADDocument or drawing from which representation is extracted)
     * @param cadPartName              String (name of part/model for nested representations)
     * @param multifidelity            boolean, true if this is a multi-fidelity representation.
     * @return reference to DerivedImage created
     * @throws WTPropertyVetoException if there are problems setting various
     *                                 attributes on the objects created
     * @throws PropertyVetoException
     * @throws WTException             if there are naming problems, or if the
     *                                 navigation criteria passed does not exist...
     */

    public DerivedImage storeDerivedImage(Representable representable,
                                          String imageName,
                                          String imagePath,
                                          String addinfo,
                                          RepresentationType representationType,
                                          DerivationType derivationType,
                                          NavigationCriteria representableNavCriteria,
                                          NavigationCriteria derivedFromNavCriteria,
                                          RepresentationContributor contributor,
                                          String cadFormName,
                                          String cadPartName,
                                          boolean multifidelity)
            throws WTException, WTPropertyVetoException, PropertyVetoException {

        Transaction trx = null;
        try {
            logger.debug("enter storeDerivedImage");
            if (!PersistentObjectManager.getPom().isTransactionActive()) {
                trx = new Transaction();
                trx.start();
            }
            DerivedImage image = null;
            // The subclass is chosen only by the flag. Every later step is identical for both
            // kinds of image.
            if (multifidelity) {
                image = MultiFidelityDerivedImage.newDerivedImage(imageName);
            } else {
                image = DerivedImage.newDerivedImage(imageName);
            }
            if ((addinfo != null) && (addinfo.length() > 0)) {
                image.setAdditionalInfo(addinfo);
            }
            image.setDerivationType(derivationType);

            // set derivedFrom...
            if (contributor != null) {
                image.setDerivedFrom(contributor);
            } else {
                // check context for this info...
                MethodContext mc = MethodContext.getContext();
                if (mc != null) {
                    ObjectReference derivedFromRef = (ObjectReference) mc.get("viewMarkUpDerivedFromRef");
                    if (derivedFromRef != null) {
                        image.setDerivedFromReference(derivedFromRef);
                    }
                }
            }
            if ((cadFormName != null) && (cadFormName.length() > 0)) {
                image.setCADFormName(cadFormName);
            }

            if ((cadPartName != null) && (cadPartName.length() > 0)) {
                image.setCADPartName(cadPartName);
            }

            // Explicitly set the owner to the current user.
            OwnershipHelper.setOwner(image, SessionMgr.getPrincipal());

            image = (DerivedImage) RepresentationHelper.service.
                    storeRepresentation(image, representable, imageName, imagePath, representationType);
            // The navigation criteria, like the config specs in the ConfigSpec variant, are
            // attached only to a persisted image, and existing criteria links are kept.
            if (PersistenceHelper.isPersistent(image)) {
                if (derivedFromNavCriteria != null) {
                    setDerivedFromNavigationCriteriaInternal(derivedFromNavCriteria, image, false);
                }
                if (representableNavCriteria != null) {
                    setRepresentableNavigationCriteriaInternal(representableNavCriteria, image, false);
                }
            }
            if (trx != null) {
                trx.commit();
                trx = null;
            }
            return image;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }


    /**
     * Persist the collection of MarkUps to the viewable passed.
     *
     * @param viewable      get markup persisted for this object
     * @param markupCollection of markups to persist
     * @return WTSet persisted collection of markup objects
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public WTCollection storeMarkUps(Viewable viewable, WTCollection markupCollection)
            throws WTException, WTPropertyVetoException {
        logger.debug("Enter storeMarkUps(Viewable, WTCollection)");

        Transaction trx = null;
        try {
            logger.debug("storeMarkUps enter, require viewable modify=" + requireViewableModify);
            // Access is checked on the markups, not on the viewable. MODIFY is required only when
            // wt.viewmarkup.requireViewableModify is set; otherwise READ is enough.
            AccessControlHelper.manager.checkAccess(markupCollection,
                    requireViewableModify ? AccessPermission.MODIFY : AccessPermission.READ);

            // first check for persisted objects in this collection. This is not allowed.
            WTSet persistedMarkUpSet = CollectionsHelper.getPersistedSubSet(markupCollection, true);

            // Any markup that is already persistent rejects the whole call. Only the first one
            // found is named in the message.
            if (persistedMarkUpSet != null && persistedMarkUpSet.size() > 0) {
                Object obj = persistedMarkUpSet.persistableIterator().next();
                Object[] args = new Object[1];
                args[0] = IdentityFactory.getDisplayIdentity(obj);
                throw new ViewMarkUpException("wt.fc.fcResource",
                        "5",
                        args);
            }


            // Every member must be a MarkUp; validate is called before any transaction is started.
            CollectionsHelper.validate(markupCollection, MarkUp.class);

            // A transaction is started only when none is active. Inside an outer transaction,
            // commit and rollback are left to the caller.
            if (!PersistentObjectManager.getPom().isTransactionActive()) {
                trx = new Transaction();
                trx.start();
            }

            // optimization to cache lifecycle templates already fetched (often times all same template)
            Map ltMap = new HashMap();

            // work through markups, setting owner, domain and lifecycle state
            for (Iterator iter = markupCollection.persistableIterator(); iter.hasNext(); ) {
                MarkUp markUp = (MarkUp) iter.next();
                OwnershipHelper.setOwner((Ownable) markUp, SessionMgr.getPrincipal());
                DomainAdministeredHelper.setAdminDomain((DomainAdministered) markUp,
                        DomainAdministeredHelper.getAdminDomain((DomainAdministered) viewable));
                // Markups that are not lifecycle-managed still get their owner and domain from the
                // steps above, but no lifecycle state.
                if (!LifeCycleManagedWtMarkUp.class.isAssignableFrom(markUp.getClass())) {
                    continue;
                }
                LifeCycleState state = null;

                MarkUpType markUpType = markUp.getMarkUpType();
                LifeCycleTemplate lct = null;

                // The cache is keyed only by markup type. This is valid because the container used
                // for the lookup comes from the single viewable and is the same for every markup.
                if (ltMap.containsKey(markUpType)) {
                    lct = (LifeCycleTemplate) ltMap.get(markUpType);
                } else {
                    if (WTContained.class.isAssignableFrom(viewable.getClass())) {
                        lct = getDefaultLifeCycleTemplate(markUpType, ((WTContained) viewable).getContainerReference());
                    } else if (viewable instanceof DerivedImage) {
                        lct = getDefaultLifeCycleTemplate(markUpType, ((DerivedImage) viewable).getContainerReference());
                    } else {
                        lct = getDefaultLifeCycleTemplate(markUpType, null);
                    }
                    ltMap.put(markUpType, lct);
                }
                // A missing template fails the whole batch. The message carries the template name
                // from the preference and the identity of the markup.
                if (lct == null) {
                    Object[] args = new Object[2];
                    args[0] = getDefaultLifeCycleTemplateName(markUpType);
                    args[1] = markUp.getIdentity();
                    throw new ViewMarkUpException(RESOURCE,
                            "MARKUP_NO_LIFE_CYCLE_TEMPLATE",
                            args);
                }
                state = LifeCycleState.newLifeCycleState();
                state.setLifeCycleId(LifeCycleTemplateReference.newLifeCycleTemplateReference(lct));
                ((LifeCycleManagedWtMarkUp) markUp).setState(state);
            }

            // for DerivedImages, persist all the security labels...
            if (viewable instanceof DerivedImage) {
                // first, get the security labels for this entity
                Map secLabels = AccessControlHelper.manager.getSecurityLabels((SecurityLabeled) viewable);
                // Security labels are copied only when the viewable is a DerivedImage, and only
                // onto the markups that are SecurityLabeled.
                if ((secLabels != null) && (secLabels.size() > 0)) {
                    WTCollection mus =
                            markupCollection.subCollection(SecurityLabeled.class, true);
                    if (!mus.isEmpty()) {
                        AccessControlServerHelper.manager.setSecurityLabels(mus, secLabels, false);
                    }
                }
            }


            // see if we need to persist the MarkUp objects
            MethodContext mc = MethodContext.getContext();
            // If viewMarkUpNoStoreMarkUpFlag is set in the method context, nothing is stored and
            // no links are created. The caller then gets the in-memory markups back, with owner,
            // domain and state already set.
            if ((mc == null) || (mc.get("viewMarkUpNoStoreMarkUpFlag") == null)) {
                markupCollection = PersistenceHelper.manager.store(markupCollection);

                // The stored collection holds references. createClashToIDDMasterLinks casts each
                // one to LifeCycleManagedWtMarkUp when the viewable is a WTDocument, so every
                // markup stored for a WTDocument must be of that class. The call also removes
                // already-linked elements from this collection.
                createClashToIDDMasterLinks(markupCollection, viewable);

                // did we persist markups? go ahead and get them all linked up...
                WTCollection markUpToTMV = new WTHashSet(markupCollection.size());

                // clashes are named after their object identifier
                WTCollection dirtyClashes = new WTHashSet();
                // Only MarkUps get a link to the viewable. Iterating with the class filter skips
                // any other element.
                for (Iterator iter = markupCollection.persistableIterator(MarkUp.class, true); iter.hasNext(); ) {
                    MarkUp markUp = (MarkUp) iter.next();

                    // handle setting names of clashes correctly - this has to be done after the
                    // object is made persistent because getPersistInfo() returns info only after
                    // the object has been made persistent.
                    if (LifeCycleManagedWtMarkUp.class.isAssignableFrom(markUp.getClass())) {
                        // A clash is named with its own object id, for example "12345". The id
                        // exists only after the store above, so the name has to be set afterwards
                        // and saved with a second update.
                        if (markUp.getMarkUpType() == MarkUpType.CLASH) {
                            ObjectIdentifier oid = markUp.getPersistInfo().getObjectIdentifier();
                            String idStr = oid.idAsString();
                            markUp.setName(idStr);
                            dirtyClashes.add(markUp);
                        }
                    }
                    TheMarkUpTheViewable tmv = TheMarkUpTheViewable.newTheMarkUpTheViewable(markUp, viewable);
                    markUpToTMV.add(tmv);
                }

                if (dirtyClashes.size() > 0) {
                    // update dirty clashes (set name to instance ID)
                    PersistenceServerHelper.manager.update(dirtyClashes, false);
                }

                if (markUpToTMV.size() > 0) {
                    // After this assignment the variable, and so the value returned, holds the
                    // stored TheMarkUpTheViewable links rather than the markups. It is reassigned
                    // only when at least one link was built.
                    markupCollection = PersistenceHelper.manager.store(markUpToTMV);
                }
            }

            // trx is set to null after commit so that the finally block does not roll it back.
            if (trx != null) {
                trx.commit();
                trx = null;
            }
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        logger.debug("Exit storeMarkUps");
        return markupCollection;
    }


    /**
     * Persist a MarkUp and link it to the viewable passed.
     *
     * @param viewable  to get mark up persisted for
     * @param markup mark up
     * @return MarkUp persisted markup object
     * @throws WTException             if the objects do not persist
     * @throws WTPropertyVetoException on errors
     */
    public MarkUp storeMarkUp(Viewable viewable, MarkUp markup)
            throws WTException, WTPropertyVetoException {

        Transaction trx = null;
        try {
            logger.debug("storeMarkUp enter, require viewable modify=" + requireViewableModify);
            // Here access is checked on the viewable, using the same property-controlled
            // permission as storeMarkUps.
            AccessControlHelper.manager.checkAccess(viewable,
                    requireViewableModify ? AccessPermission.MODIFY : AccessPermission.READ);

            // This method always opens its own transaction, even inside an outer one, and commits
            // or rolls back only that one.
            trx = new Transaction();
            trx.start();

            // if the MarkUp is already persisted, check its lock...
            if (PersistenceHelper.isPersistent(markup)) {
                if (LockHelper.isLocked(markup)) {
                    if (!LockHelper.getLocker(markup).equals(SessionHelper.manager.getPrincipalReference())) {
                        Object[] args = new Object[1];
                        args[0] = markup.getIdentity();
                        throw new ViewMarkUpException(RESOURCE,
                                "NO_PERMISSION_VIEWABLE",
                                args);
                    }
                }
            }

            // The owner is always the session principal, and the domain is always that of the
            // viewable, even for a markup that is already persistent.
            OwnershipHelper.setOwner((Ownable) markup, SessionMgr.getPrincipal());
            DomainAdministeredHelper.setAdminDomain((DomainAdministered) markup,
                    DomainAdministeredHelper.getAdminDomain((DomainAdministered) viewable));

            // for DerivedImages, persist all the security labels...
            if (viewable instanceof DerivedImage) {
                // first, get the security labels for this entity
                Map secLabels = AccessControlHelper.manager.getSecurityLabels((SecurityLabeled) viewable);
                if (secLabels != null && secLabels.size() > 0) {
                    AccessControlServerHelper.manager.setSecurityLabels((SecurityLabeled) markup, secLabels, false);
                }
            }


            // attach a lifecycle state??
            if (LifeCycleManagedWtMarkUp.class.isAssignableFrom(markup.getClass())) {
                LifeCycleState state = LifeCycleState.newLifeCycleState();
                LifeCycleTemplate lct = null;

                MarkUpType markUpType = markup.getMarkUpType();

                // The template is looked up per call, with no cache. Its container comes from the
                // viewable, falling back to the user's org container and then to the exchange
                // container.
                if (WTContained.class.isAssignableFrom(viewable.getClass())) {
                    lct = getDefaultLifeCycleTemplate(markUpType, ((WTContained) viewable).getContainerReference());
                } else if (viewable instanceof DerivedImage) {
                    lct = getDefaultLifeCycleTemplate(markUpType, ((DerivedImage) viewable).getContainerReference());
                } else {
                    lct = getDefaultLifeCycleTemplate(markUpType, null);
                }

                if (lct == null) {
                    Object[] args = new Object[2];
                    args[0] = getDefaultLifeCycleTemplateName(markUpType);
                    args[1] = markup.getIdentity();
                    throw new ViewMarkUpException(RESOURCE,
                            "MARKUP_NO_LIFE_CYCLE_TEMPLATE",
                            args);
                }

                state.setLifeCycleId(LifeCycleTemplateReference.newLifeCycleTemplateReference(lct));
                ((LifeCycleManagedWtMarkUp) markup).setState(state);
            }


            // see if we need to persist the MarkUp objects
            MethodContext mc = MethodContext.getContext();
            if ((mc == null) || (mc.get("viewMarkUpNoStoreMarkUpFlag") == null)) {
                // save is used rather than store, so an already persistent markup is updated. A
                // new TheMarkUpTheViewable link is stored either way.
                markup = (MarkUp) PersistenceHelper.manager.save(markup);
                // did we persist a markup? go ahead and get it all linked up...
                TheMarkUpTheViewable tmv = TheMarkUpTheViewable.newTheMarkUpTheViewable(markup, viewable);
                tmv = (TheMarkUpTheViewable) PersistenceHelper.manager.store(tmv);
            }


            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return markup;
    }


    /**
     * Post-processing routine called after a DerivedImage is persisted.
     * the calling code should pass a persisted image reference.
     *
     * @param derivedImage to process derived out of date and publish if necessary
     */
    public DerivedImage postStoreDerivedImage(DerivedImage derivedImage, Boolean setDefault)
            throws WTException, PropertyVetoException {

        // The reference is built only for the debug message.
        if (logger.isDebugEnabled()) {
            ObjectReference imageRef = ObjectReference.newObjectReference(derivedImage);
            logger.debug("enter postStoreDerivedImage");
            logger.debug("---- image: ref = " + imageRef.toString());
        }
        // The derived-from reference is read before any replacement. Further down it is
        // dereferenced only when an old image with markups is out of date and both images have a
        // derived-from reference.
        ObjectReference derivedFromRef = derivedImage.getDerivedFromReference();

        Transaction trx = null;
        try {
            Representable rep = null;

            MethodContext mc = MethodContext.getContext();
            // The context key viewMarkUpRepresentable spares the navigation back to the
            // representable. Without it, getRepresentable is called.
            if (mc != null) {
                // get it out of the context
                rep = (Representable) mc.get("viewMarkUpRepresentable");
            }
            if (rep == null) {
                // not found, must do the navigation...
                rep = RepresentationHelper.service.getRepresentable(derivedImage);
            }

            // qr stays null when the context key viewMarkUpNoDuplicateCheck is set. No old image
            // is then touched.
            QueryResult qr = null;
            // skip this search if the context says so
            if ((mc == null) || (mc.get("viewMarkUpNoDuplicateCheck") == null)) {
                qr = findDuplicateDerivedImagesInternal(derivedImage, rep);
            }

            // The duplicate search runs before this transaction. The deletes and updates below run
            // inside it.
            trx = new Transaction();
            trx.start();
            if (qr != null) {
                DerivationType derivationType = derivedImage.getDerivationType();

                while (qr.hasMoreElements()) {
                    Representation repn = (Representation) qr.nextElement();

                    if (logger.isDebugEnabled()) {
                        ObjectReference objRef = ObjectReference.newObjectReference(repn);
                        PersistInfo pi = repn.getPersistInfo();
                        logger.debug("--- found duplicate representation " + objRef.toString());
                        logger.debug("------ name = " + repn.getName() +
                                ", type = " + repn.getRepresentationType() +
                                ", create stamp " + pi.getCreateStamp().toString() +
                                ", is equivalent to new image = " + PersistenceHelper.isEquivalent(derivedImage, repn));
                    }

                    // Duplicates that are plain Representations, not DerivedImages, are never
                    // touched.
                    if (!(repn instanceof DerivedImage)) {
                        continue;
                    }

                    DerivedImage oldImage = (DerivedImage) repn;
                    // do we have markups? If we do, keep the old image and, if it is out of date
                    // with the same derivedFrom, null out its derivedFrom...

                    QueryResult markUps = getMarkUps(oldImage);
                    // An old image without markups is deleted together with its config specs and
                    // navigation criteria, but only if its derivation type matches the new
                    // image's. An old image with markups is always kept.
                    if ((markUps == null) || (markUps.size() <= 0)) {
                        // image has to be of the same derivation type also
                        if (oldImage.getDerivationType().equals(derivationType)) {
                            // no markups, can be deleted...
                            if (logger.isDebugEnabled()) {
                                logger.debug("---- deleting old representation " + IdentityFactory.getDisplayIdentifier(oldImage));
                            }
                            ViewMarkUpHelper.service.deleteDerivedImage(oldImage, true);
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("---- old representation has markups: " + IdentityFactory.getDisplayIdentifier(oldImage));
                        }
                        ObjectReference oldDerFromRef = oldImage.getDerivedFromReference();
                        // A kept image loses its derived-from reference only if it is out of date
                        // and was derived from the same object as the new image. That leaves the
                        // new image as the one derived from that object.
                        if (oldImage.isOutOfDate() && (oldDerFromRef != null) && (derivedFromRef != null) &&
                                (PersistenceHelper.isEquivalent(oldDerFromRef.getObject(),
                                        derivedFromRef.getObject()))) {
                            logger.debug("---- it is marked out of date and has same DerivedFrom - set DerivedFrom to null");
                            oldImage.setDerivedFromReference(null);
                            PersistenceServerHelper.manager.update(oldImage, false);
                        }
                    }
                }
            }

            // The update runs before refresh and before the change of default representation, so
            // those calls see the stored state.
            PersistenceServerHelper.manager.update(derivedImage);
            derivedImage = (DerivedImage) PersistenceHelper.manager.refresh(derivedImage);

            // handle changing default representation
            derivedImage = (DerivedImage) RepresentationHelper.service.
                    setDefaultRepresentation(rep, derivedImage, setDefault, false);

            if (trx != null) {
                trx.commit();
                trx = null;
            }

        } catch (Exception e) {
            // Every failure, checked or not, is logged and rethrown as WTException after the
            // finally block rolls back.
            logger.error("ViewMarkUpService: Error postStoreDerviedImage", e);
            throw new WTException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return derivedImage;
    }


    /**
     * Delete a DerivedImage
     *
     * @param image to delete
     * @throws WTException
     */
    public Void deleteDerivedImage(DerivedImage image)
            throws WTException {
        logger.debug("deleteDerivedImage enter");

        RepresentationHelper.service.deleteRepresentation(image);
        // null is API choice
        return null;
    }


    /**
     * Delete the DerivedImage optionally removing MarkUp, configSpecs, and navigation criteria too
     *
     * @param image     (and optionally its markups, configSpecs, and navCriteria)
     * @param deepClean true means also delete MarkUps, configSpecs, and navcriteria associated with the DerivedImage
     * @throws WTException
     */
    public Void deleteDerivedImage(DerivedImage image, boolean deepClean)
            throws WTException {

        RepresentationHelper.service.deleteRepresentation(image, deepClean);
        // null is API choice
        return null;
    }


    /**
     * Delete the collection of DerivedImage objects optionally removing MarkUp, configSpecs, and navigation criteria too
     *
     * @param images    (WTCollection of DerivedImage objects)
     * @param deepClean true means also delete MarkUps, configSpecs and navCriteria
     * @throws WTException
     */
    public Void deleteDerivedImage(WTSet images, boolean deepClean)
            throws WTException {

        RepresentationHelper.service.deleteRepresentation(images, deepClean);
        // null is API choice
        return null;
    }


    /**
     * getter from the derived image for the configSpec stored as the DerivedFrom dimension
     * basically, this is used to navigate forward to get a compatible version
     * representable (and a version of the derived image compatible with the
     * representable/DerivedFrom configSpec).
     *
     * @param image to get stored DerivedFrom configSpec object for
     * @return configSpec to navigate with
     */
    public ConfigSpec getDerivedFromConfigSpec(DerivedImage image)
            throws WTException {

        return (ConfigSpec) image.getDerivedFromConfigSpec();
    }


    /**
     * For a collection of DerivedImage objects, get the configSpec's to use when finding
     * compatible versions of the collection.
     *
     * @param images WTCollection of DerivedImage objects
     * @return a map of images to configSpecs
     * @throws WTException
     */
    public WTKeyedMap getDerivedFromConfigSpec(WTCollection images)
            throws WTException {

        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(images,
                        "derivedFromConfigSpec",
                        DerivedFromConfigSpecLink.class,
                        false);

        logger.debug("query spec: " + spec.toString());

        SourceLinkMapResultProcessor srmp = new
                SourceLinkMapResultProcessor(images,
                "derivedFromConfigSpec",
                DerivedFromConfigSpecLink.class);

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        Map targetMap = srmp.getTargetMap();


        // translate the targetMap returned by SourceLinkMapResultProcessor to
        // a WTKeyedMap.
        WTKeyedMap configSpecMap;
        if ((targetMap != null) && (targetMap.size() > 0)) {
            configSpecMap = new WTKeyedHashMap(targetMap.size());
            Map.Entry entry;
            Iterator iter = targetMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                WTList list = (WTList) entry.getValue();
                // should only be one configSpec -- skip bad cases
                if ((key == null) || (list == null) || (list.size() <= 0)) {
                    continue;
                }
                // Only the first link is read per image, so at most one config spec appears per
                // key.
                DerivedFromConfigSpecLink dfsl = (DerivedFromConfigSpecLink)
                        list.persistableIterator().next();
                ConfigSpec cs = dfsl.getDerivedFromConfigSpec();
                configSpecMap.put(key, cs);
            }
        } else {
            configSpecMap = new WTKeyedHashMap(1);
        }
        return configSpecMap;
    }


    /**
     * Reads the criteria from the image itself, without a query.
     */
    public NavigationCriteria getDerivedFromNavigationCriteria(DerivedImage image)
            throws WTException {

        return image.getDerivedFromNavigationCriteria();
    }


    /**
     * For a collection of DerivedImage objects, get the navigation criteria used to create the DerivedImage objects
     *
     * @param images WTCollection of DerivedImage objects
     * @return WTKeyedMap DerivedImage -> NavigationCriteria
     * @throws WTException
     */
    public WTKeyedMap getDerivedFromNavigationCriteria(WTCollection images)
            throws WTException {

        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(images,
                        "derivedFromNavCriteria",
                        DerivedFromNavCriteriaLink.class,
                        false);

        logger.debug("query spec: " + spec.toString());

        SourceLinkMapResultProcessor srmp = new
                SourceLinkMapResultProcessor(images,
                "derivedFromNavCriteria",
                DerivedFromNavCriteriaLink.class);

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        Map targetMap = srmp.getTargetMap();


        // translate the targetMap returned by SourceLinkMapResultProcessor to
        // a WTKeyedMap.
        WTKeyedMap navMap;
        if ((targetMap != null) && (targetMap.size() > 0)) {
            navMap = new WTKeyedHashMap(targetMap.size());
            Map.Entry entry;
            Iterator iter = targetMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                WTList list = (WTList) entry.getValue();
                // handle bad cases
                if ((key == null) || (list == null) || (list.size() <= 0)) {
                    continue;
                }
                DerivedFromNavCriteriaLink dfsl = (DerivedFromNavCriteriaLink)
                        list.persistableIterator().next();
                NavigationCriteria nc = dfsl.getDerivedFromNavCriteria();
                navMap.put(key, nc);
            }
        } else {
            navMap = new WTKeyedHashMap(1);
        }
        return navMap;
    }


    /**
     * Attach configSpec to a DerivedImage to use when navigating
     * forward for consistent set of Representable Version,
     * DerivedImage version, and iteration.
     *
     * @param configSpec to attach
     * @param image      DerivedImage to get set on
     * @return the copied configSpec stored as a DerivedFromMap (and returned)
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public ConfigSpec setDerivedFromConfigSpec(ConfigSpec configSpec,
                                               DerivedImage image)
            throws WTException, WTPropertyVetoException {

        return setDerivedFromConfigSpecInternal(configSpec, image, true);
    }


    /**
     * Attach navigation criteria to a DerivedImage to use when navigating
     * forward for consistent set of Representable Version,
     * DerivedImage version, and iteration.
     *
     * @param navigationCriteria to attach
     * @param image              DerivedImage to get navigationCriteria set on
     * @return the copied navigation criteria stored on the image (and returned)
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public NavigationCriteria setDerivedFromNavigationCriteria(NavigationCriteria navigationCriteria,
                                                               DerivedImage image)
            throws WTException, WTPropertyVetoException {

        return setDerivedFromNavigationCriteriaInternal(navigationCriteria, image, true);
    }


    /**
     * getter from the derived image for the configSpec stored as the
     * RepresentableConfigSpec -- basically, considering that you can
     * view many DerivedImages on a single Representable -- configSpec
     * on the Representable to use when navigating to a version of this
     * image that is consistent with the viewable.
     *
     * @param image DerivedImage to get RepresentableConfigSpec from
     * @return ConfigSpec associated with this image.
     */
    public ConfigSpec getRepresentableConfigSpec(DerivedImage image)
            throws WTException {
        logger.debug("getRepresentableConfigSpec called");

        return (ConfigSpec) image.getRepresentableConfigSpec();
    }


    public NavigationCriteria getRepresentableNavigationCriteria(DerivedImage image)
            throws WTException {
        logger.debug("getRepresentableNavigationCriteria called");

        return image.getRepresentableNavigationCriteria();
    }


    /**
     * For a collection of DerivedImage objects, get the configSpec's to attach
     * to each representable when navigating to find a consistent image.
     *
     * @param images to get configSpecs for
     * @return a map of images to configSpecs
     * @throws WTException
     */
    public WTKeyedMap getRepresentableConfigSpec(WTCollection images)
            throws WTException {

        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(images,
                        "representableConfigSpec",
                        RepresentableConfigSpecLink.class,
                        false);

        logger.debug("query spec: " + spec.toString());

        SourceLinkMapResultProcessor srmp = new
                SourceLinkMapResultProcessor(images,
                "representableConfigSpec",
                RepresentableConfigSpecLink.class);

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        Map targetMap = srmp.getTargetMap();


        // translate the targetMap returned by SourceLinkMapResultProcessor to
        // a WTKeyedMap.
        WTKeyedMap configSpecMap;
        if ((targetMap != null) && (targetMap.size() > 0)) {
            configSpecMap = new WTKeyedHashMap(targetMap.size());
            Map.Entry entry;
            Iterator iter = targetMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                WTList list = (WTList) entry.getValue();
                // handle bad/null cases
                if ((key == null) || (list == null) || (list.size() <= 0)) {
                    continue;
                }
                RepresentableConfigSpecLink rcsl = (RepresentableConfigSpecLink)
                        list.persistableIterator().next();
                ConfigSpec cs = rcsl.getRepresentableConfigSpec();
                configSpecMap.put(key, cs);
            }
        } else {
            configSpecMap = new WTKeyedHashMap(1);
        }
        return configSpecMap;
    }


    /**
     * Attach configSpec to a DerivedImage to use forward navigation to
     * find consistent image for a given iterated version of the
     * representable. MUST be attached BEFORE it is attached to the
     * representable for the purpose of forward navigation (it is
     * navigation forward from the representable to get a version
     * of the derivedimage consistent with the version of the
     * representable forward navigation brings back).
     *
     * @param configSpec to attach
     * @param image      DerivedImage to get set on
     * @return the copied configSpec stored as a RepresentableConfigSpec (and returned)
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public ConfigSpec setRepresentableConfigSpec(ConfigSpec configSpec,
                                                 DerivedImage image)
            throws WTException, WTPropertyVetoException {

        return setRepresentableConfigSpecInternal(configSpec, image, true);
    }


    /**
     * For a collection of DerivedImage objects, get the navigation criteria to attach
     * to each representable when navigating to find a consistent image.
     *
     * @param images
     * @return a map of images to NavigationCriteria
     * @throws WTException
     */
    public WTKeyedMap getRepresentableNavigationCriteria(WTCollection images)
            throws WTException {

        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(images,
                        "representableNavCriteria",
                        RepresentableNavCriteriaLink.class,
                        false);

        logger.debug("query spec: " + spec.toString());

        SourceLinkMapResultProcessor srmp = new
                SourceLinkMapResultProcessor(images,
                "representableNavCriteria",
                RepresentableNavCriteriaLink.class);

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        Map targetMap = srmp.getTargetMap();


        // translate the targetMap returned by SourceLinkMapResultProcessor to
        // a WTKeyedMap.
        WTKeyedMap navMap;
        if ((targetMap != null) && (targetMap.size() > 0)) {
            navMap = new WTKeyedHashMap(targetMap.size());
            Map.Entry entry;
            Iterator iter = targetMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                WTList list = (WTList) entry.getValue();
                // handle bad case
                if ((key == null) || (list == null) || (list.size() <= 0)) {
                    continue;
                }
                RepresentableNavCriteriaLink rncl = (RepresentableNavCriteriaLink)
                        list.persistableIterator().next();
                NavigationCriteria nc = rncl.getRepresentableNavCriteria();
                navMap.put(key, nc);
            }
        } else {
            navMap = new WTKeyedHashMap(1);
        }
        return navMap;
    }


    /**
     * Attach NavigationCriteria to a DerivedImage to use forward navigation to
     * find consistent image for a given iterated version of the
     * representable. MUST be attached BEFORE it is attached to the
     * representable for the purpose of forward navigation (it is
     * navigation forward from the representable to get a version
     * of the derivedimage consistent with the version of the
     * representable forward navigation brings back).
     *
     * @param navigationCriteria to attach
     * @param image              DerivedImage to get set on
     * @return the copied navigation criteria stored on the image (and returned)
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public NavigationCriteria setRepresentableNavigationCriteria(NavigationCriteria navigationCriteria,
                                                                 DerivedImage image)
            throws WTException, WTPropertyVetoException {

        return setRepresentableNavigationCriteriaInternal(navigationCriteria, image, true);
    }


    /**
     * Scan for DerivedImage objects that have the same representation type and same
     * name and are associated with the same Representable. Caller passes in the
     * DerivedImage being checked, this is usually done after the DerivedImage
     * is stored with a postStore method like postStoreDerivedImage.
     *
     * @param image to scan for duplicates of
     * @return A QueryResult of duplicate images previously stored on the
     *         representable of the image passed.
     * @throws WTException
     */
    public QueryResult findDuplicateDerivedImages(DerivedImage image)
            throws WTException {
        logger.debug("enter findDuplicateDerivedImages");

        Representable representable = RepresentationHelper.service.getRepresentable(image);
        return findDuplicateDerivedImagesInternal(image, representable);
    }


    public PublishingProhibition getPublishingProhibition(Representable representable)
            throws WTException {

        QuerySpec spec = new QuerySpec(PublishingProhibition.class);
        spec.appendWhere(new SearchCondition(PublishingProhibition.class,
                "targetReference.key",
                SearchCondition.EQUAL,
                (ObjectIdentifier) ObjectReference.newObjectReference(representable).getKey()),
                new int[]{0});
        QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);

        // An explicit prohibition on the object itself takes precedence. Only the first row is
        // used.
        if (result.hasMoreElements()) {
            return (PublishingProhibition) result.nextElement();
        } else if (representable instanceof Iterated) {
            // if Iterated, check the master too
            Mastered master = ((Iterated) representable).getMaster();
            // For an iteration without its own prohibition, one on its master applies.
            // Non-iterated objects get null.
            spec = new QuerySpec(PublishingProhibition.class);
            spec.appendWhere(new SearchCondition(PublishingProhibition.class,
                    "targetReference.key",
                    SearchCondition.EQUAL,
                    (ObjectIdentifier) ObjectReference.newObjectReference(master).getKey()),
                    new int[]{0});
            QueryResult subResult = PersistenceHelper.manager.find((StatementSpec) spec);

            if (subResult.hasMoreElements()) {
                return (PublishingProhibition) subResult.nextElement();
            }
        }
        return null;
    }

    /**
     * Get a map of Persistables to their PublishingProhibition/ObjectReference objects.  The objects
     * with no entries in the map can be properly assumed to have no objects that
     * prohibit publishing.
     *
     * @param representables the collection of representable objects to check for a PublishingProhibition object
     * @return map of the Persistable to the ObjectReference of the associated PublishingProhibition that
     * prohibits publication of the object.
     * @throws WTException
     */
    public WTValuedMap getPublishingProhibition(WTCollection representables)
            throws WTException {

        WTValuedMap result;
        // A null or empty input gives an empty map, and no query is run.
        if ((representables == null) || (representables.size() == 0)) {
            result = new WTValuedHashMap(1);
        } else {

            // first, see what is prohibited explicitly
            QuerySpec spec = new QuerySpec();
            int[] indx = new int[1];
            indx[0] = spec.appendClassList(PublishingProhibition.class, false);
            // The selected columns are the target's class and id, then the prohibition's class and
            // id. They match the key-then-value order of the valued map the rows are collected
            // into.
            spec.appendSelect(new ClassAttribute(PublishingProhibition.class,
                    "targetReference.key.classname"), indx, false);
            spec.appendSelect(new ClassAttribute(PublishingProhibition.class,
                    "targetReference.key.id"), indx, false);
            spec.appendSelect(new ClassAttribute(PublishingProhibition.class,
                    "thePersistInfo.theObjectIdentifier.classname"), indx, false);
            spec.appendSelect(new ClassAttribute(PublishingProhibition.class,
                    "thePersistInfo.theObjectIdentifier.id"), indx, false);
            // One IN query covers all the ids passed. Ids of different classes are not told apart
            // by this condition.
            spec.appendWhere(new SearchCondition(PublishingProhibition.class,
                    "targetReference.key.id",
                    representables.toIdArray(),
                    false),
                    indx);
            WTValuedHashMap tempMap = new WTValuedHashMap();
            PersistenceHelper.manager.find(spec, tempMap);
            WTKeyedMap masterMap = new WTKeyedHashMap();
            // now, iterate through all targets in representable collection
            // and see if corresponding to an Iterated there exists an explicit prohibition
            // on the master.  Create a map of destinct masters and links from representable to master
            for (Iterator iter = representables.persistableIterator(); iter.hasNext(); ) {
                Persistable target = (Persistable) iter.next();
                // Targets with an explicit prohibition keep it; their masters are not consulted.
                if (tempMap.containsKey(target)) {
                    continue;
                }
                if (!(target instanceof Iterated)) {
                    continue;
                }
                Mastered master = ((Iterated) target).getMaster();
                // Iterations are grouped by master so that each master is queried once. Example:
                // A.1 and A.2 both end up under master A.
                WTSet iteratedSet = (WTSet) masterMap.get(master);
                if (iteratedSet != null) {
                    iteratedSet.add(target);
                } else {
                    iteratedSet = new WTHashSet();
                    iteratedSet.add(target);
                    masterMap.put(master, iteratedSet);
                }
            }
            // now, go look for prohibitions associated with the master objects
            if (masterMap.size() > 0) {
                spec = new QuerySpec();
                indx = new int[1];
                indx[0] = spec.appendClassList(PublishingProhibition.class, false);
                spec.appendSelect(new ClassAttribute(PublishingProhibition.class,
                        "targetReference.key.classname"), indx, false);
                spec.appendSelect(new ClassAttribute(PublishingProhibition.class,
                        "targetReference.key.id"), indx, false);
                spec.appendSelect(new ClassAttribute(PublishingProhibition.class,
                        "thePersistInfo.theObjectIdentifier.classname"), indx, false);
                spec.appendSelect(new ClassAttribute(PublishingProhibition.class,
                        "thePersistInfo.theObjectIdentifier.id"), indx, false);
                spec.appendWhere(new SearchCondition(PublishingProhibition.class,
                        "targetReference.key.id",
                        masterMap.wtKeySet().toIdArray(),
                        false),
                        indx);
                WTValuedHashMap masterPubProhibMap = new WTValuedHashMap();
                PersistenceHelper.manager.find(spec, masterPubProhibMap);
                if (masterPubProhibMap.size() > 0) {
                    // map each iteration to the prohibition found on its master
                    for (Iterator iter = masterPubProhibMap.wtKeySet().persistableIterator(); iter.hasNext(); ) {
                        // Every iteration grouped under a prohibited master inherits that master's
                        // prohibition. Example: master A has prohibition P, so A.1 and A.2 each
                        // map to P.
                        Mastered master = (Mastered) iter.next();
                        WTSet iteratedSet = (WTSet) masterMap.get(master);
                        if (iteratedSet != null) {
                            Object prohibition = masterPubProhibMap.get(master);
                            for (Iterator iterSet = iteratedSet.persistableIterator(); iterSet.hasNext(); ) {
                                Persistable rep = (Persistable) iterSet.next();
                                tempMap.put(rep, prohibition);
                            }
                        }
                    }
                }
            }
            result = tempMap;
        }
        return result;
    }


    /**
     * Navigate from a clash MarkUp to the associated links to clashReports.
     *
     * @param clash           Clash MarkUp that is the Role A of the ClashToClashReportLink
     * @return ClashToClashReportLinks working from the clash markup
     * @throws WTException
     */
    public QueryResult getClashToClashReportLinks(MarkUp clash)
            throws WTException {

        return PersistenceHelper.manager.navigate(
                clash,
                "clash",
                ClashToClashReportLink.class,
                false);
    }


    /**
     * Given a clash markup, get the links to clash reports and return them in a LIST.
     * Additionally, allow for the clash reports to be selected based on names that are passed in in the array,
     * which may be null.
     *
     * @param clash a clash markup from which to author the links to clash reports
     * @param names an array of names for clash reports to get links for, may be null
     * @return a WTList of the links to clashReports associated with this markup
     * @throws WTException
     */

    public WTCollection getClashToClashReportLinks(LifeCycleManagedWtMarkUp clash, String[] names)
            throws WTException {

        // build navigation spec
        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(clash,
                        "clash",
                        ClashToClashReportLink.class,
                        false);

        // do we have names? if so add a where clause to find them
        // this clause is placed at element one in the NavigationSpec
        if ((names != null) && (names.length > 0)) {
            // Index 1 is the link class in this navigate spec. The name filter matches any of the
            // names given.
            spec.appendWhere(
                    new SearchCondition(
                            ClashToClashReportLink.class,
                            "name",
                            names,
                            false),
                    new int[]{1});
        }

        SourceLinkMapResultProcessor srmp =
                new SourceLinkMapResultProcessor(
                        CollectionsHelper.singletonWTList(clash),
                        "clash",
                        ClashToClashReportLink.class);
        try {
            // The target map is replaced with a WTKeyedHashMap so that the cast below holds. A
            // veto here is rethrown unchecked.
            srmp.setTargetMap(new WTKeyedHashMap());
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }
        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        // The result is null when the clash has no matching links.
        WTKeyedMap linkMap = (WTKeyedHashMap) srmp.getTargetMap();

        // next, get the list of links off the map...
        return (WTList) linkMap.get(clash);

    }


    /**
     * Navigate from a collection of clash MarkUps to their links to clash reports.
     *
     * @param clashCollection a WTCollection to navigate from
     * @return a WTKeyedMap with lists of ClashToClashReportLinks associated with each clash
     * @throws WTException
     */

    public WTKeyedMap getClashToClashReportLinks(WTCollection clashCollection)
            throws WTException {

        // build the navigation spec
        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(clashCollection,
                        "clash",
                        ClashToClashReportLink.class,
                        false);

        SourceLinkMapResultProcessor srmp =
                new SourceLinkMapResultProcessor(
                        clashCollection,
                        "clash",
                        ClashToClashReportLink.class);
        try {
            srmp.setTargetMap(new WTKeyedHashMap());
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        WTKeyedMap linkMap = (WTKeyedHashMap) srmp.getTargetMap();

        // return what we can find
        return linkMap;
    }


    public WTKeyedMap getClashToClashReportLinksForLcMarkups(WTCollection clashCollection) throws WTException {

        // build the navigation spec
        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(clashCollection,
                        "clashReport",
                        ClashToClashReportLink.class,
                        false);

        SourceLinkMapResultProcessor srmp =
                new SourceLinkMapResultProcessor(
                        clashCollection,
                        "clashReport",
                        ClashToClashReportLink.class);
        try {
            srmp.setTargetMap(new WTKeyedHashMap());
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }

        srmp = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, srmp);
        WTKeyedMap linkMap = (WTKeyedHashMap) srmp.getTargetMap();

        // return what we can find
        return linkMap;

    }


    /**
     * Constructs and optionally persists a ClashToClashReportLink.
     *
     * @param clashReport                 The clash reported on by the clash report.
     * @param clash                       The clash reported by the clash report.
     * @param name                        The name of the clash to clash report link.
     * @param interferenceType            The type of interference, Gap or Interference.
     * @param severity                    The severity of the interference.
     * @param volume                      The volume of the interference.
     * @param minimumDistance             The minimum distance between the interfering parts.
     * @param clashItem1Transform         The transform for the first interfering part.
     * @param clashItem2Transform         The transform for the second interfering part.
     * @param properties                  Any additional properties stored for the interference
     * @param groupName1                  The name of assembly/model to which the first interfering part belongs.
     * @param groupName2                  The name of assembly/model to which the second interfering part belongs.
     * @param componentInstancePath1      The path of the first interfering part to its top-level assembly.
     * @param componentInstancePath2      The path of the second interfering part to its top-level assembly.
     * @param clashItem1MasterReference   The master reference of the first interfering part.
     * @param clashItem2MasterReference   The master reference of the second interfering part.
     * @param clashItem1Reference         The reference of the first interfering part.
     * @param clashItem2Reference         The reference of the second interfering part.
     * @param commonParentReference       The reference of the parent of the two interfering component.
     * @param clashItem1ParentReference   The reference of the parent of the first interfering component.
     * @param clashItem2ParentReference   The reference of the parent of the second interfering component.
     * @param block                       The name of the block related to the interference.
     * @param attributeMapPart1           The attribute set for interfering part 1.
     * @param attributeMapPart2           The attribute set for interfering part 2.
     * @param attributeMapParent1         The attribute set for the parent of interfering part 1.
     * @param attributeMapParent2         The attribute set for the parent of interfering part 2.
     * @param attributeMapCommon          The attribute set for the common parent.
     * @param attributeMapGeneric         The generic attribute set of the interference.
     * @param persistStatus               The persistence status of the link. Set to true to persist.
     * @return The clash to clash link that was created.
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public ClashToClashReportLink createClashToClashReportLink(MarkUp clashReport,
                                                               MarkUp clash,
                                                               String name,
                                                               String interferenceType,
                                                               Double severity,
                                                               Double volume,
                                                               Double minimumDistance,
                                                               Transform clashItem1Transform,
                                                               Transform clashItem2Transform,
                                                               AdditionalProperties properties,
                                                               String groupName1,
                                                               String groupName2,
                                                               String componentInstancePath1,
                                                               String componentInstancePath2,
                                                               ObjectReference clashItem1MasterReference,
                                                               ObjectReference clashItem2MasterReference,
                                                               ObjectReference clashItem1Reference,
                                                               ObjectReference clashItem2Reference,
                                                               ObjectReference commonParentReference,
                                                               ObjectReference clashItem1ParentReference,
                                                               ObjectReference clashItem2ParentReference,
                                                               String block,
                                                               Map<String, String> attributeMapPart1,
                                                               Map<String, String> attributeMapPart2,
                                                               Map<String, String> attributeMapParent1,
                                                               Map<String, String> attributeMapParent2,
                                                               Map<String, String> attributeMapCommon,
                                                               Map<String, String> attributeMapGeneric,
                                                               boolean persistStatus
    )
            throws WTException, WTPropertyVetoException {
        logger.trace("enter createClashToClashReportLink");
        // Check the clashReport
        if (clashReport.getMarkUpType() != MarkUpType.CLASH_REPORT) {
            throw new ViewMarkUpException("The clash report MarkUp passed to method " +
                    "StandardViewMarkUpService.createClashToClashReportLink must be of type " +
                    "CLASH_REPORT");

        }
        if (clash.getMarkUpType() != MarkUpType.CLASH) {
            throw new ViewMarkUpException("The clash MarkUp passed to method " +
                    "StandardViewMarkUpService.createClashToClashReportLink must be of type " +
                    "CLASH");
        }
        // Type and persistence are checked before the access check and before any transaction, so
        // invalid input fails without touching the database.
        if (!PersistenceHelper.isPersistent(clashReport)) {
            throw new ViewMarkUpException("The clash report passed to method " +
                    "StandardViewMarkUpService.createClashToClashReportLink must be persisted.");
        }
        if (!PersistenceHelper.isPersistent(clash)) {
            throw new ViewMarkUpException("The clash passed to method " +
                    "StandardViewMarkUpService.createClashToClashReportLink must be persisted.");
        }

        // Access is checked on the clash report only.
        AccessControlHelper.manager.checkAccess(clashReport,
                requireViewableModify ? AccessPermission.MODIFY : AccessPermission.READ);

        ClashToClashReportLink link = null;
        Transaction trx = null;
        try {
            String attribs = null;

            //Serialize additional properties object to an xml string.
            if (properties != null && !properties.isEmpty()) {
                // The properties are serialized before the transaction starts. An IOException
                // therefore needs no rollback. Null or empty properties leave the attribute unset.
                try {
                    attribs = properties.toXMLString();
                } catch (IOException e) {
                    throw new ViewMarkUpException(e, "IOException occurred when converting additional" +
                            " properties to an XML string.");
                }
            }

            // Open a transaction
            if (persistStatus) {
                // A transaction is needed only when storing, and only if none is active. With
                // persistStatus false, the link is built in memory and returned unstored.
                if (!PersistentObjectManager.getPom().isTransactionActive()) {
                    trx = new Transaction();
                    trx.start();
                }
            }

            link = ClashToClashReportLink.newClashToClashReportLink(clash, clashReport);
            link.setName(name);
            // Null values are skipped, so the link keeps its defaults for them.
            if (severity != null) {
                link.setSeverity(severity);
            }
            if (volume != null) {
                link.setVolume(volume);
            }
            if (minimumDistance != null) {
                link.setMinimumDistance(minimumDistance);
            }
            if (clashItem1MasterReference != null) {
                link.setClashItem1MasterReference(clashItem1MasterReference);
            }
            if (clashItem2MasterReference != null) {
                link.setClashItem2MasterReference(clashItem2MasterReference);
            }
            if (clashItem1Transform != null) {
                link.setClashItem1Transform(clashItem1Transform);
            }
            if (clashItem2Transform != null) {
                link.setClashItem2Transform(clashItem2Transform);
            }
            if (clashItem1Reference != null) {
                link.setClashItem1Reference(clashItem1Reference);
            }
            if (clashItem2Reference != null) {
                link.setClashItem2Reference(clashItem2Reference);
            }
            if (commonParentReference != null) {
                link.setCommonParentReference(commonParentReference);
            }
            if (clashItem1ParentReference != null) {
                link.setClashItem1ParentReference(clashItem1ParentReference);
            }
            if (clashItem2ParentReference != null) {
                link.setClashItem2ParentReference(clashItem2ParentReference);
            }
            if (groupName1 != null) {
                link.setGroupName1(groupName1);
            }
            if (groupName2 != null) {
                link.setGroupName2(groupName2);
            }
            if (componentInstancePath1 != null) {
                link.setComponentInstancePath1(componentInstancePath1);
            }
            if (componentInstancePath2 != null) {
                link.setComponentInstancePath2(componentInstancePath2);
            }
            if (interferenceType != null) {
                link.setTypeOfInterference(interferenceType);
            }
            if (attribs != null) {
                link.setAdditionalProperties(attribs);
            }

            // block and the attribute maps are set even when null.
            link.setBlock(block);
            link.setAttributeMapPart1(attributeMapPart1);
            link.setAttributeMapPart2(attributeMapPart2);
            link.setAttributeMapParent1(attributeMapParent1);
            link.setAttributeMapParent2(attributeMapParent2);
            link.setAttributeMapCommon(attributeMapCommon);
            link.setAttributeMapGeneric(attributeMapGeneric);

            if (persistStatus) {
                link = (ClashToClashReportLink) PersistenceHelper.manager.store(link);
            }

            // trx is null after commit, so the finally block rolls back only on failure.
            if (trx != null) {
                trx.commit();
                trx = null;
            }
        } finally {
            if (trx != null) {
                // Rollback the transaction if any exceptions have been thrown.
                trx.rollback();
            }
        }
        logger.trace("exit createClashToClashReportLink link=" + link);
        return link;
    }


    /**
     * Internal back-end for "setRepresentableConfigSpec" that stores a copy of the
     * configSpec and links it to the image.
     *
     * @param configSpec
     * @param image
     * @param deleteExistingConfigSpec
     * @return the stored config spec
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    protected ConfigSpec setRepresentableConfigSpecInternal(ConfigSpec configSpec,
                                                            DerivedImage image,
                                                            boolean deleteExistingConfigSpec)
            throws WTException, WTPropertyVetoException {

        Transaction trx = null;


        // Only a PersistableConfigSpec can be duplicated and stored. Any other ConfigSpec is
        // rejected before a transaction is started.
        if (!(configSpec instanceof PersistableConfigSpec)) {
            throw new ViewMarkUpException("The configSpec passed to method " +
                    "StandardViewMarkUpService.setRepresentableConfigSpec" +
                    " must implement PersistableConfigSpec");
        }

        // The link needs a persisted image. The message names the public method, not this internal
        // one.
        if (!PersistenceHelper.isPersistent(image)) {
            Object[] params = new Object[1];
            params[0] = "StandardViewMarkUpService.setRepresentableConfigSpec";
            throw new ViewMarkUpException(RESOURCE,
                    "IMAGE_NOT_PERSISTED",
                    params);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("StandardViewMarkupService.setRepresentableConfigSpec: copying config spec " +
                    IdentityFactory.getDisplayIdentity(configSpec));
        }
        try {
            // This opens a transaction of its own, even when called from storeDerivedImage inside
            // an outer one.
            trx = new Transaction();
            trx.start();

            // With the flag set, every existing link is deleted together with the spec it points
            // to. After that exactly one representable config spec remains. storeDerivedImage
            // passes false.
            if (deleteExistingConfigSpec) {
                // remove old one if there is one...
                QueryResult qr = PersistenceHelper.manager.navigate(image,
                        "representableConfigSpec",
                        RepresentableConfigSpecLink.class,
                        false);
                while (qr.hasMoreElements()) {
                    RepresentableConfigSpecLink repConfSpecLink = (RepresentableConfigSpecLink) qr.nextElement();
                    PersistableConfigSpec oldSpec = repConfSpecLink.getRepresentableConfigSpec();
                    RepresentableConfigSpecLink delRsl = (RepresentableConfigSpecLink) PersistenceHelper.manager.delete(repConfSpecLink);
                    PersistableConfigSpec delAcl = (PersistableConfigSpec) PersistenceHelper.manager.delete(oldSpec);
                }
            }
            // copy the configSpec passed; the copy gets attached to the derivedImage through a link.
            PersistableConfigSpec newSpec = (PersistableConfigSpec) ((PersistableConfigSpec) configSpec).duplicate();
            // set the adminDomain and owner for the copy
            if (newSpec instanceof DomainAdministered) {
                DomainAdministeredHelper.setAdminDomain((DomainAdministered) newSpec,
                        DomainAdministeredHelper.getAdminDomain(image));
            }
            // The copy's ownership is taken from a new, unstored image named "__x", not from the
            // image passed.
            if (newSpec instanceof Ownable) {
                OwnershipHelper.copyOwnership(DerivedImage.newDerivedImage("__x"), (Ownable) newSpec);
            }
            // The stored copy, not the caller's spec, is linked and returned. Later changes to the
            // caller's object do not reach the image.
            newSpec = (PersistableConfigSpec) PersistenceHelper.manager.store(newSpec);
            if (logger.isDebugEnabled()) {
                logger.debug("StandardViewMarkupService.setRepresentableConfigSpec: storing " +
                        "new copy = " + IdentityFactory.getDisplayIdentity(newSpec));
            }
            RepresentableConfigSpecLink rcsl =
                    RepresentableConfigSpecLink.newRepresentableConfigSpecLink(newSpec, image);
            rcsl = (RepresentableConfigSpecLink) PersistenceHelper.manager.save(rcsl);
            trx.commit();
            trx = null;
            return newSpec;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }


    /**
     * Internal back-end for "setDerivedFromConfigSpec" that stores a copy of the
     * configSpec and links it to the image.
     *
     * @param configSpec
     * @param image
     * @param deleteExistingConfigSpecLink To delete existing config spec link or not
     * @return the stored config spec
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    protected ConfigSpec setDerivedFromConfigSpecInternal(ConfigSpec configSpec,
                                                          DerivedImage image,
                                                          boolean deleteExistingConfigSpecLink)
            throws WTException, WTPropertyVetoException {

        Transaction trx = null;


        // The same rules as setRepresentableConfigSpecInternal apply, but for the derived-from
        // link.
        if (!(configSpec instanceof PersistableConfigSpec)) {
            throw new ViewMarkUpException("The configSpec passed to method " +
                    "StandardViewMarkUpService.setDerivedFromConfigSpec()" +
                    " must implement PersistableConfigSpec");
        }

        if (!PersistenceHelper.isPersistent(image)) {
            Object[] params = new Object[1];
            params[0] = "StandardViewMarkUpService.setDerivedFromConfigSpec";
            throw new ViewMarkUpException(RESOURCE,
                    "IMAGE_NOT_PERSISTED",
                    params);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("StandardViewMarkupService.setDerivedFromConfigSpec: copying config spec " +
                    IdentityFactory.getDisplayIdentity(configSpec));
        }
        try {
            trx = new Transaction();
            trx.start();

            // Old derived-from links and their specs are deleted only when the flag is set.
            if (deleteExistingConfigSpecLink) {
                // remove old one if there is one...
                QueryResult qr = PersistenceHelper.manager.navigate(image,
                        "derivedFromConfigSpec",
                        DerivedFromConfigSpecLink.class,
                        false);
                while (qr.hasMoreElements()) {
                    DerivedFromConfigSpecLink derivedConfSpecLink = (DerivedFromConfigSpecLink) qr.nextElement();
                    PersistableConfigSpec oldSpec = derivedConfSpecLink.getDerivedFromConfigSpec();

                    DerivedFromConfigSpecLink delRsl = (DerivedFromConfigSpecLink) PersistenceHelper.manager.delete(derivedConfSpecLink);
                    PersistableConfigSpec delAcl = (PersistableConfigSpec) PersistenceHelper.manager.delete(oldSpec);
                }
            }
            // copy the configSpec passed; the copy gets attached to the derivedImage through a link.
            PersistableConfigSpec newSpec = (PersistableConfigSpec) ((PersistableConfigSpec) configSpec).duplicate();
            // set the adminDomain and owner for the copy
            if (newSpec instanceof DomainAdministered) {
                DomainAdministeredHelper.setAdminDomain((DomainAdministered) newSpec,
                        DomainAdministeredHelper.getAdminDomain(image));
            }
            if (newSpec instanceof Ownable) {
                OwnershipHelper.copyOwnership(DerivedImage.newDerivedImage("__x"), (Ownable) newSpec);
            }
            newSpec = (PersistableConfigSpec) PersistenceHelper.manager.store(newSpec);
            if (logger.isDebugEnabled()) {
                logger.debug("storing new copy = " + IdentityFactory.getDisplayIdentity(newSpec));
            }
            DerivedFromConfigSpecLink rcsl =
                    DerivedFromConfigSpecLink.newDerivedFromConfigSpecLink(newSpec, image);
            rcsl = (DerivedFromConfigSpecLink) PersistenceHelper.manager.save(rcsl);
            trx.commit();
            trx = null;
            return newSpec;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }


    protected NavigationCriteria setRepresentableNavigationCriteriaInternal(NavigationCriteria navigationCriteria,
                                                                            DerivedImage image,
                                                                            boolean deleteExistingConfigSpecLink)
            throws WTException, WTPropertyVetoException {

        Transaction trx = null;


        // Navigation criteria need no interface check, only a persisted image. The message names
        // setRepresentableConfigSpec.
        if (!PersistenceHelper.isPersistent(image)) {
            Object[] params = new Object[1];
            params[0] = "StandardViewMarkUpService.setRepresentableConfigSpec";
            throw new ViewMarkUpException(RESOURCE,
                    "IMAGE_NOT_PERSISTED",
                    params);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("StandardViewMarkupService.setRepresentableNavCriteria: copying navigation criteria " +
                    IdentityFactory.getDisplayIdentity(navigationCriteria));
        }
        try {
            trx = new Transaction();
            trx.start();
            NavigationCriteria newCriteria = null;

            if (deleteExistingConfigSpecLink) {
                // remove old one if there is one...
                QueryResult qr = PersistenceHelper.manager.navigate(image,
                        "representableNavCriteria",
                        RepresentableNavCriteriaLink.class,
                        false);
                while (qr.hasMoreElements()) {
                    RepresentableNavCriteriaLink navLink = (RepresentableNavCriteriaLink) qr.nextElement();
                    NavigationCriteria oldSpec = navLink.getRepresentableNavCriteria();
                    RepresentableNavCriteriaLink delRsl = (RepresentableNavCriteriaLink) PersistenceHelper.manager.delete(navLink);
                    // Old criteria are deleted through the navigation criteria service rather than
                    // by a plain delete.
                    NavigationCriteriaHelper.service.deleteNavigationCriteria(oldSpec);
                }
            }
            // copy the navigationCriteria passed; the copy gets attached
            // to the derivedImage through a link.
            newCriteria = copyNavigationCriteriaForDerivedImage(navigationCriteria, image, true, "RNCL");
            if (logger.isDebugEnabled()) {
                logger.debug("StandardViewMarkupService.setRepresentableNavCriteria: storing " +
                        "new copy = " + IdentityFactory.getDisplayIdentity(newCriteria));
            }
            // The prefix "RNCL" on the copy marks it as representable criteria; the derived-from
            // setter uses "DNCL".
            RepresentableNavCriteriaLink rcsl =
                    RepresentableNavCriteriaLink.newRepresentableNavCriteriaLink(newCriteria, image);
            rcsl = (RepresentableNavCriteriaLink) PersistenceHelper.manager.save(rcsl);
            trx.commit();
            trx = null;
            return newCriteria;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }


    protected NavigationCriteria setDerivedFromNavigationCriteriaInternal(NavigationCriteria navigationCriteria,
                                                                          DerivedImage image,
                                                                          boolean deleteExistingConfigSpecLink)
            throws WTException, WTPropertyVetoException {

        Transaction trx = null;


        if (!PersistenceHelper.isPersistent(image)) {
            Object[] params = new Object[1];
            params[0] = "StandardViewMarkUpService.setDerivedFromConfigSpec";
            throw new ViewMarkUpException(RESOURCE,
                    "IMAGE_NOT_PERSISTED",
                    params);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("StandardViewMarkupService.setDerivedFromNavCriteria: copying navigation criteria " +
                    IdentityFactory.getDisplayIdentity(navigationCriteria));
        }
        try {
            trx = new Transaction();
            trx.start();
            NavigationCriteria newCriteria = null;

            if (deleteExistingConfigSpecLink) {
                // remove old one if there is one...
                QueryResult qr = PersistenceHelper.manager.navigate(image,
                        "derivedFromNavCriteria",
                        DerivedFromNavCriteriaLink.class,
                        false);
                while (qr.hasMoreElements()) {
                    DerivedFromNavCriteriaLink navLink = (DerivedFromNavCriteriaLink) qr.nextElement();
                    NavigationCriteria oldSpec = navLink.getDerivedFromNavCriteria();
                    DerivedFromNavCriteriaLink delRsl = (DerivedFromNavCriteriaLink) PersistenceHelper.manager.delete(navLink);
                    NavigationCriteriaHelper.service.deleteNavigationCriteria(oldSpec);
                }
            }
            // copy the navigationCriteria passed; the copy gets attached
            // to the derivedImage through a link.
            newCriteria = copyNavigationCriteriaForDerivedImage(navigationCriteria, image, true, "DNCL");
            if (logger.isDebugEnabled()) {
                logger.debug("storing new copy = " + IdentityFactory.getDisplayIdentity(newCriteria));
            }
            DerivedFromNavCriteriaLink rcsl =
                    DerivedFromNavCriteriaLink.newDerivedFromNavCriteriaLink(newCriteria, image);
            rcsl = (DerivedFromNavCriteriaLink) PersistenceHelper.manager.save(rcsl);
            trx.commit();
            trx = null;
            return newCriteria;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }


    private NavigationCriteria copyNavigationCriteriaForDerivedImage(NavigationCriteria navigationCriteria,
                                                                     DerivedImage image,
                                                                     boolean storeOnCopy,
                                                                     String imageNamePrefix)
            throws WTException, WTPropertyVetoException {
        NavigationCriteria newNavCrit;

        // A deep copy is taken, so the stored criteria never share parts with the caller's object.
        newNavCrit = NavigationCriteriaHelper.service.getDeepCopy(navigationCriteria);
        // name the copy with the prefix plus the part of the image's string form
        // starting at the first ':'
        String imageStr = image.toString();
        // The image's string form must contain ':'; otherwise indexOf returns -1 and substring
        // throws. Example: for "X:42" and prefix "RNCL" the copy is named "RNCL:42".
        String tpartString = imageStr.substring(imageStr.indexOf(":"));
        String newName = imageNamePrefix + tpartString;

        newNavCrit.setName(newName);
        // set the adminDomain for this new navigation criteria
        // to keep it consistent with the image it is attached to
        if (newNavCrit instanceof DomainAdministered) {
            DomainAdministeredHelper.setAdminDomain((DomainAdministered) newNavCrit,
                    DomainAdministeredHelper.getAdminDomain(image));
        }

        // the image owns the copy
        newNavCrit.setOwner(image);
        // Both callers pass true, so the copy is always saved before it is linked.
        if (storeOnCopy) {
            newNavCrit = NavigationCriteriaHelper.service.saveNavigationCriteria(newNavCrit);
        }
        return newNavCrit;
    }


    /**
     * Physically scans for duplicate DerivedImages associated w/ the Representable passed.
     *
     * @param image          to scan for duplicate objects
     * @param representable on which to look for duplicate images
     * @return A QueryResult of duplicate DerivedImages
     * @throws WTException
     */
    protected QueryResult findDuplicateDerivedImagesInternal(DerivedImage image, Representable representable)
            throws WTException {

        String imageName = image.getName();
        RepresentationType imageType = image.getRepresentationType();
        // The image must already be persisted so that its own id can be excluded from the results.
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(image);

        QuerySpec spec = new QuerySpec(DerivedImage.class, RepresentableLink.class);
        spec.appendWhere(new SearchCondition(DerivedImage.class,
                        "name",
                        SearchCondition.EQUAL,
                        imageName),
                new int[]{0});
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(DerivedImage.class,
                        "representationType",
                        SearchCondition.EQUAL,
                        imageType),
                new int[]{0});
        spec.appendAnd();
        // Matching is by equal name and equal representation type, excluding the image itself,
        // among the representations linked to the given representable.
        spec.appendWhere(new SearchCondition(DerivedImage.class,
                        "thePersistInfo.theObjectIdentifier.id",
                        SearchCondition.NOT_EQUAL,
                        oid.getId()),
                new int[]{0});
        QueryResult qr = PersistenceHelper.manager.navigate(representable,
                "theRepresentation",
                spec,
                true);
        logger.debug("--- found " + qr.size() + " duplicate images");
        return qr;
    }


    /**
     * For internal use
     */
    class ViewMarkUpEventListener extends ServiceEventListenerAdapter {


        public ViewMarkUpEventListener(String classname) {
            super(classname);
        }


        public void notifyVetoableEvent(Object obj) throws WTException {
            // single-object events are not handled
        }


        public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
            // Only KeyedEvents are handled. The event type selects between the two event keys
            // registered in performStartupProcess.
            if (!(obj instanceof KeyedEvent)) {
                return;
            }
            KeyedEvent ke = (KeyedEvent) obj;
            Object eventTarget = ke.getEventTarget();
            logger.debug("Multi-Object Event heard in ViewMarkUpService: " + ke + " target = " + eventTarget.toString());

            if (ke.getEventType().equals("POST_CHANGE_DOMAIN")) {
                processPostChangeDomainEvent((WTCollection) eventTarget);
            } else if (ke.getEventType().equals("PRE_DELETE")) {
                // Pre-delete cleanup has to reach markups, config specs and navigation criteria
                // the user may not be allowed to read. The previous enforcement flag is restored
                // in the finally block even when cleanup throws.
                boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    processPreDeleteEvent((WTCollection) eventTarget);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(enforce);
                }
            }
        }

    }


    private void processPreDeleteEvent(WTCollection coll) throws WTException {

        boolean verbose = logger.isDebugEnabled();
        // handle classes one by one...
        // First, handle delete of objects of class Viewable, will
        // have the effect of deleting any MarkUp(s) attached to them.
        WTCollection registered =
                coll.subCollection(Viewable.class, true);
        // Only the Viewable part of the event collection is handled in this block. It runs with
        // access enforcement turned off by the listener, so markups the current user cannot read
        // are still found and deleted.
        if ((registered != null) && (registered.size() > 0)) {
            WTKeyedMap markUps = getMarkUps(registered);
            if ((markUps != null) && (markUps.size() > 0)) {
                // there is at least one markUp of concern
                // allocate a set for all these...
                WTSet allMarkUps = new WTHashSet();
                for (Iterator iter = markUps.values().iterator(); iter.hasNext(); ) {
                    allMarkUps.addAll((WTList) iter.next());
                }
                if (verbose) {
                    logger.debug("Deleting the following markups: " + allMarkUps);
                }
                // Every markup of a viewable being deleted is removed in one batch call, before
                // the image-specific cleanup below.
                PersistenceHelper.manager.delete(allMarkUps);
            }
            // next, for the DerivedImages -- remove the configSpecs
            // and navCriteria set on the images.
            WTCollection images =
                    registered.subCollection(DerivedImage.class, true);
            // DerivedImages are Viewables, so their config specs and navigation criteria are
            // collected from the Viewable subset.
            if ((images != null) && (images.size() > 0)) {
                // get all the RepresentableConfigSpecs...
                WTSet configSpecsToRemove = new WTHashSet();
                WTKeyedMap configSpecsMap = getRepresentableConfigSpec(images);
                if ((configSpecsMap != null) && (configSpecsMap.size() > 0)) {
                    // Each map value is a single config spec, since the batch getters keep only
                    // the first link per image. Representable and derived-from specs go into one
                    // set so they are deleted in a single call.
                    for (Iterator iter = configSpecsMap.values().iterator(); iter.hasNext(); ) {
                        configSpecsToRemove.add((Persistable) iter.next());
                    }
                }
                // get all the DerivedFromConfigSpecs
                configSpecsMap = getDerivedFromConfigSpec(images);
                if ((configSpecsMap != null) && (configSpecsMap.size() > 0)) {
                    for (Iterator iter = configSpecsMap.values().iterator(); iter.hasNext(); ) {
                        configSpecsToRemove.add((Persistable) iter.next());
                    }
                }
                if (configSpecsToRemove.size() > 0) {
                    // there is at least one configSpec of concern
                    if (verbose) {
                        logger.debug("Deleting the following config specs: " + configSpecsToRemove);
                    }
                    PersistenceHelper.manager.delete(configSpecsToRemove);
                }
                // get all the RepresentableNavigationCriteria...
                WTSet navCritToRemove = new WTHashSet();
                WTKeyedMap navMap = getRepresentableNavigationCriteria(images);
                if ((navMap != null) && (navMap.size() > 0)) {
                    for (Iterator iter = navMap.values().iterator(); iter.hasNext(); ) {
                        navCritToRemove.add((Persistable) iter.next());
                    }
                }
                // get all the DerivedFromNavigationCriteria
                navMap = getDerivedFromNavigationCriteria(images);
                if ((navMap != null) && (navMap.size() > 0)) {
                    for (Iterator iter = navMap.values().iterator(); iter.hasNext(); ) {
                        navCritToRemove.add((Persistable) iter.next());
                    }
                }
                if (navCritToRemove.size() > 0) {
                    // there is at least one navigationCriteria of concern
                    if (verbose) {
                        logger.debug("Deleting the following navigation criteria: " + navCritToRemove);
                    }
                    PersistenceHelper.manager.delete(navCritToRemove);
                }
            }
        }

        // next, handle delete of Markup objects themselves, we
        // have to handle MarkUps being navigated from to included
        // objects.
        registered = coll.subCollection(MarkUp.class, true);
        // Markups that are themselves in the event collection are handled here, in addition to the
        // markups of deleted viewables handled above.
        if ((registered != null) && (registered.size() > 0)) {
            // get all the included objects or inverse...
            if (verbose) {
                logger.debug("markups: " + registered);
            }
            WTSet includedMarkupsToDelete = new WTHashSet();
            WTKeyedMap includeMap = getIncludedMarkUps(registered);
            if (verbose) {
                logger.debug("includeMap: " + includeMap);
            }
            if ((includeMap != null) && (includeMap.size() > 0)) {
                // for each included MarkUp, if all the MarkUps
                // that include it going away, then we delete the
                // included MarkUp too
                WTSet includedMarkUps = new WTHashSet();
                for (Iterator iter = includeMap.values().iterator(); iter.hasNext(); ) {
                    includedMarkUps.addAll((WTList) iter.next());
                }
                if (verbose) {
                    logger.debug("includedMarkups: " + includedMarkUps);
                }
                // Included markups are checked in reverse, to find every markup that includes
                // them, not only the ones being deleted.
                WTKeyedMap includeIn = getIncludedInMarkUps(includedMarkUps);
                if (verbose) {
                    logger.debug("includeInMap: " + includeIn);
                }
                for (Iterator iter = includeIn.entrySet().iterator(); iter.hasNext(); ) {
                    WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
                    MarkUp includedMarkUp = (MarkUp) entry.getKeyAsPersistable();
                    WTList includeInList = (WTList) entry.getValue();
                    boolean willAllBeDeleted = true;
                    Iterator iter2 = includeInList.persistableIterator();
                    while (iter2.hasNext()) {
                        Persistable o = (Persistable) iter2.next();
                        // The test is made against the whole event collection. An includer that is
                        // a deleted viewable's markup but not in the collection itself counts as
                        // surviving.
                        if (coll.contains(o)) {
                            continue;
                        }
                        willAllBeDeleted = false;
                        break;
                    }
                    // An included markup is deleted only if every markup that includes it is going
                    // away. Example: X is included by M1 and M2. Deleting M1 alone keeps X, while
                    // deleting M1 and M2 together also deletes X.
                    if (willAllBeDeleted) {
                        includedMarkupsToDelete.add(includedMarkUp);
                    }
                }
                if (!includedMarkupsToDelete.isEmpty()) {
                    if (verbose) {
                        logger.debug("Deleting the following includedMarkups: " + includedMarkupsToDelete);
                    }
                    PersistenceHelper.manager.delete(includedMarkupsToDelete);
                }
            }
        }
    }

    /**
     * Process events that occur when an administrative domain changes. The markups,
     * config specs and navigation criteria of the Viewables get the domain of their Viewable.
     *
     * @throws WTException
     */
    protected void processPostChangeDomainEvent(WTCollection coll)
            throws WTException {

        if (coll == null) {
            return;
        }

        // only Viewables are of interest
        WTCollection regCof =
                coll.subCollection(Viewable.class, true);
        // Only Viewables carry markups or image config data, so an event without any has nothing
        // to do.
        if (regCof.size() == 0) {
            return;
        }

        // get all the markups
        WTList masters = new WTArrayList();
        // masters and replacements are parallel lists. The object at index i takes the domain of
        // the object at the same index. Example: markups M1 and M2 on viewable V, plus config spec
        // C on image D, give masters [M1, M2, C] and replacements [V, V, D].
        WTList replacements = new WTArrayList();
        WTKeyedMap markUpMap = getMarkUps(regCof);
        for (Iterator iter = markUpMap.wtKeySet().persistableIterator(); iter.hasNext(); ) {
            // handle the key
            Viewable v = (Viewable) iter.next();
            // handle the value (of key) -- MarkUps associated with view
            WTCollection markUps = (WTCollection) markUpMap.get(v);
            if (markUps == null) {
                continue;
            }
            for (Iterator iter2 = markUps.persistableIterator(); iter2.hasNext(); ) {
                // A markup here must also be a WTMarkUp, or this cast fails.
                masters.add((WTMarkUp) iter2.next());
                replacements.add(v);
            }
        }
        // now, walk the derivedImages
        for (Iterator iter = coll.persistableIterator(DerivedImage.class, true);
             iter.hasNext(); ) {
            // collect the config specs and navigation criteria that are DomainAdministered
            DerivedImage di = (DerivedImage) iter.next();
            // get the derivedFromConfigSpec
            ConfigSpec tempSpec = ViewMarkUpHelper.service.getDerivedFromConfigSpec(di);
            // Only DomainAdministered specs and criteria can take a domain. The others are left
            // out of both lists together, so the indexes stay aligned.
            if ((tempSpec != null) && (tempSpec instanceof DomainAdministered)) {
                masters.add(tempSpec);
                replacements.add(di);
            }
            // get the representableConfigSpec
            tempSpec = ViewMarkUpHelper.service.getRepresentableConfigSpec(di);
            if ((tempSpec != null) && (tempSpec instanceof DomainAdministered)) {
                masters.add(tempSpec);
                replacements.add(di);
            }
            // get the derivedFromNavCriteria
            NavigationCriteria tempNav = ViewMarkUpHelper.service.getDerivedFromNavigationCriteria(di);
            if ((tempNav != null) && (tempNav instanceof DomainAdministered)) {
                masters.add(tempNav);
                replacements.add(di);
            }
            // get the representableNavCriteria
            tempNav = ViewMarkUpHelper.service.getRepresentableNavigationCriteria(di);
            if ((tempNav != null) && (tempNav instanceof DomainAdministered)) {
                masters.add(tempNav);
                replacements.add(di);
            }
        }
        if (masters.size() > 0) {
            // The domain change runs with access enforcement off, and the previous flag is
            // restored in the finally block.
            boolean accessCheckRequired = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                AdministrativeDomainServerHelper.manager.
                        replaceAdministrativeDomain(replacements, masters, true);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(accessCheckRequired);
            }
        }
    }


    /**
     * Make the MarkUps associated with the Viewable unrestorable.
     *
     * @param viewable whose MarkUps are made unrestorable
     * @throws WTException
     */
    private void postMakeUnrestorable(Viewable viewable) throws WTException {
        // This goes through ViewMarkUpHelper.service so that the configured service is used. Each
        // markup is made unrestorable one at a time.
        Enumeration markups = ViewMarkUpHelper.service.getMarkUps(viewable);
        while (markups.hasMoreElements()) {
            MarkUp markup = (MarkUp) markups.nextElement();
            DeleteHelper.manager.makeUnrestorable(markup);
        }
    }


    private void postMarkForDelete(Viewable viewable) throws WTException {
        Enumeration markups = ViewMarkUpHelper.service.getMarkUps(viewable);
        while (markups.hasMoreElements()) {
            MarkUp markup = (MarkUp) markups.nextElement();
            DeleteHelper.manager.markForDelete(markup);
        }
    }

    /**
     * sync the security labels of the MarkUps of the Viewables in the collection
     *
     * @param col
     * @throws WTException
     */
    private static void postSecurityLabelChangedMarkUp(WTCollection col)
            throws WTException {

        WTCollection viewables = col.subCollection(Viewable.class, true);
        if (!viewables.isEmpty()) {
            WTKeyedMap markupws = ViewMarkUpHelper.service.getMarkUps(viewables);
            if (!markupws.isEmpty()) {
                // The map passes markups grouped per viewable, so the labels can be synced from
                // each viewable to its markups.
                AccessControlServerHelper.manager.syncSecurityLabels(markupws);
            }
        }
    }


    /**
     *
     * Used to process ADD_SHARE and REMOVE_SHARE events, but not for SYNC_* events.
     *
     * @param events
     * @param dse
     * @throws WTException
     */
    @SuppressWarnings("unchecked")
    public static void processShareEvent(WTCollection events,
                                         DataSharingServiceEvent dse) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("$input$ " + events.toString());
        }

        WTKeyedMap markupPermMap = new WTKeyedHashMap();
        String eventType = dse.getEventType();
        WTCollection shares = new WTHashSet();
        SharedContainerMap sharedMap;

        Iterator iterator = events.persistableIterator();
        while (iterator.hasNext()) {
            sharedMap = (SharedContainerMap) iterator.next();

            if (sharedMap != null) {                                                                           //guards against NPE

                // The preference on the target container is checked only for ADD_SHARE and
                // SYNC_SHARE_PERM. REMOVE_SHARE is always processed.
                if ("ADD_SHARE".equals(eventType) || "SYNC_SHARE_PERM".equals(eventType)) {              //check if prefs turned off
                    WTContainerRef tgtRef = sharedMap.getTargetContainerRef();
                    if (!visHelper.getShareRepsAndMarkupsPref(tgtRef)) {
                        // sharing of markups is turned off for the target... skip and continue to next shareMap
                        continue;
                    }
                }

                Persistable shared = sharedMap.getShared();
                // Only shared objects that are both AdHocControlled and Viewable are considered.
                if ((shared instanceof AdHocControlled) &&                                                  //if AdHocControlled instance of Viewable, continue..
                        (shared != null) && Viewable.class.isAssignableFrom(shared.getClass())) {
                    shares.add(shared);
                }
            }
        }

        // One batch query fetches the markups for all shared viewables of the event.
        if (!shares.isEmpty()) {                                                                                //if not empty, continue
            WTKeyedMap shareMarkupMap = ViewMarkUpHelper.service.getMarkUps(shares);
            Iterator iterator2 = events.persistableIterator();
            while (iterator2.hasNext()) {
                sharedMap = (SharedContainerMap) iterator2.next();

                // Each share is matched to markups through its shared object. Shares whose object
                // has no markups get no entry.
                WTCollection collector = (WTCollection) shareMarkupMap.get(sharedMap.getShared());
                if ((collector != null) && !collector.isEmpty()) {
                    markupPermMap.put(sharedMap, collector);
                    if (logger.isTraceEnabled()) _showPerms(collector);
                }
            }
        }
        if (!markupPermMap.isEmpty()) {
            // Only ADD_SHARE and REMOVE_SHARE are acted on here; any other type gives no sync.
            if ("ADD_SHARE".equals(eventType)) {
                DataSharingHelper.service.syncSharePermission(markupPermMap);
            } else if ("REMOVE_SHARE".equals(eventType)) {
                DataSharingHelper.service.syncRemoveSharePermission(markupPermMap);
            }

        }
    }


    /**
     *
     * Used to process SYNC_SHARE_PERM and SYNC_REMOVE_SHARE_PERM events, but not ADD_* events.
     *
     * @param events
     * @param dse
     * @throws WTException
     */
    @SuppressWarnings("unchecked")
    public static void processShareEvent(WTKeyedMap events,
                                         DataSharingServiceEvent dse) throws WTException {

        if (logger.isTraceEnabled()) {                                                                      //tracing offered
            logger.trace("$input$ " + events.toString());
        }

        WTKeyedMap markupPermMap = new WTKeyedHashMap();
        String eventType = dse.getEventType();
        Iterator iter;
        WTCollection shares, markups;
        markups = shares = null;
        // The whole loop and the sync run with access enforcement off. The previous flag is
        // restored in the finally block.
        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {

            for (iter = events.wtKeySet().persistableIterator(); iter.hasNext(); ) {
                SharedContainerMap smap = (SharedContainerMap) iter.next();

                if (smap != null) {
                    // check if prefs turned off
                    WTContainerRef tgtRef = smap.getTargetContainerRef();
                    // The container is inflated because the preference lookup in this overload
                    // takes a container, not a reference.
                    WTContainer container = (WTContainer) tgtRef.getObject();
                    if (!visHelper.getShareRepsAndMarkupsPref(container)) {
                        // skip and continue to next shareMap
                        continue;
                    }
                }

                shares = (WTCollection) events.get(smap);

                if (shares != null) {
                    markups = new WTArrayList();
                    for (Iterator iter2 = shares.persistableIterator(); iter2.hasNext(); ) {
                        Object link = iter2.next();
                        if ((link instanceof AdHocControlled) && Viewable.class.isAssignableFrom(link.getClass())) {
                            // Markups are queried per shared viewable here, not in one batch.
                            QueryResult qr = ViewMarkUpHelper.service.getMarkUps((Viewable) link);
                            WTCollection markupCol = new WTArrayList(qr);
                            if (!markupCol.isEmpty()) {
                                markups.addAll(markupCol);
                            }
                        }
                    }
                    if (!markups.isEmpty()) {
                        markupPermMap.put(smap, markups);
                    }
                }
            }
        if (!markupPermMap.isEmpty()) {
            // Only the two SYNC types are acted on; other types collect markups but sync nothing.
            if ("SYNC_SHARE_PERM".equals(eventType)) {
                DataSharingHelper.service.syncSharePermission(markupPermMap);
            } else if ("SYNC_REMOVE_SHARE_PERM".equals(eventType)) {
                DataSharingHelper.service.syncRemoveSharePermission(markupPermMap);
            }
        }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

    private static void _showPerms(WTCollection collector) {

        try {
            // Inflating first loads the objects before getObject is called on each reference. This
            // runs only when trace is on, and errors are logged, never thrown.
            if (!CollectionsHelper.isInflated(collector)) {
                CollectionsHelper.inflate(collector);
            }
            for (Iterator iter = collector.iterator(); iter.hasNext(); ) {
                ObjectReference orf = (ObjectReference) iter.next();
                Persistable obj = orf.getObject();
                logger.trace("ACL for MarkUp - " + obj);
                try {
                    logger.traceAcl(((AdHocControlled) obj));
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        } catch (WTException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    //lifecycle methods

    /**
     * Get the default lifecycle template for the specified markup type.
     * The name of the template for the specified markup type is taken from
     * a preference.
     *
     * @param markUpType
     * @return LifeCycleTemplate, null if not named lifecycle template exists.
     */
    @Deprecated
    public LifeCycleTemplate getDefaultLifeCycleTemplate(MarkUpType markUpType)
            throws WTException {
        // Delegates with a null container, which triggers the org-then-exchange fallback.
        return getDefaultLifeCycleTemplate(markUpType, (WTContainerRef) null);

    }

    // Looks up the lifecycle template in the container passed, falling back to the
    // current user's org container and then the exchange container.
    public LifeCycleTemplate getDefaultLifeCycleTemplate(MarkUpType markUpType, WTContainerRef containerRef)
            throws WTException {

        LifeCycleTemplate lct = null;
        WTContainerRef cRef = containerRef;
        // The fallback order is the given container, then the user's org container, then the
        // exchange container.
        if (cRef == null) {
            cRef = getOrgContainerRefForCurrentUser();
        }
        if (cRef == null) {
            cRef = WTContainerHelper.getExchangeRef();
        }
        // The template name comes from a preference resolved in that container. The template is
        // then looked up by that name in the same container.
        String ltName = visHelper.getLifeCycleTemplateNamePref(markUpType, cRef);

        // The result may be null; the store methods turn null into MARKUP_NO_LIFE_CYCLE_TEMPLATE.
        lct = LifeCycleHelper.service.getLifeCycleTemplate(ltName, cRef);

        return lct;
    }

    private static String getDefaultLifeCycleTemplateName(MarkUpType markUpType)
            throws WTException {
        return getDefaultLifeCycleTemplateName(markUpType, null);
    }

    private static String getDefaultLifeCycleTemplateName(MarkUpType markUpType, WTContainerRef cRef)
            throws WTException {
        WTContainerRef ref = cRef;
        if (ref == null) {
            ref = getOrgContainerRefForCurrentUser();
        }
        // This lookup has no exchange fallback, so the name in the error message can come from a
        // different container than the failed lookup.
        return visHelper.getLifeCycleTemplateNamePref(markUpType, ref);
    }


    /**
     * Gets current WTOrganization container ref associated with session
     * user.  If current is not WTUser or organization is
     * null, containerRef is null.
     *
     * @return the org container ref, or null
     */
    private static WTContainerRef getOrgContainerRefForCurrentUser()
            throws WTException {

        WTContainerRef ref = null;
        WTPrincipal principal = SessionHelper.manager.getPrincipal();
        // Principals that are not WTUsers, and users without an organization, give null.
        if (principal instanceof WTUser) {
            WTUser user = (WTUser) principal;
            WTOrganization org = OrganizationServicesHelper.manager.getOrganization(user);
            if (org != null) {
                ref = WTContainerHelper.service.getOrgContainerRef(org);
            }
        }
        return ref;
    }


    /**
     * finds the latest clashes at each occurrence location for an array of non-unique clashes
     *
     * @param clashesCollection
     * @return WTCollection
     */
    public WTCollection filterToLatestClash(WTCollection clashesCollection)
            throws WTException {

        WTValuedMap clashesMap = new WTValuedHashMap();

        // Non-link elements of the input are ignored.
        WTCollection clashesOnly = clashesCollection.subCollection(
                ClashToClashReportLink.class, true);
        if (clashesOnly.size() > 0) { // only do the work if there are clashes present
            Iterator itr = clashesOnly.persistableIterator();

            // filter out non-unique clashes, leaving only the most recent
            // based on the creation date of the clash to clash report link
            while (itr.hasNext()) {
                ClashToClashReportLink clashToClashReportLink =
                        (ClashToClashReportLink) itr.next();
                // Links are grouped by their role A reference, the clash. Only the latest link per
                // clash is kept.
                WTReference ref =
                        clashToClashReportLink.getRoleAObjectRef();

                ClashToClashReportLink storedClashToClashReportLink =
                        (ClashToClashReportLink) clashesMap.getPersistable(ref);

                // filter based on creation date
                if (storedClashToClashReportLink != null) {
                    // A strictly later create timestamp replaces the stored link, so on a tie the
                    // first link seen wins. Example: links at t=5 and t=8 for one clash keep the
                    // t=8 link.
                    if (clashToClashReportLink.getCreateTimestamp()
                            .after(
                                    storedClashToClashReportLink.
                                            getCreateTimestamp())) {
                        clashesMap.put(ref, clashToClashReportLink);
                    }
                } else {
                    // we've never seen this ref before so store this clash to clash report link
                    clashesMap.put(ref, clashToClashReportLink);
                }
            }
        }

        // Only the surviving links are returned; the clash keys are dropped.
        return clashesMap.wtValues();
    }


    /**
     * gets all clash definitions (WTDocuments) for the
     * specified context.
     *
     * @param context
     * @return WTCollection
     */
    public WTCollection getClashDefinitions(WTContainer context) throws WTException {

        QuerySpec spec = new QuerySpec(WTDocument.class);
        spec.appendWhere(new SearchCondition(WTDocument.class, "containerReference.key",
                SearchCondition.EQUAL,
                (ObjectIdentifier) ObjectReference.newObjectReference(context).getKey()), new int[]{0});

        spec.appendAnd();
        spec.appendWhere(getClashDefintionSearchCondition());

        QueryResult docs = PersistenceHelper.manager.find((StatementSpec) spec);

        return new WTArrayList(docs);
    }


    private static SearchCondition getClashDefintionSearchCondition() throws WTException {
        return TypedUtility.getSearchCondition(TypedUtility.getTypeIdentifier("com.ptc.InterferenceDetectionDefinition"),
                false);
    }


    /**
     * returns all of the versions in an iteration history. this is used to populate a clashes
     * detected versions attribute.
     *
     * @param detectedVersion
     * @return WTCollection
     */
    public WTCollection getPriorIterations(Iterated detectedVersion) throws PersistenceException,
            WTException {

        QueryResult queryResult =
                VersionControlHelper.service.allIterationsFrom(detectedVersion);

        return new WTArrayList(queryResult);
    }


    /**
     * returns any existing clash reports (MarkUps) associated with the specified
     * occurrences of clash
     *
     * @param occurrences
     * @return WTCollection
     */
    public WTCollection getAssociatedClashReports(WTCollection occurrences)
            throws WTException {

        WTKeyedMap clashReports = getMarkUps(occurrences, MarkUpType.CLASH_REPORT);
        WTArrayList clashReportsCollection = new WTArrayList();
        for (Object object : clashReports.entrySet()) {
            Map.Entry mapEntry = (Map.Entry) object;
            Object value = mapEntry.getValue();
            // Values that are not lists are skipped.
            if (value instanceof WTList) {
                WTList wtList = (WTList) value;
                Iterator itr = wtList.persistableIterator();
                while (itr.hasNext()) {
                    clashReportsCollection.add(itr.next());
                }
            }
        }

        return clashReportsCollection;

    }


    /**
     * Given a LifeCycleManagedWtMarkUp object, find the most recent ClashToClashReportLink object
     * that was created for this LifeCycleManagedWtMarkUp object.
     *
     * @param lcclash The clash which the method uses to find the latest clash to clash report link for.
     * @return The latest ClashToClashReportLink object which was created for the LifeCycleManagedWtMarkUp.
     */
    public ClashToClashReportLink getLatestClashToClashReportLink(LifeCycleManagedWtMarkUp lcclash) throws WTException {

        WTCollection clashWtc = new WTArrayList(1);
        clashWtc.add(lcclash);

        WTKeyedMap map = getLatestClashToClashReportLinks(clashWtc);

        // null when the clash has no link.
        return (ClashToClashReportLink) map.get(lcclash);

    }


    /**
     * Service method used to get the clash of a persistable object if it is a ClashToClashReportLink
     *
     * @param per The persistable object to check.
     * @return The LifeCycleManagedWtMarkUp associated with the ClashToClashReportLink, else null.
     */
    public LifeCycleManagedWtMarkUp getLifeCycleManagedWtMarkUp(Persistable per) {
        if (per != null && per instanceof ClashToClashReportLink) {
            return (((ClashToClashReportLink) per).getClash());
        } else {
            return null;
        }
    }


    /**
     * Service method used to determine if a class type is a subclass of the ClashToClashReportLink.
     *
     * @param classType The class to check.
     * @return True if the class is a subclass of ClashToClashReportLink, else false.
     */
    public boolean isClashToClashReportLink(Class<?> classType) {
        if (classType == null) {
            return false;
        } else {
            return ClashToClashReportLink.class.isAssignableFrom(classType);
        }
    }


    /**
     * Gets and returns a map of the most recent ClashToClashReportLink objects based on the collection
     * of LifeCycleManagedWtMarkUp objects passed in.
     *
     * @param lcClashes The collection of LifeCycleManagedWtMarkUp objects to use as the foundation
     *                  to obtain the most recent ClashToClashReportLink objects.
     * @return A map of each LifeCycleManagedWtMarkUp to its most recent ClashToClashReportLink.
     */
    public WTKeyedMap getLatestClashToClashReportLinks(WTCollection lcClashes) throws WTException {

        // build spec that will find clashToClashreportLinks
        NavigateSpec spec =
                PersistenceHelper.buildNavigateSpec(lcClashes,
                        "clashReport",
                        ClashToClashReportLink.class,
                        false);

        // Each reference maps to itself. Looking up a link's role A reference then gives back the
        // caller's own reference, which becomes the result key.
        final WTKeyedMap allClashesMap = new WTKeyedHashMap(lcClashes.size());
        Iterator itr = lcClashes.referenceIterator();
        while (itr.hasNext()) {
            WTReference ref = (WTReference) itr.next();
            allClashesMap.put(ref, ref);
        }


        // A map subclass acts as the result collector. Each query row is folded in as it arrives,
        // so only the latest link per clash is ever held.
        WTKeyedMap lcClashesMap = new WTKeyedHashMap(lcClashes.size()) {

            public void addElement(Object obj) throws WTException {
                if (obj instanceof Object[]) {
                    Object[] row = (Object[]) obj;
                    // The link is the second column of each row.
                    ClashToClashReportLink clashToClashReportLink = (ClashToClashReportLink) row[1];

                    // based on persisted objects
                    WTReference ref =
                            (WTReference) allClashesMap.get(clashToClashReportLink.getRoleAObjectRef());
                    // get goes through this map itself, so the comparison is with the latest link
                    // kept so far for the clash.
                    ClashToClashReportLink storedClashToClashReportLink =
                            (ClashToClashReportLink) get(ref);

                    // filter based on creation date
                    if (storedClashToClashReportLink != null) {
                        if (clashToClashReportLink.getCreateTimestamp()
                                .after(
                                        storedClashToClashReportLink.
                                                getCreateTimestamp())) {
                            put(ref, clashToClashReportLink);
                        }
                    } else {
                        // we've never seen this ref before so store this clash to clash report link
                        put(ref, clashToClashReportLink);
                    }
                } else {
                    // Rows of any other shape are logged and dropped.
                    logger.debug("Unexpect _object=" + obj);
                }
            }
        };

        // do the find
        PersistenceHelper.manager.find(spec, lcClashesMap);

        return lcClashesMap;

    }


    /**
     * Locates all parts affected by the interferences done for a set of parts
     *
     * @param iddRep -- list of selected iterated data objects, used to filter clashes
     * @return map of affected parts and collection of clash reports associated to the affected parts
     * @throws WTException
     */
    public WTKeyedMap findAllAffectedObjects(WTCollection iddRep) throws WTException {

        // A null input gives an empty map. Input without clashes gives an empty map too, unless
        // the hook is configured.
        if (iddRep == null)
            return new WTKeyedHashMap(1);//If iddRep is null, no affected objects map

        //get collection of LifeCycleManagedWtMarkUp from Collection of Representable Objects
        WTCollection clashList = iddRep.subCollection(LifeCycleManagedWtMarkUp.class);

        //create empty hashmap for the return value
        WTKeyedMap affectedItems = new WTKeyedHashMap(WTHashSet.getInitialCapacity(clashList.size()));

        // A configured hook replaces the built-in search completely. It must return a WTKeyedMap,
        // or the call fails.
        if (HookManager.HOOKS.INTERFERENCE_AFFECTED_OBJECTS.isConfigured()) {
            logger.debug("Calling custom hook \"" + HookManager.HOOKS.INTERFERENCE_AFFECTED_OBJECTS.getDisplayName() + "\" to findAllAffectedObjects");
            Object custom_hook_return = HookManager.HOOKS.INTERFERENCE_AFFECTED_OBJECTS.invoke(iddRep);
            if (custom_hook_return instanceof WTKeyedMap) {
                affectedItems = (WTKeyedMap) custom_hook_return;
            } else {
                throw new WTException("findAllAffectedObjects Hook \"" + HookManager.HOOKS.INTERFERENCE_AFFECTED_OBJECTS.getDisplayName() + "\" doesn't return a WTKeyedMap as expected");
            }
        } else if (clashList.size() > 0) {
            // returns list of latest clashes associated to the specified iddRep
            WTKeyedMap clashToReports = getLatestClashToClashReportLinks(clashList);

            // get references of all objects affected by the clashes
            WTCollection opValueCollection = getInterferencesReferences(clashList, clashToReports);

            // based on references get access of such objects
            if (opValueCollection != null && opValueCollection.size() > 0) {
                WTKeyedMap newContextKeyMap = new WTKeyedHashMap();
                Object accessObj;
                // get read access of all referenced objects
                newContextKeyMap = AccessControlHelper.manager.getAccess(
                        opValueCollection,
                        AccessPermission.READ);
                if (newContextKeyMap.size() > 0) {
                    // make part map for interference objects.
                    String impactedItem = visHelper.getBatchClashAffectedObjectsePref((WTContainerRef) null);
                    Iterator clashListIterator = clashList.persistableCollection().iterator();

                    while (clashListIterator.hasNext()) {
                        LifeCycleManagedWtMarkUp wtMarkup = (LifeCycleManagedWtMarkUp) clashListIterator.next();
                        ClashToClashReportLink clashToClashReport = (ClashToClashReportLink) clashToReports.get(wtMarkup);
                        // Clashes without a latest link are skipped.
                        if(clashToClashReport != null) {
                        if (impactedItem.equals("INTERFERING")) { // if interference parts are affected
                            if (null != (accessObj = newContextKeyMap.get(clashToClashReport.getClashItem1Reference()))) {//first part reference
                                // Only items with read access granted are added. Example: with
                                // "INTERFERING", a latest link with items P1 and P2 and read
                                // access to P1 only gives {P1: {clash}}.
                                if ((Boolean) accessObj) {
                                    addToAffectedObjectsMap(affectedItems, clashToClashReport.getClashItem1Reference(), wtMarkup);
                                }
                            }
                            if (null != (accessObj = newContextKeyMap.get(clashToClashReport.getClashItem2Reference()))) {//second part reference
                                if ((Boolean) accessObj) {
                                    addToAffectedObjectsMap(affectedItems, clashToClashReport.getClashItem2Reference(), wtMarkup);
                                }
                            }
                        } else if (impactedItem.equals("COMMON")) { // if common parent object is affected
                            if (null != (accessObj = newContextKeyMap.get(clashToClashReport.getCommonParentReference()))) {
                                if ((Boolean) accessObj) {//common parent reference
                                    addToAffectedObjectsMap(affectedItems, clashToClashReport.getCommonParentReference(), wtMarkup);
                                }
                            }
                        }
                     }
                    }
                }
            }
        }

        return affectedItems;

    }


    /**
     * Collects the references of the objects affected by the latest links of the clashes.
     *
     * @param lcClashes         list of clashes
     * @param latestCachedclash map of clash to its latest ClashToClashReportLink
     * @return collection of affected object references
     */
    private WTCollection getInterferencesReferences(WTCollection lcClashes, WTKeyedMap latestCachedclash) {

        // A set, so an item shared by several clashes is checked once.
        WTCollection collectionData = new WTHashSet();

        // The same preference as in findAllAffectedObjects, so the access check covers exactly the
        // references used there.
        String impactedItem = visHelper.getBatchClashAffectedObjectsePref((WTContainerRef) null);
        Iterator clashListIterator = lcClashes.persistableCollection().iterator();

        while (clashListIterator.hasNext()) {
            Object wtMarkup = clashListIterator.next();
            ClashToClashReportLink clashToClashLink = (ClashToClashReportLink) latestCachedclash.get(wtMarkup);
            if (clashToClashLink != null) {
                if (impactedItem.equals("INTERFERING")) {
                    collectionData.add(clashToClashLink.getClashItem1Reference());
                    collectionData.add(clashToClashLink.getClashItem2Reference());
                } else if (impactedItem.equals("COMMON")) {
                    collectionData.add(clashToClashLink.getCommonParentReference());
                }
            }

        }

        return collectionData;
    }


    /**
     * Make map of affected objects, key: affected object reference, value: set of clashes.
     *
     * @param lcobjectMaps  map to add to
     * @param clashObjReqf  reference of affected objects
     * @param lcClashObject latest lcc clash object
     */
    private void addToAffectedObjectsMap(WTKeyedMap lcobjectMaps, ObjectReference clashObjReqf, LifeCycleManagedWtMarkUp lcClashObject) {

        // The key is an affected object reference; the value is a set, so a clash is listed once
        // per object.
        WTSet lcClashCollection = (WTSet) lcobjectMaps.get(clashObjReqf);
        if (lcClashCollection == null) {
            lcClashCollection = new WTHashSet();
            lcobjectMaps.put(clashObjReqf, lcClashCollection);
        }

        // An entry is created for the reference even when the clash is null.
        if (lcClashObject != null) {
            lcClashCollection.add(lcClashObject);
        }

    }

    // Sets the status of the links whose status has not been set yet.
    public void setLegacyClashStatus(WTCollection clashToClashLinkCollection) throws WTException {

        WTCollection clashToClashLinkCollectionNew = new WTHashSet();
        Iterator clashToClashLinkIterator = clashToClashLinkCollection.persistableIterator();

        while(clashToClashLinkIterator.hasNext()) {
            ClashToClashReportLink clashToClashLink = (ClashToClashReportLink)clashToClashLinkIterator.next();
            // Links that already have a status are left out, so existing statuses are never
            // recomputed.
            if(clashToClashLink.getStatus() == ViewMarkUpHelper.InterferenceStatus.NOT_SET.getValue()){
                clashToClashLinkCollectionNew.add(clashToClashLink);
            }
        }

       setClashToClashReportLinkStatusAndCurrentlyBeingDetected(clashToClashLinkCollectionNew);

    }


    /*
    * This method assigns a status to each clash that is contained in the clashToClashLinkCollection parameter. It does so by finding its previous instance and from that, it can compare its results.
    * The status is then set to the appropriate clash report link.
    * */
    public void setClashToClashReportLinkStatus(WTCollection clashToClashLinkCollection) throws WTException, WTPropertyVetoException {

        if (clashToClashLinkCollection == null || clashToClashLinkCollection.size() < 1)
            return;

        WTCollection lccClashCollection = new WTHashSet();
        WTCollection clashToClashCollection = new WTHashSet();

        Iterator iterator = clashToClashLinkCollection.persistableIterator();

        WTKeyedMap clashToClashLinkMap;
        WTKeyedMap previousClashToClashLinkMap;
        WTKeyedMap allParts;

        WTSet accessAndDeletedStatus;

        while (iterator.hasNext()) {

            //LifeCycleManagedWtMarkUp -- clashCollection.
            //ClashToClashReportLink -- clashToClashCollection.
            ClashToClashReportLink clashToClashReportLink = ((ClashToClashReportLink) iterator.next());
            clashToClashCollection.add(clashToClashReportLink);
            LifeCycleManagedWtMarkUp lccClash = clashToClashReportLink.getClash();
            lccClashCollection.add(lccClash);

        }

        //Value = collection of clashToClashReportLinks associated to lccClash
        clashToClashLinkMap = this.getClashToClashReportLinksForLcMarkups(lccClashCollection);

        //Value = most recent previous link
        previousClashToClashLinkMap = getPreviousLink(clashToClashLinkMap, clashToClashCollection);

        //Key = current Link -- Value = [current interference part 1, current interference part 2, previous interference part 1, previous interference part 2]
        allParts = getAllPartsForClashes(previousClashToClashLinkMap);
        accessAndDeletedStatus = getAccessAndDeletedStatus(allParts);

        // This is a second pass over the caller's collection, made after all batch lookups are
        // done. Statuses are only set on the link objects passed in; nothing in this method stores
        // them.
        iterator = clashToClashLinkCollection.persistableIterator();

        //Goes through each clashToClashReportLink and determines its status.
        while (iterator.hasNext()) {
            ClashToClashReportLink currentClashToClashReportLink = ((ClashToClashReportLink) iterator.next());
            Object resultCheck = clashToClashLinkMap.get(currentClashToClashReportLink.getClash());

            // Only links whose clash has a list of links in the navigation result get a status.
            // Others keep whatever status they had.
            if (resultCheck instanceof WTArrayList) {

                // All three checks read the batch maps built above. Without access to every part,
                // neither modification nor a move can be reported, so the link falls through to
                // EXISTING.
                boolean hasAccess = hasAccessToInterferingParts(currentClashToClashReportLink, allParts, accessAndDeletedStatus);
                boolean isInterferencePartModified = hasInterferingPartsBeenModified(currentClashToClashReportLink, allParts);
                boolean isInterferingPartMoved = hasInterferingPartsLocationChanged(currentClashToClashReportLink, previousClashToClashLinkMap);

                // Case where interfering part was both modified and moved
                if (isInterferingPartMoved && isInterferencePartModified && hasAccess) {
                    // The checks run from most to least specific. Moved and modified gives
                    // MODIFIED, modified alone gives MODIFIED_PART, moved alone gives
                    // MODIFIED_LOCATION, and anything else gives EXISTING.
                    currentClashToClashReportLink.setStatus(ViewMarkUpHelper.InterferenceStatus.MODIFIED.getValue());
                    logger.debug("Setting the status to MODIFIED on the ClashToClashReport");
                }

                // Case where the interfering was modified alone
                else if (!isInterferingPartMoved && isInterferencePartModified && hasAccess) {
                    currentClashToClashReportLink.setStatus(ViewMarkUpHelper.InterferenceStatus.MODIFIED_PART.getValue());
                    logger.debug("Setting the status to 'MODIFIED PART' on the ClashToClashReport");
                }

                // Case where inteferring parts were moved alone
                else if (isInterferingPartMoved && !isInterferencePartModified && hasAccess) {
                    currentClashToClashReportLink.setStatus(ViewMarkUpHelper.InterferenceStatus.MODIFIED_LOCATION.getValue());
                    logger.debug("Setting the status to 'MODIFIED LOCATION' on the ClashToClashReport");
                }

                // Case where none of the interfering parts were moved or formally modified.
                else {
                    currentClashToClashReportLink.setStatus(ViewMarkUpHelper.InterferenceStatus.EXISTING.getValue());
                    logger.debug("Setting the status to 'EXISTING' on the ClashToClashReport");
                }
            }

        }

    }


    /**
     *
     * This method determines whether all interfering part references of a link are found among the existing objects.
     *
     * @param clashToClashReportLink a clash to clash report link that needs to be checked for access.
     * @param wtKeyMap containing the current and previous interfering parts of each link.
     * @param wtSet that contains the interfering part references that still exist.
     *
     * @return true if the link has interfering parts and all of them are contained in the set.
     * */
    private boolean hasAccessToInterferingParts(ClashToClashReportLink clashToClashReportLink, WTKeyedMap wtKeyMap, WTSet wtSet) {

        //First, get all interfering part references for a specific clash link.
        Object accessAndDeletedStatusCheck = wtKeyMap.get(clashToClashReportLink);
        // This stays false for a link with no entry or an empty list, so "no known parts" is
        // treated as "no access".
        boolean status = false;

        if (accessAndDeletedStatusCheck instanceof WTList) {
            WTList list = (WTList) accessAndDeletedStatusCheck;

            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                // Every current and previous part reference must be among the existing objects
                // found by getAccessAndDeletedStatus. A single missing one makes the whole link
                // count as inaccessible.
                status = wtSet.contains(obj);
                if (!status)
                    return false;
            }

        }

        return status;
    }

    /**
     * Checks whether a link has four interfering part references in the map and one of them occurs only once,
     * meaning one of the parts changed.
     * <p>
     * The statusMap is as following:
     * Key = current link -- Value = [current interference part 1, current interference part 2, previous interference part 1, previous interference part 2]
     *
     * @param clashToClashReportLink -- link to compare to
     * @param statusMap              -- hash map that contains all of the interfering parts.
     * @return boolean value {true or false}
     */
    private boolean hasInterferingPartsBeenModified(ClashToClashReportLink clashToClashReportLink, WTKeyedMap statusMap) {

        //First, get all interfering part references for a specific clash link.
        Object statusObj = statusMap.get(clashToClashReportLink);
        boolean status = false;

        // The list is built by getAllPartsForClashes as [current item 1, current item 2, previous
        // item 1, previous item 2]. A change is reported only when all four references are present
        // and one of them occurs exactly once. With unchanged parts A and B the list is [A, B, A,
        // B], every reference occurs twice, and the result is false. If part B was replaced by C
        // the list is [A, C, A, B]; C occurs once, so the result is true. A link with no previous
        // link has only two entries and always yields false.
        if (statusObj instanceof WTList) {
            WTList list = (WTList) statusObj;
            // If the list size isn't 4, then it wasn't partially modified

            if (list.size() == 4) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (obj instanceof ObjectReference) {
                        ObjectReference objRef = (ObjectReference) obj;
                        // a reference occurring only once has no counterpart
                        if (Collections.frequency(list, objRef) == 1) {
                            status = true;
                            break;
                        }
                    }
                }

            }
        }

        return status;
    }


    /*
    * This method assigns a status to each clash that is contained in the clashToClashLinkCollection parameter. It does so by finding its previous instance and from that, it can compare its results.
    * And sets whether the clash is currently being detected.
    * The status is then set to the appropriate clash report link.
    * */
    public void setClashToClashReportLinkStatusAndCurrentlyBeingDetected(WTCollection clashToClashLinkCollection) throws WTException {

        // A null or empty collection returns at once, before any query is run.
        if (clashToClashLinkCollection == null || clashToClashLinkCollection.size() < 1)
            return;

        WTCollection clashLccCollection = new WTHashSet();
        WTCollection clashToClashReportLinkCollection = new WTHashSet();

        Iterator iterator = clashToClashLinkCollection.persistableIterator();

        WTKeyedMap clashToClashReportLinkMap;
        WTKeyedMap previousClashToClashLinkMap;
        WTKeyedMap allParts;
        WTKeyedMap currentClashExistMap;

        WTSet accessAndDeletedStatus;

        while (iterator.hasNext()) {

            //LifeCycleManagedWtMarkUp -- clashLccCollection.
            //ClashToClashReportLink -- clashToClashReportLinkCollection.
            ClashToClashReportLink clashToClashReportLink = ((ClashToClashReportLink) iterator.next());
            clashToClashReportLinkCollection.add(clashToClashReportLink);
            LifeCycleManagedWtMarkUp clash = clashToClashReportLink.getClash();
            clashLccCollection.add(clash);

        }

        //Value = collection of clashToClashReportLinks associated to clash
        clashToClashReportLinkMap = this.getClashToClashReportLinksForLcMarkups(clashLccCollection);

        //Value = most recent previous link
        previousClashToClashLinkMap = getPreviousLink(clashToClashReportLinkMap, clashToClashReportLinkCollection);

        //Key = current Link -- Value = [current interference part 1, current interference part 2, previous interference part 1, previous interference part 2]
        allParts = getAllPartsForClashes(previousClashToClashLinkMap);

        // This map is keyed by clash. A clash that is missing from it counts as not currently
        // detected; see the default below.
        currentClashExistMap = isClashesCurrentlyBeingDetected(clashToClashReportLinkMap);
        accessAndDeletedStatus = getAccessAndDeletedStatus(allParts);

        iterator = clashToClashLinkCollection.persistableIterator();

        //Goes through each clashToClashReportLink and determines its status.
        while (iterator.hasNext()) {
            ClashToClashReportLink currentClashToClashReportLink = ((ClashToClashReportLink) iterator.next());
            Object resultCheck = clashToClashReportLinkMap.get(currentClashToClashReportLink.getClash());
            Boolean currentlyExist = (Boolean) currentClashExistMap.get(currentClashToClashReportLink.getClash());

            // An absent entry means false, so each status falls back to its variant without the
            // _EXTANT suffix.
            if(currentlyExist == null)
                currentlyExist = false;

            // A clash with a single link, or a link with no earlier link of its clash, is always
            // NEW or NEW_EXTANT, whatever the part and location checks would say.
            if (resultCheck instanceof WTArrayList) {

                // If the clash has only one link, it cannot have anything previous.
                if (((WTArrayList) resultCheck).size() == 1 || isFirstClashToClashLink(currentClashToClashReportLink, previousClashToClashLinkMap)) {
                    if (currentlyExist) {
                        currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.NEW_EXTANT);
                        logger.debug("Setting the status to NEW on the ClashToClashReport and is detected");
                    }
                    else {
                        currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.NEW);
                        logger.debug("Setting the status to NEW on the ClashToClashReport");
                    }
                } else {

                    // The same decision table as in setClashToClashReportLinkStatus applies here.
                    // Each outcome is split into an _EXTANT variant when the clash is among those
                    // of the most recent clash report.
                    boolean hasAccess = hasAccessToInterferingParts(currentClashToClashReportLink, allParts, accessAndDeletedStatus);
                    boolean isInterferencePartModified = hasInterferingPartsBeenModified(currentClashToClashReportLink, allParts);
                    boolean isInterferingPartMoved = hasInterferingPartsLocationChanged(currentClashToClashReportLink, previousClashToClashLinkMap);

                    // Case where interfering part was both modified and moved
                    if (isInterferingPartMoved && isInterferencePartModified && hasAccess) {
                        if (currentlyExist) {
                            currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.MODIFIED_EXTANT);
                            logger.debug("Setting the status to MODIFIED on the ClashToClashReport and is detected");
                        }
                        else {
                            currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.MODIFIED);
                            logger.debug("Setting the status to MODIFIED on the ClashToClashReport");
                        }
                    }

                    // Case where the interfering was modified alone
                    else if (!isInterferingPartMoved && isInterferencePartModified && hasAccess) {
                        if (currentlyExist) {
                            currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.MODIFIED_PART_EXTANT);
                            logger.debug("Setting the status to 'MODIFIED PART' on the ClashToClashReport and is detected");
                        }
                        else {
                            currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.MODIFIED_PART);
                            logger.debug("Setting the status to 'MODIFIED PART' on the ClashToClashReport");
                        }
                    }

                    // Case where inteferring parts were moved alone
                    else if (isInterferingPartMoved && !isInterferencePartModified && hasAccess) {
                        if (currentlyExist) {
                            currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.MODIFIED_LOCATION_EXTANT);
                            logger.debug("Setting the status to 'MODIFIED LOCATION' on the ClashToClashReport and is detected");
                        }
                        else {
                            currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.MODIFIED_LOCATION);
                            logger.debug("Setting the status to 'MODIFIED LOCATION' on the ClashToClashReport");
                        }
                    }

                    // Case where none of the interfering parts were moved or formally modified.
                    else {
                        if (currentlyExist) {
                            currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.EXISTING_EXTANT);
                            logger.debug("Setting the status to 'EXISTING' on the ClashToClashReport and is detected");
                        }
                        else {
                            currentClashToClashReportLink.setInterferenceStatusAndCurrenltyBeingDetected(ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected.EXISTING);
                            logger.debug("Setting the status to 'EXISTING' on the ClashToClashReport");
                        }
                    }
                }


            }
        }

    }

    /*
     * To check whether its interfering clashes are currently being detected
     * inputParam clash to clash link Map
     * return map of clash to whether it is currently being detected
     * */
    private WTKeyedMap isClashesCurrentlyBeingDetected(WTKeyedMap clashToClashLinkMap) throws WTException {
        //Map of interference to its related interference reports.
        WTKeyedMap iddInterferenceObjectsMap = getInterferenceToInterferenceReportsMap(clashToClashLinkMap);

        //Map of interference to latest interference report.
        WTKeyedMap latestInterferenceReportsMap = getLatestInterferenceReports(iddInterferenceObjectsMap);

        //Checking whether or not the interference is currently being detected.
        return isInterferencesBeingDetected(iddInterferenceObjectsMap, latestInterferenceReportsMap);

    }

    /*
     * To check whether its interference object is currently being detected.
     * input param - interferenceToInterferenceReports,interference and it's corresponding interference reports map
     * input param - interferenceToLatestInterferenceReports,interference and it's connected most recent report map
     * Return map of interference and its status
     * */
    private WTKeyedMap isInterferencesBeingDetected(WTKeyedMap interferenceToInterferenceReports, WTKeyedMap interferenceToLatestInterferenceReports) throws WTException {

        WTKeyedMap currentlyBeingDetectedMap = new WTKeyedHashMap();

        if (interferenceToInterferenceReports == null || interferenceToLatestInterferenceReports == null)
            return currentlyBeingDetectedMap;

        Iterator iterator = interferenceToInterferenceReports.entrySet().iterator();
        while (iterator.hasNext()) {
            boolean currentlyBeingDetected = false;
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator.next();
            WTHashSet interferenceReports = (WTHashSet) entry.getValue();

            // Keys of the incoming map are references, so the result map is keyed by reference
            // too. WTKeyedMap lookups by the clash object still match them.
            ObjectReference objRef = (ObjectReference) entry.getKey();
            LifeCycleManagedWtMarkUp latestInterferenceReport = (LifeCycleManagedWtMarkUp) interferenceToLatestInterferenceReports.get(objRef);

            // An interference counts as currently detected when its own clash reports include the
            // newest clash report found on any iteration of the reported viewables.
            if (interferenceReports.contains(latestInterferenceReport))
                currentlyBeingDetected = true;

            currentlyBeingDetectedMap.put(objRef, Boolean.valueOf(currentlyBeingDetected));

        }
        return currentlyBeingDetectedMap;
    }

    /**
     * getting latest interference reports
     * input param map of interference and its related interference reports
     * Return Map of interference to it's latest interference report
     */
    private WTKeyedMap getLatestInterferenceReports(WTKeyedMap interferenceToInterferenceReports) throws WTException {
        // The pipeline runs in this order: clash reports of each interference, then the viewable
        // of each report, then all iterations of that viewable's master, then the clash reports on
        // those iterations, then the union per interference, then the latest of them by create
        // timestamp.
        WTKeyedMap latestInterferenceReportsMap = new WTKeyedHashMap();

        if (interferenceToInterferenceReports == null || interferenceToInterferenceReports.isEmpty())
            return latestInterferenceReportsMap;


        //Collection of all interference reports belonging to the interference to report map.
        WTCollection allInterferenceObjects = new WTHashSet();
        // Reports from all interferences are gathered into one set so that the viewables are
        // fetched in a single batch call.
        for (Object objectValue : interferenceToInterferenceReports.values()) {
            WTHashSet interferenceObjectCollection = (WTHashSet) objectValue;
            if(interferenceObjectCollection != null && interferenceObjectCollection.size() >= 1)
                allInterferenceObjects.addAll(interferenceObjectCollection);
        }


        //Key = interference report -- Value = all iterations of its viewable
        WTKeyedMap interferenceReportToIterated = getInterferenceReportToIDDs(ViewMarkUpHelper.service.getViewable(allInterferenceObjects));

        //Key = interference report -- Value = clash reports of those iterations
        WTKeyedMap iidToInterferenceReports = getAllInterferenceReports(interferenceReportToIterated);

        //Key = interference -- Value = clash reports related to its interference reports
        WTKeyedMap interferenceToAllInterferenceReports = getInterferenceToAllReport(iidToInterferenceReports, interferenceToInterferenceReports);

        // A key whose collected set is empty maps to null here. isInterferencesBeingDetected then
        // looks up null in the report set for that key.
        latestInterferenceReportsMap = filterToLatestInterferenceReport(interferenceToAllInterferenceReports);

        return latestInterferenceReportsMap;
    }

    /*
     * Filters through the interferenceToAllInterferenceReports input parameter and finds the most recent report.
     * input interference and its corresponding all interference reports map
     * Map of interference and latest interference report
     * */
    private WTKeyedMap filterToLatestInterferenceReport(WTKeyedMap interferenceToAllInterferenceReports) throws WTException {

        WTKeyedMap filteredInterferenceReport = new WTKeyedHashMap();

        Iterator iterator = interferenceToAllInterferenceReports.entrySet().iterator();
        while (iterator.hasNext()) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator.next();
            WTHashSet reports = (WTHashSet) entry.getValue();

            LifeCycleManagedWtMarkUp latestInterferenceReport = null;

            Iterator reportIterator = reports.iterator();
            while (reportIterator.hasNext()) {
                ObjectReference reportRef = (ObjectReference) reportIterator.next();
                LifeCycleManagedWtMarkUp currentInterferenceReport = (LifeCycleManagedWtMarkUp) reportRef.getObject();
                // Only a strictly later create timestamp replaces the current candidate, so on a
                // tie the report seen first is kept. Each reference is inflated with getObject to
                // read the timestamp.
                if (latestInterferenceReport == null || latestInterferenceReport.getCreateTimestamp().compareTo(currentInterferenceReport.getCreateTimestamp()) < 0) {
                    latestInterferenceReport = currentInterferenceReport;
                }
            }

            filteredInterferenceReport.put(entry.getKey(), latestInterferenceReport);

        }

        return filteredInterferenceReport;

    }

    /*
     * input map of interference report to the iterations of its viewable
     * return map of interference report to the clash reports on those iterations
     * */
    private WTKeyedMap getAllInterferenceReports(WTKeyedMap iddMasterToInterferenceReport) throws WTException {
        WTKeyedMap interferenceToIterationHistoryReport = new WTKeyedHashMap();

        if (iddMasterToInterferenceReport == null || iddMasterToInterferenceReport.isEmpty())
            return interferenceToIterationHistoryReport;


        // The union of all iterations is queried once for clash reports rather than once per
        // report.
        WTCollection iddCollection = new WTHashSet();

        for (Object objectValue : iddMasterToInterferenceReport.entrySet()) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) objectValue;
            WTHashSet interferenceObjectData = (WTHashSet) entry.getValue();
            Iterator dataIterator = interferenceObjectData.persistableIterator();

            while (dataIterator.hasNext()) {
                iddCollection.add((Viewable) dataIterator.next());
            }
        }

        //Key -> iteration, value-> collection of clash reports
        WTKeyedMap lccAllIdmasterMap = ViewMarkUpHelper.service.getMarkUps(iddCollection, MarkUpType.CLASH_REPORT);

        Iterator iterator = iddMasterToInterferenceReport.entrySet().iterator();

        while (iterator.hasNext()) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator.next();
            WTHashSet idd = (WTHashSet) entry.getValue();
            Iterator iddIterator = idd.persistableIterator();
            WTArrayList iidColl = new WTArrayList();

            while (iddIterator.hasNext()) {
                Persistable idMaster = (Persistable) iddIterator.next();
                // Iterations without clash reports have no entry in the map and are skipped.
                WTArrayList collector = (WTArrayList) lccAllIdmasterMap.get(idMaster);
                if (collector != null && collector.size() >= 1) {
                    iidColl.addAll(collector);
                }
            }
            interferenceToIterationHistoryReport.put(entry.getKey(), iidColl);
        }

        return interferenceToIterationHistoryReport;
    }

    /**
     * For each interference, collect the clash reports of all its interference reports
     *
     * @param interferenceIdMasterMap map of interference report to clash reports
     * @param getInterferenceObjectDataMap map of interference to its interference reports
     * @return Map of interference and the collected clash reports
     */
    private WTKeyedMap getInterferenceToAllReport(WTKeyedMap interferenceIdMasterMap, WTKeyedMap getInterferenceObjectDataMap) {

        WTKeyedMap interferenceToInterationHis = new WTKeyedHashMap();

        if (interferenceIdMasterMap == null || getInterferenceObjectDataMap == null || getInterferenceObjectDataMap.isEmpty() || interferenceIdMasterMap.isEmpty())
            return interferenceToInterationHis;

        Iterator interferenceIterator = getInterferenceObjectDataMap.entrySet().iterator();


        while (interferenceIterator.hasNext()) {
            WTKeyedMap.WTEntry interferReportKeyMap = (WTKeyedMap.WTEntry) interferenceIterator.next();
            WTHashSet interferReportCollection = (WTHashSet) interferReportKeyMap.getValue();

            WTCollection interIdmCollection = new WTHashSet();

            Iterator idmIterator = interferenceIdMasterMap.entrySet().iterator();

            while (idmIterator.hasNext()) {
                WTKeyedMap.WTEntry idmObjkeyMap = (WTKeyedMap.WTEntry) idmIterator.next();
                ObjectReference idmObjKey = (ObjectReference) idmObjkeyMap.getKey();
                Persistable idmPer = idmObjKey.getObject();

                // For each interference, every clash report whose own report set contains one of
                // the interference's reports contributes its collected clash reports. This scans
                // all entries, so its cost is interferences times reports.
                if (interferReportCollection.contains(idmPer)) {

                    WTArrayList iidObjCollection = (WTArrayList) idmObjkeyMap.getValue();
                    Iterator iidObjCollectionIterator = iidObjCollection.iterator();

                    while (iidObjCollectionIterator.hasNext()) {
                        interIdmCollection.add(iidObjCollectionIterator.next());
                    }
                }
            }
            interferenceToInterationHis.put(interferReportKeyMap.getKey(), interIdmCollection);
        }

        return interferenceToInterationHis;
    }

    /*
     * input map of interference report to its viewable
     * return map of interference report to all iterations of that viewable
     * */
    private WTKeyedMap getInterferenceReportToIDDs(WTValuedMap viewableMap) throws WTException {

        WTKeyedMap reportToIterations = new WTKeyedHashMap();

        if (viewableMap == null || viewableMap.isEmpty())
            return reportToIterations;

        WTCollection masters = new WTHashSet();
        WTKeyedMap masterToReport = new WTKeyedHashMap();

        for (Object obj : viewableMap.entrySet()) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) obj;
            Persistable viewable = ((ObjectReference) entry.getValue()).getObject();
            // Each viewable of a clash report is cast to Iterated, so only iterated viewables can
            // pass through here. Two reports on the same master overwrite each other in
            // masterToReport, but the loop below reads only viewableMap.
            masters.add(((Iterated) viewable).getMaster());
            masterToReport.put(((Iterated) viewable).getMaster(), entry.getKey());
        }

        // One query fetches all iterations of all masters, and the iterations are then grouped
        // again by master.
        QueryResult qr = VersionControlHelper.service.allIterationsOf(masters, false);
        WTHashSet iterations = new WTHashSet(qr);
        WTKeyedMap masterToIterations = VersionControlServerHelper.mapByMaster(new WTHashSet(iterations));

        for (Object obj : viewableMap.entrySet()) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) obj;
            for (Object masterObj : masterToIterations.entrySet()) {
                WTKeyedMap.WTEntry masterEntry = (WTKeyedMap.WTEntry) masterObj;
                WTCollection masterIterations = (WTCollection) masterEntry.getValue();
                // A report gets the full iteration set of the master that holds its viewable.
                // Example: a report on A.2 maps to {A.1, A.2, A.3} when master A has those three
                // iterations.
                if (masterIterations.contains(entry.getValue())) {
                    reportToIterations.put(entry.getKey(), masterIterations);
                }
            }
        }

        return reportToIterations;
    }

    /*
     * input map of clash to its ClashToClashReportLinks
     * return map of clash to the clash reports of those links
     * */
    private WTKeyedMap getInterferenceToInterferenceReportsMap(WTKeyedMap getLinkedClashReportMap) throws WTException {

        WTKeyedMap getInterferenceObjectDataMap = new WTKeyedHashMap();

        if (getLinkedClashReportMap == null || getLinkedClashReportMap.isEmpty())
            return getInterferenceObjectDataMap;


        Iterator getViewMapIterator = getLinkedClashReportMap.entrySet().iterator();

        while (getViewMapIterator.hasNext()) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) getViewMapIterator.next();
            WTArrayList cReportLinkCollector = (WTArrayList) entry.getValue();
            Iterator iddObjIterator = cReportLinkCollector.persistableIterator();
            WTCollection collector = new WTHashSet();
            while (iddObjIterator.hasNext()) {
                // The map from clash to links becomes a map from clash to the clash reports of
                // those links. A WTHashSet is used so that a report reached through several links
                // is listed once.
                ClashToClashReportLink report = (ClashToClashReportLink) iddObjIterator.next();
                collector.add(report.getClashReport());
            }
            getInterferenceObjectDataMap.put(entry.getKey(), collector);
        }


        return getInterferenceObjectDataMap;
    }


    /**
     * checks if this if the clash to clash link is the first for the given clash object
     *
     * @param currentClashToClash
     * @param previousClashToClash
     * @return true if first for clash to clash, otherwise false
     */
    private boolean isFirstClashToClashLink(ClashToClashReportLink currentClashToClash, WTKeyedMap previousClashToClash) {

        ClashToClashReportLink previousLink = (ClashToClashReportLink) previousClashToClash.get(currentClashToClash);

        // A link missing from the previous-link map and a link mapped to null both count as first.
        return previousLink == null;
    }


    /**
     * finds which of the interfering part references in the map still exist.
     *
     * @param parts map of link to its interfering part references
     * @return a set with the existing part references
     */
    private WTSet getAccessAndDeletedStatus(WTKeyedMap parts) throws WTException {

        WTSet valuesSet = new WTHashSet();

        // A null or empty map returns an empty set. hasAccessToInterferingParts then returns false
        // for every link.
        if (parts == null || parts.size() < 1)
            return valuesSet;

        WTCollection interferingPartsCollector;
        interferingPartsCollector = new WTArrayList();


        for (Object obj : parts.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            WTList interferingPartsReferences = (WTList) entry.getValue();
            interferingPartsCollector.addAll(interferingPartsReferences);
        }


        if (interferingPartsCollector.size() > 0) {

            //Account for case if part is deleted or is just not there anymore..
            WTCollection partsCollector = interferingPartsCollector.subCollection(
                    WTPart.class, true);
            // Only WTPart and EPMDocument references are checked. References of any other class
            // never appear in the result, so links holding them always count as inaccessible.
            if (partsCollector != null && partsCollector.size() > 0) {
                QuerySpec partsSpec = new QuerySpec();
                int wtPartIdx = partsSpec.addClassList(WTPart.class, false);
                partsSpec.appendSelect(
                        new ClassAttribute(Iterated.class, "thePersistInfo" + ".theObjectIdentifier" + ".classname"),
                        new int[]{wtPartIdx}, false);
                partsSpec.appendSelect(
                        new ClassAttribute(Iterated.class, "thePersistInfo" + ".theObjectIdentifier" + ".id"),
                        new int[]{wtPartIdx}, false);
                // The query selects only class name and id, and the result is collected into a set
                // of persistables. Ids that no longer exist in the database are therefore absent
                // from the set.
                partsSpec.appendWhere(
                        new SearchCondition(Iterated.class, "thePersistInfo" + "."
                                + "theObjectIdentifier" + "." + "id",
                                partsCollector.toIdArray()), new int[]{wtPartIdx});

                // add the retrieved parts as persistables
                valuesSet.addAll((WTHashSet) PersistenceHelper.manager.find(partsSpec, new WTHashSet()));

            }


            //For CAD documents
            partsCollector = interferingPartsCollector.subCollection(EPMDocument.class, true);
            if (partsCollector != null && partsCollector.size() > 0) {
                QuerySpec partsSpec = new QuerySpec();
                int wtPartIdx = partsSpec.addClassList(EPMDocument.class, false);
                partsSpec.appendSelect(
                        new ClassAttribute(Iterated.class, "thePersistInfo" + ".theObjectIdentifier" + ".classname"),
                        new int[]{wtPartIdx}, false);
                partsSpec.appendSelect(
                        new ClassAttribute(Iterated.class, "thePersistInfo" + ".theObjectIdentifier" + ".id"),
                        new int[]{wtPartIdx}, false);
                partsSpec.appendWhere(
                        new SearchCondition(Iterated.class, "thePersistInfo" + "."
                                + "theObjectIdentifier" + "." + "id",
                                partsCollector.toIdArray()), new int[]{wtPartIdx});

                // add the retrieved parts as persistables
                valuesSet.addAll((WTHashSet) PersistenceHelper.manager.find(partsSpec, new WTHashSet()));
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Number of valid interfering part references: " + valuesSet.size());
        }
        if (logger.isDebugEnabled()) {
            // The number logged here is the count of collected references minus the count of
            // objects found. Example: 8 collected and 6 found logs 2 invalid references.
            logger.debug("Number of invalid interfering part references: " + (interferingPartsCollector.size() - valuesSet.size()));
        }

        return valuesSet;
    }

    /**
     * grabs all of the interfering parts for the links in the map.
     *
     * @param keyMap map of current link to its previous link
     * @return a map of current link to its interfering part references
     */
    private WTKeyedMap getAllPartsForClashes(WTKeyedMap keyMap) {

        // Key = current link -- Value = [current interference part 1, current interference part 2, previous interference part 1, previous interference part 2]
        WTKeyedMap wtKeyMap = new WTKeyedHashMap();

        // Iterate through the key map
        for (Object obj : keyMap.entrySet()) {
            // Get the current clashToClash report links and the previous ones from the map.
            Map.Entry entry = (Map.Entry) obj;
            // The keys of the previous-link map come back as references and have to be inflated.
            // The values are the previous links themselves, or null.
            ClashToClashReportLink currentClashToClashReportLink = (ClashToClashReportLink)((ObjectReference)entry.getKey()).getObject();
            ClashToClashReportLink previousClashToClashReportLink = (ClashToClashReportLink) entry.getValue();


            WTList list = new WTArrayList();

            // a missing link is logged and skipped

            try {
                list.add(currentClashToClashReportLink.getClashItem1Reference());
            }catch(NullPointerException ignored) {
                logger.debug("Clash item 1 does not exist.");
            }

            try {
                list.add(currentClashToClashReportLink.getClashItem2Reference());
            }catch(NullPointerException ignored){
                logger.debug("Clash item 2 does not exist.");
            }

            // When there is no previous link, the dereference throws NullPointerException. The
            // exception is swallowed, so the list ends up with two entries rather than four, and
            // the modified check returns false for that link.
            try {
                list.add(previousClashToClashReportLink.getClashItem1Reference());
            }catch(NullPointerException ignored){
                logger.debug("Previous Clash item 1 does not exist.");
            }

            try {
                list.add(previousClashToClashReportLink.getClashItem2Reference());
            }catch(NullPointerException ignored){
                logger.debug("Previous Clash item 2 does not exist.");
            }

            // The map is keyed by the current link object. Later lookups in the status methods
            // pass the same link objects taken from the caller's collection.
            wtKeyMap.put(currentClashToClashReportLink, list);
        }

        return wtKeyMap;
    }

    /**
     * method to grab the most recent previous clashToClash link from the clashToClashReportLinks link key map.
     *
     * @param clashToClashReportLinks
     * @param clashToClashReportLinksCollection
     * @return a wtKeyMap with the most recent previous link
     * an empty key map may be returned if no most recent clash to clash report link is found.
     */
    private WTKeyedMap getPreviousLink(WTKeyedMap clashToClashReportLinks, WTCollection clashToClashReportLinksCollection) throws WTException {
        // create a map to store current and the most recent previous clash-to-clash reports
        WTKeyedMap recentClashToClashReportLinks = new WTKeyedHashMap();

        //iterate through the current clashToClash collection
        Iterator iterator = clashToClashReportLinksCollection.persistableIterator();
        while (iterator.hasNext()) {
            // get the current clashToClash link
            ClashToClashReportLink currentClashToClashReportLink = (ClashToClashReportLink) iterator.next();

            // LCC clash object derived from the current clashToClashLink
            LifeCycleManagedWtMarkUp currentClashAssociatedMarkup = currentClashToClashReportLink.getClash();

            // Instantiate the most recent previous clash to clash report link
            ClashToClashReportLink mostRecentPreviousClashToClashReportLink = null;

            // The reference time for "previous" is the current link's create timestamp. A link
            // that is not yet persisted has none, so the current time is used and every stored
            // link of the same clash counts as earlier.
            Timestamp clashCreateTimeStamp;


            // a link that is not persisted yet has no create timestamp, use the current time
            if (!currentClashToClashReportLink.getPersistInfo().isPersisted())
                clashCreateTimeStamp = new Timestamp(System.currentTimeMillis());
            else
                clashCreateTimeStamp = currentClashToClashReportLink.getCreateTimestamp();


            // get all of the recent clashToClash links from the map
            Object resultCheck = clashToClashReportLinks.get(currentClashAssociatedMarkup);



            if (resultCheck instanceof WTArrayList) {
                WTArrayList list = (WTArrayList) resultCheck;

                // A persisted link that is the only link of its clash gets no entry at all.
                // Callers then see a null previous link, which isFirstClashToClashLink treats as
                // the first link.
                if(list.size() == 1 && currentClashToClashReportLink.getPersistInfo().isPersisted())
                    continue;

                ListIterator listIterator = list.persistableListIterator();

                // find the newest link created before the current one
                while (listIterator.hasNext()) {
                    // Only links created strictly before the reference time qualify, so the
                    // current link never counts as its own predecessor. Of those, the latest wins.
                    // Example: with links of the same clash created at t=10, t=11 and t=12, the
                    // link created at t=12 gets the t=11 link as its previous link.
                    ClashToClashReportLink candidateLink = (ClashToClashReportLink) listIterator.next();

                    // If the current clashToClash is newer than the others,
                    if (clashCreateTimeStamp.compareTo(candidateLink.getCreateTimestamp()) > 0) {
                        if (mostRecentPreviousClashToClashReportLink != null) {
                            if (mostRecentPreviousClashToClashReportLink.getCreateTimestamp().compareTo(candidateLink.getCreateTimestamp()) < 0) {
                                mostRecentPreviousClashToClashReportLink = candidateLink;
                            }
                        } else {
                            mostRecentPreviousClashToClashReportLink = candidateLink;
                        }
                    }
                }

                // The value stored here can be null when no link of the clash is older than the
                // current one. isFirstClashToClashLink relies on that null, and
                // getAllPartsForClashes then adds only the two current items for that key.
                recentClashToClashReportLinks.put(currentClashToClashReportLink, mostRecentPreviousClashToClashReportLink);
            }
        }
        return recentClashToClashReportLinks;
    }


    /**
     * method is used to check if the location of a clash to clash link has changed,
     * through the relative transform property of the clash to clash link
     *
     * @param clashToClashLink    -- the clash to clash link to get the transform from
     * @param previousClashToClash -- map of current link to its previous link
     * @return true if there is a previous link whose relative transforms differ, otherwise false.
     */
    private boolean hasInterferingPartsLocationChanged(ClashToClashReportLink clashToClashLink, WTKeyedMap previousClashToClash) {

        ClashToClashReportLink keyMapItem = (ClashToClashReportLink) previousClashToClash.get(clashToClashLink);

        if (keyMapItem != null) {
            // With no previous link the answer is false. Otherwise the relative transforms stored
            // on the two links decide.
            if (clashToClashLink.relativeTransformsEqual(keyMapItem))
                return false;
            return true;
        }

        return false;
    }


    /**
     * Links the clashes to the master of the viewable if the viewable is a WTDocument,
     * skipping clashes that are already linked to it.
     *
     * @param clashes  collection of clash references
     * @param viewable the viewable the clashes were stored for
     * @throws WTException
     */
    public void createClashToIDDMasterLinks(Collection clashes, Viewable viewable) throws WTException {
        // Nothing is done for a null or empty collection or a null viewable.
        if (clashes == null || clashes.isEmpty() || viewable == null) {
            logger.debug("No interference or master provided, nothing needs to be done.");
            return;
        }

        WTCollection clashCollection = new WTHashSet();
        // The collection is copied before the removal below, so the existence query still sees
        // every clash.
        clashCollection.addAll(clashes);
        // Links are created only when the viewable is a WTDocument; other viewables pass through
        // untouched.
        if (WTDocument.class.isAssignableFrom(viewable.getClass())) {
            ObjectReference masterRef = ((WTDocument) viewable).getMasterReference();
            // This removes the already-linked clashes from the caller's collection itself.
            // Afterwards it holds only clashes linked by this call.
            clashes.removeAll(getExistingClashToIddMasterLinks(clashCollection, masterRef));
            WTCollection newLinks = new WTHashSet();
            for (Object obj : clashes) {
                // Elements must be ObjectReferences to LifeCycleManagedWtMarkUps.
                ObjectReference clashRef = (ObjectReference) obj;
                newLinks.add(ClashToIDDMasterLink.newClashToIDDMaster((LifeCycleManagedWtMarkUp) clashRef.getObject(),
                        (WTDocumentMaster) masterRef.getObject()));
            }
            if (!newLinks.isEmpty()) {
                logger.debug("Creating " + newLinks.size() + " ClashToIDDMasterLinks objects.");
                PersistenceHelper.manager.store(newLinks);
            }
        }
    }


    /**
     * Finds the clashes of the collection that are already linked to the master.
     *
     * @param clashes   clashes to check
     * @param masterRef reference to the master
     * @return the already linked clashes
     */
    private WTHashSet getExistingClashToIddMasterLinks(WTCollection clashes, ObjectReference masterRef)
            throws QueryException, WTException {
        QuerySpec spec = new QuerySpec();
        int linkIdx = spec.appendClassList(ClashToIDDMasterLink.class, false);
        // Selecting role A class and id turns each row into the clash object. The result can then
        // be removed from the caller's collection.
        spec.appendSelect(new ClassAttribute(ClashToIDDMasterLink.class, "roleAObjectRef.key.classname"), new int[]{0},
                false);
        spec.appendSelect(new ClassAttribute(ClashToIDDMasterLink.class, "roleAObjectRef.key.id"), new int[]{0}, false);
        // The master is inflated only to read its id.
        spec.appendWhere(new SearchCondition(ClashToIDDMasterLink.class, "roleBObjectRef.key.id", SearchCondition.EQUAL,
                masterRef.getObject().getPersistInfo().getObjectIdentifier().getId()), new int[]{linkIdx});
        spec.appendAnd();
        ClassAttribute clashIdAttribute = new ClassAttribute(ClashToIDDMasterLink.class, "roleAObjectRef.key.id");
        spec.appendWhere(new SearchCondition(clashIdAttribute, SearchCondition.IN, new ArrayExpression(clashes.toIdArray())),
                new int[]{linkIdx});
        return (WTHashSet) PersistenceHelper.manager.find(spec, new WTHashSet());
    }


    /**
     * Gets the latest ClashToClashReportLinks of the clash reports on all iterations of the document.
     *
     * @param document
     * @return the latest links
     * @throws WTException
     */
    public WTCollection getLatestAssociatedClashToClashReportLinks(WTDocument document) throws WTException {
        WTCollection links = new WTArrayList();
        // true takes every iteration of the document, not only this one.
        WTKeyedMap reportMap = ViewMarkUpHelper.service.getMarkUps(document, MarkUpType.CLASH_REPORT, true);
        if (reportMap != null && reportMap.size() > 0) {
            WTList reports = new WTArrayList();
            for (Object obj : reportMap.entrySet()) {
                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) obj;
                reports.addAll((WTList) entry.getValue());
            }
            links = getLatestAssociatedClashToClashReportLinks(reports);
        }
        return links;
    }


    public WTCollection getLatestAssociatedClashToClashReportLinks(WTCollection clashReports) throws WTException {
        WTArrayList links = new WTArrayList();
        QuerySpec spec = ViewMarkUpHelper.buildLatestAssociatedClashToClashReportLinksQuerySpec(clashReports);
        if (spec != null) {
            // The link is the second column of each row; shorter rows and other objects are
            // dropped.
            WTArrayList collector = new WTArrayList() {
                public void addElement(Object obj) throws WTException {
                    // the link is in the second column of each row
                    if (obj instanceof Object[]) {
                        Object[] row = (Object[]) obj;
                        if (row != null && row.length >= 2) {
                            add(row[1]);
                        }
                    }
                }
            };
            links = (WTArrayList) PersistenceHelper.manager.find(spec, collector);
        }
        return links;
    }


    public WTCollection getLatestReferencingClashToClashReportLinks(Iterated iterated) throws WTException {
        // A null iteration gives the shared empty collection, and no query is run.
        WTCollection links = CollectionsHelper.EMPTY_COLLECTION;
        if (iterated != null) {
            links = getLatestReferencingClashToClashReportLinks(CollectionsHelper.singletonWTSet(iterated));
        }
        return links;
    }


    public WTCollection getLatestReferencingClashToClashReportLinks(WTCollection iterations) throws WTException {
        WTHashSet links = new WTHashSet();
        QuerySpec spec = ViewMarkUpHelper.buildLatestReferencingClashToClashReportLinksQuerySpec(iterations);
        if (spec != null) {
            WTHashSet collector = new WTHashSet() {
                public void addElement(Object obj) throws WTException {
                    // the link is in the second column of each row
                    if (obj instanceof Object[]) {
                        Object[] row = (Object[]) obj;
                        if (row != null && row.length >= 2) {
                            add(row[1]);
                        }
                    }
                }
            };
            links = (WTHashSet) PersistenceHelper.manager.find(spec, collector);
        }
        return links;
    }


    public WTCollection getLatestAssignedClashToClashReportLinks(WTPrincipal principal) throws WTException {
        WTHashSet links = new WTHashSet();
        QuerySpec spec = ViewMarkUpHelper.buildLatestAssignedClashToClashReportLinks(principal);
        if (spec != null) {
            WTHashSet collector = new WTHashSet() {
                public void addElement(Object obj) throws WTException {
                    // the link is in the second column of each row
                    if (obj instanceof Object[]) {
                        Object[] row = (Object[]) obj;
                        if (row != null && row.length >= 2) {
                            add(row[1]);
                        }
                    }
                }
            };
            links = (WTHashSet) PersistenceHelper.manager.find(spec, collector);
        }
        return links;
    }

}
