/*
 * Keeps WTPart substitute and alternate links consistent with their usage links by reacting to
 * persistence events registered in performStartupProcess. When usage links are copied, their
 * substitute links are copied too; when parts move between containers, their alternate and
 * substitute links take the default domain of the new container. On modify, the PRE_MODIFY
 * listeners check reference designator uniqueness and record in the MethodContext the old
 * quantities and designators of usage links whose role B object changes, plus the quantities and
 * designators of their substitute links. The POST_MODIFY listeners then swap quantities between
 * each replaced usage link and its substitute, rebuild the usage link's uses occurrences and may
 * set their build status. Those MethodContext entries are the only state shared between the
 * listeners, and removeKeyMappings clears them at the end of the POST_MODIFY listener that applies
 * designator updates.
 */
package wt.part;

import com.ptc.core.command.common.CommandException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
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
import wt.inf.container.WTContainerMoveEvent;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceHelper;
import wt.pds.StatementSpec;
import wt.pom.UniquenessException;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public class StandardWTPartReplacementService extends StandardManager {

    private static final Logger log = LogR.getLogger(
            StandardWTPartReplacementService.class.getName());

    /**
     * This and the following public keys name MethodContext entries through which the listeners
     * pass maps to each other within one method context; lookups go by String equality of the
     * values, so each key's value must stay distinct from the others.
     */
    public static final Object USAGE_LINK_QUANTITY = "USAGE_LINK_QUANTITY";

    public static final Object USAGE_LINK_REFERENCE_DESIGNATOR = "USAGE_LINK_REFERENCE_DESIGNATOR";

    public static final Object REPLACEMENT_LINK_QUANTITY = "REPLACEMENT_QUANTITY";

    public static final Object REPLACEMENT_LINK_REFERENCE_DESIGNATORS = "REPLACEMENT_LINK_REFERENCE_DESIGNATORS";

    public static final Object UPDATE_REFERENCE_DESIGNATORS = "UPDATE_REFERENCE_DESIGNATORS";

    public static final Object BULK_USAGALINK = "BULK_USAGALINK";

    public static final Object BULK_REPLACEMENT_LINK = "BULK_REPLACEMENT_LINK";

    public static final Object SYN_WITH_CAD_KEY = "SYN_WITH_CAD_KEY";

    public static final Object PUBLISH_FROM_CAD_KEY = "PUBLISH_FROM_CAD_KEY";

    /**
     * Attribute paths used as query columns: the role A object id of a link, an object's own
     * persisted id, and the master id of a version; getSubstituteLinksFor joins three tables on
     * them.
     */
    private static final String ROLEA_ID = "roleAObjectRef.key.id";

    private static final String IDA2A2 = "thePersistInfo.theObjectIdentifier.id";

    private static final String MasterRef = "masterReference.key.id";

    /**
     * Separator between conflicting designator names in the uniqueness error message.
     */
    private static final String comma = ",";

    /**
     * Bundle that holds the REFERENCE_DESIGNATORS_NOT_UNIQUE message thrown by
     * checkReferenceDesignatorsUniqueness.
     */
    private static final String RESOURCE_BUNDLE = "wt.part.partResource";

    /**
     * Registers six vetoable multi-object listeners: one for COPY_LINK, one for container
     * POST_MOVE, and two each for PRE_MODIFY and POST_MODIFY. Each listener narrows the event
     * target with subCollection to the class it handles, so other objects in the same batch are
     * ignored.
     */
    protected void performStartupProcess() throws ManagerException {
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // The COPY_LINK target is a keyed map; its usage-link keys decide whether any work
                // is done, and the whole map is handed to copyWTPartSubstituteLinks.
                WTKeyedMap map = (WTKeyedMap) ((KeyedEvent) event).getEventTarget();
                WTCollection objects_for_links = ((WTSet) map.keySet()).subCollection(WTPartUsageLink.class);
                copyWTPartSubstituteLinks(objects_for_links, map);
            }
        }, PersistenceManagerEvent.generateEventKey("COPY_LINK"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                KeyedEvent ke = (KeyedEvent) event;
                // Only moved parts matter; their master references are collected because alternate
                // links hang off masters and substitute links are found through every part
                // iteration of those masters.
                WTCollection objects = ((WTCollection) ke.getEventTarget()).subCollection(WTPart.class);

                WTCollection parts = new WTHashSet();
                WTSet links_to_update = new WTHashSet();
                for (Iterator i = objects.persistableIterator(); i.hasNext(); ) {
                    parts.add(((Iterated) i.next()).getMasterReference());
                }
                // Both helpers return only links whose domain actually changed, so modify writes
                // just those; when nothing changed an empty set is passed.
                links_to_update.addAll(getAlternateLinksToUpdate(parts));
                links_to_update.addAll(getSubstituteLinksToUpdate(parts));
                PersistenceHelper.manager.modify(links_to_update);
            }
        }, WTContainerMoveEvent.
                generateEventKey("POST_MOVE"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @SuppressWarnings("deprecation")
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // Each modified usage link has its substitute links adjusted from the maps that
                // the PRE_MODIFY listeners stored, and is then collected for a single batch
                // update.
                WTCollection objects_for_links = ((WTCollection) ((KeyedEvent) event).getEventTarget())
                        .subCollection(WTPartUsageLink.class);
                WTCollection keyedHashMap = new WTArrayList();
                new WTArrayList();
                if (objects_for_links != null && !objects_for_links.isEmpty()) {
                    for (Iterator i = objects_for_links.persistableIterator(); i.hasNext(); ) {
                        WTPartUsageLink link = (WTPartUsageLink) i.next();
                        WTCollection substitutes = WTPartHelper.service.getSubstituteLinks(link);
                        if (null != substitutes && !substitutes.isEmpty()) {
                            Iterator iterator = substitutes.persistableIterator();
                            while (iterator.hasNext()) {
                                WTPartSubstituteLink subLink = (WTPartSubstituteLink) iterator.next();
                                // Besides updating the substitute link, this may set a new
                                // quantity on the usage link reached through the substitute's role
                                // A.
                                populateSubstituteLink(subLink);
                            }
                        }
                        // Every usage link of the batch is collected, including those without
                        // substitutes, and written with PersistenceServerHelper.manager.update
                        // rather than the PersistenceHelper modify used by the move listener.
                        keyedHashMap.add(link);
                    }
                }
                if (keyedHashMap != null && !keyedHashMap.isEmpty()) {
                    PersistenceServerHelper.manager.update(keyedHashMap);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @SuppressWarnings("deprecation")
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection objects_for_links = ((WTCollection) ((KeyedEvent) event).getEventTarget())
                        .subCollection(WTPartUsageLink.class);
                if (objects_for_links != null && !objects_for_links.isEmpty()) {

                    // The replace check runs only when this switch is on; no code here sets
                    // USAGE_LINK_QUANTITY otherwise, and without it populateSubstituteLink leaves
                    // substitutes unchanged.
                    if (WTPartReplacementHelper.isShowQuantityAndRefDesForSubstitute()) {
                        checkForReplaceOperation(objects_for_links);
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @SuppressWarnings("deprecation")
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection objects_for_links = ((WTCollection) ((KeyedEvent) event).getEventTarget())
                        .subCollection(WTPartUsageLink.class);
                if (objects_for_links != null && !objects_for_links.isEmpty()) {
                    for (Iterator i = objects_for_links.persistableIterator(); i.hasNext(); ) {
                        WTPartUsageLink link = (WTPartUsageLink) i.next();
                        getPopulatedOccurrenceableLinks(link);
                        Vector usesOccurrenceVector = link.getUsesOccurrenceVector();
                        // value ends as the designator of the last substitute link visited, null
                        // included, so only that one designator string is checked for uniqueness.
                        String value = null;
                        WTCollection currentOccLinks = WTPartHelper.service.getSubstituteLinks(link);
                        for (Iterator itr = currentOccLinks.persistableIterator(); itr.hasNext(); ) {
                            WTPartSubstituteLink lq = (WTPartSubstituteLink) itr.next();
                            value = lq.getReferenceDesignator();
                        }
                        // The parent part (role A of the usage link) is the context under which
                        // the existing uses occurrences are queried.
                        long id1 = link.getRoleAObject().getPersistInfo().getObjectIdentifier().getId();
                        if (null != value)
                            checkReferenceDesignatorsUniqueness(id1, value, usesOccurrenceVector);
                    }


                    // Runs after the uniqueness checks, so a CommandException from them stops the
                    // modify before any replacement data is stored.
                    findSubstituteLinks(objects_for_links);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection collectionOfSubsLink = ((WTCollection) ((KeyedEvent) event).getEventTarget())
                        .subCollection(WTPartUsageLink.class);
                // Reads the flags that populateSubstituteLink stores; a usage link flagged TRUE
                // gets its occurrences rebuilt from its substitute's recorded designators.
                Map updateReferenceDesignators = (Map) MethodContext.getContext().get(UPDATE_REFERENCE_DESIGNATORS);
                if (collectionOfSubsLink != null && !collectionOfSubsLink.isEmpty()) {
                    for (Iterator i = collectionOfSubsLink.persistableIterator(); i.hasNext(); ) {
                        WTPartUsageLink usageLink = (WTPartUsageLink) i.next();
                        ObjectReference usageLinkRef = ObjectReference.newObjectReference(usageLink);
                        if (updateReferenceDesignators != null && !updateReferenceDesignators.isEmpty()) {
                            Object designator = updateReferenceDesignators.get(usageLinkRef);
                            if (designator != null && (Boolean) designator) {
                                updateReferenceDesignators(usageLink);
                                // When a PUBLISH_TO_CAD mode is present, build statuses are set on
                                // the occurrences of every link in the batch, not only this one,
                                // and that repeats for each flagged link.
                                String pubToCad = getPublishToCAD();
                                if (pubToCad != null && !pubToCad.isEmpty()) {
                                    updateOccurences(collectionOfSubsLink, pubToCad);
                                }

                            }
                        }
                    }
                }
                // Runs for every event, even one with no usage links, so none of the replacement
                // maps carry over into later operations in the same method context.
                removeKeyMappings();
            }
        }, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
    }


    /**
     * Returns an instance only after initialize() has run on it.
     */
    public static StandardWTPartReplacementService newStandardWTPartReplacementService()
            throws WTException {
        StandardWTPartReplacementService instance = new StandardWTPartReplacementService();
        instance.initialize();
        return instance;
    }

    /**
     * Given master references, finds every alternate link whose role A master is among them and
     * moves it to the default domain of that master's container when its current domain differs.
     */
    private WTSet getAlternateLinksToUpdate(WTCollection objects_for_links) throws WTException {
        WTSet links_to_update = new WTHashSet();
        if (!objects_for_links.isEmpty()) {
            WTList result = getAlternateLinksFor(objects_for_links);
            for (Iterator i = result.persistableIterator(); i.hasNext(); ) {
                WTPartAlternateLink ale = (WTPartAlternateLink) i.next();
                AdminDomainRef new_domainref = ((WTPartMaster) ale.getRoleAObject()).getContainer().getDefaultDomainReference();
                if (!new_domainref.equals(ale.getDomainRef())) {
                    ale.setDomainRef(new_domainref);
                    links_to_update.add(ale);
                }
            }
        }
        return links_to_update;
    }

    /**
     * One query selects all alternate links whose role A id is in the id array of the collection;
     * each row is an Object[] whose element 0 is the selected link. Callers skip it for an empty
     * collection, so the IN list always has entries.
     */
    private WTList getAlternateLinksFor(WTCollection objects_for_links) throws WTException {
        WTList list = new WTArrayList();
        QuerySpec qs = new QuerySpec();
        int i = qs.addClassList(WTPartAlternateLink.class, true);
        SearchCondition sc = new SearchCondition(new ClassAttribute(WTPartAlternateLink.class, ROLEA_ID), "IN", new ArrayExpression(objects_for_links.toIdArray()));
        qs.appendWhere(sc, new int[]{i});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        while (qr.hasMoreElements()) {
            Object[] setSub = (Object[]) qr.nextElement();
            list.add((WTPartAlternateLink) setSub[0]);
        }
        return list;
    }

    private WTSet getSubstituteLinksToUpdate(WTCollection objects_for_links) throws WTException {
        WTSet links_to_update = new WTHashSet();
        if (!objects_for_links.isEmpty()) {
            WTList result = getSubstituteLinksFor(objects_for_links);
            for (Iterator i = result.persistableIterator(); i.hasNext(); ) {
                WTPartSubstituteLink sle = (WTPartSubstituteLink) i.next();
                // The substitute's role A is its usage link, whose role A is the parent part; the
                // domain follows that parent part's container, not anything on the substitute
                // side.
                WTPart mpart = (WTPart) ((WTPartUsageLink) sle.getRoleAObject()).getRoleAObject();
                AdminDomainRef new_domainref = mpart.getContainer().getDefaultDomainReference();
                if (!new_domainref.equals(sle.getDomainRef())) {
                    sle.setDomainRef(new_domainref);
                    links_to_update.add(sle);
                }
            }
        }
        return links_to_update;
    }

    /**
     * Joins substitute link to usage link (substitute role A equals usage link id), usage link to
     * part (usage role A equals part id), and filters parts by master id. For example, with master
     * M1 having iterations A.1 and A.2, the substitutes on usage links of both iterations are
     * returned.
     */
    private WTList getSubstituteLinksFor(WTCollection objects_for_links) throws WTException {
        WTList list = new WTArrayList();
        QuerySpec qs = new QuerySpec();
        int i = qs.addClassList(WTPartSubstituteLink.class, true);
        // Usage link and part are added with false, so they serve only the joins and are not
        // selected; each row then holds the substitute link at index 0.
        int j = qs.addClassList(WTPartUsageLink.class, false);
        int k = qs.addClassList(WTPart.class, false);
        SearchCondition sc1 = new SearchCondition(new ClassAttribute(WTPartSubstituteLink.class, ROLEA_ID), "=", new ClassAttribute(WTPartUsageLink.class, IDA2A2));
        qs.appendWhere(sc1, new int[]{i, j});
        qs.appendAnd();
        SearchCondition sc2 = new SearchCondition(new ClassAttribute(WTPartUsageLink.class, ROLEA_ID), "=", new ClassAttribute(WTPart.class, IDA2A2));
        qs.appendWhere(sc2, new int[]{j, k});
        qs.appendAnd();
        SearchCondition sc3 = new SearchCondition(new ClassAttribute(WTPart.class, MasterRef), "IN", new ArrayExpression(objects_for_links.toIdArray()));
        qs.appendWhere(sc3, new int[]{k});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        while (qr.hasMoreElements()) {
            Object[] setSub = (Object[]) qr.nextElement();
            list.add((WTPartSubstituteLink) setSub[0]);
        }
        return list;
    }

    /**
     * Detects replace operations among the modified usage links and records, per replaced link,
     * its quantity and consolidated reference designators in the MethodContext for
     * populateSubstituteLink.
     */
    private void checkForReplaceOperation(WTCollection objects_for_links) throws WTException {
        WTKeyedMap keyedMap = new WTKeyedHashMap();
        Map QuantityMap = new HashMap();
        Map RefDesgMap = new HashMap();
        for (Iterator i = objects_for_links.persistableIterator(); i.hasNext(); ) {
            WTPartUsageLink link = (WTPartUsageLink) i.next();
            // Each link starts mapped to itself; after the forced refresh, key and value are
            // compared to tell whether the role B object of the link is changing.
            keyedMap.put(link, link);
        }
        RefreshSpec rs = new RefreshSpec();
        try {
            // setForceRefresh can veto; the veto is rethrown as a WTException so the modify fails.
            rs.setForceRefresh(true);
        } catch (WTPropertyVetoException wtve) {
            throw new WTException(wtve);
        }
        CollectionsHelper.manager.refresh(keyedMap, rs);
        for (Iterator i = keyedMap.wtKeySet().persistableIterator(); i.hasNext(); ) {
            Vector usesOccurrenceVector = null;
            WTPartUsageLink link = (WTPartUsageLink) i.next();
            WTPartUsageLink keyed = (WTPartUsageLink) keyedMap.get(link);
            // Only links whose role B id differs between key and value are treated as replaced;
            // when no link qualifies, neither context key is set.
            if (!link.getRoleBObjectId().equals(keyed.getRoleBObjectId())) {
                ObjectReference usageLinkRef = ObjectReference.newObjectReference(link);
                // Entries are keyed by an ObjectReference to the usage link;
                // populateSubstituteLink later looks them up with a reference built from the
                // substitute's role A object.
                QuantityMap.put(usageLinkRef, link.getQuantity());
                Vector updated_vo = getPopulatedOccurrenceableLinks(link);
                // The populated vector is searched for the entry equal to link, and its uses
                // occurrences supply the designator names in use before the replacement.
                WTPartUsageLink populatedLink = (WTPartUsageLink) updated_vo.elementAt(updated_vo.indexOf(link));
                usesOccurrenceVector = populatedLink.getUsesOccurrenceVector();
                if (usesOccurrenceVector != null && !usesOccurrenceVector.isEmpty()) {
                    List refDesgList = new ArrayList();
                    Iterator<PartUsesOccurrence> it = usesOccurrenceVector.iterator();
                    while (it.hasNext()) {
                        String name = it.next().getName();
                        if (name != null) {
                            refDesgList.add(name);
                        }
                    }

                    // The collected names are consolidated into one editing string per usage link;
                    // a replaced link without occurrences gets a quantity entry but no designator
                    // entry.
                    ReferenceDesignatorSet refDesgSet = new ReferenceDesignatorSetDelegateFactory()
                            .get(refDesgList);
                    String refDesgCons = refDesgSet.getConsolidatedReferenceDesignatorsForEditing();
                    RefDesgMap.put(usageLinkRef, refDesgCons);
                }
                // Stored inside the loop, so from the first replaced link on the context holds
                // these same two map objects, and later links only add entries to them.
                if (QuantityMap != null && !QuantityMap.isEmpty()) {
                    MethodContext.getContext().put(USAGE_LINK_QUANTITY, QuantityMap);
                }
                if (RefDesgMap != null && !RefDesgMap.isEmpty()) {
                    MethodContext.getContext().put(USAGE_LINK_REFERENCE_DESIGNATOR, RefDesgMap);
                }
            }
        }
    }

    /**
     * Swaps quantity and reference designators between one substitute link and its usage link when
     * that usage link was recorded as replaced, and flags the usage link for a designator rebuild
     * in the POST_MODIFY listener that follows.
     */
    private void populateSubstituteLink(WTPartSubstituteLink subsLink) throws WTException {
        if (log.isDebugEnabled()) {
            log.debug("Enter => populateSubstituteLink().");
            log.debug("substituteLink: " + subsLink);
        }

        Map usageLinkQuantityMap = (Map) MethodContext.getContext().get(USAGE_LINK_QUANTITY);
        MethodContext.getContext();
        Map substituteLinkQuantityMap = (Map) MethodContext.getContext().get(REPLACEMENT_LINK_QUANTITY);
        Map replacementReferenceDesignatorMap = (Map) MethodContext.getContext().get(REPLACEMENT_LINK_REFERENCE_DESIGNATORS);
        Map usagLinkReferenceDesignatorMap = (Map) MethodContext.getContext().get(USAGE_LINK_REFERENCE_DESIGNATOR);


        if (log.isTraceEnabled()) {

            log.trace("usageLinkQuantityMap: " + usageLinkQuantityMap);
            log.trace("usagLinkReferenceDesignatorMap: " + usagLinkReferenceDesignatorMap);
            log.trace("substituteLinkQuantityMap: " + substituteLinkQuantityMap);
            log.trace("replacementReferenceDesignatorMap: " + replacementReferenceDesignatorMap);
        }
        try {
            // Without a USAGE_LINK_QUANTITY map no replace was detected, and the substitute is
            // left as it is.
            if (usageLinkQuantityMap != null) {
                WTPartUsageLink usageLink = (WTPartUsageLink) subsLink.getRoleAObject();
                ObjectReference usageLinkRef = ObjectReference.newObjectReference(usageLink);
                ObjectReference substituteLinkRef = ObjectReference.newObjectReference(subsLink);
                Quantity usageLinkQuantity = (Quantity) usageLinkQuantityMap.get(usageLinkRef);
                if (substituteLinkQuantityMap != null) {
                    SubstituteQuantity substituteQuantity = (SubstituteQuantity) substituteLinkQuantityMap.get(substituteLinkRef);
                    if (substituteQuantity != null) {
                        Double subsQuantity = substituteQuantity.getAmount();
                        // A swap needs a positive substitute amount and a recorded quantity for
                        // this usage link; a substitute amount of 0, or a usage link outside the
                        // replaced set, leaves both links unchanged.
                        if (subsQuantity != null && subsQuantity > 0 && usageLinkQuantity != null) {
                            SubstituteQuantity quantity = subsLink.getQuantity();
                            if (quantity == null) {
                                quantity = new SubstituteQuantity();
                            }
                            // usageLinkQuantity is set here, since usage links that were not
                            // among the replaced ones are skipped above.
                            quantity.setAmount(usageLinkQuantity.getAmount());
                            quantity.setUnit(usageLinkQuantity.getUnit());
                            // Worked case: usage link recorded amount 2, substitute recorded
                            // amount 5; the substitute takes 2 here and the usage link takes 5
                            // below, so the two amounts trade places, units included.
                            subsLink.setQuantity(quantity);
                            String subsRefDesg = null;
                            String usageRefDesg = null;
                            if (usagLinkReferenceDesignatorMap != null) {
                                usageRefDesg = (String) usagLinkReferenceDesignatorMap.get(usageLinkRef);
                            }
                            Map updateReferenceDesignators = new HashMap();
                            // With substitute designators recorded, only a substitute with a
                            // non-empty one changes: it takes the usage link's consolidated
                            // designators, or null when the usage link had none. Without recorded
                            // substitute designators, it takes the usage link's designators only
                            // when there are some.
                            if (replacementReferenceDesignatorMap != null && !replacementReferenceDesignatorMap.isEmpty()) {
                                subsRefDesg = (String) replacementReferenceDesignatorMap.get(substituteLinkRef);
                                if (subsRefDesg != null && !subsRefDesg.isEmpty()) {
                                    if (usageRefDesg != null) {
                                        subsLink.setReferenceDesignator(usageRefDesg);
                                        updateReferenceDesignators.put(usageLinkRef, true);
                                    } else if (usageRefDesg == null && usageLinkQuantity != null) {
                                        subsLink.setReferenceDesignator(usageRefDesg);
                                        updateReferenceDesignators.put(usageLinkRef, true);
                                    }
                                }
                            } else if (usageRefDesg != null) {
                                subsLink.setReferenceDesignator(usageRefDesg);
                                updateReferenceDesignators.put(usageLinkRef, true);
                            }
                            // The substitute is written here; the usage link reached through its
                            // role A only gets its new quantity set in memory.
                            PersistenceServerHelper.manager.update(subsLink);
                            Quantity qty = usageLink.getQuantity();
                            qty.setAmount(subsQuantity);
                            qty.setUnit(substituteQuantity.getUnit());
                            usageLink.setQuantity(qty);
                            // The map is created per call and put under the same key, so the
                            // context holds the map from the latest call that reaches this point.
                            MethodContext.getContext().put(UPDATE_REFERENCE_DESIGNATORS, updateReferenceDesignators);
                        }
                    }
                } else {
                    // Usage quantities exist but no substitute quantities were recorded, so the
                    // usage entries are dropped from the context.
                    MethodContext.getContext().remove(USAGE_LINK_QUANTITY);
                    MethodContext.getContext().remove(USAGE_LINK_REFERENCE_DESIGNATOR);
                }
            }
        } catch (WTPropertyVetoException wtve) {
            wtve.printStackTrace();
        }

        log.debug("Exit => populateSubstituteLink().");
    }

    /**
     * Rebuilds the uses occurrences of a usage link from the designator string recorded for one of
     * its substitute links; if none is found, value stays null and the old occurrences are deleted
     * with no replacements.
     */
    private void updateReferenceDesignators(WTPartUsageLink usageLink) throws WTException {
        if (log.isDebugEnabled()) {
            log.debug("Enter => updateReferenceDesignators(WTPartUsageLink).");
            log.debug("usageLink" + usageLink);
        }
        try {
            Vector updated_vo = getPopulatedOccurrenceableLinks(usageLink);
            // The populated entry equal to usageLink supplies the occurrences that exist before
            // the rebuild.
            WTPartUsageLink oldUsageLink = (WTPartUsageLink) updated_vo.elementAt(updated_vo.indexOf(usageLink));
            Object refdesVal = null;
            Map refDesgMap = (Map) MethodContext.getContext().get(REPLACEMENT_LINK_REFERENCE_DESIGNATORS);
            WTCollection currentOccLinks = WTPartHelper.service.getSubstituteLinks(usageLink);
            if (currentOccLinks != null && !currentOccLinks.isEmpty()) {
                for (Iterator itr = currentOccLinks.persistableIterator(); itr.hasNext(); ) {
                    WTPartSubstituteLink updateLink = (WTPartSubstituteLink) itr.next();
                    ObjectReference oBjectRef = ObjectReference.newObjectReference(updateLink);
                    // The role A check keeps only substitutes of this usage link; the break stops
                    // at the first with a recorded designator, so with several only that first one
                    // is used.
                    if (usageLink.equals(updateLink.getRoleAObject()) && refDesgMap != null) {
                        refdesVal = refDesgMap.get(oBjectRef);
                        if (refdesVal != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("Object Reference of selected substitute link for replacment on PSB => " + oBjectRef);
                            }
                            break;
                        }
                    }
                }
            }
            String value = null;
            if (refdesVal != null) {
                value = (String) refdesVal;
            }
            updateUsesOccurrences(usageLink, oldUsageLink, value);

            if (log.isDebugEnabled()) {
                log.debug("Exit => updateReferenceDesignators(WTPartUsageLink).");
            }
        } catch (UniquenessException ex) {

            // Uniqueness failures surface as a WTException carrying only the localized message.
            throw new WTException(ex.getLocalizedMessage());
        }
    }

    /**
     * Puts the single link in a Vector because the occurrence service takes a vector of links; the
     * returned vector is the service's populated result.
     */
    private Vector getPopulatedOccurrenceableLinks(WTPartUsageLink usageLink) throws WTException {
        try {
            Vector links = new Vector();
            links.addElement(usageLink);
            return OccurrenceHelper.service.getPopulatedOccurrenceableLinks(links);
        } catch (UniquenessException ex) {
            throw new WTException(ex.getLocalizedMessage());
        }
    }

    /**
     * Expands the designator string into individual names and replaces the old link's occurrences
     * with one new occurrence per name.
     */
    private void updateUsesOccurrences(WTPartUsageLink usageLink, WTPartUsageLink oldUsageLink, String value) throws WTException {
        if (log.isDebugEnabled()) {
            log.debug("Enter => updateUsesOccurrences(WTPartUsageLink, WTPartUsageLink, String).");
            log.debug("usageLink: " + usageLink);
            log.debug("oldUsageLink: " + oldUsageLink);
            log.debug("value: " + value);
        }
        try {
            List refDesList = null;

            if (value != null) {
                // The string form is expanded into a list with one name per occurrence to create.
                ReferenceDesignatorSet refDesgSet = new ReferenceDesignatorSetDelegateFactory().get(value);
                refDesList = refDesgSet.getExpandedReferenceDesignators();
            }
            if (oldUsageLink != null) {
                // With a populated old link, all of its current occurrences are replaced by the
                // expanded list.
                updateUsesOccurrences(usageLink, oldUsageLink.getUsesOccurrenceVector(), refDesList);
            } else {
                if (refDesList != null) {
                    for (ListIterator itr = refDesList.listIterator(); itr.hasNext(); ) {
                        String refdes = (String) itr.next();
                        PartUsesOccurrence puo = PartUsesOccurrence.newPartUsesOccurrence(usageLink);
                        puo.setName(refdes);
                    }
                }
            }
        } catch (UniquenessException ex) {
            throw new WTException(ex.getLocalizedMessage());
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
        log.debug("Exit => updateUsesOccurrences(WTPartUsageLink, WTPartUsageLink, String).");
    }

    /**
     * Deletes every existing occurrence passed in and saves one new PartUsesOccurrence per
     * non-null name; an empty or null list therefore leaves the usage link with no occurrences.
     */
    private static void updateUsesOccurrences(WTPartUsageLink usageLink, Vector usesOccurrences, List refDesList) throws WTException {
        if (log.isDebugEnabled()) {
            log.debug("Enter => updateUsesOccurrences(WTPartUsageLink, Vector, List).");
            log.debug("usageLink: " + usageLink);
            log.debug("usesOccurrences: " + usesOccurrences);
            log.debug("refDesList: " + refDesList);
        }
        try {
            WTKeyedMap usesOccToCreate = new WTKeyedHashMap();
            WTSet usesOccToDelete = new WTHashSet();

            // Every non-null old occurrence is deleted, even one whose name appears again in the
            // new list.
            if (usesOccurrences != null) {
                for (Iterator itr = usesOccurrences.iterator(); itr.hasNext(); ) {
                    PartUsesOccurrence occ = (PartUsesOccurrence) itr.next();
                    if (occ != null) {
                        usesOccToDelete.add(occ);
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("usesOccToDelete: " + usesOccToDelete);
            }
            if (refDesList != null && !refDesList.isEmpty()) {
                for (ListIterator itr = refDesList.listIterator(); itr.hasNext(); ) {
                    String refdes = (String) itr.next();
                    if (refdes != null) {
                        PartUsesOccurrence puo = PartUsesOccurrence.newPartUsesOccurrence(usageLink);
                        puo.setName(refdes);
                        // The occurrence is the key and no data object accompanies it, hence the
                        // null value.
                        usesOccToCreate.put(puo, null);
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("usesOccToCreate.size(): " + usesOccToCreate.size());
            }
            // Deletion comes first, so a name carried over from the old set is not present twice
            // when the new occurrences are saved.
            if (usesOccToDelete.size() > 0) {
                PersistenceHelper.manager.delete(usesOccToDelete);
            }
            if (usesOccToCreate.size() > 0) {
                OccurrenceHelper.service.saveUsesOccurrenceAndData(usesOccToCreate, null);
            }
        } catch (Exception e) {
            // Any failure, including a save or delete error, is rethrown wrapped as a WTException.
            throw new WTException(e);
        }
        log.debug("Exit => updateUsesOccurrences(WTPartUsageLink, Vector, List).");
    }

    /**
     * Copies the substitute links of the copied usage links onto their new counterparts; nothing
     * happens when the batch holds no usage links.
     */
    protected void copyWTPartSubstituteLinks(WTCollection objects_for_links, WTKeyedMap map) throws WTException {
        if (objects_for_links.size() == 0) {
            return;
        }
        // Expansion runs over every key of map, not only objects_for_links, following the
        // substitutes role to the substitute links; copyLinks then copies them along
        // substituteFor, passing map so each link is placed on the object the map pairs with its
        // source.
        WTKeyedMap live_map = PersistenceServerHelper.expand(map.wtKeySet(), "substitutes", WTPartSubstituteLink.class);
        PersistenceServerHelper.copyLinks(live_map, "substituteFor", map);
    }

    /**
     * Records the current quantity and reference designator of every substitute link of the given
     * usage links under REPLACEMENT_LINK_QUANTITY and REPLACEMENT_LINK_REFERENCE_DESIGNATORS; a
     * null collection throws NullPointerException and an empty one stores nothing.
     */
    public void findSubstituteLinks(WTCollection objects_for_links) throws WTException {
        if (objects_for_links == null) {
            throw new NullPointerException();
        }
        if (objects_for_links.size() == 0) {
            return;
        }
        // One pair of maps is shared by all usage links, so the values of every link remain.
        Map quantityMap = new HashMap();
        Map refDesgMap = new HashMap();
        for (Iterator i = objects_for_links.persistableIterator(); i.hasNext(); ) {
            WTPartUsageLink link = (WTPartUsageLink) i.next();
            WTCollection substitutes = WTPartHelper.service.getSubstituteLinks(link);
            if (null != substitutes && !substitutes.isEmpty()) {
                SubstituteQuantity squ = null;
                String refDesg = null;
                for (Iterator itr = substitutes.persistableIterator(); itr.hasNext(); ) {
                    WTPartSubstituteLink lq = (WTPartSubstituteLink) itr.next();
                    ObjectReference substituteLinkRef = ObjectReference.newObjectReference(lq);
                    // Entries are keyed by a reference to the substitute link; empty designators
                    // and null quantities are not recorded.
                    refDesg = lq.getReferenceDesignator();
                    squ = lq.getQuantity();

                    if (refDesg != null && !refDesg.isEmpty()) {
                        refDesgMap.put(substituteLinkRef, refDesg);
                    }
                    if (squ != null) {
                        quantityMap.put(substituteLinkRef, squ);
                    }
                }
                // The same map objects are put again for each usage link with substitutes, so the
                // context always holds them, holding every link's entries.
                if (quantityMap != null && !quantityMap.isEmpty()) {
                    MethodContext.getContext().put(REPLACEMENT_LINK_QUANTITY, quantityMap);
                }
                if (refDesgMap != null && !refDesgMap.isEmpty()) {
                    MethodContext.getContext().put(REPLACEMENT_LINK_REFERENCE_DESIGNATORS, refDesgMap);
                }
            }
        }
    }

    /**
     * Rejects designators that already name an occurrence under the parent part but do not belong
     * to this usage link. Example: parent has R1, R2, R3, this link owns R1, value expands to R1
     * and R2; R2 is reported and a CommandException is thrown.
     */
    private void checkReferenceDesignatorsUniqueness(long id1, String value, Vector po) throws WTException {
        Set po_list = getUsesOccurrences(id1);
        ReferenceDesignatorSet refDesgSet = new ReferenceDesignatorSetDelegateFactory().get(value);
        List objectList = refDesgSet.getExpandedReferenceDesignators();
        List existingUseObjects = new ArrayList();
        if (null != po) {
            for (int i = 0; i < po.size(); i++) {
                existingUseObjects.add(((PartUsesOccurrence) po.get(i)).getName());
            }
        }
        StringBuilder buffer = new StringBuilder();
        for (String asString : (List<String>) objectList) {
            // A name already used by this link's own occurrences is allowed, so re-saving
            // unchanged designators passes.
            if (po_list.contains(asString) && (!existingUseObjects.contains(asString))) {
                if (buffer.toString().length() == 0) {
                    buffer.append(asString);
                } else {
                    buffer.append(comma).append(asString);
                }
            }
        }
        String userFriendlyObjects = buffer.toString();
        if (userFriendlyObjects.length() > 0) {
            String message = WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "REFERENCE_DESIGNATORS_NOT_UNIQUE",
                    new String[]{userFriendlyObjects}, WTContext.getContext().getLocale());
            throw new CommandException(message);
        }
    }

    /**
     * Queries all PartUsesOccurrence rows whose context id is id1 and returns their names.
     */
    private Set<String> getUsesOccurrences(long id1)
            throws WTException {
        Set po = new HashSet();
        QuerySpec qs = new QuerySpec();
        int occurrencesIndex = qs.addClassList(PartUsesOccurrence.class, true);
        qs.appendWhere(new SearchCondition(PartUsesOccurrence.class, "contextReference.key.id", "=", id1), new int[]{
                occurrencesIndex});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        while (qr.hasMoreElements()) {
            Object[] setSub = (Object[]) qr.nextElement();
            PartUsesOccurrence occurrence = (PartUsesOccurrence) ((Persistable) setSub[0]);
            String occName = occurrence.getName();
            // Names go into a Set, so equal names count once, and a null name is added as null.
            po.add(occName);
        }
        return po;
    }

    /**
     * Returns only the occurrences whose build status changed, each as a key with a null value,
     * ready for saveUsesOccurrenceAndData.
     */
    private WTKeyedMap updateOccurrences(Vector occurrencesToUpdate, boolean addBuildStatus) throws WTException {

        WTKeyedMap updatedOccurrences = new WTKeyedHashMap();
        updateNewOccurrencesBuildStatus(occurrencesToUpdate, updatedOccurrences, addBuildStatus);
        return updatedOccurrences;
    }

    private void updateNewOccurrencesBuildStatus(Vector occurrencesToUpdate,
                                                 WTKeyedMap updatedOccurrences, boolean addBuildStatus) throws WTException {
        for (int inx = 0; inx < occurrencesToUpdate.size(); inx++) {
            PartUsesOccurrence occurrence = (PartUsesOccurrence) occurrencesToUpdate.get(inx);
            // Unchanged occurrences are left out, so an empty map means nothing needs saving.
            if (setBuildStatusOnOccurrence(occurrence, addBuildStatus)) {
                updatedOccurrences.put(occurrence, null);
            }
        }

    }

    /**
     * Sets TO_BE_BUILT when addBuildStatus is true and NOT_BUILT otherwise, returning true only if
     * the status actually changed; a veto is rethrown as WTException.
     */
    private boolean setBuildStatusOnOccurrence(PartUsesOccurrence occurrence, boolean addBuildStatus)
            throws WTException {

        boolean integerModified = false;
        BuildStatus pending = BuildStatus.TO_BE_BUILT;
        BuildStatus notPending = BuildStatus.NOT_BUILT;
        try {
            BuildStatus occurrenceBuildStatus = occurrence.getBuildStatus();
            if ((addBuildStatus) && (occurrenceBuildStatus != pending)) {
                occurrence.setBuildStatus(pending);
                integerModified = true;
            } else if ((!addBuildStatus) && (occurrenceBuildStatus != notPending)) {
                occurrence.setBuildStatus(notPending);
                integerModified = true;
            }
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        return integerModified;
    }

    /**
     * Returns the PUBLISH_TO_CAD value of the MethodContext, or an empty string when it is absent;
     * a non-String value raises ClassCastException at the cast.
     */
    protected String getPublishToCAD() throws WTException {
        String publishToCAD = "";
        Object requestMode = MethodContext.getContext().get("PUBLISH_TO_CAD");
        if (requestMode != null) {
            publishToCAD = (String) requestMode;
        }
        return publishToCAD;
    }

    /**
     * For each usage link, sets the build status of all its uses occurrences from the publish mode
     * and saves those that changed.
     */
    private void updateOccurences(WTCollection objects_for_links, String pubToCad) throws WTException {
        WTKeyedMap updated_list = new WTKeyedHashMap();
        int i = 0;
        for (Iterator itr = objects_for_links.persistableIterator(); itr.hasNext(); ) {
            WTPartUsageLink usageLink = (WTPartUsageLink) itr.next();
            getPopulatedOccurrenceableLinks(usageLink);
            Vector occurrenceVector = usageLink.getUsesOccurrenceVector();
            if (occurrenceVector != null && pubToCad != null && !pubToCad.isEmpty()) {
                WTKeyedMap updated_occurrences;
                // Only the exact value "pending" marks occurrences TO_BE_BUILT; any other
                // non-empty mode marks them NOT_BUILT.
                if ("pending".equals(pubToCad)) {
                    updated_occurrences = updateOccurrences(occurrenceVector, true);
                } else {
                    updated_occurrences = updateOccurrences(occurrenceVector, false);
                }
                // The save is skipped when no occurrence changed status.
                if (updated_occurrences.size() > 0 && updated_occurrences != null) {
                    OccurrenceHelper.service.saveUsesOccurrenceAndData(updated_occurrences);
                }
            }
        }
    }

    /**
     * Removes seven replacement keys from the MethodContext; SYN_WITH_CAD_KEY and
     * PUBLISH_FROM_CAD_KEY are left in place.
     */
    private void removeKeyMappings() {
        MethodContext.getContext().remove(USAGE_LINK_QUANTITY);
        MethodContext.getContext().remove(USAGE_LINK_REFERENCE_DESIGNATOR);
        MethodContext.getContext().remove(REPLACEMENT_LINK_QUANTITY);
        MethodContext.getContext().remove(REPLACEMENT_LINK_REFERENCE_DESIGNATORS);
        MethodContext.getContext().remove(UPDATE_REFERENCE_DESIGNATORS);
        MethodContext.getContext().remove(BULK_USAGALINK);
        MethodContext.getContext().remove(BULK_REPLACEMENT_LINK);
    }
}
