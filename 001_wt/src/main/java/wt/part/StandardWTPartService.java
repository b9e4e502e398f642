package wt.part;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintHelper;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintItem;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import wt.eff.EffContext;
import wt.events.KeyedEvent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerServiceEvent;
import wt.log4j.LogR;
import wt.maturity.PromotionNotice;
import wt.occurrence.OccurrenceHelper;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.ManagedBaseline;

public class StandardWTPartService extends StandardManager implements WTPartService, ApplicationContextChild, Serializable {
    private static final String RESOURCE = "wt.part.partResource";
    private static final String CLASSNAME = StandardWTPartService.class.getName();
    private static final Logger log = LogR.getLogger(CLASSNAME);
    private ApplicationContext applicationContext;
    private static final String ASSOCIATION_CONSTRAINT_RESOURCE = "com.ptc.core.meta.type.mgmt.server.impl.association.associationResource";

    private static final String WTPART_ROLE_OID = "roleAObjectRef.key";

    private static final String PART_EXPORT_TARGET_ROLE_OID = "roleBObjectRef.key";

    private static final String ID = ".id";

    private static final String OBJECT_IDENTIFIER = "thePersistInfo.theObjectIdentifier";

    private static final String ITERATION_MASTER_OID = "masterReference.key";

    private static final String DEFAULT_VIEW_PREF = "/wt/part/DefaultConfigSpecView";

    private static final boolean ALLOW_MULTIPLE_USAGE_LINK_TYPES;

    private static final boolean VERBOSE = false;

    private static final boolean ON_DEMAND;

    private static boolean pdmLinkInstalled = false;

    private static boolean projectLinkInstalled = false;

    private static boolean qmsLinkInstalled = false;

    private static final String PUBLISH_TO_CAD = "PUBLISH_TO_CAD";

    // Transaction global map key for the ids of usage links whose unit changed from 'each' and that have occurrences
    public static final Object USAGE_LINK_QUANTITY_UNIT_CHANGE_KEY = new Object();

    public static final String ENTER_PHASE = "Enter_Phase";

    /**
     * Collects the usage links modified in a transaction and, in finishTransaction, brings their
     * uses occurrences in line with changes of quantity and unit.
     */
    public static class UsageLinkCommitListener implements TransactionCommitListener {
        static final Object USAGE_LINK_COMMIT_LISTENER_KEY = new Object();

        WTSet usageLinks;

        WTSet orgUsagelinks;

        WTSet linksForReplacePart;

        public static void addLinks(WTCollection usageLinks) throws WTException {

            // Only one listener is registered per transaction. Later calls find it under the same
            // key in the transaction global map and add to its sets.
            if (!Transaction.containsKeyInContext(USAGE_LINK_COMMIT_LISTENER_KEY, true, false)) {
                UsageLinkCommitListener usageLinkCommitListener = new UsageLinkCommitListener();
                Transaction.addTransactionListener(usageLinkCommitListener);
                Transaction.getGlobalMap().put(USAGE_LINK_COMMIT_LISTENER_KEY, usageLinkCommitListener);
            }

            UsageLinkCommitListener usageLinkCommitListener = (UsageLinkCommitListener) Transaction.getInContext(
                    USAGE_LINK_COMMIT_LISTENER_KEY, true, false);

            // The set is sized for the first batch. Later batches are added to the same set.
            if (usageLinkCommitListener.usageLinks == null)
                usageLinkCommitListener.usageLinks = new WTHashSet(WTHashSet.getInitialCapacity(usageLinks.size()));
            usageLinkCommitListener.usageLinks.addAll(usageLinks);

            // Keep a refreshed copy of the links as they are in the database
            WTList tempList = new WTArrayList(usageLinks);
            // This runs from the PRE_MODIFY listener, before the modified links are written, so a
            // forced refresh of a copy of the list captures the values still stored.
            // finishTransaction compares them with the new values to detect a unit change.
            WTCollection alreadyThere = (WTList) CollectionsHelper.manager.refresh(tempList, getRefreshSpec());

            if (usageLinkCommitListener.orgUsagelinks == null) {
                usageLinkCommitListener.orgUsagelinks = new WTHashSet(WTHashSet.getInitialCapacity(alreadyThere.size()));
            }
            usageLinkCommitListener.orgUsagelinks.addAll(alreadyThere);
        }

        /**
         * Links passed here are checked in finishTransaction only for a changed cadSynchronized
         * value. They do not take part in the occurrence processing.
         */
        public static void addLinksForReplacePart(WTCollection linksForReplacePart) throws WTException {

            if (!Transaction.containsKeyInContext(USAGE_LINK_COMMIT_LISTENER_KEY, true, false)) {
                UsageLinkCommitListener usageLinkCommitListener = new UsageLinkCommitListener();
                Transaction.addTransactionListener(usageLinkCommitListener);
                Transaction.getGlobalMap().put(USAGE_LINK_COMMIT_LISTENER_KEY, usageLinkCommitListener);
            }

            UsageLinkCommitListener usageLinkCommitListener = (UsageLinkCommitListener) Transaction.getInContext(
                    USAGE_LINK_COMMIT_LISTENER_KEY, true, false);

            if (usageLinkCommitListener.linksForReplacePart == null)
                usageLinkCommitListener.linksForReplacePart = new WTHashSet(WTHashSet
                        .getInitialCapacity(linksForReplacePart.size()));
            usageLinkCommitListener.linksForReplacePart.addAll(linksForReplacePart);

        }

        /**
         * A forced refresh is required so that the database values are read again rather than the
         * in-memory copies being reused.
         */
        public static RefreshSpec getRefreshSpec() throws WTException {
            RefreshSpec refreshSpec = new RefreshSpec();
            try {
                refreshSpec.setForceRefresh(true);
            } catch (WTPropertyVetoException e) {
                // A veto on setting the flag is rethrown as WTException so callers only deal with
                // one exception type.
                throw new WTException(e);
            }
            return refreshSpec;
        }

        @Override
        public void notifyCommit() {
            clear();
        }

        @Override
        public void notifyRollback() {
            clear();
        }

        @Override
        public void finishTransaction() throws WTException {
            // Occurrences are looked up for the registered links before the refresh below. A link
            // with no entry is treated as having zero occurrences.
            WTKeyedMap usesOccurrenceMap = OccurrenceHelper.service.getUsesOccurrences(usageLinks);
            WTSet deleteOccurrences = new WTHashSet();
            WTSet saveUsageLinks = new WTHashSet();
            WTKeyedMap saveOccurrencesMap = new WTKeyedHashMap();

            if (linksForReplacePart != null && !linksForReplacePart.isEmpty()) {
                WTSet usageLinksToUpdate = new WTHashSet();
                WTKeyedMap usageLinkMap = new WTKeyedHashMap();
                for (Iterator iterator = linksForReplacePart.persistableIterator(); iterator.hasNext();) {
                    WTPartUsageLink currentLink = (WTPartUsageLink) iterator.next();
                    usageLinkMap.put(currentLink, currentLink);
                }
                // After the forced refresh, each value holds the stored copy while the key remains
                // the in-memory link. The stored cadSynchronized value is then copied onto the
                // in-memory link, and only links whose value differed are written.
                CollectionsHelper.manager.refresh(usageLinkMap, getRefreshSpec());
                try {
                    for (Iterator iterator = usageLinkMap.wtKeySet().persistableIterator(); iterator.hasNext();) {
                        WTPartUsageLink origLink = (WTPartUsageLink) iterator.next();
                        WTPartUsageLink currentLink = (WTPartUsageLink) usageLinkMap.get(origLink);
                        if (!currentLink.getCadSynchronized().equals(origLink.getCadSynchronized())) {
                            origLink.setCadSynchronized(currentLink.getCadSynchronized());
                            usageLinksToUpdate.add(origLink);
                        }
                    }
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                if (!usageLinksToUpdate.isEmpty()) {
                    PersistenceServerHelper.manager.update(usageLinksToUpdate);
                }

            }

            // Set to hold link object identifiers for which the quantity unit has changed from 'each'
            // to other unit and it has occurrences.
            Set usageLinksIdsHavingOccurrences = new HashSet();

            // The forced refresh runs after the modifications were written within the transaction,
            // so quantity and unit read below are the values that will be committed.
            CollectionsHelper.manager.refresh(usageLinks, getRefreshSpec());

            // look at each usage link to determine if we need to remove/change occurrences
            for (Iterator iterator = usageLinks.persistableIterator(); iterator.hasNext();) {
                WTPartUsageLink link = (WTPartUsageLink) iterator.next();
                double linkQuantity = link.getQuantity().getAmount();
                WTCollection occs = (WTCollection) usesOccurrenceMap.get(link);

                int occCount = (occs != null ? occs.size() : 0);
                // orgUsagelinks holds the copies refreshed when the link was registered, so the
                // reference found for this link yields its values from before the modification,
                // while link itself was refreshed above and carries the values now being saved.
                WTReference ref = ((WTHashSet) orgUsagelinks).getReference(link);
                WTPartUsageLink originalLink = (WTPartUsageLink) ref.getObject();

                // case 1: quantity unit has changed from each to other unit
                if (originalLink != null && originalLink.getQuantity().getUnit().equals(QuantityUnit.EA)
                        && !link.getQuantity().getUnit().equals(QuantityUnit.EA)) {
                    // delete the existing occurrences
                    if (occCount > 0) {
                        deleteOccurrences.addAll(occs);
                        // The id is recorded only when both the stored and the new link carry a
                        // source identification. Otherwise the occurrences are deleted without
                        // being recorded.
                        if (link.getSourceIdentification() != null && originalLink.getSourceIdentification() != null)
                            // Remember the link id for the quantity unit change processing
                            usageLinksIdsHavingOccurrences.add(link.getPersistInfo().getObjectIdentifier().getId());
                    } else {
                        // No occurrences: clear the source id of the link if necessary
                        if (link.getSourceIdentification() != null && originalLink.getSourceIdentification() != null) {
                            try {
                                link.setSourceIdentification(null);
                            } catch (WTPropertyVetoException e) {
                                throw new WTException(e);
                            }
                            saveUsageLinks.add(link);
                        }
                    }
                }
                // case 2: quantity changes with occurrence reference designator
                else if (!originalLink.getQuantity().getUnit().equals(QuantityUnit.EA)
                        && !link.getQuantity().getUnit().equals(QuantityUnit.EA) && occCount == 1) {

                    // Update the uses occurrence quantity if the usage link quantity changes.
                    // Also update the uses occurrence unit if it is different from usage link unit.
                    PartUsesOccurrence occurrence = null;
                    boolean occurrenceDirty = false;
                    Iterator data = occs.persistableIterator();
                    occurrence = (PartUsesOccurrence) data.next();
                    QuantityUnit qUnit = link.getQuantity().getUnit();
                    if (!qUnit.equals(occurrence.getQuantity().getUnit())) {
                        occurrence.getQuantity().setUnit(qUnit);
                        occurrenceDirty = true;
                    }
                    if (linkQuantity != occurrence.getQuantity().getAmount()) {

                        occurrence.getQuantity().setAmount(linkQuantity);
                        occurrenceDirty = true;
                    }
                    if (occurrenceDirty) {
                        saveOccurrencesMap.put(occurrence, null);
                    }
                }
                // case 3: Quantity for usage link is changed from other unit to 'EA'
                else if (!originalLink.getQuantity().getUnit().equals(QuantityUnit.EA)
                        && link.getQuantity().getUnit().equals(QuantityUnit.EA) && occCount == 1) {
                    PartUsesOccurrence occurrence = null;
                    Iterator data = occs.persistableIterator();
                    occurrence = (PartUsesOccurrence) data.next();

                    // update quantity unit and quantity amount of uses occurrence to 'EA' and 1(amount) respectively.
                    occurrence.getQuantity().setUnit(QuantityUnit.EA);
                    occurrence.getQuantity().setAmount(1);
                    saveOccurrencesMap.put(occurrence, null);
                }

                // case 3 (a): usage link with unit EA has more occurrences than its quantity
                if (link.getQuantity().getUnit().equals(QuantityUnit.EA) && occCount > linkQuantity) {
                    // delete placeholder occurrences first; count the deletions so that
                    // no more than the surplus occurrences are deleted
                    int diff = occCount - (int) linkQuantity;
                    int numberDeleted = 0;
                    // Placeholders are taken first. The loop stops as soon as diff are queued,
                    // even if more placeholders remain.
                    for (Iterator iterator2 = occs.persistableIterator(); iterator2.hasNext()
                            && numberDeleted < diff;) {
                        PartUsesOccurrence occ = (PartUsesOccurrence) iterator2.next();
                        if (occ.isPlaceholder()) {
                            deleteOccurrences.add(occ);
                            // Removing from occs keeps the second pass from picking an occurrence
                            // already queued for deletion.
                            iterator2.remove();
                            numberDeleted++;
                        }
                    }
                    // if diff remains, then we just delete those
                    if (numberDeleted < diff) {
                        // If there are too few placeholders, any remaining occurrences are deleted
                        // in iteration order until the surplus is gone.
                        for (Iterator iterator2 = occs.persistableIterator(); iterator2.hasNext()
                                && numberDeleted < diff;) {
                            deleteOccurrences.add(iterator2.next());
                            ++numberDeleted;
                            iterator2.remove();
                        }
                    }
                }

            }
            // Store the collected link ids in the transaction global map.
            if (!usageLinksIdsHavingOccurrences.isEmpty()) {
                Transaction.getGlobalMap().put(USAGE_LINK_QUANTITY_UNIT_CHANGE_KEY, usageLinksIdsHavingOccurrences);
            }
            // Each batch operation is skipped when it would be empty.
            if (!deleteOccurrences.isEmpty()) {
                PersistenceHelper.manager.delete(deleteOccurrences);
            }
            if (!saveOccurrencesMap.isEmpty()) {
                OccurrenceHelper.service.saveUsesOccurrenceAndData(saveOccurrencesMap);
            }
            if (!saveUsageLinks.isEmpty()) {
                PersistenceServerHelper.manager.update(saveUsageLinks);
            }
        }

        @Override
        public void beforeCompletion() throws WTException {

        }

        /**
         * Called on both commit and rollback, so a later transaction starts without links left
         * from this one.
         */
        void clear() {
            usageLinks = null;
            orgUsagelinks = null;
        }
    }

    @Override
    public String getConceptualClassname() {
        return StandardWTPartService.class.getName();
    }

    /**
     * Registers the event listeners of this service.
     * 
     * @exception ManagerException
     *                when startup fails.
     */
    @Override
    protected void performStartupProcess() throws ManagerException {

        // --- Event Listener #1 ---
        // On REMOVE, check the config spec references to removed
        // baselines, effectivity contexts and promotion notices.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        // Get a list that includes only the subclasses of
                        // ManagedBaseline
                        WTCollection delBaseline = targets.subCollection(ManagedBaseline.class);
                        checkConfigSpecReference("baseline.baselineRef", delBaseline);

                        // Get a list that includes only the subclasses of
                        // EffContext
                        WTCollection delEffContext = targets.subCollection(EffContext.class);
                        checkConfigSpecReference("effectivity.effectiveContextRef", delEffContext);

                        // Get a list that includes only the subclasses of
                        // PromotionNotice
                        WTCollection delPromoNotice = targets.subCollection(PromotionNotice.class);
                        checkConfigSpecReference("promotionNotice.promotionNoticeRef", delPromoNotice);

                    }

                }, PersistenceManagerEvent.generateEventKey("REMOVE"));

        // --- Event Listener #2 ---
        // On PRE_STORE, validate and assign domains for alternate and
        // substitute links, product instances and product configurations.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        // Parts may only be stored when PDMLink, ProjectLink or
                        // Quality Management is installed.
                        if(pdmLinkInstalled || projectLinkInstalled || qmsLinkInstalled) {
                        } else if(!targets.subCollection(WTPart.class).isEmpty()) {
                            throw new WTException(RESOURCE, "271", null);
                        }

                        // Containers are validated for the whole batch before any link is given a
                        // domain or checked for reflexivity.
                        validateContainers(targets.subCollection(WTPartAlternateLink.class));
                        validateContainers(targets.subCollection(WTPartSubstituteLink.class));

                        for (Iterator iter = targets.subCollection(WTPartAlternateLink.class)
                                .persistableIterator(); iter.hasNext();) {
                            WTPartAlternateLink link = (WTPartAlternateLink) iter.next();
                            assignContainerDefaultDomain(link);
                            checkReflexive(link);
                        }

                        for (Iterator iter = targets.subCollection(WTPartSubstituteLink.class)
                                .persistableIterator(); iter.hasNext();) {
                            WTPartSubstituteLink link = (WTPartSubstituteLink) iter.next();
                            assignContainerDefaultDomain(link);
                            checkReflexive(link);
                        }

                        for (Iterator iter = targets.subCollection(WTProductInstance2.class)
                                .persistableIterator(); iter.hasNext();) {
                            WTProductInstance2 obj = (WTProductInstance2) iter.next();
                            // Only objects without a domain are assigned one. An existing domain
                            // is left unchanged.
                            if (obj.getDomainRef() == null) {
                                assignDomain(obj);
                            }
                        }

                        for (Iterator iter = targets.subCollection(WTProductConfiguration.class)
                                .persistableIterator(); iter.hasNext();) {
                            WTProductConfiguration obj = (WTProductConfiguration) iter.next();
                            if (obj.getDomainRef() == null) {
                                assignDomain(obj);
                            }
                        }

                    }

                }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

        // --- Event Listener #3 ---
        // On PRE_MODIFY of usage links, register them with the commit
        // listener and fix their substitutes.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @SuppressWarnings({ "unused", "unchecked" })
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        // Process the targets in chunks of 500.
                        if (!targets.subCollection(WTPartUsageLink.class).isEmpty()) {

                            WTList targetList = new WTArrayList();
                            targetList.addAll(targets.persistableCollection());

                            int targetsSize = targetList.size();
                            WTArrayList processedTargets = null;
                            int chunkSize = 500;
                            int indexForTesting = 0;
                            while (targetsSize > 0) {
                                if (targetsSize > chunkSize) {
                                    processedTargets = new WTArrayList(targetList.subList(
                                            0, chunkSize));
                                } else {
                                    processedTargets = new WTArrayList(targetList.subList(
                                            0, targetsSize));
                                }
                                // Removing the chunk from targetList shrinks the list, so the next
                                // pass again takes its chunk from index 0.
                                targetList.removeAll(processedTargets);
                                targetsSize = targetList.size();
                                UsageLinkCommitListener.addLinks(processedTargets);
                                fixSubstitutes(processedTargets);
                                ++indexForTesting;
                            }
                        }
                    }

                }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        // --- Event Listener #4 ---
        // On PRE_MODIFY, validate the updated part masters.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();
                        WTCollection partMasters = targets.subCollection(WTPartMaster.class);

                        performPartMasterUpdateValidation(partMasters);

                    }
                }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                        KeyedEvent ke = (KeyedEvent) event;

                        Object etgt = ke.getEventTarget();
                        if (etgt instanceof WTCollection
                                && ((WTCollection) etgt).containsInstance(OrgContainer.class)) {
                            WTCollection targets = (WTCollection) etgt;
                            for (Iterator iter = targets.subCollection(OrgContainer.class)
                                    .persistableIterator(); iter.hasNext();) {
                                OrgContainer orgContainer = (OrgContainer) iter.next();

                                try {

                                    // The creator class is loaded by name at runtime, so its
                                    // absence only surfaces as a WTException when an organization
                                    // container is created, not at startup.
                                    Class<?> clazz = Class
                                            .forName("com.ptc.core.foundation.part.server.impl.PartTypeDefinitionsCreator");
                                    Object creator = clazz.newInstance();

                                    Method method = clazz.getDeclaredMethod(
                                            "setOrgContainerTypeDefinitions",
                                            OrgContainer.class);
                                    method.invoke(creator, orgContainer);
                                } catch (ClassNotFoundException e) {
                                    throw new WTException(e);
                                } catch (InstantiationException e) {
                                    throw new WTException(e);
                                } catch (IllegalAccessException e) {
                                    throw new WTException(e);
                                } catch (NoSuchMethodException e) {
                                    throw new WTException(e);
                                } catch (InvocationTargetException e) {
                                    // return actual exception instead of InvocationTargetException
                                    Throwable target = e.getCause();
                                    throw new WTException(target);
                                }
                            }
                        }
                    }
                }, WTContainerServiceEvent.generateEventKey("POST_CREATE"));

        // On PRE_STORE, reject association constraints on usage links whose
        // link type is inconsistent with another constraint of the same
        // role A type and the same base link type.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        WTCollection aConstItems = targets
                                .subCollection(AssociationConstraintItem.class);
                        Collection pAConstItems = aConstItems.persistableCollection();
                        for (Iterator i1 = aConstItems.persistableIterator(); i1.hasNext();) {
                            AssociationConstraintItem aC1 = (AssociationConstraintItem) i1
                                    .next();
                            String retVal = null;
                            // Only constraints whose base link type is WTPartUsageLink are
                            // checked. Others are stored without this validation.
                            if (aC1.getLink_baseType()
                                    .equals("WCTYPE|" + WTPartUsageLink.class.getName())) {
                                // The first check compares against constraints already stored and
                                // fails with message 3.
                                retVal = AssociationConstraintHelper.service
                                        .getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(aC1);
                                if (retVal != null) {
                                    Object[] params = {
                                            getDisplayName(aC1.getRoleATypeIdentifier()),
                                            getDisplayName(aC1.getLinkTypeIdentifier()), retVal };
                                    throw new WTException(
                                            WTMessage.getLocalizedMessage(
                                                    ASSOCIATION_CONSTRAINT_RESOURCE, "3",
                                                    params));
                                } else {
                                    // The second check compares against the other constraints in
                                    // the same batch, which pAConstItems also holds, and fails
                                    // with message 4.
                                    retVal = AssociationConstraintHelper.service
                                            .getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(
                                                    aC1, pAConstItems);
                                    if (retVal != null) {
                                        Object[] params = {
                                                getDisplayName(aC1.getRoleATypeIdentifier()),
                                                getDisplayName(aC1.getLinkTypeIdentifier()),
                                                retVal };
                                        throw new WTException(
                                                WTMessage.getLocalizedMessage(
                                                        ASSOCIATION_CONSTRAINT_RESOURCE, "4",
                                                        params));
                                    }
                                }
                            }
                        }
                    }
                }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

        // Alternate link history on insert, update and delete
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        WTCollection alternates = targets
                                .subCollection(WTPartAlternateLink.class);
                        if (!alternates.isEmpty()) {
                            addAlternateLinkHistory(alternates);
                        }
                    }
                }, PersistenceManagerEvent.generateEventKey("INSERT"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        WTCollection alternates = targets
                                .subCollection(WTPartAlternateLink.class);
                        if (!alternates.isEmpty()) {
                            updateAlternateLinkHistory(alternates);
                        }
                    }
                }, PersistenceManagerEvent.generateEventKey("UPDATE"));

        // Runs on PRE_DELETE, so the history is recorded while the deleted alternate links still
        // exist.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        WTCollection alternates = targets
                                .subCollection(WTPartAlternateLink.class);
                        if (!alternates.isEmpty()) {
                            deletedAlternateLinksHistory(alternates);
                        }
                    }
                }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        // Part path occurrence listener on PRE_STORE
        getManagerService().addEventListener(
                new PartPathOccurrencePersistenceEventListener(CLASSNAME),
                PersistenceManagerEvent.generateEventKey("PRE_STORE"));
    }

    /**
     * The factory calls initialize before returning, so callers receive a service ready for
     * startup.
     */
    public static StandardWTPartService newStandardWTPartService() throws WTException {
        StandardWTPartService service = new StandardWTPartService();
        service.initialize();
        return service;
    }

    static {
        // The installed-solution flags and both properties are read once when the class loads.
        // Both properties default to false when unset.
        try {
            pdmLinkInstalled = InstalledProperties.isInstalled("Windchill.PDMLink");
            projectLinkInstalled = InstalledProperties.isInstalled("Windchill.ProjectLink");
            qmsLinkInstalled = InstalledProperties.isInstalled("Windchill.QualityManagement.QMS");
            ON_DEMAND = WTProperties.getLocalProperties().getProperty(
                    "wt.inf.container.onDemand", false);
            ALLOW_MULTIPLE_USAGE_LINK_TYPES = WTProperties.getLocalProperties()
                    .getProperty("wt.part.allowMultipleUsageLinkTypes", false);
        } catch (Throwable t) {
            System.err.println("WTPartService: Error reading wt.part.* properties");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }
}
