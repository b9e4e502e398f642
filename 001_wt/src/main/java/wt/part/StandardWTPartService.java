package wt.part;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintHelper;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintItem;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.DomainAdministered;
import wt.annotation.StructuredAnnotationSet;
import wt.build.BuildHistory;
import wt.configuration.BaselineConfigurationConfigSpec;
import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.BaselineConfigurationVersion;
import wt.configuration.ConfigurationHelper;
import wt.configuration.ConfigurationManageable;
import wt.configuration.ConfigurationServerHelper;
import wt.configuration.ConfigurationService;
import wt.configuration.SerialNumberMapping;
import wt.configuration.SerialNumberedConfiguredInstanceConfigSpec;
import wt.configuration.SerialNumberedInstanceIfc;
import wt.configuration.StandardConfigurationService;
import wt.configuration.TraceCode;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.eff.EffContext;
import wt.eff.EffHelper;
import wt.effectivity.EffectivityHelper;
import wt.effectivity.WTProductInstance;
import wt.epm.build.EPMBuildRule;
import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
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
import wt.filter.FilterArguments;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.filter.NavigationFilterHelper;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServiceEvent;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.maturity.PromotionNotice;
import wt.method.MethodContext;
import wt.navigation.CollectionRequest;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.NavigationUnit;
import wt.navigation.PartRequest;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOccurrenceData;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.part.build.DBRCADSynchronized;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.pom.UniquenessException;
import wt.preference.PreferenceHelper;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ExistsExpression;
import wt.query.LogicalOperator;
import wt.query.NavigateSpec;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.services.ManagerException;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.ManagedBaseline;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.vc.struct.StructHelper;
import wt.vc.struct.StructServerHelper;
import wt.vc.views.View;
import wt.vc.views.ViewException;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.visitor.Navigator;

/**
 * Standard implementation of <CODE>WTPartService</CODE>.
 *
 * @see wt.part.WTPartService
 **/
public class StandardWTPartService extends StandardManager implements WTPartService, ApplicationContextChild, Serializable {
    /**
     * Bundle name for every localized WTException raised in this class; the short strings passed
     * with it, such as "0", "32" or "214", are message keys in that bundle, and the Object arrays
     * passed alongside fill the message parameters.
     */
    private static final String RESOURCE = "wt.part.partResource";
    private static final String CLASSNAME = StandardWTPartService.class.getName();
    private static final Logger log = LogR.getLogger(CLASSNAME);

    /**
     * Lazily filled by getApplicationContext with the default application context services when
     * still null; setApplicationContext may replace it. Delegates such as the copy, find-number
     * and default-domain delegates are looked up through it by name, keyed on this service and the
     * object at hand.
     */
    private ApplicationContext applicationContext;
    /**
     * Bundle for the messages "3" and "4" raised by the PRE_STORE listener that checks association
     * constraints on usage-link types.
     */
    private static final String ASSOCIATION_CONSTRAINT_RESOURCE = "com.ptc.core.meta.type.mgmt.server.impl.association.associationResource";

    private static final String WTPART_ROLE_OID = "roleAObjectRef.key";

    /**
     * Role B attribute path of PartExportInfo; latestExport matches it against the export target's
     * object identifier.
     */
    private static final String PART_EXPORT_TARGET_ROLE_OID = "roleBObjectRef.key";

    private static final String ID = ".id";

    /**
     * Attribute path of an object's identifier, compared with a whole ObjectIdentifier in
     * isViewUpdateable and getPartsForUpdateView.
     */
    private static final String OBJECT_IDENTIFIER = "thePersistInfo.theObjectIdentifier";

    /**
     * Path from a part iteration to its master's key; latestExport uses it to find every iteration
     * of one master.
     */
    private static final String ITERATION_MASTER_OID = "masterReference.key";

    /**
     * Preference path of the default view name; both getDefaultConfigSpecViewPref overloads read
     * it and setDefaultConfigSpecViewPref writes it.
     */
    private static final String DEFAULT_VIEW_PREF = "/wt/part/DefaultConfigSpecView";

    /**
     * Read from the local property wt.part.allowMultipleUsageLinkTypes, false when absent; when
     * true and the system is not on demand, getValidUsageLinkType picks the link type from the
     * association constraints of the role A type.
     */
    private static final boolean ALLOW_MULTIPLE_USAGE_LINK_TYPES;

    private static final boolean VERBOSE = false;

    /**
     * Read from wt.inf.container.onDemand, false when absent; when true, default part and
     * usage-link types come from container preferences and not from the base classes.
     */
    private static final boolean ON_DEMAND;

    /**
     * The three install flags are written only in the static block. The PRE_STORE listener refuses
     * to store WTPart objects when all three are false, and projectLinkInstalled also turns on the
     * project-container check for alternate links in validateContainers.
     */
    private static boolean pdmLinkInstalled = false;

    private static boolean projectLinkInstalled = false;

    private static boolean qmsLinkInstalled = false;

    /**
     * Key under which replacePartAssemblies places the CAD synchronization status in the
     * MethodContext for the length of its modify call; it is removed in finally so later work in
     * the same method context never sees a stale value.
     */
    private static final String PUBLISH_TO_CAD = "PUBLISH_TO_CAD";

    // Transaction global map key for the ids of usage links whose unit changed from 'each' and that have occurrences
    public static final Object USAGE_LINK_QUANTITY_UNIT_CHANGE_KEY = new Object();

    public static final String ENTER_PHASE = "Enter_Phase";

    /**
     * Collects, per transaction, the usage links being modified and reconciles their uses
     * occurrences at the end of the transaction. One instance is created by the first addLinks or
     * addLinksForReplacePart call in a transaction, registered as a transaction listener and
     * stored in the transaction's global map, and every later call in that transaction reuses it.
     * addLinks must run while the database still holds the links' old values, because those copies
     * are what finishTransaction compares against.
     */
    public static class UsageLinkCommitListener implements TransactionCommitListener {
        /**
         * A private Object instance used as the map key, so no other code can put or read this
         * listener under the same key by accident.
         */
        static final Object USAGE_LINK_COMMIT_LISTENER_KEY = new Object();

        /**
         * In-memory usage links handed to addLinks; finishTransaction refreshes them and walks
         * them one by one.
         */
        WTSet usageLinks;

        /**
         * Database copies of the same links, read by a forced refresh in addLinks;
         * finishTransaction finds the copy for each link with getReference and treats it as the
         * state before the modify.
         */
        WTSet orgUsagelinks;

        /**
         * Links whose CAD-synchronized value finishTransaction copies from the database before it
         * processes occurrences.
         */
        WTSet linksForReplacePart;

        /**
         * Creates and registers the listener on the first call of the transaction, then adds the
         * links and a forced-refresh database copy of each. Called from the PRE_MODIFY listener,
         * so the copies hold the values the links had before this modify; later calls in the same
         * transaction add to the same sets instead of starting new ones.
         */
        public static void addLinks(WTCollection usageLinks) throws WTException {

            if (!Transaction.containsKeyInContext(USAGE_LINK_COMMIT_LISTENER_KEY, true, false)) {
                UsageLinkCommitListener usageLinkCommitListener = new UsageLinkCommitListener();
                Transaction.addTransactionListener(usageLinkCommitListener);
                Transaction.getGlobalMap().put(USAGE_LINK_COMMIT_LISTENER_KEY, usageLinkCommitListener);
            }

            // Read back through the transaction context so that this call and every earlier one in
            // the same transaction share one listener.
            UsageLinkCommitListener usageLinkCommitListener = (UsageLinkCommitListener) Transaction.getInContext(
                    USAGE_LINK_COMMIT_LISTENER_KEY, true, false);

            if (usageLinkCommitListener.usageLinks == null)
                usageLinkCommitListener.usageLinks = new WTHashSet(WTHashSet.getInitialCapacity(usageLinks.size()));
            usageLinkCommitListener.usageLinks.addAll(usageLinks);

            // Keep a refreshed copy of the links as they are in the database
            WTList tempList = new WTArrayList(usageLinks);
            // The refresh runs on a separate list built from the caller's links, and its result,
            // not the caller's collection, is what goes into orgUsagelinks.
            WTCollection alreadyThere = (WTList) CollectionsHelper.manager.refresh(tempList, getRefreshSpec());

            if (usageLinkCommitListener.orgUsagelinks == null) {
                usageLinkCommitListener.orgUsagelinks = new WTHashSet(WTHashSet.getInitialCapacity(alreadyThere.size()));
            }
            usageLinkCommitListener.orgUsagelinks.addAll(alreadyThere);
        }

        /**
         * Same lazy registration as addLinks; these links only get their CAD-synchronized value
         * brought in line with the database in finishTransaction, and no database copy is kept for
         * them.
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
         * Builds a RefreshSpec with force refresh set, so every refresh in this listener reads
         * values from the database; a veto from the setter is rethrown wrapped in a WTException.
         */
        public static RefreshSpec getRefreshSpec() throws WTException {
            RefreshSpec refreshSpec = new RefreshSpec();
            try {
                refreshSpec.setForceRefresh(true);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            return refreshSpec;
        }

        /**
         * Commit and rollback both drop the gathered references, so a listener object kept beyond
         * its transaction holds no links.
         */
        @Override
        public void notifyCommit() {
            clear();
        }

        @Override
        public void notifyRollback() {
            clear();
        }

        /**
         * Runs at the end of the transaction. It fetches the uses occurrences of all gathered
         * links in one call, optionally syncs the CAD-synchronized value of replaced links,
         * refreshes the links, sorts each link into one of the quantity cases below, and collects
         * deletions and saves. The writes then happen in a fixed order: record link ids in the
         * global map, delete occurrences, save changed occurrences, update links whose source
         * identification was cleared.
         */
        @Override
        public void finishTransaction() throws WTException {
            WTKeyedMap usesOccurrenceMap = OccurrenceHelper.service.getUsesOccurrences(usageLinks);
            WTSet deleteOccurrences = new WTHashSet();
            WTSet saveUsageLinks = new WTHashSet();
            WTKeyedMap saveOccurrencesMap = new WTKeyedHashMap();

            // Skipped when addLinksForReplacePart was never called in this transaction or added
            // nothing.
            if (linksForReplacePart != null && !linksForReplacePart.isEmpty()) {
                WTSet usageLinksToUpdate = new WTHashSet();
                WTKeyedMap usageLinkMap = new WTKeyedHashMap();
                for (Iterator iterator = linksForReplacePart.persistableIterator(); iterator.hasNext();) {
                    WTPartUsageLink currentLink = (WTPartUsageLink) iterator.next();
                    // Each link is mapped to itself; the loop below relies on the refresh
                    // replacing the map's values with database copies while its keys stay the
                    // in-memory links, so get(origLink) yields the stored version.
                    usageLinkMap.put(currentLink, currentLink);
                }
                CollectionsHelper.manager.refresh(usageLinkMap, getRefreshSpec());
                try {
                    for (Iterator iterator = usageLinkMap.wtKeySet().persistableIterator(); iterator.hasNext();) {
                        WTPartUsageLink origLink = (WTPartUsageLink) iterator.next();
                        WTPartUsageLink currentLink = (WTPartUsageLink) usageLinkMap.get(origLink);
                        // When the stored CAD-synchronized value differs, it is copied onto the
                        // in-memory link and that link is written back, so the value written keeps
                        // what the database already held.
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

            // At this point the modifies have been written, so the refreshed links carry their new
            // quantity and unit, while orgUsagelinks still holds the values read at PRE_MODIFY.
            CollectionsHelper.manager.refresh(usageLinks, getRefreshSpec());

            // look at each usage link to determine if we need to remove/change occurrences
            for (Iterator iterator = usageLinks.persistableIterator(); iterator.hasNext();) {
                WTPartUsageLink link = (WTPartUsageLink) iterator.next();
                // Amount only; the unit is compared separately in each case below.
                double linkQuantity = link.getQuantity().getAmount();
                WTCollection occs = (WTCollection) usesOccurrenceMap.get(link);

                // A link with no occurrences is not in the map, so its count is taken as zero and
                // occs stays null; the cases that iterate occs require a count of one or more
                // first.
                int occCount = (occs != null ? occs.size() : 0);
                // getReference looks up the stored element equal to this link, which is the
                // database copy made by addLinks.
                WTReference ref = ((WTHashSet) orgUsagelinks).getReference(link);
                WTPartUsageLink originalLink = (WTPartUsageLink) ref.getObject();

                // case 1: quantity unit has changed from each to other unit
                if (originalLink != null && originalLink.getQuantity().getUnit().equals(QuantityUnit.EA)
                        && !link.getQuantity().getUnit().equals(QuantityUnit.EA)) {
                    // delete the existing occurrences
                    if (occCount > 0) {
                        // All occurrences go when a link leaves 'each': with unit EA to, say,
                        // kilograms and three occurrences, all three are queued for deletion.
                        deleteOccurrences.addAll(occs);
                        // The id is kept only when both the new and the old link have a source
                        // identification; it is placed in the transaction global map under
                        // USAGE_LINK_QUANTITY_UNIT_CHANGE_KEY at the end.
                        if (link.getSourceIdentification() != null && originalLink.getSourceIdentification() != null)
                            // Remember the link id for the quantity unit change processing
                            usageLinksIdsHavingOccurrences.add(link.getPersistInfo().getObjectIdentifier().getId());
                    } else {
                        // No occurrences: clear the source id of the link if necessary
                        if (link.getSourceIdentification() != null && originalLink.getSourceIdentification() != null) {
                            // With no occurrences to delete, the source identification is cleared
                            // and the link is queued for its own update at the end.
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
                    // With exactly one occurrence on a link whose unit is not EA before or after,
                    // the occurrence copies the link's unit and amount; for example a link changed
                    // from 2.5 to 4 litres gives an occurrence of 4 litres. It is saved only when
                    // one of the two actually changed.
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
                        // Keys are the occurrences to save; no data value is supplied for them.
                        saveOccurrencesMap.put(occurrence, null);
                    }
                }
                // case 3: Quantity for usage link is changed from other unit to 'EA'
                else if (!originalLink.getQuantity().getUnit().equals(QuantityUnit.EA)
                        && link.getQuantity().getUnit().equals(QuantityUnit.EA) && occCount == 1) {
                    // A single occurrence of a link that has just become EA is set to unit EA and
                    // amount 1, whatever its previous values.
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
                    // numberDeleted counts across both passes; with an EA quantity of 2 and 5
                    // occurrences, diff is 3, placeholders are taken first and, if only one
                    // exists, two more ordinary occurrences follow in iteration order. The cast
                    // truncates, so a quantity of 2.5 keeps 2 occurrences.
                    int numberDeleted = 0;
                    for (Iterator iterator2 = occs.persistableIterator(); iterator2.hasNext()
                            && numberDeleted < diff;) {
                        PartUsesOccurrence occ = (PartUsesOccurrence) iterator2.next();
                        if (occ.isPlaceholder()) {
                            deleteOccurrences.add(occ);
                            // Removing from occs keeps the second pass from picking the same
                            // occurrence again.
                            iterator2.remove();
                            numberDeleted++;
                        }
                    }
                    // if diff remains, then we just delete those
                    if (numberDeleted < diff) {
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
                // Stored only when non-empty, so a missing entry under this key means no link with
                // occurrences changed away from 'each'.
                Transaction.getGlobalMap().put(USAGE_LINK_QUANTITY_UNIT_CHANGE_KEY, usageLinksIdsHavingOccurrences);
            }
            if (!deleteOccurrences.isEmpty()) {
                // Deletions run before the occurrence saves, so a save never touches an occurrence
                // that is about to be removed.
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
         * Drops the gathered link sets; linksForReplacePart is left as it was.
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

                        // Listens on REMOVE. Each deleted baseline, effectivity context or
                        // promotion notice is passed to checkConfigSpecReference with the
                        // attribute path that a saved part config spec uses to point at that kind
                        // of object, and every config spec still pointing at one is removed.
                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        // Get a list that includes only the subclasses of
                        // ManagedBaseline
                        WTCollection delBaseline = targets.subCollection(ManagedBaseline.class);
                        // The key gets ".key.id" appended, so the query compares
                        // baseline.baselineRef.key.id with the ids of the deleted baselines.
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

                        // Listens on PRE_STORE and handles several kinds of object in one pass:
                        // parts, alternate and substitute links, product instances and product
                        // configurations. Any exception thrown here stops the whole store.
                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        // Parts may only be stored when PDMLink, ProjectLink or
                        // Quality Management is installed.
                        if(pdmLinkInstalled || projectLinkInstalled || qmsLinkInstalled) {
                        } else if(!targets.subCollection(WTPart.class).isEmpty()) {
                            // Reached only when none of the three install flags is set and at
                            // least one WTPart is in the batch.
                            throw new WTException(RESOURCE, "271", null);
                        }

                        // Container checks run before any domain is assigned, so a rejected link
                        // never gets a domain set.
                        validateContainers(targets.subCollection(WTPartAlternateLink.class));
                        validateContainers(targets.subCollection(WTPartSubstituteLink.class));

                        for (Iterator iter = targets.subCollection(WTPartAlternateLink.class)
                                .persistableIterator(); iter.hasNext();) {
                            WTPartAlternateLink link = (WTPartAlternateLink) iter.next();
                            // The domain comes from the container of the master the link belongs
                            // to; checkReflexive then rejects a link whose two sides are the same
                            // master.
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
                            WTProductInstance2 instance = (WTProductInstance2) iter.next();
                            if (instance.getDomainRef() == null) {
                                // Only objects without a domain get one, taken from the
                                // predecessor iteration or, for a first iteration, from the
                                // default domain delegate.
                                assignDomain(instance);
                            }
                        }

                        for (Iterator iter = targets.subCollection(WTProductConfiguration.class)
                                .persistableIterator(); iter.hasNext();) {
                            WTProductConfiguration configuration = (WTProductConfiguration) iter.next();
                            if (configuration.getDomainRef() == null) {
                                assignDomain(configuration);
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

                        // Listens on PRE_MODIFY. When the batch holds any usage link, the whole
                        // batch is split into chunks of at most 500, and each chunk is registered
                        // with UsageLinkCommitListener and then passed to fixSubstitutes.
                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        // Process the targets in chunks of 500.
                        if (!targets.subCollection(WTPartUsageLink.class).isEmpty()) {

                            // The list is built from every target of the event, not only the usage
                            // links.
                            WTList targetList = new WTArrayList();
                            targetList.addAll(targets.persistableCollection());

                            int targetsSize = targetList.size();
                            WTArrayList processedTargets = null;
                            int chunkSize = 500;
                            int indexForTesting = 0;
                            // Each pass takes the first chunk and removes it; with 1200 targets
                            // the chunks are 500, 500 and 200, after which the size is 0 and the
                            // loop ends.
                            while (targetsSize > 0) {
                                if (targetsSize > chunkSize) {
                                    processedTargets = new WTArrayList(targetList.subList(
                                            0, chunkSize));
                                } else {
                                    processedTargets = new WTArrayList(targetList.subList(
                                            0, targetsSize));
                                }
                                targetList.removeAll(processedTargets);
                                targetsSize = targetList.size();
                                // Registration happens before the substitutes are rewritten, so
                                // the database copies taken by addLinks still hold the links'
                                // previous values.
                                UsageLinkCommitListener.addLinks(processedTargets);
                                // One chunk at a time keeps the OR clause built by fixSubstitutes
                                // to at most 500 link conditions.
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

                        // A second PRE_MODIFY listener; it checks trace-code and end-item changes
                        // on the modified part masters.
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

                        // Listens for POST_CREATE container events and, for each new organization
                        // container, sets up its part type definitions through a creator class
                        // loaded by name.
                        KeyedEvent ke = (KeyedEvent) event;

                        Object etgt = ke.getEventTarget();
                        // The event target may not be a collection; only collections that hold at
                        // least one OrgContainer are handled.
                        if (etgt instanceof WTCollection
                                && ((WTCollection) etgt).containsInstance(OrgContainer.class)) {
                            WTCollection targets = (WTCollection) etgt;
                            for (Iterator iter = targets.subCollection(OrgContainer.class)
                                    .persistableIterator(); iter.hasNext();) {
                                OrgContainer orgContainer = (OrgContainer) iter.next();

                                try {

                                    // The class is loaded by name at run time, so this file has no
                                    // compile-time reference to it; a new creator instance is made
                                    // for each container.
                                    Class<?> clazz = Class
                                            .forName("com.ptc.core.foundation.part.server.impl.PartTypeDefinitionsCreator");
                                    Object creator = clazz.newInstance();

                                    Method method = clazz.getDeclaredMethod(
                                            "setOrgContainerTypeDefinitions",
                                            OrgContainer.class);
                                    method.invoke(creator, orgContainer);
                                } catch (ClassNotFoundException e) {
                                    // Each reflective failure is rethrown wrapped in a
                                    // WTException, which stops the container event.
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

                        // Listens on PRE_STORE for association constraint items, and checks only
                        // those whose base link type is the usage link.
                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        WTCollection aConstItems = targets
                                .subCollection(AssociationConstraintItem.class);
                        Collection pAConstItems = aConstItems.persistableCollection();
                        for (Iterator iter = aConstItems.persistableIterator(); iter.hasNext();) {
                            AssociationConstraintItem constraintItem = (AssociationConstraintItem) iter
                                    .next();
                            String retVal = null;
                            // The match is on the exact external form
                            // "WCTYPE|wt.part.WTPartUsageLink"; constraints on any other base link
                            // type pass through unchecked.
                            if (constraintItem.getLink_baseType()
                                    .equals("WCTYPE|" + WTPartUsageLink.class.getName())) {
                                // A non-null return names the link type that conflicts; it becomes
                                // the third message parameter after the display names of the role
                                // A type and the link type.
                                retVal = AssociationConstraintHelper.service
                                        .getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(constraintItem);
                                if (retVal != null) {
                                    Object[] params = {
                                            getDisplayName(constraintItem.getRoleATypeIdentifier()),
                                            getDisplayName(constraintItem.getLinkTypeIdentifier()), retVal };
                                    throw new WTException(
                                            WTMessage.getLocalizedMessage(
                                                    ASSOCIATION_CONSTRAINT_RESOURCE, "3",
                                                    params));
                                } else {
                                    // Reached only when the first check found nothing; this call
                                    // also takes the constraint items of the same batch, and a
                                    // conflict raises message "4" in place of "3".
                                    retVal = AssociationConstraintHelper.service
                                            .getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(
                                                    constraintItem, pAConstItems);
                                    if (retVal != null) {
                                        Object[] params = {
                                                getDisplayName(constraintItem.getRoleATypeIdentifier()),
                                                getDisplayName(constraintItem.getLinkTypeIdentifier()),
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
                        // Listens on INSERT and saves a history record for each inserted alternate
                        // link.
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
                        // Listens on UPDATE and saves history for updated alternate links.
                        KeyedEvent ke = (KeyedEvent) event;
                        WTCollection targets = (WTCollection) ke.getEventTarget();

                        WTCollection alternates = targets
                                .subCollection(WTPartAlternateLink.class);
                        if (!alternates.isEmpty()) {
                            updateAlternateLinkHistory(alternates);
                        }
                    }
                }, PersistenceManagerEvent.generateEventKey("UPDATE"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(this.getConceptualClassname()) {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                        // Listens on PRE_DELETE, so the history is built before the alternate
                        // links are removed.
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

    public static StandardWTPartService newStandardWTPartService() throws WTException {
        // initialize is called before the instance is handed out, as the StandardManager life
        // cycle needs.
        StandardWTPartService service = new StandardWTPartService();
        service.initialize();
        return service;
    }

    static {
        // Runs once when the class loads. Any failure becomes an ExceptionInInitializerError, so
        // the class cannot be used; the catch rethrowing is also what lets the two final flags be
        // assigned inside the try. Both flags default to false when their property is missing.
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


    public View getDefaultConfigSpecViewPref( )
        throws WTException
    {

        // Reads the current user's view preference; the principal is cast to WTUser for the
        // lookup.
        String viewName =
            (String) PreferenceHelper.service.getValue(
                (WTUser)SessionHelper.getPrincipal(),
                DEFAULT_VIEW_PREF,
                "WINDCHILL");
        // An absent or empty name, and a name for which getView throws ViewException, all give
        // null, so callers cannot tell these three cases apart.
        if (viewName != null && !viewName.equals("")){
            View view = null;
            try
            {
                view = ViewHelper.service.getView(viewName);
            }
            catch (ViewException vex)
            {
                return null;
            }
            return view;
        }
        else
        {
            return null;
        }
    }

    public void setDefaultConfigSpecViewPref( View defaultView )
        throws WTException
    {
        // A null view is stored as the empty string, which the getters read back as no view.
        String viewName;
        if (defaultView != null){
            viewName = defaultView.getName();
        }
        else{
            viewName = "";
        }
        PreferenceHelper.service.setValue(DEFAULT_VIEW_PREF, viewName, (WTUser) SessionHelper.getPrincipal());
    }
    
    public wt.part.WTPartMaster publish(wt.part.WTPart partOrig) throws WTException{
		// Publishes a part's attribute values onto its master. First every version of the master
		// must be modifiable by the caller, else message "24" is raised with the part's display
		// identity; then all values on the master are deleted and replaced by copies of the part's
		// values, and the master is updated and returned.
		boolean olda = true;
		// The version query runs with access enforcement off, so versions the caller cannot read
		// are still found and checked.
		olda = SessionServerHelper.manager.setAccessEnforced( false );

		try {

			//if user doesnt have modify permission for the part, refuse to operate
			QueryResult qr = VersionControlHelper.service.allVersionsOf(partOrig.getMaster());
			// Enforcement is switched back on before the checks, so checkAccess judges the
			// caller's real permissions.
			SessionServerHelper.manager.setAccessEnforced( true );
			while(qr.hasMoreElements()){
				try {
					AccessControlHelper.manager.checkAccess(
						(WTObject) qr.nextElement(),
						AccessPermission.MODIFY);
				}catch(NotAuthorizedException ne){
					 Object[] args = { ((WTObject)partOrig).getDisplayIdentity() };
				     throw new WTException(RESOURCE, "24",  args );
				}
			}
		}finally{
			// Restores whatever enforcement setting was in force on entry, even when a check
			// failed.
			SessionServerHelper.manager.setAccessEnforced(olda);
		}
		try{
			wt.part.WTPartMaster mastertoPub = null;
			DefaultAttributeContainer theWTPartMasterAttrContainer = null;
			DefaultAttributeContainer theWTPartAttrContainer = null;
			IBAHolder obIBAHolder = null;
			IBAHolder holderIBAHolder = null;
			// The master's container is loaded under the same constraint parameter that is set
			// again before the update.
			obIBAHolder = IBAValueHelper.service.refreshAttributeContainer(partOrig.getMaster(), "CSMRankingConstraint", null, null);
			theWTPartMasterAttrContainer = (DefaultAttributeContainer)obIBAHolder.getAttributeContainer();
			AbstractValueView[] partMasterAtturesBeforUpdate = theWTPartMasterAttrContainer.getAttributeValues();
			// A value whose removal breaks an attribute constraint is skipped and stays on the
			// master.
			for (int i = 0; partMasterAtturesBeforUpdate != null && i < partMasterAtturesBeforUpdate.length; i++)
               {
               	try
               	{
               		theWTPartMasterAttrContainer.deleteAttributeValue(partMasterAtturesBeforUpdate[i]);
               	}catch(IBAConstraintException ice) {}
               }
			// The part's own container is read without a constraint parameter, unlike the
			// master's.
			holderIBAHolder = IBAValueHelper.service.refreshAttributeContainer(partOrig, null, null, null);
			theWTPartAttrContainer = (DefaultAttributeContainer)holderIBAHolder.getAttributeContainer();
			AbstractValueView[] pAttrValArray = theWTPartAttrContainer.getAttributeValues();
			for (int i = 0; pAttrValArray != null && i < pAttrValArray.length; i++){
			// Each value is cloned so the part's container is left as it was; the clone is marked
			// CHANGED before being added to the master's container, and a value rejected by a
			// constraint is silently left out.
			AbstractValueView  clonedValue = (AbstractValueView)pAttrValArray[i].clone();
			clonedValue.setState( AbstractValueView.CHANGED );
			try{
				theWTPartMasterAttrContainer.addAttributeValue(clonedValue);
			}catch(IBAConstraintException ice) {}
			}
			theWTPartMasterAttrContainer.setConstraintParameter("CSMRankingConstraint");
			// Remote and veto failures below are rethrown wrapped; the updated master is what the
			// caller receives.
			mastertoPub = (wt.part.WTPartMaster)IBAValueHelper.service.updateIBAHolder(obIBAHolder,null,null,null);
			return mastertoPub;
		}catch  (RemoteException re) {
			throw new WTException(re);
		}catch (WTPropertyVetoException we) {
            throw new WTException(we);
        }
	}
	
	
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTParts(wt.part.WTPart, wt.configspec.ConfigSpec)
	 */
	public QueryResult getUsesWTParts(final WTPart part, final ConfigSpec spec)
			throws WTException {
		// Wraps the single ConfigSpec in a NavigationCriteria holding a one-element list; every
		// ConfigSpec overload here does the same before delegating.
		final NavigationCriteria criteria = new NavigationCriteria();
		final List configSpecs = Arrays.asList(new ConfigSpec[] { spec });
		criteria.setConfigSpecs(configSpecs);
		return getUsesWTParts(part, criteria);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTParts(wt.part.WTPart, wt.filter.NavigationCriteria)
	 */
	public QueryResult getUsesWTParts(final WTPart part,
			final NavigationCriteria navigationCriteria) throws WTException {
		
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		// Row zero belongs to the one part passed in; it is null when that part has no navigation
		// units, which gives an empty QueryResult.
		final Persistable[][][] persistableArrays = getUsesWTParts(wtPartList, navigationCriteria);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		// Each element of the returned QueryResult is a Persistable[] pair, as built above.
		return new QueryResult(new ObjectSetVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTParts(wt.fc.WTList, wt.configspec.ConfigSpec)
	 */
	public Persistable[][][] getUsesWTParts(final WTList list, final ConfigSpec spec)
			throws WTException {
		final NavigationCriteria criteria = new NavigationCriteria();
		final List configSpecs = Arrays.asList(new ConfigSpec[] { spec });
		criteria.setConfigSpecs(configSpecs);
		return getUsesWTParts(list, criteria);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTParts(wt.fc.WTList, wt.filter.NavigationCriteria)
	 */
	public Persistable[][][] getUsesWTParts(final WTList list,
			final NavigationCriteria navigationCriteria)
			throws WTException {
		// Null arguments throw NullPointerException and an empty list gives an empty array.
		// Otherwise row i of the result belongs to list element i and holds one {usage link,
		// child} pair per link found one level down, or is null when nothing was found; the child
		// is a WTPart or, when no iteration resolves, a WTPartMaster.
		if (list == null || navigationCriteria == null) {
			throw new NullPointerException();
		}
		if (list.size() == 0) {
			return new Persistable[0][0][0];
		}
		
		// Perform single-level direct uses
		final PartRequest request = new PartRequest(list, navigationCriteria,
				DTRequest.Scope.PDMLINK, 1, DTRequest.DependencyTracing.ALL);
		
		// Set additional flags for request
		request.setChildrenCheckEnabled(false);
		// With unresolved masters enabled, a navigation unit's end node may be a WTPartMaster
		// instead of a WTPart. This is why the end node is tested below.
		request.setUnresolvedMasterEnabled(true);
		// Links must be retrieved because every pair is built from a usage link.
		request.setRetrieveLinks(true);

		// Issue request and get navigation units
		final DependencyHelper helper = new DependencyHelper(request);
		// Rows are filled only for parents with navigation units, so callers must allow null rows.
		final Persistable[][][] persistableArrays = new Persistable[list.size()][][];
		for (int i = 0; i < list.size(); i++) {
			
			// Find relevant uses links and usesWTPart records from navigation units
			final WTPart parent = (WTPart) list.getPersistable(i);
			final NavigationUnit[] navigationUnits = helper.getNavigationUnits(parent);
			
			if (navigationUnits != null && navigationUnits.length > 0) {
				final ArrayList pairs = new ArrayList();
				for (int j = 0; j < navigationUnits.length; j++) {
					final Set linkSet = navigationUnits[j].getElements(WTPartUsageLink.class, true);

					for (final Iterator iterator = linkSet.iterator(); iterator.hasNext();) {
						final WTPartUsageLink link = (WTPartUsageLink) iterator.next();

						// Get appropriate uses
						final WTPart sourcePart = (WTPart) navigationUnits[j].getStartNode();
						final Persistable targetNode = navigationUnits[j].getEndNode();
						WTPartMaster target;
						if (targetNode instanceof WTPart) {
							target = ((WTPart) targetNode).getMaster();
						} else {
							target = (WTPartMaster) targetNode;
						}

						// Make sure link has roles set
						link.setRoleAObject(sourcePart);
						link.setRoleBObject(target);
						pairs.add(new Persistable[] {link, targetNode});
					}

				}
				// One Persistable[] per link, so a parent with three usage links gets three pairs
				// in its row.
				persistableArrays[i] = (Persistable[][]) pairs.toArray(new Persistable[0][0]);
			}
		}

		return persistableArrays;
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.configspec.ConfigSpec)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part, final ConfigSpec spec)
			throws WTException {
		final NavigationCriteria criteria = new NavigationCriteria();
		final List configSpecs = Arrays.asList(new ConfigSpec[] { spec });
		criteria.setConfigSpecs(configSpecs);
		return getUsesWTPartsWithOccurrences(part, criteria);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part,
			final NavigationCriteria navigationCriteria) throws WTException {
		// Unlike the ConfigSpec overload that delegates here, this one rejects a null part or
		// criteria up front.
		if (part == null || navigationCriteria == null) {
			throw new NullPointerException();
		}

		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final List pathOccurrences = new ArrayList(1);
		// A single null entry keeps pathOccurrences the same size as the one-element part list,
		// which the size check requires.
		pathOccurrences.add(null);
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, navigationCriteria);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		// Each element is a {usage link, child} pair, now with its path occurrences filled in.
		return new QueryResult(new ObjectVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.configspec.ConfigSpec, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part, final ConfigSpec spec,
			final PartPathOccurrence occurrence) throws WTException {
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		// One path occurrence per part; a null occurrence in the list is passed on as it is.
		final List pathOccurrences = Arrays.asList(new PartPathOccurrence[]{occurrence});
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, spec);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part,
			final NavigationCriteria navigationCriteria,
			final PartPathOccurrence occurrence) throws WTException {
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final List pathOccurrences = Arrays.asList(new PartPathOccurrence[]{occurrence});
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, navigationCriteria);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.configuration.WTProductConfiguration, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part,
			final WTProductConfiguration configuration,
			final PartPathOccurrence occurrence) throws WTException {
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final List pathOccurrences = Arrays.asList(new PartPathOccurrence[]{occurrence});
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, configuration);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.part.WTProductInstance2, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part,
			final WTProductInstance2 instance,
			final PartPathOccurrence occurrence) throws WTException {
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final List pathOccurrences = Arrays.asList(new PartPathOccurrence[]{occurrence});
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, instance);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.fc.WTList, java.util.List, wt.configspec.ConfigSpec)
	 */
	public Persistable[][][] getUsesWTPartsWithOccurrences(final WTList list, final List pathOccurrences,
			final ConfigSpec spec) throws WTException {
		final NavigationCriteria criteria = new NavigationCriteria();
		final List configSpecs = Arrays.asList(new ConfigSpec[] { spec });
		criteria.setConfigSpecs(configSpecs);
		return getUsesWTPartsWithOccurrences(list, pathOccurrences, criteria);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.fc.WTList, java.util.List, wt.filter.NavigationCriteria)
	 */
	public Persistable[][][] getUsesWTPartsWithOccurrences(final WTList list, final List pathOccurrences,
			final NavigationCriteria navigationCriteria) throws WTException {
		// pathOccurrences is paired with list by index, so both must have the same size, else
		// IndexOutOfBoundsException is thrown.
		if (list == null || pathOccurrences == null || navigationCriteria == null) {
			throw new NullPointerException();
		}
		if (list.size() != pathOccurrences.size()) {
			throw new IndexOutOfBoundsException();
		}

		// Get uses
		final Persistable[][][] persistableArrays =
			getUsesWTParts(list, navigationCriteria);

		// Populate usages with path occurrences
		OccurrenceHelper.service.getPathOccurrencePopulatedUsages(persistableArrays, pathOccurrences);
		
		return persistableArrays;
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#createUsesOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria)
	 */
	public CreateUsesOccurrencesResult createUsesOccurrences(final WTPart topLevelPart, final NavigationCriteria navigationCriteria) throws WTException {
		// A new creator is made for each call, so no creator state is shared between calls.
		final UsesOccurrencesCreator creator = new UsesOccurrencesCreator();
		return creator.createUsesOccurrences(topLevelPart, navigationCriteria);
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#createUsesOccurrences(wt.fc.collections.WTCollection)
	 */
	public CreateUsesOccurrencesResult createUsesOccurrences(final WTCollection usageOccurrenceParamsSet) throws WTException {
		final UsesOccurrencesCreator creator = new UsesOccurrencesCreator();
		return creator.createUsesOccurrences(usageOccurrenceParamsSet);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.fc.WTList, java.util.List, wt.configuration.WTProductConfiguration)
	 */
	public Persistable[][][] getUsesWTPartsWithOccurrences(
			final WTList list,
			final List pathOccurrences, final WTProductConfiguration configuration)
			throws WTException {
		try {
			// Navigation uses the configuration's own config spec, and the overrides stored in the
			// configuration are then filled into the pairs; a veto from building the spec is
			// rethrown wrapped.
			final NavigationCriteria criteria = new NavigationCriteria();
			final List configSpecs = Arrays.asList(
					new BaselineConfigurationConfigSpec[] { 
							ConfigurationHelper.getConfigSpecForConfiguration(configuration)});
			criteria.setConfigSpecs(configSpecs);

			final Persistable[][][] persistableArrays =
				getUsesWTPartsWithOccurrences(list, pathOccurrences, criteria);

			OccurrenceHelper.service.getPathOccurrenceDataPopulatedUsages(persistableArrays, configuration,
					BaselineConfigurationOverride.class);

			return persistableArrays;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.fc.WTList, java.util.List, wt.part.WTProductInstance2)
	 */
	public Persistable[][][] getUsesWTPartsWithOccurrences(
			final WTList list,
			final List pathOccurrences, final WTProductInstance2 instance)
			throws WTException {
		try {
			// The instance is filtered through its configuration's spec, then three passes fill in
			// the configuration's overrides, the instance's replacement records and its
			// serial-number mappings, in that order.
			final NavigationCriteria criteria = new NavigationCriteria();
			final List configSpecs = Arrays.asList(
					new BaselineConfigurationConfigSpec[] { 
							ConfigurationHelper.getConfigSpecForConfiguration(
									(WTProductConfiguration) instance.getConfiguration())
					});
			criteria.setConfigSpecs(configSpecs);
			
			final Persistable[][][] persistableArrays =
				getUsesWTPartsWithOccurrences(list, pathOccurrences, criteria);

			// Populate usages with overrides that were applied in configuration
			OccurrenceHelper.service.getPathOccurrenceDataPopulatedUsages(persistableArrays,
					(WTProductConfiguration) instance.getConfiguration(),
					BaselineConfigurationOverride.class);

			// Populate usages with data that was applied in product instance
			OccurrenceHelper.service.getPathOccurrenceDataPopulatedUsages(persistableArrays, instance,
					InstanceReplacementRecord.class);
			OccurrenceHelper.service.getPathOccurrenceDataPopulatedUsages(persistableArrays, instance,
					SerialNumberMapping.class);

			return persistableArrays;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.configspec.ConfigSpec)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final ConfigSpec spec) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, spec);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results,
				null /* no path occurrence */);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final NavigationCriteria navigationCriteria) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, navigationCriteria);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results,
				null /* no path occurrence */);
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.configspec.ConfigSpec, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final ConfigSpec spec, final PartPathOccurrence occurrence)
			throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, spec, occurrence);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results, occurrence);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final NavigationCriteria navigationCriteria,
			final PartPathOccurrence occurrence) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, navigationCriteria, occurrence);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results, occurrence);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.configuration.WTProductConfiguration, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final WTProductConfiguration configuration,
			final PartPathOccurrence occurrence) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, configuration, occurrence);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results, occurrence);
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.part.WTProductInstance2, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final WTProductInstance2 instance,
			final PartPathOccurrence occurrence) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, instance, occurrence);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results, occurrence);
	}

    public View getDefaultConfigSpecViewPref( WTContainerRef organizationRef )
        throws WTException
    {

        // Same as the no-argument overload, except the preference is looked up in the given
        // container for the current user.
        String viewName =
            (String) PreferenceHelper.service.getValue(
                organizationRef,
                DEFAULT_VIEW_PREF,
                "WINDCHILL",
                (WTUser)SessionHelper.getPrincipal());
        if (viewName != null && !viewName.equals("")){
            View view = null;
            try
            {
                view = ViewHelper.service.getView(viewName);
            }
            catch (ViewException vex)
            {
                return null;
            }
            return view;
        }
        else
        {
            return null;
        }
    }
    
	public QueryResult getUsesWTPartMasters(final WTPart part)
			throws WTException {
		// Callers treat the result as usage links: getUsesWTPartsFromLinks takes the used masters
		// from it.
		return StructHelper.service.navigateUses(part, WTPartUsageLink.class, false);
	}

	/**
	 * Filters the input Collection<WTPart>, returning those WTPart's which have children.
	 *
	 * @exception WTException
	 **/
	public WTSet filterPartsWithChildren( WTCollection wtparts ) throws WTException {

		try {
			// Returns the parts from the input that are role A of at least one usage link. Ids are
			// gathered and mapped back to the parts, and one query selects the ids of those parts
			// for which an EXISTS subquery finds a link; EXISTS gives one row per part however
			// many links it has.
			Map partsById = new HashMap();
			List ids = new ArrayList(wtparts.size());

			for( Iterator iter = wtparts.persistableIterator(); iter.hasNext(); ) {
				WTPart part = (WTPart)iter.next();
				Long lid = new Long(part.getPersistInfo().getObjectIdentifier().getId());
				ids.add(lid);
				partsById.put(lid, part);
			}

			// An empty input never reaches the database and gets the shared empty set.
			if( ids.size() == 0 )
				return CollectionsHelper.EMPTY_SET;

			Long[] lids = (Long[])ids.toArray(new Long[ids.size()]);

			// asssemble the part portion of the query
			QuerySpec qs = new QuerySpec();
			// The outer query's aliases start with A and the subquery's with B, so the correlated
			// condition can tell the two tables apart.
			qs.getFromClause().setAliasPrefix("A");
			qs.setAdvancedQueryEnabled(true);
			int partIdx = qs.appendClassList(WTPart.class, false);
			ClassAttribute cattPersId = new ClassAttribute(WTPart.class, "thePersistInfo.theObjectIdentifier.id");
			qs.appendSelect(cattPersId, new int[]{partIdx} , false);
			ArrayExpression selectedParts = new ArrayExpression(lids);
			SearchCondition sc = new SearchCondition(cattPersId, "IN", selectedParts);
			qs.appendWhere(sc);

			// assemble the wtpartusagelink the portion of the query
			QuerySpec link_spec = new QuerySpec();
			link_spec.setAdvancedQueryEnabled(true);
			link_spec.getFromClause().setAliasPrefix("B");
			int linkIdx = link_spec.appendClassList(WTPartUsageLink.class, false);

			link_spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",linkIdx,true);

			TableExpression[] te = new TableExpression[2];
			te[0] = qs.getFromClause().getTableExpressionAt(partIdx);
			te[1] = link_spec.getFromClause().getTableExpressionAt(linkIdx);
			String[] aliases = new String[2];
			aliases[0] = qs.getFromClause().getAliasAt(partIdx);
			aliases[1] = link_spec.getFromClause().getAliasAt(linkIdx);
			// This correlates the subquery with the outer query. A usage link counts when its role
			// A, the parent, is the outer part. That is why the table expressions and aliases of
			// both queries are passed below.
			SearchCondition join_sc =
			    new SearchCondition(WTPart.class, "thePersistInfo.theObjectIdentifier.id",WTPartUsageLink.class, "roleAObjectRef.key.id");

			link_spec.appendWhere(join_sc, te, aliases);

			qs.appendAnd();
			ExistsExpression ee = new ExistsExpression(link_spec);
	    	qs.appendWhere(ee);

	    	// Each row is an Object[] whose first column is the selected part id.
	    	QueryResult qr_out = PersistenceServerHelper.manager.query(qs);
			WTHashSet partsWithChildren = new WTHashSet(qr_out.size());
			while( qr_out.hasMoreElements() ) {
				Object[] row = (Object[])qr_out.nextElement();
				// The id column comes back as BigDecimal. It must be converted to Long because a
				// BigDecimal key would never equal the Long keys stored in the map.
				BigDecimal lid = (BigDecimal)row[0];
				partsWithChildren.add((WTPart)partsById.get(new Long(lid.longValue())));
			}
	    	return partsWithChildren;
		}
		catch( WTPropertyVetoException wtpve ) {
            throw new WTException(wtpve);
		}
	}

	/**
	 * Filters the input Collection<WTPart>, returning those WTPart's which have alternates.
	 *
	 * @exception WTException
	 **/
	public WTSet filterPartsWithAlternates( WTCollection wtparts ) throws WTException {
		if( wtparts == null )
			throw new NullPointerException();

		if( wtparts.size() == 0 )
			return CollectionsHelper.EMPTY_SET;

		long[] ids = new long[wtparts.size()];
		Map oidsById = new HashMap();
		int idx = 0;
		for( Iterator iter = wtparts.queryKeyIterator(); iter.hasNext(); ) {
			ObjectIdentifier oid = (ObjectIdentifier)iter.next();
			ids[idx] = oid.getId();
			// The long id is autoboxed to a Long key. The lookup must also box a long so
			// the keys match.
			oidsById.put(ids[idx], oid);
			++idx;
		}
		QuerySpec qs = new QuerySpec();
		// assemble the link portion of the query
		int wtlinkIdx = qs.appendClassList(WTPartAlternateLink.class, false);
		qs.appendSelect(new ClassAttribute(WTPartAlternateLink.class, "roleAObjectRef.key.id"), new int[]{wtlinkIdx}, false);
		qs.appendWhere( new SearchCondition(WTPartAlternateLink.class, "roleAObjectRef.key.id", ids), new int[] { wtlinkIdx});

		QueryResult qr_out = PersistenceHelper.manager.find(qs);
		WTSet partsWithAlternates = new WTHashSet(qr_out.size());
		while( qr_out.hasMoreElements() ) {
			Object[] row = (Object[])qr_out.nextElement();
			// The column is read through Number because its exact numeric class depends on the
			// result; longValue gives the same long that was put in the map.
			long lid = ((Number)row[0]).longValue();

			ObjectIdentifier oid = (ObjectIdentifier)oidsById.get(lid);
			// A part with several alternate links gives several rows, but its identifier goes into
			// the set once.
			if( !partsWithAlternates.contains(oid) )
				partsWithAlternates.add(oid);
		}
		return partsWithAlternates;
	}

  /* This service retrieves part substitutes in a particular part usage
  context. The component is the collection of WTPartUsageLinks which determines
  what part substitutes are to be filtered.  The result is the collection of
  WTPartSubstituteLinks which are linked to that component. */
  public WTSet filterPartUsageLinksWithSubstitutes(WTCollection collection) throws WTException {
    // Despite the comment above, the result holds the object identifiers of the input usage links
    // that are role A of at least one substitute link, found by one query over role A ids; null
    // input throws and empty input returns the shared empty set.
    if (collection == null) {
      throw new NullPointerException();
    }
    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_SET;
    }
    long ids[] = new long[collection.size()];
    Map map = new HashMap();
    int n = 0;
    Iterator iterator = collection.queryKeyIterator();
    while (iterator.hasNext()) {
      ObjectIdentifier objectIdentifier = (ObjectIdentifier)iterator.next();
      ids[n] = objectIdentifier.getId();
      map.put(Long.valueOf(ids[n]), objectIdentifier);
      ++n;
    }
    QuerySpec querySpec = new QuerySpec();
    int classPosition = querySpec.appendClassList(WTPartSubstituteLink.class, false);
    ClassAttribute classAttribute = new ClassAttribute(WTPartSubstituteLink.class, "roleAObjectRef.key.id");
    querySpec.appendSelect(classAttribute, new int[]{classPosition}, false);
    SearchCondition searchCondition = new SearchCondition(WTPartSubstituteLink.class, "roleAObjectRef.key.id", ids);
    querySpec.appendWhere(searchCondition, new int[]{classPosition});
    QueryResult queryResult = PersistenceHelper.manager.find(querySpec);
    WTSet returnedSet = new WTHashSet(queryResult.size());
    while (queryResult.hasMoreElements()) {
      Object result[] = (Object[])queryResult.nextElement();
      ObjectIdentifier object = (ObjectIdentifier)map.get(Long.valueOf(((Number)result[0]).longValue()));
      if (!returnedSet.contains(object)) {
        returnedSet.add(object);
      }
    }
    return returnedSet;
  }

  /* This method navigates through the usage structure to recreate
  the usage structure path. It is known at this point that the child
  of the uses occurrence has a substitute part and that this
  substitute part is indirectly specified by a configured effectivity
  */
  public PartUsesOccurrence getPartUsesOccurrence(
    PartPathOccurrence parentParentOccurrence,
    WTProductConfiguration wtProductConfig) throws WTException {
    // get the BOM of the specified parent occurrence
    QueryResult usesOccurrences =
      OccurrenceHelper.service.getUsesOccurrences(parentParentOccurrence);
    // Works from the uses occurrences under parentParentOccurrence and needs a context part. With
    // no sub path, the context is the configuration's version of the master it is for; otherwise a
    // single override for the sub path decides it, and failing that it is computed from the first
    // occurrence's parent master. The first occurrence whose context matches is returned with its
    // path occurrence and link set; null when none matches.
    if (usesOccurrences == null) throw new WTException("getPartUsesOccurrence has no result");
    PartPathOccurrence parentOccurrence =
      (PartPathOccurrence) parentParentOccurrence.getSubPath();
    WTPart context = null;
    if (parentOccurrence == null) {
      // we need to get the context from the configuration
      // since we do not have any part path occurrences specifying it
      WTPartMaster parentMaster = (WTPartMaster) (
                                    (WTProductConfigurationMaster)
                                    wtProductConfig.getMaster()).getConfigurationFor();
      // Cast chain: the configuration's master is a WTProductConfigurationMaster whose
      // getConfigurationFor is the top part master.
      context = (WTPart)ConfigurationHelper.service.
                  getNormalVersion(wtProductConfig, parentMaster);
    } else { // parentOccurrence != null
      // now that we know parentOccurrence.context
      // for every parent in the BOM path of the uses occurrence
      // check overrides
      ObjectVectorIfc objVect = new ObjectVector();
      objVect.addElement(parentOccurrence);
      QueryResult overrides =
        ConfigurationHelper.service.getOverrides(wtProductConfig, new QueryResult(objVect), true);
      // Only a result of exactly one override counts; zero or several leave the context
      // unresolved.
      if (overrides != null && overrides.size() == 1) {
        context = (WTPart)overrides.nextElement();
      }
      if (context == null) {
        // get one transient path occurrence to compute the context off
        PartUsesOccurrence tempUsesOcc = null;
        while (usesOccurrences.hasMoreElements()) {
          tempUsesOcc = (PartUsesOccurrence)usesOccurrences.nextElement();
          WTPartUsageLink tempPartUsageLink = (WTPartUsageLink)tempUsesOcc.getLink();
          WTPartMaster parentMaster = tempPartUsageLink.getUsedBy().getMaster();
          // The context is computed once, from the parent master of the first occurrence read, and
          // then reused for the rest of the loop.
          if (context == null) {
            context =
              (WTPart)ConfigurationHelper.service.getNormalVersion(wtProductConfig, parentMaster);
          }
          // if we found one, all the occurrences found right now will have the SAME context
          if (PersistenceHelper.isEquivalent(context, tempUsesOcc.getContext())) {
            Vector usesOccurrenceVector = new Vector();
            usesOccurrenceVector.add(tempUsesOcc);
            // Occurrences returned from this branch get the sub path as their path occurrence;
            // those from the loop below get parentParentOccurrence.
            tempUsesOcc.setPathOccurrence(parentOccurrence);
            tempPartUsageLink.setUsesOccurrenceVector(usesOccurrenceVector);
            return tempUsesOcc;
          }
        }
      }
    }
    // we found a context
    // now we need to loop through the rest of the structured enumeration
    // and return a path occurrence with the same context
    PartUsesOccurrence usesOccurrence = null;
    // Reads from the same QueryResult cursor as the loop above, so occurrences already consumed
    // there are not seen again.
    while (usesOccurrences.hasMoreElements()) {
      usesOccurrence = (PartUsesOccurrence)usesOccurrences.nextElement();
      if (PersistenceHelper.isEquivalent(context, usesOccurrence.getContext())) {
        WTPartUsageLink usageLink = (WTPartUsageLink)usesOccurrence.getLink();
        Vector usesOccurrenceVector = new Vector();
        usesOccurrenceVector.add(usesOccurrence);
        usesOccurrence.setPathOccurrence(parentParentOccurrence);
        usageLink.setUsesOccurrenceVector(usesOccurrenceVector);
        return usesOccurrence;
      }
    }
    return null;
  }

  public QueryResult getUsedByWTParts(WTPartMaster partMaster) throws WTException {
    // Defaults to a single level of where-used.
    return getUsedByWTParts(partMaster, false);
  }

  public QueryResult getUsedByWTParts(WTPartMaster partMaster, boolean recursive) throws WTException {
    return StructHelper.service.navigateUsedBy(partMaster, WTPartUsageLink.class, true, recursive);
  }

  public QueryResult getReferencesWTDocumentMasters(WTPart part) throws WTException {
    // Navigates to the referenced documents, keeps only the latest iteration of each and returns
    // their masters.
    QueryResult qr = StructHelper.service.navigateReferences(part, WTPartReferenceLink.class, true);
    QueryResult documents;
    WTPrincipal principal = SessionHelper.manager.getPrincipal();
    WTContainer container = WTContainerHelper.getContainer(part);
    WTGroup administrators = null;
    if (container != null) {
      administrators = container.getAdministrators();
    }
    // Members of the container's administrators group get the ownership-independent latest
    // iteration, others the plain latest; a part with no container, or a container with no
    // administrators group, always takes the plain spec.
    if (administrators != null && OrganizationServicesHelper.manager.isMember(administrators, principal)) {
      documents = ConfigHelper.service.filteredIterationsOf(qr, new OwnershipIndependentLatestConfigSpec());
    } else {
      documents = ConfigHelper.service.filteredIterationsOf(qr, new LatestConfigSpec());
    }
    ObjectVectorIfc masters = new ObjectVector();
    while (documents.hasMoreElements()) {
      masters.addElement(((WTDocument)documents.nextElement()).getMaster());
    }
    return new QueryResult(masters);
  }

  public QueryResult getDescribedByDocuments(WTPart part) throws WTException {
    // Defaults recursive to true.
    return getDescribedByDocuments(part, true);
  }

  public QueryResult getDescribedByDocuments(WTPart part, boolean recursive) throws WTException {
    QueryResult qr;
    // The latest iteration is described through its build rules, an older one through its build
    // history; the describe-link results are appended after either, so the result mixes object
    // kinds.
    if (VersionControlHelper.isLatestIteration(part)) {
      qr = PersistenceHelper.manager.navigate(part, "buildSource", EPMBuildRule.class, recursive);
      // Where a build rule leads to a working copy and another leads to its original, only the
      // working copy's rule is kept.
      qr = filterOriginalCopiesInBuildRules(part, qr);
    } else {
      qr = PersistenceHelper.manager.navigate(part, "builtBy", BuildHistory.class, recursive);
    }
    QueryResult qrEPM = StructHelper.service.navigateDescribedBy(part, recursive);
    ObjectVectorIfc describedBy = qrEPM.getObjectVectorIfc();
    qr.append(describedBy);
    return qr;
  }

  public QueryResult getDescribedByWTDocuments(WTPart part) throws WTException {
    return StructHelper.service.navigateDescribedBy(part, WTPartDescribeLink.class, true);
  }

  public QueryResult getDescribedByWTDocuments(WTPart part, boolean flag) throws WTException {
    return StructHelper.service.navigateDescribedBy(part, WTPartDescribeLink.class, flag);
  }

  public QueryResult getDescribesWTParts(WTDocument document) throws WTException {
    return StructHelper.service.navigateDescribes(document, WTPartDescribeLink.class, true);
  }

  public QueryResult getDescribesWTParts(WTDocument document, boolean flag) throws WTException {
    return StructHelper.service.navigateDescribes(document, WTPartDescribeLink.class, flag);
  }

  /* alternates */
  public QueryResult getAlternatesWTPartMasters(WTPartMaster partMaster) throws WTException {
    // A null master raises message "32" with the method and parameter names as its parameters; the
    // other single-object navigators below do the same.
    if (partMaster == null) {
      Object args[] = {"StandardWTPartService.getAlternatesWTPartMasters", "partMaster"};
      throw new WTException(RESOURCE, "32", args);
    }
    return PersistenceHelper.manager.navigate(partMaster, "alternates", WTPartAlternateLink.class);
  }

  public QueryResult getAlternateForWTPartMasters(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      Object args[] = {"StandardWTPartService.getAlternateForWTPartMasters", "partMaster"};
      throw new WTException(RESOURCE, "32", args);
    }
    return PersistenceHelper.manager.navigate(partMaster, "alternateFor", WTPartAlternateLink.class);
  }

  /**
   * The result maps each master to the collection of its alternate links. Only the first element
   * is tested: when it is a WTPart every element is replaced by its master, so the input must hold
   * only parts or only masters.
   */
  public WTKeyedMap getAlternateLinks(WTCollection partMasters) throws WTException {
    if (partMasters == null) {
      throw new NullPointerException();
    }
    if (partMasters.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }
    if (partMasters.persistableIterator().next() instanceof WTPart) {
      partMasters = transferPartListToPartMasterList(partMasters);
    }
    return navigateLinks(partMasters, "alternates", WTPartAlternateLink.class);
  }

  public WTCollection getAlternateLinks(WTPartMaster partMaster) throws WTException {
    // A master with no alternate links has no entry in the map, so the empty list is returned in
    // place of null.
    WTCollection itemList = (WTCollection)getAlternateLinks(CollectionsHelper.singletonWTList(partMaster)).get(partMaster);
    if (itemList == null) {
      itemList = CollectionsHelper.EMPTY_LIST;
    }
    return itemList;
  }

  public WTKeyedMap getAlternateForLinks(WTCollection collection) throws WTException {
    if (collection == null) {
      throw new NullPointerException();
    }
    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }
    if (collection.persistableIterator().next() instanceof WTPart) {
      collection = transferPartListToPartMasterList(collection);
    }
    return navigateLinks(collection, "alternateFor", WTPartAlternateLink.class);
  }

  public WTCollection getAlternateForLinks(WTPartMaster partMaster) throws WTException {
    // No fallback here: a master with no alternate-for links gives null.
    return (WTCollection)getAlternateForLinks(CollectionsHelper.singletonWTList(partMaster)).get(partMaster);
  }

  /**
   * method isAnAlternateOf checks whether the given config items are
   * alternates of each other
   */
  public boolean isAnAlternateOf(WTPartMaster partMaster1, WTPartMaster partMaster2) throws WTException {
    if (partMaster1 == null || partMaster2 == null) {
      Object args[] = {"wt.part.StandardPartService.isAnAlternateOf", "partMaster"};
      throw new WTException(RESOURCE, "32", args);
    }
    // Finds links with partMaster1 on one role and partMaster2 in the alternates role; the pair in
    // the opposite direction is not queried.
    QueryResult qr = PersistenceHelper.manager.find(WTPartAlternateLink.class, partMaster1, "alternates", partMaster2);
    if (qr.size() > 0) {
      return true;
    }
    return false;
  }

  /* substitutes/substituteFor */
  public QueryResult getSubstitutesWTPartMasters(WTPartUsageLink usageLink) throws WTException {
    if (usageLink == null) {
      Object args[] = {"StandardWTPartService.getSubstitutesWTPartMasters", "usageLink"};
      throw new WTException(RESOURCE, "32", args);
    }
    return PersistenceHelper.manager.navigate(usageLink, "substitutes", WTPartSubstituteLink.class);
  }

  public QueryResult getSubstituteForWTPartUsageLinks(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      Object args[] = {"StandardWTPartService.getSubstituteForWTPartMasters", "partMaster"};
      throw new WTException(RESOURCE, "32", args);
    }
    // Each substitute link found for the master is replaced by the usage link it is a substitute
    // for.
    WTCollection substituteLinks = getSubstituteForLinks(partMaster);
    ObjectVector substitutedForLinks = new ObjectVector();
    Iterator iterator = substituteLinks.persistableIterator();
    while (iterator.hasNext()) {
      substitutedForLinks.addElement(((WTPartSubstituteLink)iterator.next()).getSubstituteFor());
    }
    return new QueryResult(substitutedForLinks);
  }

  public WTCollection getSubstituteLinks(WTPartUsageLink link) throws WTException {
    if (link == null) {
      throw new NullPointerException();
    }
    // A link without substitutes gives the empty list rather than null.
    WTCollection itemList = (WTCollection)getSubstituteLinks(CollectionsHelper.singletonWTList(link)).get(link);
    if (itemList == null) {
      itemList = CollectionsHelper.EMPTY_LIST;
    }
    return itemList;
  }

  public WTKeyedMap getSubstituteLinks(WTCollection collection) throws WTException {
    if (collection == null) {
      throw new NullPointerException();
    }
    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }
    return navigateLinks(collection, "substitutes", WTPartSubstituteLink.class);
  }

  public WTCollection getSubstituteForLinks(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      throw new NullPointerException();
    }
    // Joins four tables, addressed by their position in the class list: 0 the parent WTPart, 1 the
    // used WTPartMaster, 2 the usage link and 3 the substitute link. The substitute must name this
    // master, belong to the usage link, and the usage link must join the parent part and the used
    // master.
    long theMasterId = PersistenceHelper.getObjectIdentifier(partMaster).getId();
    QuerySpec querySpec = new QuerySpec();
    querySpec.addClassList(WTPart.class,true);
    querySpec.appendClassList(WTPartMaster.class,true);
    querySpec.appendClassList(WTPartUsageLink.class,true);
    querySpec.appendClassList(WTPartSubstituteLink.class,true);

    querySpec.appendWhere(new SearchCondition(
                            WTPartSubstituteLink.class, "roleBObjectRef.key.id",
                            "=",
                            theMasterId),
                          new int [] {3});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPartSubstituteLink.class, "roleAObjectRef.key.id",
                            WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id"),
                          new int [] {3,2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPart.class, "thePersistInfo.theObjectIdentifier.id",
                            WTPartUsageLink.class, "roleAObjectRef.key.id"),
                          new int [] {0,2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id",
                            WTPartUsageLink.class, "roleBObjectRef.key.id"),
                          new int [] {1,2});

    querySpec.appendAnd();
    // Limits the parent WTPart rows with VersionControlHelper's latest-iteration condition, so
    // each usage is reported for the current parent only.
    querySpec.appendWhere(VersionControlHelper.getSearchCondition(querySpec.getClassAt(0),true));

    QueryResult qr = PersistenceHelper.manager.find(querySpec);
    WTCollection returnSet = new WTArrayList(qr.size());
    while (qr.hasMoreElements()) {
      Object result[] = (Object[]) qr.nextElement();
      WTPart part = (WTPart) result[0];
      WTPartMaster master = (WTPartMaster) result[1];
      WTPartUsageLink usageLink = (WTPartUsageLink) result[2];
      WTPartSubstituteLink subLink = (WTPartSubstituteLink) result[3];

      try {
        // Roles are filled from the row's objects, so callers can read the substitute, the usage
        // link, its parent and its used master without more queries.
        subLink.setSubstitutes(partMaster);
        subLink.setSubstituteFor(usageLink);
        usageLink.setUsedBy(part);
        usageLink.setUses(master);
      } catch (WTPropertyVetoException vetoException) {
        throw new WTException(vetoException);
      }

      returnSet.add(subLink);
    }
    return returnSet;
  }

  public WTKeyedMap getSubstituteForLinks(WTCollection collection) throws WTException {
    if (collection == null) {
      throw new NullPointerException();
    }
    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }
    return navigateLinks(collection, "substituteFor", WTPartSubstituteLink.class);
  }

  public WTCollection getSubstituteLinksAnyAssembly(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      throw new NullPointerException();
    }

    // Same four-table join as getSubstituteForLinks, but here the usage link must use this master
    // and the substitute's role B joins the WTPartMaster at position 1, so each row gives a
    // substitute offered wherever this master is used.
    long theMasterId = PersistenceHelper.getObjectIdentifier(partMaster).getId();
    QuerySpec querySpec = new QuerySpec();
    querySpec.addClassList(WTPart.class,true);
    querySpec.appendClassList(WTPartMaster.class,true);
    querySpec.appendClassList(WTPartUsageLink.class,true);
    querySpec.appendClassList(WTPartSubstituteLink.class,true);

    querySpec.appendWhere(new SearchCondition(
                            WTPartUsageLink.class, "roleBObjectRef.key.id",
                            "=", theMasterId),
                          new int [] {2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPart.class, "thePersistInfo.theObjectIdentifier.id",
                            WTPartUsageLink.class, "roleAObjectRef.key.id"),
                          new int [] {0,2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPartSubstituteLink.class, "roleAObjectRef.key.id",
                            WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id"),
                          new int [] {3,2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id",
                            WTPartSubstituteLink.class, "roleBObjectRef.key.id"),
                          new int [] {1,3});

    querySpec.appendAnd();
    querySpec.appendWhere(VersionControlHelper.getSearchCondition(querySpec.getClassAt(0),true));

    // ordered by creation time of the substitute link
    querySpec.appendOrderBy(new OrderBy(new ClassAttribute(WTPartSubstituteLink.class, "thePersistInfo.createStamp"),true),
                            new int [] {3});

    QueryResult qr = PersistenceHelper.manager.find(querySpec);
    WTCollection returnSet = new WTArrayList(qr.size());
    while (qr.hasMoreElements()) {
      Object result[] = (Object[]) qr.nextElement();
      WTPart part = (WTPart) result[0];
      WTPartMaster master = (WTPartMaster) result[1];
      WTPartUsageLink usageLink = (WTPartUsageLink) result[2];
      WTPartSubstituteLink subLink = (WTPartSubstituteLink) result[3];

      try {
        // The substitute is the joined master and the used master is the one passed in, the
        // reverse of getSubstituteForLinks.
        subLink.setSubstitutes(master);
        subLink.setSubstituteFor(usageLink);
        usageLink.setUsedBy(part);
        usageLink.setUses(partMaster);
      } catch (WTPropertyVetoException vetoException) {
        throw new WTException(vetoException);
      }

      returnSet.add(subLink);
    }
    return returnSet;
  }

  /* if the part config spec is already in the database return that, otherwise save and return the default part config spec
	 */
  public WTPartConfigSpec findWTPartConfigSpec() throws WTException {
    // Returns the spec saved for the current principal, or saves and returns a default. When the
    // default for WTPart is not a WTPartConfigSpec, the cast fails and a standard spec is built
    // from the user's default view preference with no state.
    WTPartConfigSpec ps = intFindWTPartConfigSpec();
    if (ps != null) {
      return ps;
    } else {
      try {
        return saveWTPartConfigSpec((WTPartConfigSpec)ConfigHelper.service.getDefaultConfigSpecFor(WTPart.class));
      } catch (ClassCastException cce) {
        return saveWTPartConfigSpec(WTPartConfigSpec.newWTPartConfigSpec(WTPartStandardConfigSpec.newWTPartStandardConfigSpec(
                                      WTPartHelper.service.getDefaultConfigSpecViewPref(),
                                      (State)null)));
      }
    }
  }

  /**
   *	Store the saved part effectivity configspec in persistent store
   **/
  public WTPartConfigSpec saveWTPartConfigSpec(WTPartConfigSpec ps) throws WTException {
    WTPartConfigSpec result = null;
    // Saves, updates or deletes the current principal's part config spec in one transaction. A new
    // spec gets the principal as owner and, when its effectivity names a configuration item and
    // unit, the matching product instance. Then an existing stored spec either takes the new one's
    // six fields or, when null is passed, is deleted; with no stored spec a non-null one is
    // stored. Null is returned after a delete or when nothing is stored.
    Transaction trx = new Transaction();
    try {
      trx.start();
      WTPrincipal admin = SessionHelper.manager.getPrincipal();
      // Locking the principal serializes concurrent saves of the same user's spec within this
      // transaction.
      PersistenceServerHelper.manager.lock(admin, true);
      if (ps != null && !PersistenceHelper.isPersistent(ps)) {
        OwnershipHelper.setOwner(ps, admin);
        if (ps.getEffectivity() != null && ps.getEffectivity().getEffectiveUnit() != null && ps.getEffectivity().getEffectiveConfigItem() != null) {
          WTProductInstance pi = EffectivityHelper.service.getWTProductInstance(
                                   ps.getEffectivity().getEffectiveConfigItem().getName(),
                                   ps.getEffectivity().getEffectiveUnit());
          if (pi != null) {
            try {
              ps.getEffectivity().setEffectiveProductInstance(pi);
            } catch (WTPropertyVetoException wtpve) {
              throw new WTException(wtpve);
            }
          }
        }
      }

      WTPartConfigSpec storedSpec = intFindWTPartConfigSpec();
      if (storedSpec != null) {
        if (ps == null) { //delete it
          PersistenceHelper.manager.delete(storedSpec);
        } else {
          storedSpec.setStandard(ps.getStandard());
          storedSpec.setBaseline(ps.getBaseline());
          storedSpec.setEffectivity(ps.getEffectivity());
          storedSpec.setBaselineActive(ps.isBaselineActive());
          storedSpec.setStandardActive(ps.isStandardActive());
          storedSpec.setEffectivityActive(ps.isEffectivityActive());
          result = (WTPartConfigSpec)PersistenceHelper.manager.modify(storedSpec);
        }
      } else if (ps != null) { //store it
        result = (WTPartConfigSpec)PersistenceHelper.manager.store(ps);
      }
      trx.commit();
      // Clearing the reference marks success, so the finally block only rolls back after a
      // failure; the other transactional methods here use the same device or a localTransaction
      // flag.
      trx = null;
    } finally {
      if (trx != null) {
        trx.rollback();
      }
    }
    return result;
  }

  /**
   *	Get the consolidated BOM of a part
   **/
  public QueryResult getConsolidatedBOM(WTPart part) throws WTException {
    // A null part raises message "0" naming the parameter.
    if (part == null) {
      Object args[] = {"part"};
      throw new WTException(RESOURCE, "0", args);
    }
    // The expanded links are merged by used master, with quantities added; for example links of 2
    // and 3 to the same master give one link of 5, written into the first link's Quantity object
    // in memory.
    QueryResult returnQResult = PersistenceServerHelper.manager.expand(part, "uses",
                                                                       WTPartUsageLink.class,
                                                                       false);
    Hashtable consolidated = consolidateUsageLinks(returnQResult);
    Enumeration enumer = consolidated.elements();
    ObjectVectorIfc destinationvector = new ObjectVector();
    while (enumer.hasMoreElements()) {
      destinationvector.addElement(enumer.nextElement());
    }
    return new QueryResult(destinationvector);
  }
    /**
     * Compares two Bill Of Materials objects.
     *
     * @param  currentPart - The newest (or current) WTPart definining the BOM.
     * @param  previousPart - The older (or previous) WTPart definining the BOM.
     * @return A QueryResult array of type WTPartUsageLink where the array entries are defined as:
     *         <ul>
     *           <li> qrResult[0] - A QueryResult containing all WTPartUsageLink added to the newer BOM.
     *           <li> qrResult[1] - A QueryResult containing all WTPartUsageLink removed from the older BOM.
     *           <li> qrResult[2] - A QueryResult containing all WTPartUsageLink from the newer BOM whose 
     *                    quantities are different from the older BOM.
     *         </ul>
     */
    @Override
    public QueryResult[] getBomDifferences( WTPart currentPart, WTPart previousPart )
        throws WTException
    {
        // Both parts' BOMs are expanded and merged by used master before comparing. A master only
        // in the current BOM is added; one in both with a different amount is changed and leaves
        // the previous table; an equal one just leaves it; whatever stays in the previous table
        // was removed. With current {X:2, Y:1} and previous {X:3, Z:1}: added Y, changed X,
        // removed Z.
        if ( currentPart == null )
        {
            throw new WTException(RESOURCE,"0", new Object[] { "currentPart" });
        }

        if ( previousPart == null )
        {
            throw new WTException(RESOURCE,"0", new Object[] { "previousPart" });
        }

        final Hashtable curHash = consolidateUsageLinks(PersistenceServerHelper.manager.expand(currentPart,"uses",WTPartUsageLink.class, false));
        final Hashtable prevHash = consolidateUsageLinks(PersistenceServerHelper.manager.expand(previousPart,"uses",WTPartUsageLink.class, false));

        final ObjectVectorIfc added = new ObjectVector();
        final ObjectVectorIfc changed = new ObjectVector();
        final Enumeration curIter = curHash.elements();
        while ( curIter.hasMoreElements() )
        {      
            WTPartUsageLink cur = (WTPartUsageLink)curIter.nextElement();
            ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(cur.getUses());
            WTPartUsageLink prev = (WTPartUsageLink)prevHash.get(key);      
            if ( prev == null )
            {
                added.addElement(cur);
            }
            else if ( cur.getQuantity().getAmount() != prev.getQuantity().getAmount() )
            {
                changed.addElement(cur);
                prevHash.remove(key);
            }
            else
            {
                prevHash.remove(key);
            }
        }

        final ObjectVectorIfc removed = new ObjectVector();
        final Enumeration prevIter = prevHash.elements();
        while ( prevIter.hasMoreElements() )
        {      
             removed.addElement(prevIter.nextElement());
        }

        final QueryResult[] returnValue = new QueryResult[3];
        returnValue[0] = new QueryResult(added);
        returnValue[1] = new QueryResult(removed);
        returnValue[2] = new QueryResult(changed);
        return returnValue;
    }
    
    /**
     * Sets the Export Date for a part, PartExportTarget and Date.
     * If you give null as the date, you will set the date to right now.
     * The date you set the Export Date to is the return value.
     * You can re-retrieve it yourself if you want.
     * @param part The part whose export date you are setting
     * @param target The target that was exported to
     * @param exportdate The date the export started
     * @return The date the export date was set to
     * @exception WTException Throws a WTException if the database fails
     */
    @Override
    public Timestamp setExportDate(final WTPart part, final PartExportTarget target, final Timestamp exportdate)
        throws WTException
    {
        // Creates or updates the PartExportInfo for the part and target; a null date becomes the
        // current time. The date actually written is returned.
        if (part == null)
        {
            throw new WTException(RESOURCE,"0", new Object[] { "part" });
        }
        if (target == null)
        {
            throw new WTException(RESOURCE,"0", new Object[] { "target" });
        }

        QueryResult result = PersistenceHelper.manager.find(PartExportInfo.class, part, "theWTPart", target);
        PartExportInfo partExportInfo = null; // exportinfo to change
        Timestamp theExportDate; // really the export date to set
        if (exportdate == null)
        {
            theExportDate = new Timestamp(System.currentTimeMillis());
        }
        else
        {
            theExportDate = exportdate;
        }

        Transaction trx = new Transaction();
        try
        {
            trx.start();
            if (result.size() == 0)
            {
                partExportInfo = PartExportInfo.newPartExportInfo(part, target);
            }
            else
            {
                // With more than one record for the pair, only the first one returned is updated.
                partExportInfo = (PartExportInfo)result.nextElement();
            }
            partExportInfo.setExportDate(theExportDate);
            partExportInfo = (PartExportInfo)PersistenceHelper.manager.save(partExportInfo);
            trx.commit();
            trx = null;
        }
        finally
        {
            if (trx != null)
            {
                trx.rollback();
            }
        }
        return theExportDate;
    }
    
    /**
     * Retrieves the Export Date for a part and target combination.
     * This will return null if it has not been set (and will return null if it was set to null).
     * @param part The part whose Export info you want
     * @param target The PartExportTarget whose Export info you want
     * @return  The Export Date for the part and target combination
     * @exception WTException Throws a WTException if the database lookup fails
     */
    @Override
    public Timestamp getExportDate(final WTPart part, final PartExportTarget target)
        throws WTException
    {
        if (part == null)
        {
            throw new WTException(RESOURCE,"0", new Object[] { "part" });
        }
        if (target == null)
        {
            throw new WTException(RESOURCE,"0", new Object[] { "target" });
        }
        
        // Null when no record exists; a record whose date was set to null also gives null.
        final QueryResult result = PersistenceHelper.manager.find(PartExportInfo.class, part, "theWTPart", target);
        if (result.size() == 0)
        {
            return null;
        }
        else
        {
            PartExportInfo partExportInfo = (PartExportInfo)result.nextElement();
            return partExportInfo.getExportDate();
        }
    }
    
    /**
     * The latest version of a WTPartMaster that was exported to the given target.
     * @param master The WTPartMaster whose latest export to <code>target</code> is to be 
     *               determined
     * @param target The PartExportTarget that is to be used in determining the latest export of 
     *               <code>master</code>
     * @return null if there is no latest version to return.
     * @exception WTException Throws this if <code>master</code> or <code>target</code> are null, or 
     *               if generic exception occured while attempting to determine the latest export
     */
    @Override
    public WTPart latestExport(final WTPartMaster master, final PartExportTarget target)
        throws WTException
    {
        if (master == null)
        {
            throw new WTException(RESOURCE,"0", new Object[] { "master" });
        }
        if (target == null)
        {
            throw new WTException(RESOURCE,"0", new Object[] { "target" });
        }
        // PartExportInfo sits at position 0 and is the only selected class; WTPart is joined at
        // partIndex to limit records to iterations of this master, and the target is matched on
        // role B.
        final QuerySpec querySpec = new QuerySpec(PartExportInfo.class);
        final int partIndex = querySpec.addClassList (WTPart.class, false);
        final SearchCondition searchCondition1 = new SearchCondition (
            WTPart.class, ITERATION_MASTER_OID, "=", master.getPersistInfo().getObjectIdentifier ());
        querySpec.appendWhere (searchCondition1, new int[] {partIndex, partIndex});
        querySpec.appendAnd ();
        final SearchCondition searchCondition2 = new SearchCondition (
            PartExportInfo.class, "roleAObjectRef.key.id",
            WTPart.class, "thePersistInfo.theObjectIdentifier.id");
        querySpec.appendWhere (searchCondition2, new int[] {0, partIndex});
        querySpec.appendAnd ();
        final SearchCondition searchCondition3 = new SearchCondition (
            PartExportInfo.class, PART_EXPORT_TARGET_ROLE_OID, "=", target.getPersistInfo().getObjectIdentifier());
        querySpec.appendWhere (searchCondition3, new int[] {0, 0});
        final QueryResult queryResult = PersistenceServerHelper.manager.query (querySpec);
        WTReference partReference = null;
        Timestamp latestTimestamp = null;
        while (queryResult.hasMoreElements()) 
        {
            // Rows are arrays with the export info at index 0; a strictly later date replaces the
            // current best, so of two equal dates the first read wins.
            PartExportInfo info = (PartExportInfo)((Persistable [])queryResult.nextElement()) [0];
            if (latestTimestamp == null || info.getExportDate().after(latestTimestamp))
            {
                latestTimestamp = info.getExportDate();
                partReference = info.getRoleAObjectRef();
            }
        }
        if (partReference == null)
        {
            return null;
        }
        // The winner's role A reference is resolved to return the part iteration that was
        // exported.
        return (WTPart)partReference.getObject();
    }
    
    /**
     * Generate a Multilevel BOM Comparison given two filtered WTParts as of between two different times (CM based).
     * @param part1  The master of the first WTPart to use in the comparison.
     * @param spec1  The WTPartConfigSpec to use to determine the top level of part1.
     * @param part2  The master of the second WTPart to use in the comparison.
     * @param spec2  The WTPartConfigSpec to use to determine the top level of part2.
     * @param level  The depth of the tree to traverse. (0 just the top level, infinity to go until the leaves are reached).
     * @param aVisitor  The visitor to use when comparing these BOMs.
     * @deprecated
     */
    @Override
    @Deprecated
    public void getMultilevelBomCompare(
        final WTPartMaster part1, final WTPartConfigSpec spec1,
        final WTPartMaster part2, final WTPartConfigSpec spec2,
        final int level, final MultilevelBomCompareVisitor aVisitor)
        throws WTException, SAXException
    {
       // Each missing argument raises message "0" with the parameter name. Both masters are
       // filtered by their specs and the first iteration found stands for each side; the visitor
       // gets a part element, or a master element when nothing was found, and a spec element for
       // each side, and the levels are compared only when both sides resolved to parts.
       if ( part1 == null )
       {
           throw new WTException(RESOURCE,"0", new Object[] { "part1"});
       }

       if ( spec1 == null )
       {
           throw new WTException(RESOURCE,"0", new Object[] { "spec1"});
       }

       if ( part2 == null )
       {
           throw new WTException(RESOURCE,"0", new Object[] { "part2"});
       }

       if ( spec2 == null )
       {
           throw new WTException(RESOURCE,"0", new Object[] { "spec2"});
       }

       if ( aVisitor == null )
       {
           throw new WTException(RESOURCE,"0", new Object[] { "aVisitor"});
       }

        WTPart filteredPart1 = null;
        WTPart filteredPart2 = null;
        QueryResult qr = ConfigHelper.service.filteredIterationsOf(part1, spec1);
        if (qr.hasMoreElements()) 
        {
            filteredPart1 = (WTPart)qr.nextElement();
        }
        qr = ConfigHelper.service.filteredIterationsOf(part2, spec2);
        if (qr.hasMoreElements()) 
        {
            filteredPart2 = (WTPart)qr.nextElement();
        }
        if (filteredPart1 != null)
        {
            aVisitor.startPartElement(filteredPart1, 1);
            aVisitor.endPartElement(filteredPart1, 1);
        }
        else
        {
            aVisitor.startPartMasterElement(part1, 1);
            aVisitor.endPartMasterElement(part1, 1);
        }
        aVisitor.startSpecElement(spec1,1,true);
        aVisitor.endSpecElement(spec1,1);
        if (filteredPart2 != null)
        {
            aVisitor.startPartElement(filteredPart2, 2);
            aVisitor.endPartElement(filteredPart2, 2);
        }
        else
        {
            aVisitor.startPartMasterElement(part2, 2);
            aVisitor.endPartMasterElement(part2, 2);
        }
        aVisitor.startSpecElement(spec2,2,true);
        aVisitor.endSpecElement(spec2,2);

        if ( filteredPart1 != null & filteredPart2 != null)
        {
            // Starts at depth 0, so level 0 compares only the direct children.
            getMultilevelBomDifferences( filteredPart1, spec1, filteredPart2, spec2, level, 0, aVisitor);
        }
    }
    
    /**
     * Generate a Multilevel BOM Comparison given two product related to part (EV or SN based).
     * @param partMaster1  The master of the first part to compare.
     * @param cs1  The {@link BaselineConfigurationConfigSpec}, {@link SerialNumberedConfiguredInstanceConfigSpec}
     *               or other config spec used to filter the first part.
     * @param partMaster2  The master of the second part to compare.
     * @param cs2  The {@link BaselineConfigurationConfigSpec}, {@link SerialNumberedConfiguredInstanceConfigSpec}
     *               or other config spec used to filter the second part.
     * @param level  The depth of the tree to traverse. (0 just the top level, infinity to go until the leaves are reached).
     * @param aMultiLevelBomCompareVisitor  The visitor to use when comparing these BOMs.
     * @deprecated
     */
    @Override
    @Deprecated
    public void getMultilevelBomCompare(
        final WTPartMaster partMaster1, final ConfigSpec cs1,
        final WTPartMaster partMaster2, final ConfigSpec cs2,
        final int level, final MultilevelBomCompareVisitor aMultiLevelBomCompareVisitor)
        throws WTException, SAXException
    {
        if ( partMaster1 == null )
        {
            throw new WTException(RESOURCE,"0", new Object[] { "part1"});
        }

        if ( cs1 == null )
        {
            throw new WTException(RESOURCE,"0", new Object[] { "spec1"});
        }

        if ( partMaster2 == null )
        {
            throw new WTException(RESOURCE,"0", new Object[] { "part2"});
        }

        if ( cs2 == null )
        {
            throw new WTException(RESOURCE,"0", new Object[] { "spec2"});
        }

        if ( aMultiLevelBomCompareVisitor == null )
        {
            throw new WTException(RESOURCE,"0", new Object[] { "aVisitor"});
        }

        ConfigSpec configSpec1 = cs1;
        ConfigSpec configSpec2 = cs2;
        WTPart filteredPart1 = null;
        WTPart filteredPart2 = null;
        QueryResult qr = null;
        // A baseline-configuration spec reports its configuration as the start element and the
        // filtered part, possibly null, as the end element.
        if (cs1 instanceof BaselineConfigurationConfigSpec)
        {
            WTProductConfiguration configuration1 = (WTProductConfiguration)
                ((BaselineConfigurationConfigSpec)cs1).getConfiguration();
            qr = ConfigHelper.service.filteredIterationsOf(partMaster1, cs1);
            if (qr.hasMoreElements())
            {
                filteredPart1 = (WTPart)qr.nextElement();
            }
            aMultiLevelBomCompareVisitor.startPartElement(configuration1, 1);
            aMultiLevelBomCompareVisitor.endPartElement(filteredPart1 , 1);
        }
        else if (cs1 instanceof SerialNumberedConfiguredInstanceConfigSpec)
        {
            // For a serial-numbered instance spec, the part is filtered by the spec of the
            // instance's configuration, and that spec replaces configSpec1 from here on.
            WTProductInstance2 instance1 = (WTProductInstance2)((SerialNumberedConfiguredInstanceConfigSpec)cs1).getInstance();
            try
            {
                configSpec1 = ConfigurationHelper.getConfigSpecForConfiguration(
                    (WTProductConfiguration)instance1.getConfiguration());
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            qr = ConfigHelper.service.filteredIterationsOf(partMaster1, configSpec1);
            if (qr.hasMoreElements())
            {
                filteredPart1 = (WTPart)qr.nextElement();
            }
            aMultiLevelBomCompareVisitor.startPartElement(instance1, 1);
            aMultiLevelBomCompareVisitor.endPartElement(filteredPart1, 1);
        }
        else
        {
            qr = ConfigHelper.service.filteredIterationsOf(partMaster1, configSpec1);
            if (qr.hasMoreElements())
            {
                filteredPart1 = (WTPart)qr.nextElement();
            }
            if (filteredPart1 != null)
            {
                aMultiLevelBomCompareVisitor.startPartElement(filteredPart1, 1);
                aMultiLevelBomCompareVisitor.endPartElement(filteredPart1, 1);
            }
            else
            {
                aMultiLevelBomCompareVisitor.startPartMasterElement(partMaster1, 1);
                aMultiLevelBomCompareVisitor.endPartMasterElement(partMaster1, 1);
            }
        }
        if (cs2 instanceof BaselineConfigurationConfigSpec)
        {
            WTProductConfiguration configuration2 = (WTProductConfiguration)
                ((BaselineConfigurationConfigSpec)cs2).getConfiguration();
            qr = ConfigHelper.service.filteredIterationsOf(partMaster2, cs2);
            if (qr.hasMoreElements())
            {
                filteredPart2 = (WTPart)qr.nextElement();
            }
            aMultiLevelBomCompareVisitor.startPartElement(configuration2, 2);
            aMultiLevelBomCompareVisitor.endPartElement(filteredPart2, 2);
        }
        else if  (cs2 instanceof SerialNumberedConfiguredInstanceConfigSpec)
        {
            WTProductInstance2 instance2 = (WTProductInstance2)((SerialNumberedConfiguredInstanceConfigSpec)cs2).getInstance();
            try
            {
                configSpec2 = ConfigurationHelper.getConfigSpecForConfiguration(
                    (WTProductConfiguration)instance2.getConfiguration());
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            qr = ConfigHelper.service.filteredIterationsOf(partMaster2, configSpec2);
            if (qr.hasMoreElements())
            {
                filteredPart2 = (WTPart)qr.nextElement();
            }
            aMultiLevelBomCompareVisitor.startPartElement(instance2, 2);
            aMultiLevelBomCompareVisitor.endPartElement(filteredPart2, 2);
        }
        else
        {
            qr = ConfigHelper.service.filteredIterationsOf(partMaster2, configSpec2);
            if (qr.hasMoreElements())
            {
                filteredPart2 = (WTPart)qr.nextElement();
            }
            if (filteredPart2 != null)
            {
                aMultiLevelBomCompareVisitor.startPartElement(filteredPart2, 2);
                aMultiLevelBomCompareVisitor.endPartElement(filteredPart2, 2);
            }
            else
            {
                aMultiLevelBomCompareVisitor.startPartMasterElement(partMaster2, 2);
                aMultiLevelBomCompareVisitor.endPartMasterElement(partMaster2, 2);
            }
        }
        
        // Spec elements are reported only after both part elements.
        aMultiLevelBomCompareVisitor.startSpecElement(configSpec1, 1, true);
        aMultiLevelBomCompareVisitor.endSpecElement(configSpec1, 1);
        aMultiLevelBomCompareVisitor.startSpecElement(configSpec2, 2, true);
        aMultiLevelBomCompareVisitor.endSpecElement(configSpec2, 2);

        // The branch is chosen from configSpec1 and configSpec2 as they stand after the
        // replacements above, not from the specs passed in.
        if ( (configSpec1 instanceof BaselineConfigurationConfigSpec) && (configSpec2 instanceof BaselineConfigurationConfigSpec))
        {
            // Tells the visitor that identical product masters on the two sides count as the same.
            aMultiLevelBomCompareVisitor.setIdenticalProductMastersAreSame(true);
            getMultilevelBomDifferences(filteredPart1, (BaselineConfigurationConfigSpec)configSpec1,
                filteredPart2, (BaselineConfigurationConfigSpec)configSpec2,
                null, level, 0, aMultiLevelBomCompareVisitor);
        } 
        else if ((configSpec1 instanceof SerialNumberedConfiguredInstanceConfigSpec) &&
            (configSpec2 instanceof SerialNumberedConfiguredInstanceConfigSpec))
        {
            SerialNumberedConfiguredInstanceConfigSpec iCs1 = (SerialNumberedConfiguredInstanceConfigSpec)configSpec1;
            SerialNumberedConfiguredInstanceConfigSpec iCs2 = (SerialNumberedConfiguredInstanceConfigSpec)configSpec2;
            getMultilevelBomDifferences(
                filteredPart1, (WTProductInstance2)iCs1.getInstance(), iCs1,
                filteredPart2, (WTProductInstance2)iCs2.getInstance(), iCs2,
                null, level, 0, aMultiLevelBomCompareVisitor);
        }
        else if (filteredPart1 != null && filteredPart2 != null)
        {
            getMultilevelBomDifferences(filteredPart1, configSpec1, filteredPart2, configSpec2, 
                level, 0, aMultiLevelBomCompareVisitor);
        }
    }
    
    /**
     * Get the difference between 2 Bill Of Materials using a <code>MultilevelBomCompareVisitor</code>
     * for interim steps.
     * 
     * @param part1  The first WTPart to use in the comparison.
     * @param spec1  The ConfigSpec to use to determine the top level of part1.
     * @param part2  The second WTPart to use in the comparison.
     * @param spec2  The ConfigSpec to use to determine the top level of part2.
     * @param level  The depth in the tree at which to stop traversing.
     * @param topLevel  The depth at which this method was started. (In other words, the number of recursions from the top).
     * @param visitor The visitor to use when comparing these BOMs.
     * @throws WTException For any Windchill Exception
     * @throws SAXException For any SAXException
     */
    protected void getMultilevelBomDifferences(
        final WTPart part1, final ConfigSpec spec1,
        final WTPart part2, final ConfigSpec spec2,
        final int level, final int topLevel,
        final MultilevelBomCompareVisitor visitor)
        throws WTException, SAXException
    {
        // Compares one BOM level and recurses. topLevel is the current depth and level the deepest
        // one to expand; with level 1, depths 0 and 1 are expanded and a call at depth 2 returns
        // at once. Below the top, the visitor may stop the descent.
        if ( topLevel > level )
        {
            return;
        }
        if (topLevel > 0)
        {
            if (!visitor.lookDeeper(part1, part2))
            {
                return;
            }
        }
        QueryResult firstChildren = getUsesWTParts(part1, spec1);
        // The first BOM is merged by used master and unit, and every merged row is cached in the
        // visitor.
        firstChildren = consolidateBOM(firstChildren);
        visitor.startLevel();
        while (firstChildren.hasMoreElements())
        {
            Persistable[] row = (Persistable[])firstChildren.nextElement();
            final WTPartUsageLink component = (WTPartUsageLink)row[0];
            visitor.addToCache(row);
        }
        QueryResult secondChildren = getUsesWTParts(part2, spec2);
        secondChildren = consolidateBOM(secondChildren);
        while (secondChildren.hasMoreElements())
        {
            Persistable[] row = (Persistable[])secondChildren.nextElement();
            final WTPartUsageLink component = (WTPartUsageLink)row[0];
            // Each second-BOM row is matched against the cache; matchedRow is null when there is
            // no counterpart, and visit then sees an addition.
            Persistable[] matchedRow = visitor.matchToCache(row);
            WTPart oldPart = null;
            WTPart newPart = null;
            visitor.visit(matchedRow, row);
            // A child is recursed into only when it resolved to a WTPart; a master-only child ends
            // the descent on that side.
            if (matchedRow != null && matchedRow[1] instanceof WTPart)
            {
                oldPart = (WTPart)matchedRow[1];
            }
            if (row != null && row[1] instanceof WTPart)
            {
                newPart = (WTPart)row[1];
            }
            if (visitor.lookDeeper(oldPart, newPart))
            {
                getMultilevelBomDifferences(oldPart, spec1, newPart, spec2, 
                    level, topLevel+1, visitor);
            }
            visitor.completeVisit(matchedRow, row);
            if (matchedRow != null)
            {
                visitor.removeFromCache(row);
            }
        }
        // Rows still cached had no match in the second BOM; they are visited with a null second
        // side, and recursed with a null second part.
        Enumeration elements = visitor.removeFromCache();
        while (elements.hasMoreElements())
        {
            Persistable[] row = (Persistable[])elements.nextElement();
            visitor.visit(row, null);
            if (row[1] instanceof WTPart)
            {
                getMultilevelBomDifferences((WTPart)row[1], spec1, null, spec2,
                    level, topLevel+1, visitor);
            }
            visitor.completeVisit(row, null);
        }
        visitor.endLevel();
    }
    
    /**
     * Generate a Multilevel Where Used
     * @param part  The WTPart whose uses are traversed.
     * @param spec  The WTPartConfigSpec to use to filter the where used.
     * @param navigator The navigator object used to traverse where this part is used.
     * @param visitor The Where used version of the multi level bom compare visitor.
     * @throws WTException for any Windchill Exception
     * @throws WTPropertyVetoException for any Property Veto
     */
    @Override
    public void getMultilevelWhereUsed(
        final WTPart part, final WTPartConfigSpec spec, final Navigator navigator,
        final MultilevelWhereUsedVisitor visitor)
        throws WTException, WTPropertyVetoException
    {
       // Each missing argument raises message "0" with its name. The visitor must be attached to
       // the navigator before traversal, and the pre and post hooks bracket the traversal so the
       // visitor can open and close its output.
       if ( part == null )
       {
           throw new WTException(RESOURCE, "0", new Object[] { "part" });
       }
       if ( spec == null )
       {
           throw new WTException(RESOURCE, "0", new Object[] { "spec" });
       }
       if ( navigator == null )
       {
           throw new WTException(RESOURCE, "0", new Object[] { "navigator" });
       }
       if ( visitor == null )
       {
           throw new WTException(RESOURCE, "0", new Object[] { "visitor" });
       }
       navigator.setVisitor(visitor);
        visitor.preNavigateWrite();
        navigator.traverse(part);
        visitor.postNavigateWrite();
    }
    
    /**
     * Generate a Multilevel Where Used
     * @param part  The WTPart whose uses are traversed.
     * @param navigator The navigator object used to traverse where this part is used.
     * @param visitor The Where used version of the multi level bom compare visitor.
     * @throws WTException for any Windchill Exception
     * @throws WTPropertyVetoException for any Property Veto
     */
    @Override
    public void getMultilevelWhereUsed( final WTPart part,
        final Navigator navigator,
        final MultilevelWhereUsedVisitor visitor)
        throws WTException, WTPropertyVetoException
    {
        if ( part == null )
        {
            throw new WTException(RESOURCE, "0", new Object[] { "part" });
        }
        if ( navigator == null )
        {
            throw new WTException(RESOURCE, "0", new Object[] { "navigator" });
        }
        if ( visitor == null )
        {
            throw new WTException(RESOURCE, "0", new Object[] { "visitor" });
        }
       navigator.setVisitor(visitor);
        visitor.preNavigateWrite();
        navigator.traverse(part);
        visitor.postNavigateWrite();
    }
    
    /**
     * Adds the given WTPart to the given WTProductConfiguration and returns the resulting WTProductConfiguration.
     * This method does the following steps:
     * <ul>
     * <li> Creates a session_iteration using the given WTProductConfiguration. </li>
     * <li> Assign the WTPart to the session_iteration. </li>
     * <li> Commit the session_iteration. </li>
     * </ul>
     *
     * @param configuration - The WTProductConfiguration
     * @param part - The WTPart
     * @return The WTProductConfiguration after the WTPart has been applied.
     * @throws WTException - If ConfigurationService cannot create the final WTProductConfiguration or if anything else goes wrong.
     */
    @Override
    public WTProductConfiguration littlePut( final WTProductConfiguration configuration, final WTPart part )
        throws WTException 
    {        
        final WTProductConfiguration lowerConfiguration;
        final WTProductConfiguration higherConfiguration;
        final WTProductConfiguration committedConfiguration;
        // Adds the part to a session iteration of the configuration and commits that iteration,
        // all in one transaction, so a failure in any step rolls back all three.
        Transaction transaction = new Transaction();
        
        // Create the session_iteration, assign the WTPart to the session_iteration, then commit the session_iteration.
        try
        {
            transaction.start();
            lowerConfiguration = (WTProductConfiguration)SessionIterationHelper.service.createSessionIteration(configuration, null, null);
            higherConfiguration = (WTProductConfiguration)ConfigurationHelper.service.assignToConfiguration(lowerConfiguration, part);
            committedConfiguration = (WTProductConfiguration)SessionIterationHelper.service.commitSessionIteration(higherConfiguration, null);
            
            // end the transaction 
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
            {
                transaction.rollback();
            }
        }
        return committedConfiguration; 
    }
    
    /**
     * Populates the given WTProductConfiguration with the given list of config specs, either on its own or on the given
     * {@link WTPartMaster} or {@link WTPart}, and returns the resulting final WTProductConfiguration.
     * This method does the following steps:
     * <ul>
     * <li> Creates a session iteration of the supplied configuration.
     * <li> Populates (or repopulates) it using the supplied {@link ConfigSpec} list.
     * <li> Optionally populates it again using the config spec of its configured version.
     * <li> Commit the session iteration on the newly populated configuration to create the final configuration.
     * </ul>
     *
     * @param configuration - The WTProductConfiguration to populate.
     * @param previousPart - The participant used for filtering.  It can be a {@link WTPartMaster}, a {@link WTPart},
     *      this {@link WTProductConfiguration} or null.
     * @param configSpecList - The list of population rules for this {@link WTProductConfiguration}.
     * @param repopulate - Whether to repopulate instead of populate.
     * @param currentSpec - Whether to also populate using the config spec of the configured version.
     * @return The newly populated {@link WTProductConfiguration}.
     * @throws WTException - If ConfigurationService cannot create the final {@link WTProductConfiguration} or if anything else
     *          goes wrong.
     */
    @Override
    public <T extends ConfigSpec> WTProductConfiguration littlePop( final WTProductConfiguration configuration,
        final Persistable previousPart, final List<T> configSpecList, final boolean repopulate, final boolean currentSpec ) 
        throws WTException 
    {        
        final WTProductConfiguration lowerPopulated;
        final WTProductConfiguration higherPopulated;
        final WTProductConfiguration committedConfig;
        
        final WTProductConfiguration lowerConfig;
        // Creates a session iteration, populates or repopulates it from the spec list, optionally
        // populates it again with the spec of its configured version, and commits it, all in one
        // transaction.
        Transaction transaction = new Transaction();
        // Create a session iteration, populate it using the configspec list,
        // optionally populate it using the config spec of its configured version, then commit it
        try
        {
            transaction.start();
            lowerConfig = (WTProductConfiguration)SessionIterationHelper.service.createSessionIteration(
                configuration, null, null); 
            // Null, or this same configuration, means no participant is passed to the
            // configuration service.
            if ( previousPart == null || (previousPart instanceof WTProductConfiguration && 
                PersistenceHelper.isEquivalent(lowerConfig, previousPart)))
            {
                if (repopulate)
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.repopulateConfiguration(
                        lowerConfig, configSpecList);
                }
                else
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        lowerConfig, configSpecList);
                }
                if (currentSpec)
                {
                    // Second pass with the config spec of the configuration's configured version,
                    // added on top of the first.
                    higherPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        lowerPopulated, ConfigHelper.service.getConfigSpecFor(lowerPopulated.getConfiguredVersion()));
                }
                else
                {
                    higherPopulated = lowerPopulated;
                }
            }
            else if (previousPart instanceof WTPartMaster)
            {
                if (repopulate)
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.repopulateConfiguration(
                        lowerConfig, configSpecList, (WTPartMaster)previousPart);
                }
                else
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        lowerConfig, configSpecList, (WTPartMaster)previousPart);
                }
                if (currentSpec)
                {
                    higherPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        lowerPopulated, ConfigHelper.service.getConfigSpecFor(lowerPopulated.getConfiguredVersion()),
                        (WTPartMaster)previousPart);
                }
                else
                {
                    higherPopulated = lowerPopulated;
                }
            }
            else if (previousPart instanceof WTPart)
            {
                if (repopulate)
                {
                    // A WTPart participant needs the configuration seen as a
                    // BaselineConfigurationVersion and the part as ConfigurationManageable.
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.repopulateConfiguration(
                        (BaselineConfigurationVersion)lowerConfig, configSpecList,
                        (ConfigurationManageable)(WTPart)previousPart);
                }
                else
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        (BaselineConfigurationVersion)lowerConfig, configSpecList,
                        (ConfigurationManageable)(WTPart)previousPart);
                }
                if (currentSpec)
                {
                    higherPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        (BaselineConfigurationVersion)lowerPopulated,
                        ConfigHelper.service.getConfigSpecFor(lowerPopulated.getConfiguredVersion()),
                        (ConfigurationManageable)(WTPart)previousPart);
                }
                else
                {
                    higherPopulated = lowerPopulated;
                }
            }
            else
            {
                // Any other kind of participant is refused with its display identity, and the
                // finally block rolls the transaction back.
                throw new WTException("Your object " + IdentityFactory.getDisplayIdentity(previousPart) +
                    " is not a part, part master, or this configuration");
            }
            committedConfig = (WTProductConfiguration)SessionIterationHelper.service.commitSessionIteration(higherPopulated, null);
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
            {
                transaction.rollback();
            }
        }
        return committedConfig; 
    }

    /**
     * Populates the given WTProductConfiguration with a single config spec, either on its own or on the given
     * {@link WTPartMaster} or {@link WTPart}, and returns the resulting final WTProductConfiguration.
     *
     * @param configuration - The WTProductConfiguration to populate.
     * @param previousPart - The participant used for filtering.  It can be a {@link WTPartMaster}, a {@link WTPart},
     *      this {@link WTProductConfiguration} or null.
     * @param configSpec - The configspec used to populate this {@link WTProductConfiguration}.
     * @param repopulate - Whether to repopulate instead of populate.
     * @param currentSpec - Whether to also populate using the config spec of the configured version.
     * @return The newly populated {@link WTProductConfiguration}.
     * @throws WTException - If ConfigurationService cannot create the final {@link WTProductConfiguration} or if anything else
     *          goes wrong.
     */
    @Override
    public WTProductConfiguration littlePop( final WTProductConfiguration configuration,
        final Persistable previousPart, final ConfigSpec configSpec, final boolean repopulate,
        final boolean currentSpec ) throws WTException 
    {
        // Wraps the single spec in a one-element list.
        return littlePop( configuration, previousPart, Arrays.asList(configSpec), repopulate,
            currentSpec );
    }

    /**
     * Builds a WTProductConfiguration for the top level assembly part using a single config spec,
     * and returns the resulting final WTProductConfiguration.
     *
     * @param topAssembly - The top assembly for this filtered configuration.
     * @param identifierString - An application specific identifier string relating to the newly created
     *          WTProductConfiguration.
     * @param description - An <i>optional</i> description for this {@link WTProductConfiguration}.
     * @param configSpec - The rules for populating this {@link WTProductConfiguration}.
     * @return The newly populated {@link WTProductConfiguration}.
     * @throws WTException - If ConfigurationService cannot create the final {@link WTProductConfiguration} or if anything else
     *          goes wrong.
     */
    @Override
    public WTProductConfiguration littleBasic( final WTPart topAssembly,
        final String identifierString, final String description, final ConfigSpec configSpec )
        throws WTException 
    {
        // Wraps the single spec in a one-element list.
        return littleBasic( topAssembly, identifierString, description, Arrays.asList(configSpec) );
    }

   /**
	  Creates a basic configuration for producing the specified
	  WTPart.
	  @param spec The part whose master the configuration is created for.
	  @param partName The name for the configuration.
	  @param partDescription The description for the configuration.
	  @param configSpecs The config specs used to populate the basic configuration.
	  @return The basic configuration.
	  @exception wt.util.WTException
	  @see BaselineConfigurationOverride
	  @see SerialNumberMapping
	 */
	@Override
	public <T extends ConfigSpec> WTProductConfiguration littleBasic(WTPart spec,
								  String partName, 
						String partDescription,
						  List<T> configSpecs)
		throws WTException {
		// The new configuration is for the part's master and marked basic before it is stored; a
		// veto from setBasic is rethrown wrapped.
		WTProductConfiguration c = WTProductConfiguration.newWTProductConfiguration(spec.getMaster(), partName, partDescription);
		try {
			c.setBasic(true);
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		}
		Transaction trx = new Transaction();
		// Stays true until the commit succeeds, so any failure in the four steps rolls back the
		// transaction.
		boolean localTransaction = true;
		try {
			trx.start();

			//create a new context or basic configuration.
			WTProductConfiguration workingCopy = (WTProductConfiguration) ConfigurationHelper.service.storeNewConfiguration(c, spec.getMaster());

			//checkout the configuration.
			workingCopy = (WTProductConfiguration) SessionIterationHelper.service.createSessionIteration(workingCopy, null, null);

			//populate the basic configuration using the config specs.
			workingCopy = (WTProductConfiguration) ConfigurationHelper.service.populateBasicConfiguration(workingCopy, configSpecs);

			//checkin the configuration.
			workingCopy = (WTProductConfiguration) SessionIterationHelper.service.commitSessionIteration(workingCopy, null);

			//commit the database transaction.
			trx.commit();
			localTransaction = false;
			return workingCopy;
		} finally {
			if (localTransaction)
				trx.rollback();
		}
	}
    
	/**
	  Creates an override to replace the occurrence with the replacementPart in the indicated configuration.
	  @param configuration The configuration in which to contain the override.
	  @param occurrence The path occurrence for which to create the override.
	  @param replacementPart The replacement part for the override.
	  @return The BaselineConfigurationOverride created. 
	  @exception wt.util.WTException
	  @see BaselineConfigurationOverride
	  @see SerialNumberMapping
	*/
	@Override
	public BaselineConfigurationOverride littleOver(WTProductConfiguration configuration, PathOccurrence occurrence, WTPart replacementPart )
		throws WTException  {
		// Adds an override inside a session iteration of the configuration, then commits the
		// iteration and points the override at the committed configuration, so the returned
		// override's context is not the working copy.
		BaselineConfigurationOverride override = null;
		WTProductConfiguration workingConfig = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//checkout the configuration.
			workingConfig = (WTProductConfiguration) SessionIterationHelper.service.createSessionIteration(configuration, null, null);
			//create the override.
			override = ConfigurationHelper.service.addOverride(workingConfig, occurrence , replacementPart);
			//checkin the configuration
			override.setContext((WTProductConfiguration) SessionIterationHelper.service.commitSessionIteration((WTProductConfiguration) override.getContext(), null));
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return override;
	}

    /**
     * Replaces the existing override replacement part in the indicated configuration.
     * @param override The existing override to be replaced.
     * @param replacementPart The new replacement part .
     * @return The BaselineConfigurationOverride with the new replacement part.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public BaselineConfigurationOverride littleReover(BaselineConfigurationOverride override, WTPart replacementPart)
		throws WTException  {
		// The caller's override may hold an outdated context, so the context is first replaced by
		// the latest version on its branch, a session iteration is made of that, and the override
		// is read again within it before its replacement part is changed.
		WTProductConfiguration workingConfig = null;
		BaselineConfigurationOverride workingOverride = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//refresh the good (non stale) context versionified object
			WTProductConfiguration context = (WTProductConfiguration)refreshPathOccurrenceContextVersion(override.getContext());
			//checkout the configuration.
			workingConfig = (WTProductConfiguration) SessionIterationHelper.service.createSessionIteration(context, null, null);
			workingOverride = (BaselineConfigurationOverride) refreshPathOccurrenceData(workingConfig,override);
			//replace the version for the override.
			workingOverride = ConfigurationHelper.service.replaceVersionForOverride(workingOverride, replacementPart);
			//checkin the configuration
			workingOverride.setContext((WTProductConfiguration) SessionIterationHelper.service.commitSessionIteration((WTProductConfiguration) workingOverride.getContext(), null));
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingOverride;
	}

    /**
     * Removes the indicated BaselineConfigurationOverride from the indicated
     * configuration.
     * @param configuration The providing configuration for the indicated
     * override.
     * @param override The BaselineConfigurationOverride to be removed.
     * @return The updated configuration.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public WTProductConfiguration littleRemover(WTProductConfiguration configuration, BaselineConfigurationOverride override)
		throws WTException {
		// The override is read again within the session iteration, so the one removed belongs to
		// the working configuration.
		WTProductConfiguration workingConfig = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//checkout the configuration.
			workingConfig = (WTProductConfiguration) SessionIterationHelper.service.createSessionIteration(configuration, null, null);
			//refresh the good (non stale) override object
			BaselineConfigurationOverride refreshedOverride = (BaselineConfigurationOverride)refreshPathOccurrenceData(workingConfig,override);
			//remove the override from the configuration.
			workingConfig = (WTProductConfiguration) ConfigurationHelper.service.removeOverride(workingConfig, refreshedOverride);
			//checkin the configuration.
			workingConfig = (WTProductConfiguration) SessionIterationHelper.service.commitSessionIteration(workingConfig, null);
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingConfig;
	}

    /**
     * Creates a SerialNumberMapping that maps the indicated
     * occurrence with the indicated instance master in the indicated
     * instance.
     * @param configuration The providing instance for the mapping.
     * @param occurrence The PathOccurrence for the new mapping.
     * @param mappedInstanceMaster The WTProductInstanceMaster to be mapped by the mapping.
     * @return The SerialNumberMapping created.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public SerialNumberMapping littleMap( WTProductInstance2 configuration, 
		PathOccurrence occurrence, 
		WTProductInstanceMaster mappedInstanceMaster )
		throws WTException  {
    		// Same sequence as littleOver, for a serial-number mapping in an instance.
    		SerialNumberMapping mapping = null;
    		WTProductInstance2 workingConfig = null;
    		Transaction transaction = new Transaction();
    		boolean localTransaction = true;
    		try {
    			transaction.start();
    			//checkout the configuration.
    			workingConfig = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(configuration, null, null);
    			//create the mapping.
    			mapping = ConfigurationHelper.service.addMapping(workingConfig, occurrence , mappedInstanceMaster);
    			//checkin the configuration
    			mapping.setContext((WTProductInstance2) SessionIterationHelper.service.commitSessionIteration((WTProductInstance2) mapping.getContext(), null));
    			//commit the database transaction.
    			transaction.commit();
    			localTransaction = false;
    		} catch (WTPropertyVetoException pve) {
    			throw new WTException(pve);
    		} finally {
    			if (localTransaction ) {
    				transaction.rollback();
    			}
    		}
    		return mapping;
    	}

    /**
     * Replaces the existing instance mapping in the indicated configuration. 
     * @param mapping The existing SerialNumberMapping to be replaced.
     * @param mappedInstanceMaster The WTProductInstanceMaster to be mapped by the new mapping.
     * @return The replaced SerialNumberMapping.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public SerialNumberMapping littleRemap(SerialNumberMapping mapping, WTProductInstanceMaster mappedInstanceMaster)
		throws WTException  {
		// Same refresh sequence as littleReover, for a serial-number mapping.
		WTProductInstance2 workingConfig = null;
		SerialNumberMapping workingMapping = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//refresh the good (non stale) context versionified object
			WTProductInstance2 context = (WTProductInstance2)refreshPathOccurrenceContextVersion(mapping.getContext());
			//checkout the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(context, null, null);
			workingMapping = (SerialNumberMapping) refreshPathOccurrenceData(workingConfig,mapping);
			//replace the mapping.
			workingMapping = ConfigurationHelper.service.replaceMapping(workingMapping, mappedInstanceMaster);
			//checkin the configuration
			workingMapping.setContext( (WTProductInstance2)SessionIterationHelper.service.commitSessionIteration((WTProductInstance2) workingMapping.getContext(), null));
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingMapping;

	}

    /**
     * Removes the indicated SerialNumberMapping from the indicated
     * configuration.
     * @param configuration The providing configuration for the indicated
     * mapping.
     * @param mapping The SerialNumberMapping to be removed.
     * @return The updated configuration.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public WTProductInstance2 littleUnmap(WTProductInstance2 configuration, SerialNumberMapping mapping)
		throws WTException {
		// The mapping is read again within the session iteration before it is removed.
		WTProductInstance2 workingConfig = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//checkout the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(configuration, null, null);
			// refresh the good (non stale) mapping object
			SerialNumberMapping refreshedSerialNumberMapping = (SerialNumberMapping)refreshPathOccurrenceData(workingConfig, mapping);
			//remove the mapping from the configuration.
			workingConfig = (WTProductInstance2) ConfigurationHelper.service.removeMapping(workingConfig, refreshedSerialNumberMapping);
			//checkin the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration(workingConfig, null);
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingConfig;
	}
	

    /**
     * Changes the configuration of the indicated instance to the indicated
     * configuration.
     * @param instance The instance whose configuration is to be changed.
     * @param configuration The configuration for the indicated instance.
     * @return The updated instance.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public WTProductInstance2 littleChange(WTProductInstance2 instance,
		WTProductConfiguration configuration)
		throws WTException  {
		// Points the instance at another configuration inside a committed session iteration.
		WTProductInstance2 workingConfig = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//checkout the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(instance, null, null);
			//change the configuration of instance to configuration.
			workingConfig = (WTProductInstance2) ConfigurationHelper.service.changeConfiguration(workingConfig, configuration);
			//checkin the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration(workingConfig, null);
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingConfig;
	}
    
	/**
	 * Creates an InstanceReplacementRecord (IRR) that replaces the indicated
	 * occurrence in the indicated instance with the indicated
	 * <code>replacementPartMaster</code>.
	 * @param instance The senior instance of the occurrence.
	 * @param occurrence The occurrence of the instance for which the
	 * IRR is to be created.
	 * @param replacementPartMaster The replacement part master for the
	 * indicated instance and occurrence.
	 * @return The InstanceReplacementRecord created.
	 * @exception wt.util.WTException
	 * @see BaselineConfigurationOverride
	 * @see SerialNumberMapping
	 */
	@Override
	public InstanceReplacementRecord littleReplace(WTProductInstance2 instance,
		PathOccurrence occurrence,
		WTPartMaster replacementPartMaster)
		throws WTException  {
		// The record is built against the working instance, the instance is modified, the record
		// saved, and the instance committed; the record's context is then the committed instance.
		InstanceReplacementRecord workingIRR = null;
		WTProductInstance2 instanceWorking = null;
		InstanceReplacementRecord irr = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//checkout the instance
			instanceWorking = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration (instance, null, null);
			//create the new IRR
			irr = InstanceReplacementRecord.newInstanceReplacementRecord(instanceWorking, occurrence, replacementPartMaster);
			//modify the instance
			instanceWorking = (WTProductInstance2) PersistenceHelper.manager.modify(instanceWorking);
			//store the IRR.
			workingIRR = (InstanceReplacementRecord) OccurrenceHelper.service.savePathOccurrenceData(irr);
			//set the irr context to the checked-in version of the instance
			workingIRR.setContext((WTProductInstance2) SessionIterationHelper.service.commitSessionIteration((WTProductInstance2) workingIRR.getContext(), null));
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingIRR;
	}

	/**
	  Removes the InstanceReplacementRecord from the indicated
	  instance.
	  @param instance The providing instance for the IRR.
	  @param irr The InstanceReplacementRecord to remove.
	  @return The updated instance.
	  @exception wt.util.WTException
	  @see BaselineConfigurationOverride
	  @see SerialNumberMapping
	 */
	@Override
	public WTProductInstance2 littleUnreplace(WTProductInstance2 instance,
		InstanceReplacementRecord irr)
		throws WTException  {
		// Removes a replacement record: the record is read again within the session iteration,
		// cleaned through the configuration service, deleted, and the instance is modified and
		// committed.
		WTProductInstance2 workingInstance = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//checkout the instance
			workingInstance = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration (instance, null, null);
			//refresh the IRR so we have a checked out copy.
			InstanceReplacementRecord refreshedIRR = (InstanceReplacementRecord)refreshPathOccurrenceData(workingInstance, irr);
			//sanitize the IRR through the configuration service's non-public
			//sanitizeBranchlessOccurrenceData method before deleting it.
			try{
				// Requires the registered ConfigurationService to be a
				// StandardConfigurationService, since the manager is cast to it; the non-public
				// method is reached through reflection with its access check switched off, and
				// must run before the delete.
				StandardConfigurationService configurationService=(StandardConfigurationService)ManagerServiceFactory.getDefault().getManager(ConfigurationService.class);
				Method method=StandardConfigurationService.class.getDeclaredMethod("sanitizeBranchlessOccurrenceData",new Class[]{PathOccurrenceData.class});
				method.setAccessible(true);
				method.invoke(configurationService,new Object[]{refreshedIRR});
				
			}catch(NoSuchMethodException nsm){
				throw new WTException(nsm);
			}catch(IllegalAccessException iae){
				throw new WTException(iae);
			}catch(InvocationTargetException ite){
				throw new WTException(ite);
			}
			//delete the IRR.
			PersistenceHelper.manager.delete(refreshedIRR);
			//modify the instance.
			workingInstance = (WTProductInstance2) PersistenceHelper.manager.modify(workingInstance);
			//checkin the instance.
			workingInstance = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration(workingInstance, null);
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingInstance;
	}


	/**
	 * Creates links between the indicated instance and the documents 
	 * in the indicated <code>docs</code> collection. 
	 * A link is created between the instance and each document. 
	 * If <code>useReferenceLinks</code> is true the collection must hold
	 * {@link WTDocumentMaster}s and {@link WTProductInstanceReferenceLink}s
	 * are created. Otherwise the collection must hold {@link WTDocument}s and
	 * {@link WTProductInstanceDescribeLink}s are created.
	 * @param instance The instance for which the links are to be created.
	 * @param docs The collection of documents or document masters.
	 * @param useReferenceLinks If true, create reference links to the
	 * WTDocumentMaster(s) in the indicated <code>docs</code> collection;
	 * otherwise, create describe links to the WTDocument(s) in the
	 * indicated <code>docs</code> collection instead.
	 * @return The indicated instance with the links created.
	 * @exception wt.util.WTException
	 * @see BaselineConfigurationOverride
	 * @see SerialNumberMapping
	 */
	@Override
	public WTProductInstance2 littleCreateDocLinks(WTProductInstance2 instance, WTCollection docs, boolean useReferenceLinks) throws WTException {
        // The kinds of the documents are checked before any transaction starts; a mismatch throws
        // the unchecked WTRuntimeException.
        if (useReferenceLinks) {
            if (!docs.containsOnly(WTDocumentMaster.class)) {
                throw new WTRuntimeException( "WTCollection 'docs' contains non-WTDocumentMaster. " + " Only wt.doc.WTDocumentMaster objects supported when creating reference links.");
            }
        } else {
            if (!docs.containsOnly(WTDocument.class)) {
                throw new WTRuntimeException( "WTCollection 'docs' contains non-WTDocument. " + " Only wt.doc.WTDocument objects supported when creating describe links.");
            }
        }

        WTProductInstance2 workingInstance = null;
        Transaction transaction = new Transaction();
        boolean localTransaction = true;
        try {
            transaction.start();

            // If instance is currently incorporated, register it for validation
            // of modifications or deletions within this transaction.
            if (instance.getIncorporated() != null) {
                // An instance with an incorporation value is put in the transaction map for
                // validation of modification or deletion.
                ConfigurationServerHelper.putInTxMapForValidateModificationOrDeletion(CollectionsHelper.singletonWTList(instance));
            }

         // checkout the instance
            workingInstance = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(instance, null, null);

            // in this block create the link objects
            WTCollection links = new WTArrayList(docs.size());

            // if WTDocumentMasters were chosen...
            // create a link between the wt.part.WTProductInstance2 and the wt.doc.WTDocumentMaster
            if (useReferenceLinks) {
                Iterator r = docs.persistableIterator();
                while (r.hasNext()) {
                    // Each link's role A is the working instance, not the instance passed in.
                    WTProductInstanceReferenceLink link = WTProductInstanceReferenceLink.newWTProductInstanceReferenceLink(workingInstance, (WTDocumentMaster) r.next());
                    links.add(link);
                }
            } else {
                // since documents were chosen...
                // create a link between the wt.part.WTProductInstance2 and the wt.doc.WTDocument
                Iterator r = docs.persistableIterator();
                while (r.hasNext()) {
                    WTProductInstanceDescribeLink link = WTProductInstanceDescribeLink.newWTProductInstanceDescribeLink(workingInstance, (WTDocument) r.next());
                    links.add(link);
                }
            }

         //store the Links
         PersistenceHelper.manager.save(links);

         //checkin the instance
         workingInstance = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration(workingInstance, null);

         //commit the database transaction.
         transaction.commit();
         localTransaction = false;
     } finally {
         if (localTransaction) {
             transaction.rollback();
         }
     }
     return workingInstance;
}

	/**
	 * Deletes links between the indicated instance and the documents in the
	 * indicated <code>docs</code> collection. If <code>useReferenceLinks</code>
	 * is true the collection must hold {@link WTDocumentMaster}s and
	 * {@link WTProductInstanceReferenceLink}s are deleted. Otherwise the
	 * collection must hold {@link WTDocument}s and
	 * {@link WTProductInstanceDescribeLink}s are deleted.
	 * @param instance The instance for which the links are to be deleted.
	 * @param docs The collection of documents or document masters.
	 * @param useReferenceLinks If true, delete reference links to the
	 * WTDocumentMaster(s) in the indicated <code>docs</code> collection; 
	 * otherwise, delete describe links to the WTDocument(s) in the indicated 
	 * <code>docs</code> collection instead.
	 * @return The indicated instance with the links deleted.
	 * @exception wt.util.WTException
	 * @see BaselineConfigurationOverride
	 * @see SerialNumberMapping
	 */
	@Override
	public WTProductInstance2 
	   littleDeleteDocLinks( WTProductInstance2 instance, 
		  WTCollection docs,
		  boolean useReferenceLinks ) throws WTException {
		// Same kind checks as littleCreateDocLinks, before any transaction starts.
		if( useReferenceLinks ) {
			// if reference links were chosen...
			if ( !docs.containsOnly( WTDocumentMaster.class ) ) {
				throw new WTRuntimeException( "WTCollection 'docs' contains non-WTDocumentMaster. "
										   + " Only wt.doc.WTDocumentMaster objects supported when deleting reference links." );
			}
		}
		else {
			// if describe links were chosen...
			if ( !docs.containsOnly( WTDocument.class ) ) {
				throw new WTRuntimeException( "WTCollection 'docs' contains non-WTDocument. "
										   + " Only wt.doc.WTDocument objects supported when creating deleting links." );
			}
		}
		WTProductInstance2 workingInstance = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			
			// If instance is currently incorporated, register it for validation
			// of modifications or deletions within this transaction.
			if (instance.getIncorporated() != null) {
				ConfigurationServerHelper
								.putInTxMapForValidateModificationOrDeletion(CollectionsHelper
												.singletonWTList(instance));
			}
			
			//checkout the instance
			workingInstance = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration (instance, null, null);
			// in this block fetch the links
			WTSet links = new WTHashSet( docs.size() );
			if( useReferenceLinks ) {
				// if WTDocumentMasters were chosen...
				// fetch the wt.part.WTProductInstance2 - wt.doc.WTDocumentMaster links
				QuerySpec query = new QuerySpec( WTProductInstanceReferenceLink.class );
				// Links are matched on the working instance's id as role A and the docs' ids as
				// role B.
				query.appendWhere( new SearchCondition( WTProductInstanceReferenceLink.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(workingInstance).getId() ), new int[] { 0 }  );
				query.appendAnd();
				query.appendWhere( new SearchCondition( WTProductInstanceReferenceLink.class, "roleBObjectRef.key.id", docs.toIdArray() ), new int[] { 0 } );

				QueryResult r = PersistenceServerHelper.manager.query(query);
				while ( r.hasMoreElements() ) links.add(r.nextElement());
			}
			else {
				// since documents were chosen...
				// fetch the wt.part.WTProductInstance2 - wt.doc.WTDocument links
				QuerySpec query = new QuerySpec( WTProductInstanceDescribeLink.class );
				query.appendWhere( new SearchCondition( WTProductInstanceDescribeLink.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(workingInstance).getId() ), new int[] { 0 } );
				query.appendAnd();
				query.appendWhere( new SearchCondition( WTProductInstanceDescribeLink.class, "roleBObjectRef.key.id", docs.toIdArray() ), new int[] { 0 } );

				QueryResult r = PersistenceServerHelper.manager.query( query );
				while ( r.hasMoreElements() ) links.add( r.nextElement() );
			}
			// delete the links
			PersistenceHelper.manager.delete(links);

			//checkin the instance
			workingInstance = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration (workingInstance, null);

			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingInstance;
	}
    
    /**
     * Navigates the WTPart structure for the given RTPartPathOccurrence
     * in the provided PathOccurrenceContext.
     * @param p
     * @param occurrenceData
     * @param context
     * @return NavigationUnit[]
     */
    @Override
    public NavigationUnit[] navigatePartStructureWithPathOccurrenceData(
            WTPart p,
            RTPartPathOccurrence occurrenceData,
            PathOccurrenceContext context)
    throws WTException {
       // A new navigator is made for each call.
       return new PartPathOccurrenceDataNavigator().getNavigationUnits(p,occurrenceData,context);
    }

	/**
	 * Creates a new ad hoc version of the specified
	 * <code>configurationToCopy</code>.
	 * @param configurationToCopy The WTProductConfiguration to copy.
	 * @param versionId The version identifier of the new version.
	 * @return The copy of the configuration specified.
	 */
	@Override
	public WTProductConfiguration copyWTProductConfiguration(WTProductConfiguration configurationToCopy, String versionId) throws WTException {
	    try {
	        // A veto from versioning is rethrown wrapped.
	        return (WTProductConfiguration)VersionControlHelper.service.newAdHocStringVersion(configurationToCopy, versionId);
	    } catch (WTPropertyVetoException pve) {
	        throw new WTException(pve);
	    }
	}

	/**
	 * Creates a new copy of the available fields of the specified <code>wt.part.WTProductInstance2</code>.
	 * @param baseInstance base class for copy.
	 * @return The copy of the specified base.
	 * @see #saveWTProductInstance2Copy(WTProductInstance2,WTProductInstance2)
	 */
	@Override
	public WTProductInstance2 copyWTProductInstance2(WTProductInstance2 baseInstance) throws WTException {
		// The delegate is looked up by name for this service and the base instance; the copy it
		// returns is not stored until saveWTProductInstance2Copy is called.
		ApplicationContextServices ctx = (ApplicationContextServices)getApplicationContext();
		//Create the interface to use the service correctly using this object as the key for the context
		CopyWTProductInstance2Delegate copyDelegate =
			(CopyWTProductInstance2Delegate)ctx.getService(this, baseInstance, "wt.part.CopyWTProductInstance2Delegate", null);
		return copyDelegate.newCopy(baseInstance);
	}

	/**
	 * This takes a newly created copy of an instance and saves in to the database.
	 * It copies all links from the base to the new copy.
	 * @param baseInstance base copy of instance used as a source of links.
	 * @param newInstance new instance created by the <code>copyWTProductInstance2</code> method.
	 * @return The saved copy of the specified base.
	 * @see #copyWTProductInstance2(WTProductInstance2)
	 */
	@Override
	public WTProductInstance2 saveWTProductInstance2Copy(WTProductInstance2 baseInstance, WTProductInstance2 newInstance) throws WTException {
		// A null base or new instance raises message "0" with the parameter name.
		if(baseInstance==null){
			Object[] args=new Object[]{"baseInstance"};
			throw new WTException(RESOURCE, "0",args);
		}
		if(newInstance==null){
			Object[] args=new Object[]{"newInstance"};
			throw new WTException(RESOURCE, "0",args);
		}
		Transaction transaction = new Transaction();
		boolean localTransaction=true;
		try {
			transaction.start();
			// Storing and link copying share one transaction, so a failed link copy also undoes
			// the store.
			PersistenceHelper.manager.store(newInstance);
			ApplicationContextServices ctx = (ApplicationContextServices)getApplicationContext();
			//Create the interface to use the service correctly using this object as the key for the context
			CopyWTProductInstance2LinksDelegate copyLinks =
				(CopyWTProductInstance2LinksDelegate)ctx.getService(this, baseInstance, "wt.part.CopyWTProductInstance2LinksDelegate", null);
			copyLinks.copyLinks(baseInstance, newInstance);
			transaction.commit();
			localTransaction=false;
		} finally {
			if(localTransaction) {
				transaction.rollback();
			}
		}
		return newInstance;
	}

	/**
	 * Retrieves all the <code>PartUsageLink</code> information associated with 
	 * the specified part to build an Enumeration of PartUsageInfo objects. 
	 * Equivalent to 
	 * retrieveBomInformation(WTPart part, false).
	 * 
	 * @param part The WTPart whose bom is being processed.
	 * @return An Enumeration of PartUsageInfo objects.
	 *
	 */
	@Override
	public Enumeration retrieveBomInformation(WTPart part) throws LineNumberUsageException, WTException {
		return retrieveBomInformation(part, false);
	}

	/**
	 * Retrieves all the <code>PartUsageLink</code> information associated 
	 * with the specified part and processes any difference between the 
	 * PartUsageInfos of the current part and previous part.
	 * Equivalent to 
	 * retrieveBomDifferences(WTPart currentPart, WTPart previousPart, false).
	 * 
	 * @param currentPart The WTPart whose bom is being processed.
	 * @param previousPart An older version of the currentPart to be compared to.
	 *
	 * @return An array of four Enumerations of PartUsageInfo objects: the added,
	 * deleted, changed and unchanged entries.
	 *
	 */
	@Override
	public Enumeration[] retrieveBomDifferences(WTPart currentPart, WTPart previousPart) throws LineNumberUsageException, WTException {
		return retrieveBomDifferences(currentPart, previousPart, false);
	}

	/**
	 * Retrieves all the <code>PartUsageLink</code> information associated with the
	 * specified part to build an Enumeration of PartUsageInfo objects.
	 * 
	 * @param part The WTPart whose bom is being processed.
	 * @param refresh Passed on when building the PartUsageInfo table.
	 *
	 * @return An Enumeration of PartUsageInfo objects.
	 *
	 */
	@Override
	public Enumeration retrieveBomInformation(WTPart part, boolean refresh) throws LineNumberUsageException, WTException {
		//if part param is null throw exception
		if(part==null){
			Object[] args=new Object[]{"part"};
			throw new WTException(RESOURCE, "0",args);
		}

		// Every entry of the part's usage table is processed as an addition before the elements
		// are returned.
		Hashtable current = PartUsageInfo.buildHashtable(part, refresh);

		for (Enumeration e = current.elements(); e.hasMoreElements();) {
			((PartUsageInfo) e.nextElement()).processForAdd();
		}
		return current.elements();
	}

	/**
	 * Retrieves all the PartUsageLink's information associated with the
	 * specified part and processes any difference between the PartUsageInfos
	 * of the current part and previous part.
	 * 
	 * @param currentPart The WTPart whose bom is being processed.
	 * @param previousPart An older version of the currentPart to be compared 
	 * to.
	 * @param refresh Passed on when building the PartUsageInfo tables.
	 *
	 * @return An array of four Enumerations of PartUsageInfo objects: the added
	 * (including replaced), deleted, changed and unchanged entries.
	 *
	 */
	@Override
	public Enumeration[] retrieveBomDifferences(WTPart currentPart, WTPart previousPart, boolean refresh) 
		throws LineNumberUsageException, WTException {
		//if part param is null throw exception
		if(currentPart==null){
			Object[] args=new Object[]{"currentPart"};
			throw new WTException(RESOURCE, "0",args);
		}
		if(previousPart==null){
			Object[] args=new Object[]{"previousPart"};
			throw new WTException(RESOURCE, "0",args);
		}
		// The previous table is built with an extra false argument that the current one does not
		// get.
		Hashtable current = PartUsageInfo.buildHashtable(currentPart, refresh);
		Hashtable previous = PartUsageInfo.buildHashtable(previousPart, refresh, false);

		ObjectVector add = new ObjectVector();
		ObjectVector delete = new ObjectVector();
		ObjectVector change = new ObjectVector();
		ObjectVector unchange = new ObjectVector();


		for(Enumeration e = current.elements(); e.hasMoreElements();) {
			PartUsageInfo currentInfo = (PartUsageInfo) e.nextElement();
			Object key = currentInfo.getKey();
			// Entries are paired by key. No previous entry means an addition; a different part
			// master means a replacement, added while the previous entry stays behind to be
			// reported as deleted; otherwise the entry is changed or unchanged and the previous
			// one is consumed.
			PartUsageInfo previousInfo = (PartUsageInfo) previous.get(key);

			if (previousInfo == null) {
				//add it 
				currentInfo.processForAdd();
				add.addElement(currentInfo);
			} else {
				//if partMasters don't match, the previous entry stays to be deleted
				if(!currentInfo.hasSamePartMaster(previousInfo)){
					//add it 
					currentInfo.processForReplace();
					add.addElement(currentInfo);
				}
				else {
					if (currentInfo.isDifferent(previousInfo)) {
						currentInfo.processForChange();
						change.addElement(currentInfo);
					} else {
						currentInfo.processForNoChange();
						unchange.addElement(currentInfo);
					}
					previous.remove(key);
				}
			}
		}

		// Every previous entry not consumed above is a deletion.
		for(Enumeration e = previous.elements(); e.hasMoreElements();) {
			PartUsageInfo previousInfo = (PartUsageInfo) e.nextElement();
			previousInfo.processForDelete();
			delete.addElement(previousInfo);
		}

		Enumeration[] result= new Enumeration[4];
		result[0]=add.elements();
		result[1]=delete.elements();
		result[2]=change.elements();
		result[3]=unchange.elements();    
		
		return result;
	}
    
	@Override
	public WTPartMaster changeWTPartMasterIdentity(WTPartMaster masterPart, String newName, String newNum, WTOrganization newOrg)
	throws WTException, WTPropertyVetoException, UniquenessException {
		// old values to compare against
		String partNum = masterPart.getNumber();
		// Only a new number, name or organization that differs from the current one changes the
		// identity object; when nothing differs, changeIdentity is not called and null is
		// returned.
		String partName = masterPart.getName();
		String partOrg = masterPart.getOrganization().getName();
		WTPartMaster newPartMaster = null;
		boolean changeMaster = false;

		try {
			WTPartMasterIdentity partIden =
				(WTPartMasterIdentity)masterPart.getIdentificationObject();

			// make changes to part identity object
			if ( (newNum!=null) && (!partNum.equals(newNum)) ) {
				partIden.setNumber(newNum);
				changeMaster = true;
			}
			if ( (newName!=null) && (!partName.equals(newName)) ) {
				partIden.setName(newName);
				changeMaster = true;
			}
			WTPrincipalReference principalRef = null;
			if (newOrg!=null) {
				String orgName = newOrg.getName();
				if (orgName != null) {
					// Organizations are compared by name, so a different organization with the
					// same name changes nothing.
					if (!partOrg.equals(orgName)) {
						principalRef = WTPrincipalReference.newWTPrincipalReference(newOrg);
						partIden.setOrganizationReference(principalRef);
						changeMaster = true;
					}
				}
			}

			// also call change service
			if (changeMaster == true) {
				newPartMaster = (WTPartMaster)IdentityHelper.service.changeIdentity(masterPart,partIden);
			}
		}
		catch(WTPropertyVetoException e) {
			System.out.println("Error WTPropertyVetoException: changeWTPartMasterIdentity");
			e.printStackTrace();
			// Veto and uniqueness failures are printed and then rethrown unchanged.
			throw e;
		}
		catch(UniquenessException ue) {
			// unique naming identity error
			System.out.println("Error UniquenessException: New identity is not unique");
			ue.printStackTrace();
			throw ue;
		}
		catch(WTException we) {
			throw we;
		}

		return newPartMaster;
	}

    @Override
    public void validateFindNumbers(WTPartUsageLink[] links) throws WTException {
        // Find-number checks are done by the delegate found by name for this service and the
        // links.
        ValidateFindNumbersDelegate validator = (ValidateFindNumbersDelegate) ((ApplicationContextServices) getApplicationContext()).getService(this, links,
                "wt.part.ValidateFindNumbersDelegate", null);
        validator.validateFindNumbers(links);
    }

	@Override
    public void assignView(WTPart part, String viewName) throws WTException, SAXException {

        // Sets the view of the part iterations found by getPartsForUpdateView to the named view,
        // or to none when the name is null or empty. The name is resolved as a ReferenceFactory
        // reference string.
        ViewReference viewReference = null;

        try {

            if (viewName != null && !viewName.equals("")) {
                ReferenceFactory rf = new ReferenceFactory();
                View view = (View) rf.getReference(viewName).getObject();
                viewReference = ViewReference.newViewReference(view);
            }

            // Null here means no update is allowed or needed, and nothing is written.
            QueryResult result = getPartsForUpdateView(part, viewReference);

            if (result != null) {
                WTCollection parts = new WTArrayList(); // parts for persisting

                while (result.hasMoreElements()) {
                    Persistable[] objs = (Persistable[]) result.nextElement();
                    WTPart updPart = (WTPart) objs[0];
                    updPart.setView(viewReference);
                    parts.add(updPart);
                }
                // All iterations are updated in one call.
                PersistenceServerHelper.manager.update(parts, true);
            }
        } catch (WTException wte) {
            // A WTException is printed and not rethrown, so the method returns normally.
            wte.printStackTrace();
        }
    }

    @Override
    public boolean isViewUpdateable(WTPartMaster partmaster, View aview, View chview) throws WTException {
        // Counts iterations of the master whose view would block the change; zero allows it. A
        // null current view is always allowed. The views to check come from the whole view list,
        // the parents of the current view, or its children, depending on how the target relates to
        // it.
        QueryResult qr = null;
        Vector vv = new Vector();
        boolean okToUpdate = false;

        try {

            if (aview == null) {
                okToUpdate = true;
                return okToUpdate;
            }

            View[] va;
            boolean changeOption = true;
            if (chview == null) {
                va = ViewHelper.service.getAllViews();
            } else if (ViewHelper.service.isParentOf(aview, chview)) {
                va = ViewHelper.service.getAllParents(aview);
            } else if (ViewHelper.service.isChildOf(aview, chview)) {
                va = ViewHelper.service.getAllChildren(aview);
            } else {
                va = ViewHelper.service.getAllViews();
                changeOption = false;
            }

            // Add the parents or child to the vector
            for (int i = 0; i < va.length; i++) {
                if (!aview.equals(va[i])) {
                    vv.addElement(va[i]);
                }
                if (chview != null && chview.equals(va[i]) && changeOption) {
                    break;
                }
            }

            // Get the id's in the vector into a list
            long deps[] = new long[vv.size()];
            for (int i = 0; i < vv.size(); i++) {
                deps[i] = ((View) vv.elementAt(i)).getPersistInfo().getObjectIdentifier().getId();
            }

            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);
            int partidx = qs.appendClassList(WTPart.class, false);
            int partmasteridx = qs.appendClassList(WTPartMaster.class, false);

            // Build query spec
            SQLFunction countfunc = SQLFunction.newSQLFunction("COUNT", new ClassAttribute(WTPart.class, "thePersistInfo.theObjectIdentifier.id",
                    qs.getFromClause().getAliasAt(partidx)));

            qs.appendSelect(countfunc, false);

            // Build dependent views component
            if (deps.length > 0) {
                qs.appendOpenParen();
                qs.appendWhere(new SearchCondition(WTPart.class, "view.key.id", deps), new int[] { partidx });
                if (chview != null) {
                    qs.appendCloseParen();
                    qs.appendAnd();
                } else {
                    qs.appendOr();
                }
            }

            // Parts without a view
            if (chview == null) {
                qs.appendWhere(new SearchCondition(WTPart.class, "view", "IS NULL"), new int[] { partidx });
                if (deps.length > 0) {
                    qs.appendCloseParen();
                }
                qs.appendAnd();
            }

            // Build part master component
            qs.appendWhere(new SearchCondition(WTPartMaster.class, OBJECT_IDENTIFIER, "=",
                    PersistenceHelper.getObjectIdentifier(partmaster)), new int[] { partmasteridx });

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WTPart.class, "masterReference.key.id", WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { partidx,
                    partmasteridx });

            qr = PersistenceServerHelper.manager.query(qs);

            // A COUNT query always gives one row, whose first column is the count.
            Object[] oba = (Object[]) qr.nextElement();
            Number num = (Number) oba[0];

            if (num.longValue() <= 0) {
                okToUpdate = true;
            } else {
                // This exception is caught just below and printed, so the caller receives false.
                throw new WTException(RESOURCE, "213", null);

            }

        } catch (WTException wte) {
            wte.printStackTrace();
        }
        return okToUpdate;
    }

    
    @Override

    public QueryResult getStructuralAnnotations(WTPart part) throws WTException {

        // Selects the annotation sets whose target id equals the part's id.
        QuerySpec spec = new QuerySpec(StructuredAnnotationSet.class);
        SearchCondition sc = null;
        int item = spec.appendClassList(StructuredAnnotationSet.class, true);
        sc = new SearchCondition(StructuredAnnotationSet.class, "targetReference.key.id", "=", part
                .getPersistInfo().getObjectIdentifier().getId());
        spec.appendWhere(sc, new int[] { item });
        return PersistenceHelper.manager.find((StatementSpec) spec);
    }

    @Override

    public WTKeyedHashMap getStructuralAnnotations(WTCollection parts) throws WTException {

        // Groups the annotation sets of all given parts by target part, each value a WTHashSet of
        // that part's sets; parts without annotations have no entry.
        long[] ids = parts.toIdArray();
        QuerySpec spec = new QuerySpec(StructuredAnnotationSet.class);
        SearchCondition sc = null;
        ArrayExpression ae = new ArrayExpression(ids);
        sc = new SearchCondition(new ClassAttribute(StructuredAnnotationSet.class, "targetReference.key.id"),
                "IN", ae);
        spec.appendWhere(sc, new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
        WTKeyedHashMap map = new WTKeyedHashMap();
        while (qr.hasMoreElements()) {
            StructuredAnnotationSet set = (StructuredAnnotationSet) qr.nextElement();
            WTPart part = (WTPart) set.getTarget();
            WTHashSet anns = (WTHashSet) map.get(part);
            if (anns == null) {
                anns = new WTHashSet();
                map.put(part, anns);
            }
            anns.add(set);
        }
        return map;
    }

    /*
     * Returns the PSE annotations applied to all iterations in the
     * branchIdentifier of the part passed in as a parameter.
     */
    @Override

    public WTCollection getPSEAnnotationsForAllIterations(WTPart part) throws WTException {

        WTCollection pseAnns = new WTArrayList();

        QuerySpec spec = new QuerySpec();

        int index1 = spec.appendClassList(StructuredAnnotationSet.class, true);
        int index2 = spec.appendClassList(WTPart.class, false);

        // Joins annotation sets to WTPart rows of the same branch as the given part, so sets on
        // every iteration of that branch are returned.
        spec.appendWhere(new SearchCondition(new ClassAttribute(StructuredAnnotationSet.class, "targetReference.key.id"), "=", new ClassAttribute(
                WTPart.class, "thePersistInfo.theObjectIdentifier.id")), new int[] { index1, index2 });

        spec.appendAnd();

        spec.appendWhere(new SearchCondition(WTPart.class, "iterationInfo.branchId", "=",
                part.getBranchIdentifier()), new int[] { index2 });

        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);

        while (qr.hasMoreElements()) {
            // Each row is an array whose first element is the selected annotation set.
            Object[] obs = (Object[]) qr.nextElement();
            pseAnns.add(obs[0]);
        }

        return pseAnns;
    }

    @Override
    public WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> set) throws WTException {
        // Defaults to no CAD publishing.
        return replacePartAssemblies(set, false);
    }

    /**
     * @param set
     *            A list of parent-child assemblies whose child is to be
     *            replaced by the replacement child.
     * @param publishToCAD
     *            whether the CAD synchronization status is set to pending.
     * @return A WTCollection of the modified usage links.
     **/
    @Override
    public WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> set, boolean publishToCAD) throws WTException {
        // Defaults to no specific previous link.
        return replacePartAssemblies(set, publishToCAD, null);
    }

    @Override
    public WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> set, boolean publishToCAD, WTPartUsageLink previousLink) throws WTException {

        // Finds the usage links from each info's parent to the master of its original child, sets
        // their role B to the replacement master and modifies them all at once. Two infos give
        // (parent1 AND master1) OR (parent2 AND master2); with previousLink, each group also
        // requires that link's id. A found link matching no info raises message "214".
        if (set.size() == 0) {
            return CollectionsHelper.EMPTY_COLLECTION;
        }

        QuerySpec spec = new QuerySpec(WTPartUsageLink.class);

        for (int i = 0; i < set.size(); i++) {
            Persistable child = set.get(i).getOriginalChild().getObject();
            ObjectIdentifier oid;

            // The original child may be a part or a master; usage links point at masters, so a
            // part is replaced by its master.
            if (child instanceof WTPartMaster)
                oid = PersistenceHelper.getObjectIdentifier((WTPartMaster) child);
            else
                oid = PersistenceHelper.getObjectIdentifier(((WTPart) child).getMaster());

            long mastOID = oid.getId();

            spec.appendOpenParen();
            spec.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key.id", "=", set.get(i).getParent().getObjectId().getId()));

            spec.appendAnd();

            spec.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleBObjectRef.key.id", "=", mastOID));
            if (previousLink != null) {
                spec.appendAnd();
                spec.appendWhere(new SearchCondition(WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id", "=", PersistenceHelper
                        .getObjectIdentifier(ObjectReference.newObjectReference(previousLink).getObject()).getId()));
            }

            spec.appendCloseParen();
            if (i < set.size() - 1) {
                spec.appendOr();
            }
        }

        WTCollection links = (WTCollection) PersistenceHelper.manager.find(spec, new WTArrayList());

        for (Iterator ii = links.persistableIterator(); ii.hasNext();) {
            WTPartUsageLink link = (WTPartUsageLink) ii.next();

            boolean found = false;

            for (Iterator i = set.iterator(); i.hasNext();) {
                ReplaceAssemblyInfo info = (ReplaceAssemblyInfo) i.next();
                Persistable child = info.getOriginalChild().getObject();
                ObjectReference id;

                if (child instanceof WTPartMaster) {
                    id = info.getOriginalChild();
                } else {
                    id = ((WTPart) child).getMasterReference();
                }

                // A link is matched on both the parent reference and the master reference; the
                // first matching info wins.
                if (info.getParent().equals(link.getRoleAObjectRef()) && id.equals(link.getRoleBObjectRef())) {
                    child = info.getReplaceChild().getObject();
                    if (child instanceof WTPartMaster) {
                        link.setRoleBObject((WTPartMaster) child);
                    } else {
                        link.setRoleBObject(((WTPart) child).getMaster());
                    }
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new WTException(RESOURCE, "214", null);
            }

        }

        try {

            // The CAD status travels to the modify through the method context.
            MethodContext.getContext().put(PUBLISH_TO_CAD, getSynchedToCADStatus(publishToCAD));

            return PersistenceHelper.manager.modify(links);

        } finally {
            MethodContext.getContext().remove(PUBLISH_TO_CAD);
        }
    }

    @Override
    public WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> set, boolean publishToCAD, Persistable previousLink) throws WTException {
        WTCollection col = new WTArrayList();
        if (set.size() == 0) {
            return CollectionsHelper.EMPTY_COLLECTION;
        }
        WTPartUsageLink link = (WTPartUsageLink) ((WTPartSubstituteLink) previousLink).getRoleAObject();
        QuerySpec spec = new QuerySpec(WTPartUsageLink.class);

        for (int i = 0; i < set.size(); i++) {

            Persistable child = set.get(i).getOriginalChild().getObject();
            ObjectIdentifier oid;

            if (child instanceof WTPartMaster)
                oid = PersistenceHelper.getObjectIdentifier((WTPartMaster) child);
            else
                oid = PersistenceHelper.getObjectIdentifier(((WTPart) child).getMaster());

            long mastOID = oid.getId();

            spec.appendOpenParen();
            spec.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key.id", "=", set.get(i).getParent().getObjectId().getId()));
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleBObjectRef.key.id", "=", mastOID));
            spec.appendCloseParen();

            if (i < set.size() - 1) {
                spec.appendOr();
            }
        }
        WTCollection links = (WTCollection) PersistenceHelper.manager.find(spec, new WTArrayList());

        // When the substitute's usage link is not among the found links, nothing is changed and an
        // empty collection is modified.
        if (links.contains(link)) {
            boolean found = false;

            for (Iterator i = set.iterator(); i.hasNext();) {
                ReplaceAssemblyInfo info = (ReplaceAssemblyInfo) i.next();
                Persistable child = info.getOriginalChild().getObject();
                ObjectReference id;

                if (child instanceof WTPartMaster) {
                    id = info.getOriginalChild();
                } else {
                    id = ((WTPart) child).getMasterReference();
                }

                if (info.getParent().equals(link.getRoleAObjectRef()) && id.equals(link.getRoleBObjectRef())) {
                    child = info.getReplaceChild().getObject();
                    if (child instanceof WTPartMaster) {
                        link.setRoleBObject((WTPartMaster) child);
                    } else {
                        link.setRoleBObject(((WTPart) child).getMaster());
                    }
                    col.add(link);
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new WTException(RESOURCE, "214", null);
            }
        }

        try {
            MethodContext.getContext().put(PUBLISH_TO_CAD, getSynchedToCADStatus(publishToCAD));
            return PersistenceHelper.manager.modify(col);
        } finally {
            MethodContext.getContext().remove(PUBLISH_TO_CAD);
        }
    }

    private String getSynchedToCADStatus(boolean statusFlag) {
        // The status string is DBRCADSynchronized.PENDING when publishing is requested, else NO.
        String pubToCad = null;
        if (statusFlag)
            pubToCad = DBRCADSynchronized.PENDING.toString();
        else
            pubToCad = DBRCADSynchronized.NO.toString();
        return pubToCad;

    }

    /**
     ** This method is used to get the default part type in an Organization.
     * @param theClass
     *            the class in which want to choose the default type.
     * @param theContext
     *            the target container in which want to choose the default type.
     **
     * @return TypeDefinitionReference corresponding to the specified parameter.
     ** @exception WTException
     *                if the class is not supported or the default type cannot
     *                be resolved
     **/
    @Override
    public wt.type.TypeDefinitionReference getOrganizationDefaultType(Class theClass, WTContainerRef theContext) throws WTException {
        // Check for NULL
        if ((theClass == null) || (theContext == null)) {
            // Only part and usage-link classes and their subclasses are accepted. Outside
            // on-demand mode the base type of the class is returned; in on-demand mode a container
            // preference gives a logical id that is prefixed with the class name, so class
            // wt.part.WTPart with preference value X looks up "wt.part.WTPart|X".
            throw new NullPointerException();
        }
        if (!WTPart.class.isAssignableFrom(theClass) && !WTPartUsageLink.class.isAssignableFrom(theClass)) {
            throw new WTException("getOrganizationDefaultType is not designed to handle classes other then Part and PartUsageLink");
        }

        if (!isOnDemand() && WTPartUsageLink.class.isAssignableFrom(theClass)) {
            return TypedUtility.getTypeDefinitionReference(WTPartUsageLink.class.getName());
        }

        if (!isOnDemand() && WTPart.class.isAssignableFrom(theClass)) {
            return TypedUtility.getTypeDefinitionReference(WTPart.class.getName());
        }
        String ptpath = null;
        if (WTPart.class.isAssignableFrom(theClass)) {
            ptpath = "/wt/type/defaultType/wt.part.WTPart";
        } else if (WTPartUsageLink.class.isAssignableFrom(theClass)) {
            ptpath = "/wt/type/defaultType/wt.part.WTPartUsageLink";
        } else {
            throw new WTException();
        }
        // The preference is read for the referenced container; a missing value or an unknown type
        // definition raises a WTException naming it.
        String logicId = (String) PreferenceHelper.service.getValue(ptpath, theContext.getReferencedContainer(), null);
        if (logicId == null) {
            throw new WTException("Prefrence " + ptpath + " must exist in an On Demand system configuration.");
        }
        logicId = theClass.getName() + "|" + logicId;
        TypeDefinitionReference ptRef = TypedUtility.getTypeDefinitionReference(logicId);
        if (ptRef == null) {
            throw new WTException("Type definition with logical identifier " + logicId + " does not exist.");
        }
        return ptRef;

    }

    /**
     * This method is used to get the default part root type in an Organization.
     * It returns the same type as the default type.
     * @param theClass
     *            the class in which want to choose the default type.
     * @param theContext
     *            the target container in which want to choose the default type.
     *
     * @return TypeDefinitionReference corresponding to the specified parameter.
     * @exception WTException
     *                if the class is not supported or the default type cannot
     *                be resolved
     **/
    @Override

    public wt.type.TypeDefinitionReference getOrganizationDefaultRootType(Class theClass, WTContainerRef theContext) throws WTException {

        // Gives the same answer as getOrganizationDefaultType.
        return getOrganizationDefaultType(theClass, theContext);
    }

    /**
     * Given a PDMLinkProduct object, returns the first iteration of the
     * product's part master selected by the default WTPart ConfigSpec.
     * 
     * @param product
     *            PDMLinkProduct for which the primary end item is to be
     *            retrieved. Required.
     * 
     * @return the WTPart, or null if the product has no part master or no
     *         iteration is selected.
     * 
     */
    @Override
    public WTPart getPrimaryEndItem(PDMLinkProduct product) throws WTException {

        // A product without a part master gives null; otherwise the first iteration chosen by the
        // default WTPart config spec, or null when none is chosen.
        WTPartMaster primaryEndItem = product.getProduct();

        if (primaryEndItem == null) {
            return null;
        }

        ConfigSpec configSpec = ConfigHelper.service.getDefaultConfigSpecFor(WTPart.class);
        QueryResult qr = ConfigHelper.service.filteredIterationsOf(primaryEndItem, configSpec);

        WTPart lastPart = null;
        if (qr.hasMoreElements()) {
            lastPart = (WTPart) qr.nextElement();
        }

        return lastPart;
    }

    @Override

    public Baseline populateBaselineForAnnotations(Persistable topObject, Baseline baseline, NavigationCriteria criteria) throws WTException {
        // Only a WTPart top object is expanded; other kinds return the baseline unchanged. The top
        // part itself is not added, only its descendants.
        if (!(topObject instanceof WTPart))
            return baseline;

        WTHashSet parts = new WTHashSet();
        parts.add(topObject);
        WTHashSet processedItems = new WTHashSet();
        return populateBaselineRecursion(parts, baseline, criteria, processedItems);
    }

    @Override
    public void validateFindNumbers(String[] dataStrings) throws WTException {
        // Same delegate lookup as the link-array overload, keyed on the strings.
        ValidateFindNumbersDelegate validator = (ValidateFindNumbersDelegate) ((ApplicationContextServices) getApplicationContext()).getService(this, dataStrings,
                "wt.part.ValidateFindNumbersDelegate", null);
        validator.validateFindNumbers(dataStrings);
    }

    @Override
    public TypeIdentifier getValidUsageLinkType(TypeIdentifier roleAType) throws WTException {

        // On demand, the organization's default usage-link type is used; with multiple link types
        // allowed, the constraint for the role A type decides; otherwise the base usage-link type.
        if (isOnDemand()) {
            WTPrincipal principal = SessionHelper.manager.getPrincipal();
            WTOrganization organization = principal.getOrganization();
            WTContainerRef ref = WTContainerHelper.service.getOrgContainerRef(organization);
            return TypeIdentifierUtility.getTypeIdentifier(getOrganizationDefaultType(WTPartUsageLink.class, ref));
        } else if (allowsMultipleUsageLinkTypes()) {
            return findUsagelinkByRoleAType(roleAType);
        } else {
            return AssociationConstraintHelper.getTypeIdentifier(WTPartUsageLink.class.getName());
        }
    }

    @Override
    public TypeDefinitionReference getValidUsageLinkType(Persistable roleA) throws WTException {
        // The persistable's type is resolved to a link type and returned as a type definition
        // reference by its type name.
        TypeIdentifier ti = TypeIdentifierUtility.getTypeIdentifier(roleA);
        ti = getValidUsageLinkType(ti);
        return TypedUtility.getTypeDefinitionReference(ti.getTypename());
    }

    @Override
    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType) throws WTException {
        return getValidRoleBTypes(roleAType, false);
    }

    @Override
    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType, boolean includeSoftTypes) throws WTException {
        // Role B types come from the association constraints between the role A type and the
        // chosen usage-link type.
        TypeIdentifier usageLinkType = getValidUsageLinkType(roleAType);
        return AssociationConstraintHelper.service.getValidRoleBTypes(roleAType, usageLinkType, includeSoftTypes);
    }

    @Override
    public List<TypeIdentifier> getValidRoleBTypesForAlternateLink(WTPart component) throws WTException {

        List<TypeIdentifier> result = new ArrayList<TypeIdentifier>();
        List<TypeIdentifier> constraintsForOrganization = new ArrayList<TypeIdentifier>();

        TypeIdentifier roleLinkType = AssociationConstraintHelper.getTypeIdentifier(WTPartUsageLink.class.getName());

        // A null component gives null, not an empty list.
        if (component == null)
            return null;

        WTContainer container = component.getContainer();

        OrgContainer oc = WTContainerHelper.service.getOrgContainer(container);

        // When no organization container is found, the part's own container is used if it is one.
        if (oc == null) {
            if (container instanceof OrgContainer) {
                oc = ((OrgContainer) container);
            }
        }
        TypeIdentifier forTypeIdentifier = TypeIdentifierUtility.getTypeIdentifier(component);

        // With an implied constraint, the valid role B types for WTPart are used. Otherwise each
        // distinct role A type of the usage-link constraints is queried once, and its list is
        // added only when it contains the component's own type, so a component of type T collects
        // the role B types of every role A whose list includes T.
        if (isImpliedConstraintExists()) {
            TypeIdentifier id = AssociationConstraintHelper.getTypeIdentifier(WTPart.class.getName());
            List<TypeIdentifier> l = AssociationConstraintHelper.service.getValidRoleBTypes(id, roleLinkType, oc, false);
            addToList(forTypeIdentifier, l, result);
        } else {

            List<AssociationConstraintItem> allConstraints = getAllRelationshipConstraintsByLinkBaseType();
            List<TypeIdentifier> processedRoleAs = new ArrayList<TypeIdentifier>();
            for (int i = 0; i < allConstraints.size(); i++) {
                AssociationConstraintItem itm = allConstraints.get(i);
                TypeIdentifier roleATi = itm.getRoleATypeIdentifier();
                TypeIdentifier roleBTypeId = itm.getLinkTypeIdentifier();
                if (!processedRoleAs.contains(roleATi)) {
                    List<TypeIdentifier> l = AssociationConstraintHelper.service.getValidRoleBTypes(roleATi, roleBTypeId, oc, false);
                    addToList(forTypeIdentifier, l, result);
                    processedRoleAs.add(roleATi);
                }
            }
        }
        return result;
    }

    @Override
    public Map getValidUsesTypes(TypeIdentifier roleAType) throws WTException {
        return getValidUsesTypes(roleAType, true);
    }

    @Override
    public Map getValidUsesTypes(TypeIdentifier roleAType, boolean includeSoftTypes) throws WTException {
        // A one-entry map from the usage-link type to its valid role B types.
        TypeIdentifier usageLink = getValidUsageLinkType(roleAType);
        List<TypeIdentifier> roleBTypes = getValidRoleBTypes(roleAType, includeSoftTypes);
        Map validUsesTypes = new HashMap();
        validUsesTypes.put(usageLink, roleBTypes);
        return validUsesTypes;
    }

    @Override
    public void validateFindNumber(WTPartUsageLink link) throws WTException {
        // Single-link find-number check through the same delegate.
        ValidateFindNumbersDelegate validator = (ValidateFindNumbersDelegate) ((ApplicationContextServices) getApplicationContext()).getService(this, link,
                "wt.part.ValidateFindNumbersDelegate", null);
        validator.validateFindNumber(link);

    }

    @Override
    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType, WTContainer container) throws WTException {
        return getValidRoleBTypes(roleAType, container, false);
    }

    @Override
    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType, WTContainer container, boolean includeSoftTypes) throws WTException {
        // The container limits the constraints considered to those that apply in it.
        TypeIdentifier ti = getValidUsageLinkType(roleAType);
        return AssociationConstraintHelper.service.getValidRoleBTypes(roleAType, ti, container, includeSoftTypes);
    }

    @Override
    public Map getValidUsesTypes(TypeIdentifier roleAType, WTContainer container) throws WTException {
        return getValidUsesTypes(roleAType, container, true);
    }


    @Override
    public Map getValidUsesTypes(TypeIdentifier roleAType, WTContainer container, boolean subtypeCheck)
            throws WTException {

        // The key is the usage-link type returned for the role A type, whatever the variable name
        // says.
        TypeIdentifier roleBType = getValidUsageLinkType(roleAType);
        List validBTypes = getValidRoleBTypes(roleAType, container, subtypeCheck);
        Map validUsesTypes = new HashMap();
        validUsesTypes.put(roleBType, validBTypes);
        return validUsesTypes;
    }


    @Override
    public WTCollection getRefAAlternateHistory(WTPartMaster master) throws WTException {

        //Alternate history links whose role A is the passed in master, followed by their role B masters
        long masterID = PersistenceHelper.getObjectIdentifier(master).getId();
        QuerySpec qs = new QuerySpec();
        int lidx = qs.addClassList(WTPartAlternateHistory.class, true);
        qs.appendWhere(new SearchCondition(WTPartAlternateHistory.class, "roleAObjectRef.key.id", "=", masterID));

        ClassAttribute orderByCA = new ClassAttribute(WTObject.class, "thePersistInfo.createStamp");
        try {
            // If setting the column alias is vetoed, the veto is only printed and the query runs
            // on.
            orderByCA.setColumnAlias("CREATESTAMPA2");
            qs.appendSelect(orderByCA, lidx, true);
        } catch (WTPropertyVetoException wtpve) {
            wtpve.printStackTrace();
        }

        qs.appendOrderBy(new OrderBy(orderByCA, false), lidx);   //descending order

        QueryResult qr = PersistenceHelper.manager.find(qs);
        WTCollection col = new WTArrayList(qr.size());
        // The set removes repeated ids, so each master is fetched once however many history links
        // point at it.
        Set idSet = new HashSet();

        while (qr.hasMoreElements()) {
            Object[] objArray = (Object[]) qr.nextElement();
            WTPartAlternateHistory altLink = (WTPartAlternateHistory) objArray[0];
            col.add(objArray[0]);
            idSet.add(PersistenceHelper.getObjectIdentifier(altLink.getRoleBObject()).getId());
        }
        if (idSet.size() > 0) {
            long[] idArray = new long[idSet.size()];
            Iterator idIterator = idSet.iterator();
            int i = 0;
            while (idIterator.hasNext()) {
                idArray[i++] = ((Long) idIterator.next()).longValue();
            }
            ArrayExpression ae = new ArrayExpression(idArray);
            QuerySpec qSpec = new QuerySpec(WTPartMaster.class);
            ClassAttribute ca = new ClassAttribute(WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id");
            qSpec.appendWhere(new SearchCondition(ca, "IN", ae));
            QueryResult qResult = PersistenceHelper.manager.find(qSpec);
            while (qResult.hasMoreElements()) {
                col.add(qResult.nextElement());
            }
        }
        return col;
    }


    @Override
    public WTCollection getRefBAlternateHistory(WTPartMaster master) throws WTException {

        //Alternate history links whose role B is the passed in master
        long masterID = PersistenceHelper.getObjectIdentifier(master).getId();
        QuerySpec qs = new QuerySpec(WTPartAlternateHistory.class);
        // Unlike the role A variant, only the history links are returned.
        qs.appendWhere(new SearchCondition(WTPartAlternateHistory.class,
                "roleBObjectRef.key.id",
                "=", masterID));
        QueryResult qr = PersistenceHelper.manager.find(qs);
        WTCollection col = new WTArrayList(qr.size());
        while (qr.hasMoreElements()) {
            col.add(qr.nextElement());
        }
        return col;
    }


    @Override
    @Deprecated
    public void getMultilevelBomCompare(Object part1, ConfigSpec config1, Object part2, ConfigSpec config2, int level,
                                        MultilevelBomCompareVisitor aVisitor) throws WTException, SAXException {
        // Each missing argument raises message "0" with its name. The two sides may be parts or
        // masters; the helper resolves each to a master and to the version its config spec
        // selects. Top elements, then spec elements, are reported to the visitor, and the
        // recursion is chosen by the kinds of the two specs.
        if (part1 == null)
            throw new WTException(RESOURCE, "0", new Object[]{"part1"});
        if (config1 == null)
            throw new WTException(RESOURCE, "0", new Object[]{"spec1"});
        if (part2 == null)
            throw new WTException(RESOURCE, "0", new Object[]{"part2"});
        if (config2 == null)
            throw new WTException(RESOURCE, "0", new Object[]{"spec2"});
        if (aVisitor == null)
            throw new WTException(RESOURCE, "0", new Object[]{"aVisitor"});

        WTPartMaster partMaster1 = null;
        WTPartMaster partMaster2 = null;

        partMaster1 = MultilevelBomCompareHelper.getPartMaster(part1);

        WTPart productPart1 = MultilevelBomCompareHelper.getPartVersion(partMaster1, config1);

        if (config1 instanceof BaselineConfigurationConfigSpec) {
            aVisitor.startPartElement(MultilevelBomCompareHelper.getPartConfig((BaselineConfigurationConfigSpec) config1), 1);
            // specA is in principle like a wrapper of *one part*
            // so it has no 'further structure' to continue the element
            aVisitor.endPartElement(productPart1, 1); // end part 1
        } else if (config1 instanceof SerialNumberedConfiguredInstanceConfigSpec) {
            aVisitor.startPartElement(MultilevelBomCompareHelper.getPartInstance((SerialNumberedConfiguredInstanceConfigSpec) config1), 1);
            aVisitor.endPartElement(productPart1, 1);    // end part 1
        } else {
            // In this branch the object passed is itself used as the top part, so it must be a
            // WTPart.
            productPart1 = (WTPart) part1;
            if (productPart1 != null) {
                aVisitor.startPartElement(productPart1, 1);    // start part 1 i.e. dummy 
                aVisitor.endPartElement(productPart1, 1);      // end   part 1 i.e. dummy 
            } else {
                aVisitor.startPartMasterElement(partMaster1, 1);
                aVisitor.endPartMasterElement(partMaster1, 1);
            }
        }

        partMaster2 = MultilevelBomCompareHelper.getPartMaster(part2);

        WTPart productPart2 = MultilevelBomCompareHelper.getPartVersion(partMaster2, config2);

        if (config2 instanceof BaselineConfigurationConfigSpec) {
            aVisitor.startPartElement(MultilevelBomCompareHelper.getPartConfig((BaselineConfigurationConfigSpec) config2), 2);
            // specB is in principle like a wrapper of *one part*
            // so it has no 'further structure' to continue the element
            aVisitor.endPartElement(productPart2, 2); // end part 2
        } else if (config2 instanceof SerialNumberedConfiguredInstanceConfigSpec) {
            aVisitor.startPartElement(MultilevelBomCompareHelper.getPartInstance((SerialNumberedConfiguredInstanceConfigSpec) config2), 2);
            aVisitor.endPartElement(productPart2, 2);    // end part 2
        } else {
            productPart2 = (WTPart) part2;
            if (productPart2 != null) {
                aVisitor.startPartElement(productPart2, 2);    // start part 2
                aVisitor.endPartElement(productPart2, 2);      // end   part 2
            } else {
                aVisitor.startPartMasterElement(partMaster2, 2);
                aVisitor.endPartMasterElement(partMaster2, 2);
            }
        }

        aVisitor.startSpecElement(config1, 1, true);   // start spec 1
        aVisitor.endSpecElement(config1, 1);           // end   spec 1
        aVisitor.startSpecElement(config2, 2, true);   // start spec 2
        aVisitor.endSpecElement(config2, 2);           // end   spec 2

        // this is the only case where the dummy products (BaselineConfigurationConfigSpec)
        // of the same master can be treated as identical
        if (config1 instanceof BaselineConfigurationConfigSpec && config2 instanceof BaselineConfigurationConfigSpec) {
            aVisitor.setIdenticalProductMastersAreSame(true);
            getMultilevelBomDifferences(
                    productPart1,
                    (BaselineConfigurationConfigSpec) config1,
                    productPart2,
                    (BaselineConfigurationConfigSpec) config2,
                    null,
                    level, 0,
                    aVisitor);
        } else if (config1 instanceof SerialNumberedConfiguredInstanceConfigSpec
                && config2 instanceof SerialNumberedConfiguredInstanceConfigSpec) {
            SerialNumberedConfiguredInstanceConfigSpec speca =
                    ((SerialNumberedConfiguredInstanceConfigSpec)
                            config1);
            SerialNumberedConfiguredInstanceConfigSpec specb =
                    ((SerialNumberedConfiguredInstanceConfigSpec)
                            config2);

            getMultilevelBomDifferences(
                    productPart1, (WTProductInstance2) speca.getInstance(), speca,
                    productPart2, (WTProductInstance2) specb.getInstance(), specb,
                    null, level, 0, aVisitor);
        } else {

            // if at least one of the parts is missing, skip this step
            if (productPart1 != null && productPart2 != null) {
                // Parts at depth 0 are compared only when both sides resolved.
                getMultilevelBomDifferences(productPart1, config1, productPart2, config2, level, 0, aVisitor);
            }

        }

    }


    @Override
    public ApplicationContext getApplicationContext() {
        // Lazily falls back to the default application context services.
        if (applicationContext == null)
            applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext context)
            throws WTPropertyVetoException {
        applicationContext = context;
    }


    @Override
    public NavigationUnit[] getStructureComponentList(WTPart parent,
                                                      String criteria, int level, boolean includeOccurrences)
            throws WTException {

        // The criteria string is turned into a NavigationCriteria, then expanded to the requested
        // depth.
        return getNavigationUnits(parent, getNavigationCriteria(criteria), level, includeOccurrences);
    }

    protected static NavigationCriteria getNavigationCriteria(String criteria)
            throws WTException {
        NavigationCriteria navCriteria = NavigationCriteriaHelper.service.
                getNavigationCriteria((criteria), true);
        return navCriteria;
    }


    protected NavigationUnit[] getNavigationUnits(WTPart parent,
                                                  NavigationCriteria criteria, int level, boolean includeOccurrences)
            throws WTException {
        // compile part request
        WTArrayList singleElementList = new WTArrayList(Arrays.asList(new WTPart[]{parent}));
        // One-part request to the given depth with no dependency tracing; occurrences and their
        // details are gathered only when asked for, the collector cache is bypassed, and the units
        // are returned grouped under WTPART_MEMBERS.
        PartRequest pr = new PartRequest(singleElementList, criteria,
                DTRequest.Scope.PDMLINK, level, DTRequest.DependencyTracing.NONE);
        pr.setRetrieveLinks(true);
        if (includeOccurrences) {
            pr.setOccurrences(PartRequest.Occurrences.ALL);
            pr.setOccurrenceInfo(PartRequest.OccurrenceInfo.ALL);
        } else {
            pr.setOccurrences(PartRequest.Occurrences.NONE);
        }
        pr.setCollectorCache(DTRequest.CollectorCache.DO_NOT_USE);
        // submit request
        DependencyHelper dpHelper = new DependencyHelper(pr);
        return dpHelper.getCollectedNavigationUnitsByType(CollectionRequest.WTPART_MEMBERS);
    }

    /**
     * @param partList
     * @return parts master List
     */
    protected WTCollection transferPartListToPartMasterList(WTCollection partList) throws WTException {

        // Every element must be a WTPart; two iterations of one master give that master twice,
        // since the result is a list.
        WTList list = new WTArrayList(partList.size());
        Iterator partIterator = partList.persistableIterator();
        while (partIterator.hasNext()) {
            WTPart part = (WTPart) partIterator.next();
            list.add(part.getMaster());
        }
        return list;
    }

    /**
     * @param sources
     * @param navKey
     * @param roleSide
     * @return targets for the source starting from the navKey's roleSide.
     */
    protected WTKeyedMap navigateLinks(WTCollection sources, String navKey, Class roleSide)
            throws WTException {
        // result will be collected in the processor's target map

        // define and execute NavigateSpec
        NavigateSpec ns = PersistenceHelper.buildNavigateSpec(sources, navKey, roleSide, false);
        SourceLinkMapResultProcessor processor =
                new SourceLinkMapResultProcessor(sources, navKey, roleSide);
        try {
            processor.setTargetMap(
                    new WTKeyedHashMap(sources.size()));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        PersistenceHelper.manager.find(ns, processor);

        return (WTKeyedMap) processor.getTargetMap();
    }

    /**
     * @param targets
     * @return the masters used by the usage links in the values of targets
     */
    protected WTSet getMasters(WTKeyedMap targets) throws WTException {
        // Union of the used masters over every link collection in the map's values; a master used
        // by several links appears once.
        WTSet masters = new WTHashSet();
        Iterator valueIterator = targets.values().iterator();

        // collect the used masters of all usage links
        while (valueIterator.hasNext()) {
            WTCollection params = (WTCollection) valueIterator.next();
            Iterator paramIterator = params.persistableIterator();
            while (paramIterator.hasNext()) {
                WTPartUsageLink usageLink = (WTPartUsageLink) paramIterator.next();
                masters.add(usageLink.getUses());
            }
        }
        return masters;
    }

    protected void checkConfigSpecReference(String key, WTCollection list) throws WTException {

        // An empty collection is ignored. Otherwise the ids of the deleted objects are matched
        // against the attribute path key plus ".key.id" on saved part config specs, and every
        // matching spec is removed.
        if (list.size() == 0)
            return;
        long[] ids = new long[list.size()];
        int i = 0;
        Iterator links = list.queryKeyIterator();
        while (links.hasNext()) {
            ObjectIdentifier objectIdentifier = (ObjectIdentifier) links.next();
            ids[i++] = objectIdentifier.getId();
        }

        QuerySpec qs = new QuerySpec(WTPartConfigSpec.class);
        qs.appendWhere(new SearchCondition(WTPartConfigSpec.class,
                key + "." + "key" + "." + "id", ids), new int[]{0});

        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        if (qr.size() < 1) {
            return;
        }
        WTHashSet set = new WTHashSet(qr.size());
        set.addAll(qr);
        PersistenceServerHelper.manager.remove(set);
    }

    /**
     * this function checks for WTPartUsageLinks in a queryresult and consolidates the
     * quantities of the identical Linkstructures.
     * HINT : Doesn't check unitdefinition, same unit must be given !
     *
     * @param theResult
     * @return Hashtable
     */
    private Hashtable consolidateUsageLinks(QueryResult theResult) throws WTException {

        // Keys are the used masters' identifiers; a later link to the same master has its amount
        // added into the first link's Quantity object, which is changed in memory. Units are not
        // compared.
        Hashtable qtyhash = new Hashtable();

        while (theResult.hasMoreElements()) {
            // check type and add quantity

            WTPartUsageLink link = (WTPartUsageLink) theResult.nextElement();

            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(link.getUses());

            WTPartUsageLink hashlink = (WTPartUsageLink) qtyhash.get(oid);
            if (hashlink == null) {
                qtyhash.put(oid, link);
            } else {
                hashlink.getQuantity().setAmount(hashlink.getQuantity().getAmount()
                        + link.getQuantity().getAmount());
            }
        }
        return (qtyhash);
    }

    /**
     * this function consolidates the BOM of a query, obtains
     * QueryResult with the quantity, unit and part by:
     * WTPartUsageLinks pUL = (WTPartUsageLink) obj[0];
     * Quantity quant = pUL.getQuantity();
     * double amount = quant.getAmount();
     * String newUnit= (quant.getUnit()).toString(); //Liter, pcs etc.
     * ...
     *
     * @param queryResult
     * @return QueryResult
     */
    private QueryResult consolidateBOM(QueryResult queryResult) throws WTException {

        // Merges {usage link, child} rows by used master and unit; the key is the master id, an
        // underscore and the unit, so one master in two units stays as two rows. The first row of
        // a key is kept, and later amounts are added into its link's quantity.
        Hashtable hash = new Hashtable();

        double newQty = 0.0;

        int nrValues = 1;

        while (queryResult.hasMoreElements()) {
            Persistable row[] = (Persistable[]) queryResult.nextElement();

            WTPartUsageLink pUL = (WTPartUsageLink) row[0];
            ObjectIdentifier objID =
                    PersistenceHelper.getObjectIdentifier(pUL.getUses());
            String key = objID.idAsString() + "_" + pUL.getQuantity().getUnit();

            Persistable[] storedRow = (Persistable[]) hash.get(key);

            if (storedRow == null) {
                hash.put(key, row);
                // newQty holds the amount of whichever row most recently started a new key, not
                // necessarily this key's.
                newQty = pUL.getQuantity().getAmount();

            } else {
                WTPartUsageLink hpUL = (WTPartUsageLink) storedRow[0];
                boolean sameLinkStructure = false;

                ReferenceFactory rf = new ReferenceFactory();

                // When the row's link is the same stored link as the kept one, newQty is added;
                // otherwise the row's own amount is added.
                if (rf.getReference(pUL).equals(rf.getReference(hpUL))) {
                    sameLinkStructure = true;
                }
                if (sameLinkStructure == true) {
                    hpUL.getQuantity().setAmount(hpUL.getQuantity().getAmount() + newQty);
                } else {
                    hpUL.getQuantity().setAmount(hpUL.getQuantity().getAmount() + pUL.getQuantity().getAmount());
                }

            }
        }

        // Rows come back in Hashtable order, not in query order.
        Enumeration enumerator = hash.elements();
        ObjectSetVector objsetvec = new ObjectSetVector();

        while (enumerator.hasMoreElements()) {
            objsetvec.addElement(enumerator.nextElement());
        }
        queryResult = new QueryResult(objsetvec);
        return queryResult;

    }

    private void assignDomain(Persistable obj) throws WTException {

        Iterated iterated = (Iterated) obj;
        // A later iteration inherits its predecessor's domain; a first iteration gets the
        // default-domain delegate's choice.
        Iterated predecessor = VersionControlHelper.service.predecessorOf(iterated);
        if (predecessor != null) {
            ((DomainAdministered) obj).setDomainRef(((DomainAdministered) predecessor).getDomainRef());
        } else {
            ApplicationContextServices appContext =
                    (ApplicationContextServices)
                            getApplicationContext();

            DefaultDomainDelegate delegate =
                    (DefaultDomainDelegate)
                            appContext.getService(this, obj, "wt.part.DefaultDomainDelegate", null);

            ((DomainAdministered) obj).setDomainRef(delegate.getDefaultDomain(obj));
        }
    }

    private void assignContainerDefaultDomain(Persistable obj)
            throws WTException {
        // An alternate link takes the master it is an alternate for; a substitute link takes the
        // master of the part that uses its usage link. Only a non-classic container sets the
        // domain; otherwise the link keeps what it has.
        WTPartMaster master = null;
        if (obj instanceof WTPartAlternateLink) {
            WTPartAlternateLink link = (WTPartAlternateLink) obj;
            master = link.getAlternateFor();
        } else if (obj instanceof WTPartSubstituteLink) {
            WTPartSubstituteLink link = (WTPartSubstituteLink) obj;
            master = link.getSubstituteFor().getUsedBy().getMaster();
        }
        if (master != null) {
            WTContainer container = master.getContainer();
            if (!(WTContainerHelper.isClassicContainer(container))) {
                ((DomainAdministered) obj).setDomainRef(container.getDefaultDomainReference());
            }
        }
    }

    private void validateContainers(WTCollection collection)
            throws WTException {
        // With project links installed, an alternate link whose either side sits in a container
        // class that is Project2 or a supertype of it raises message "235".
        if (projectLinkInstalled) {
            Iterator iterator = collection.subCollection(WTPartAlternateLink.class).persistableIterator();
            while (iterator.hasNext()) {
                WTPartAlternateLink altLink = (WTPartAlternateLink) iterator.next();
                Persistable roleA = altLink.getRoleAObject();
                Persistable roleB = altLink.getRoleBObject();
                if (((roleA instanceof WTContained) && (((WTContained) roleA).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class))) ||
                        ((roleB instanceof WTContained) && (((WTContained) roleB).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class)))) {
                    throw new WTException(RESOURCE, "235", null);
                }
            }
        }
        try {
            StructServerHelper.validateRoleObjectContainers(collection);
        } catch (WTException wte) {
            // A failed role container check is rethrown as message "236" carrying the original's
            // additional message parameters.
            throw new WTException(RESOURCE, "236", wte.getAdditionalMessageArray());
        }
    }


    private PathOccurrenceContext refreshPathOccurrenceContextVersion(PathOccurrenceContext occContext) throws WTException {

        // Finds the latest version of the same class, descendants excluded, on the same branch;
        // only an answer of exactly one replaces the context, otherwise the one passed in is
        // returned.
        QuerySpec occCtxVersionQSpec = new QuerySpec(occContext.getClass());
        try {
            occCtxVersionQSpec.setDescendantQuery(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        SearchCondition scBranch =
                VersionControlHelper.getSearchCondition(occContext.getClass(),
                        occContext.getBranchIdentifier());
        occCtxVersionQSpec.appendWhere(scBranch, new int[]{0});
        occCtxVersionQSpec.appendAnd();
        SearchCondition scLatestVersion =
                VersionControlHelper.getSearchCondition(occContext.getClass(), true);
        occCtxVersionQSpec.appendWhere(scLatestVersion, new int[]{0});

        QueryResult qVer = PersistenceHelper.manager.find(occCtxVersionQSpec);
        PathOccurrenceContext pathOcc;
        if (qVer.size() == 1) {
            pathOcc = (PathOccurrenceContext) qVer.nextElement();
        } else {
            return occContext;
        }
        return pathOcc;
    }

    private PathOccurrenceData refreshPathOccurrenceData(PathOccurrenceContext occContext, PathOccurrenceData pathOccData) throws WTException {

        // Finds the data of the same class in the given context for the same occurrence; anything
        // but exactly one raises message "127" with the count. The found data then gets the given
        // context object.
        QuerySpec pathOccDataQSpec = new QuerySpec(pathOccData.getClass());
        pathOccDataQSpec.appendWhere(new SearchCondition(pathOccData.getClass(),
                "contextReference.key", "=",
                PersistenceHelper.getObjectIdentifier(occContext)), new int[]{0});
        pathOccDataQSpec.appendAnd();
        pathOccDataQSpec.appendWhere(new SearchCondition(pathOccData.getClass(),
                "occReference.key", "=", pathOccData.getOccReference().getObjectId()), new int[]{0});

        QueryResult qPathOccData = PersistenceHelper.manager.find(pathOccDataQSpec);
        if (qPathOccData.size() != 1) {
            Object[] params = {Integer.valueOf(qPathOccData.size())};
            throw new WTException(RESOURCE, "127", params);
        }

        pathOccData = (PathOccurrenceData) qPathOccData.nextElement();
        try {
            pathOccData.setContext(occContext);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return pathOccData;
    }

    protected WTPartConfigSpec intFindWTPartConfigSpec() throws WTException {

        // Looks up the spec owned by the current principal: none gives null and more than one
        // raises PartException "2". A single spec with a unit and configuration item on its
        // effectivity gets the matching product instance set before it is returned.
        QuerySpec qs = new QuerySpec(WTPartConfigSpec.class);
        qs.appendWhere(OwnershipHelper.getSearchCondition(WTPartConfigSpec.class,
                SessionHelper.manager.getPrincipal(), true), new int[]{0});
        QueryResult qr = PersistenceHelper.manager.find(qs);
        if (qr.size() != 0) {
            if (qr.size() == 1) {
                WTPartConfigSpec configSpec = (WTPartConfigSpec) qr.nextElement();
                if (configSpec.getEffectivity() != null) {
                    if ((configSpec.getEffectivity().getEffectiveUnit() != null) &&
                            (configSpec.getEffectivity().getEffectiveConfigItem() != null)) {
                        WTProductInstance productInstance = EffectivityHelper.service.getWTProductInstance(
                                configSpec.getEffectivity().getEffectiveConfigItem().getName(),
                                configSpec.getEffectivity().getEffectiveUnit());
                        if (productInstance != null) {
                            try {
                                configSpec.getEffectivity().setEffectiveProductInstance(productInstance);
                            } catch (WTPropertyVetoException e) {
                                throw new WTException(e);
                            }
                            configSpec = saveWTPartConfigSpec(configSpec);
                        }
                    }
                }
                return configSpec;
            } else {
                throw new PartException("2");
            }
        } else {
            return null;
        }
    }

    /*** multilevel BOM compare ***/
    protected void getMultilevelBomDifferences(wt.part.WTPart firstPart, wt.part.WTProductInstance2 firstInstance, SerialNumberedConfiguredInstanceConfigSpec firstSpec, wt.part.WTPart secondPart,
                                               wt.part.WTProductInstance2 secondInstance, SerialNumberedConfiguredInstanceConfigSpec secondSpec, PartPathOccurrence pathOccurrence, int level, int topLevel, MultilevelBomCompareVisitor visitor) throws WTException, SAXException {
        // topLevel is the current depth and level the deepest level to expand. With level = 2,
        // depths 0, 1 and 2 are walked and a call at depth 3 returns at once.
        if (topLevel > level)
            return;
        // Because & does not short-circuit, lookDeeper is called at depth 0 as well, though its
        // answer matters only below the top.
        boolean stop = topLevel > 0 & !visitor.lookDeeper(firstPart, secondPart);
        if (stop)
            return;
        QueryResult firstChildren;
        QueryResult secondChildren;
        // When both sides are the same part and instance, one link list is filtered twice, once
        // per spec's date and planning flag; otherwise each side is split per occurrence and its
        // serial-numbered instances are resolved.
        if (firstPart.equals(secondPart) && firstInstance.equals(secondInstance)) {
            QueryResult usageLinks = getUsesWTPartMasters(firstPart);
            try {
                ConfigSpec instanceSpec = ConfigurationHelper.getConfigSpecForInstance(firstInstance, firstSpec.getDate(),
                        firstSpec.isPlanningDate());
                firstChildren = getUsesWTPartsFromLinks(usageLinks, instanceSpec);
                instanceSpec = ConfigurationHelper.getConfigSpecForInstance(secondInstance, secondSpec.getDate(),
                        secondSpec.isPlanningDate());
                secondChildren = getUsesWTPartsFromLinks(usageLinks, instanceSpec);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        } else {
            firstChildren = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(firstPart, firstInstance, pathOccurrence), firstInstance,
                    firstSpec);
            secondChildren = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(secondPart, secondInstance, pathOccurrence),
                    secondInstance, secondSpec);
        }
        visitor.startLevel();
        Object cached[];
        // Caches every row of the first side before the second side is read.
        for (; firstChildren.hasMoreElements(); visitor.addToCache((Persistable[]) cached))
            cached = (Persistable[]) firstChildren.nextElement();

        Persistable entry[];
        while (secondChildren.hasMoreElements()) {
            entry = (Persistable[]) secondChildren.nextElement();
            WTPartUsageLink usageLink = (WTPartUsageLink) entry[0];
            WTPart firstChild = null;
            WTPart secondChild = null;
            Persistable matchedEntry[] = visitor.matchToCache(entry);
            visitor.visit(matchedEntry, entry);
            // With no match, firstChild stays null and the recursion below receives a null first part.
            if (matchedEntry != null && (matchedEntry[1] instanceof WTPart))
                firstChild = (WTPart) matchedEntry[1];
            else if (matchedEntry != null && (matchedEntry[1] instanceof WTProductInstance2)) {
                // A child that is an instance becomes the next level's instance, and the part
                // compared is its configuration's configured version.
                firstInstance = (WTProductInstance2) matchedEntry[1];
                firstChild = (WTPart) ConfigurationHelper.service.getConfiguredVersion((BaselineConfigurationVersion) firstInstance.getConfiguration());
            }
            if (entry != null && (entry[1] instanceof WTPart))
                secondChild = (WTPart) entry[1];
            else if (entry != null && (entry[1] instanceof WTProductInstance2)) {
                secondInstance = (WTProductInstance2) entry[1];
                secondChild = (WTPart) ConfigurationHelper.service.getConfiguredVersion((BaselineConfigurationVersion) secondInstance.getConfiguration());
            }
            PartPathOccurrence childPathOccurrence = null;
            // New specs are made for the child level holding only the instance; a veto here is
            // printed and the spec is used as it is.
            SerialNumberedConfiguredInstanceConfigSpec firstChildSpec = new SerialNumberedConfiguredInstanceConfigSpec();
            SerialNumberedConfiguredInstanceConfigSpec secondChildSpec = new SerialNumberedConfiguredInstanceConfigSpec();
            try {
                firstChildSpec.setInstance(firstInstance);
                secondChildSpec.setInstance(secondInstance);
            }
            catch (WTPropertyVetoException e) {
                e.printStackTrace();
            }
            // Recursion is unconditional here; the depth test and lookDeeper at the top of the
            // call decide whether it goes on.
            getMultilevelBomDifferences(firstChild, firstInstance, firstChildSpec, secondChild, secondInstance, secondChildSpec,
                    childPathOccurrence, level, topLevel + 1, visitor);
            visitor.completeVisit(matchedEntry, entry);
            if (matchedEntry != null)
                visitor.removeFromCache(matchedEntry);
        }
        // whatever is left in the cache has no counterpart in the second structure
        for (Enumeration unmatchedEntries = visitor.removeFromCache(); unmatchedEntries.hasMoreElements(); ) {
            entry = (Persistable[]) unmatchedEntries.nextElement();
            visitor.visit(entry, null);
            if (entry[1] instanceof WTPart)
                getMultilevelBomDifferences((WTPart) entry[1], firstInstance, firstSpec, null, secondInstance, secondSpec,
                        pathOccurrence, level, topLevel + 1, visitor);
            visitor.completeVisit(entry, null);
        }
        visitor.endLevel();
    }

    protected void getMultilevelBomDifferences(WTPart firstPart, WTProductConfiguration firstConfiguration, WTPart secondPart, WTProductConfiguration secondConfiguration, PartPathOccurrence pathOccurrence, int level, int topLevel, MultilevelBomCompareVisitor visitor) throws WTException, SAXException {
        // Same depth rule as the other compare methods.
        if (topLevel > level)
            return;
        boolean stop = topLevel > 0 & !visitor.lookDeeper(firstPart, secondPart);
        if (stop)
            return;
        QueryResult firstChildren;
        QueryResult secondChildren;
        // With the same part on both sides, one link list is filtered once per configuration's
        // spec; otherwise each side's uses are split per occurrence.
        if (firstPart.equals(secondPart)) {
            QueryResult usageLinks = getUsesWTPartMasters(firstPart);
            try {
                ConfigSpec configurationSpec = ConfigurationHelper.getConfigSpecForConfiguration(firstConfiguration);
                firstChildren = getUsesWTPartsFromLinks(usageLinks, configurationSpec);
                configurationSpec = ConfigurationHelper.getConfigSpecForConfiguration(secondConfiguration);
                secondChildren = getUsesWTPartsFromLinks(usageLinks, configurationSpec);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        } else {
            firstChildren = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(firstPart, firstConfiguration, null));
            secondChildren = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(secondPart, secondConfiguration, null));
        }
        // Both sides are merged by master and unit before matching.
        QueryResult consolidatedFirstChildren = consolidateBOM(firstChildren);
        QueryResult consolidatedSecondChildren = consolidateBOM(secondChildren);
        visitor.startLevel();
        Object cached[];
        for (; consolidatedFirstChildren.hasMoreElements(); visitor.addToCache((Persistable[]) cached))
            cached = (Persistable[]) consolidatedFirstChildren.nextElement();

        Persistable entry[];
        while (consolidatedSecondChildren.hasMoreElements()) {
            entry = (Persistable[]) consolidatedSecondChildren.nextElement();
            WTPartUsageLink usageLink = (WTPartUsageLink) entry[0];
            WTPart firstChild = null;
            WTPart secondChild = null;
            Persistable matchedEntry[] = visitor.matchToCache(entry);
            visitor.visit(matchedEntry, entry);
            if (matchedEntry != null && (matchedEntry[1] instanceof WTPart))
                firstChild = (WTPart) matchedEntry[1];
            if (entry != null && (entry[1] instanceof WTPart))
                secondChild = (WTPart) entry[1];
            PartPathOccurrence childPathOccurrence = null;
            // A child path occurrence is passed down only when the link has exactly one uses
            // occurrence.
            Vector usesOccurrences = usageLink.getUsesOccurrenceVector();
            if (usesOccurrences != null && usesOccurrences.size() == 1) {
                PartUsesOccurrence usesOccurrence = (PartUsesOccurrence) usesOccurrences.firstElement();
                childPathOccurrence = (PartPathOccurrence) usesOccurrence.getPathOccurrence();
            }
            // The descent happens only when the visitor calls the matched pair the same.
            if (visitor.areSame(matchedEntry, entry)) {
                getMultilevelBomDifferences(firstChild, firstConfiguration, secondChild, secondConfiguration, childPathOccurrence, level, topLevel + 1, visitor);
                System.out.println("\tthey are the same");
            }
            visitor.completeVisit(matchedEntry, entry);
            if (matchedEntry != null)
                visitor.removeFromCache(matchedEntry);
        }
        for (Enumeration unmatchedEntries = visitor.removeFromCache(); unmatchedEntries.hasMoreElements(); ) {
            entry = (Persistable[]) unmatchedEntries.nextElement();
            visitor.visit(entry, null);
            if (entry[1] instanceof WTPart)
                getMultilevelBomDifferences((WTPart) entry[1], firstConfiguration, null, secondConfiguration, pathOccurrence, level, topLevel + 1, visitor);
            visitor.completeVisit(entry, null);
        }
        visitor.endLevel();
    }

    /**
     * Resolves each link's used master to the iteration the spec selects, keeping masters with no
     * selected iteration as they are, and builds {link, child} pairs. When the spec is a
     * NavigationCriteria, each pair is also passed through its filters and only the pairs that
     * survive are returned.
     */
    private QueryResult getUsesWTPartsFromLinks(QueryResult links, ConfigSpec spec) throws WTException {
        QueryResult children = ConfigHelper.mastersOf(links, "uses");
        children = ConfigHelper.recoverMissingMasters(children, ConfigHelper.service.filteredIterationsOf(children, spec));
        links = ConfigHelper.buildConfigResultFromLinks(links, "uses", children);
        if (!(spec instanceof NavigationCriteria))
            return links;
        ArrayList filterArgumentsList = new ArrayList(links.size());
        FilterArguments filterArguments;
        for (; links.hasMoreElements(); filterArgumentsList.add(filterArguments)) {
            Persistable pair[] = (Persistable[]) links.nextElement();
            WTPartUsageLink usageLink = (WTPartUsageLink) pair[0];
            Persistable child = pair[1];
            // The link is the object filtered and the child its supporting object, so each
            // survivor can be rebuilt into its pair.
            filterArguments = new FilterArguments();
            filterArguments.setFilterable(usageLink);
            List supportingObjects = new ArrayList();
            supportingObjects.add(child);
            filterArguments.setSupportingObjects(supportingObjects);
        }

        NavigationCriteria criteria = (NavigationCriteria) spec;
        List filteredList = NavigationFilterHelper.service.filter(filterArgumentsList, criteria);
        Vector filteredPairs = new Vector();
        for (Object filtered : filteredList) {
            FilterArguments filteredArguments = (FilterArguments) filtered;
            filteredPairs.add(new Persistable[]{(WTPartUsageLink) filteredArguments.getFilterable(), (Persistable) filteredArguments.getSupportingObjects().get(0)});
        }
        return new QueryResult(new ObjectVector(filteredPairs));
    }

    protected void getMultilevelBomDifferences(WTPart firstPart, BaselineConfigurationConfigSpec firstSpec, WTPart secondPart, BaselineConfigurationConfigSpec secondSpec, PartPathOccurrence pathOccurrence, int level, int topLevel, MultilevelBomCompareVisitor visitor) throws WTException, SAXException {
        // Same compare as the configuration overload, but children are filtered by the two
        // baseline specs directly, and the recursion passes no path occurrence.
        WTProductConfiguration firstConfiguration = (WTProductConfiguration) firstSpec.getConfiguration();
        WTProductConfiguration secondConfiguration = (WTProductConfiguration) secondSpec.getConfiguration();
        if (topLevel > level)
            return;
        boolean stop = topLevel > 0 & !visitor.lookDeeper(firstPart, secondPart);
        if (stop)
            return;
        QueryResult firstChildren;
        QueryResult secondChildren;
        if (firstPart.equals(secondPart)) {
            QueryResult usageLinks = getUsesWTPartMasters(firstPart);
            firstChildren = getUsesWTPartsFromLinks(usageLinks, firstSpec);
            secondChildren = getUsesWTPartsFromLinks(usageLinks, secondSpec);
        } else {
            firstChildren = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(firstPart, firstConfiguration, null));
            secondChildren = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(secondPart, secondConfiguration, null));
        }
        QueryResult consolidatedFirstChildren = consolidateBOM(firstChildren);
        QueryResult consolidatedSecondChildren = consolidateBOM(secondChildren);
        visitor.startLevel();
        Object cached[];
        for (; consolidatedFirstChildren.hasMoreElements(); visitor.addToCache((Persistable[]) cached))
            cached = (Persistable[]) consolidatedFirstChildren.nextElement();

        Persistable entry[];
        while (consolidatedSecondChildren.hasMoreElements()) {
            entry = (Persistable[]) consolidatedSecondChildren.nextElement();
            WTPartUsageLink usageLink = (WTPartUsageLink) entry[0];
            WTPart firstChild = null;
            WTPart secondChild = null;
            Persistable matchedEntry[] = visitor.matchToCache(entry);
            visitor.visit(matchedEntry, entry);
            if (matchedEntry != null && (matchedEntry[1] instanceof WTPart))
                firstChild = (WTPart) matchedEntry[1];
            if (entry != null && (entry[1] instanceof WTPart))
                secondChild = (WTPart) entry[1];
            Vector usesOccurrences = usageLink.getUsesOccurrenceVector();
            if (usesOccurrences != null && usesOccurrences.size() == 1) {
                PartUsesOccurrence usesOccurrence = (PartUsesOccurrence) usesOccurrences.firstElement();
                PartPathOccurrence childPathOccurrence = (PartPathOccurrence) usesOccurrence.getPathOccurrence();
            }
            if (visitor.areSame(matchedEntry, entry))
                getMultilevelBomDifferences(firstChild, firstSpec, secondChild, secondSpec, null, level, topLevel + 1, visitor);
            visitor.completeVisit(matchedEntry, entry);
            if (matchedEntry != null)
                visitor.removeFromCache(matchedEntry);
        }

        for (Enumeration unmatchedEntries = visitor.removeFromCache(); unmatchedEntries.hasMoreElements(); ) {
            entry = (Persistable[]) unmatchedEntries.nextElement();
            visitor.visit(entry, null);
            if (entry[1] instanceof WTPart)
                getMultilevelBomDifferences((WTPart) entry[1], firstSpec, null, secondSpec, pathOccurrence, level, topLevel + 1, visitor);
            visitor.completeVisit(entry, null);
        }

        visitor.endLevel();
    }

    // Splits each usage link into one link per path occurrence, plus one for any remaining quantity.
    public QueryResult getSeparateUsesWTPartsWithOccurrences(QueryResult usesResult) throws WTException {
        // Null input gives null. Each occurrence with a path occurrence gets its own duplicated
        // link: quantity 1 for EA, the full amount otherwise. An EA link of 3 with 2 such
        // occurrences gives 2 links of 1 plus a remainder of 1; a non-EA link of 2.5 with one
        // occurrence gives one link of 2.5 and no remainder.
        if (usesResult == null)
            return null;
        Vector separatedPairs = new Vector();
        do {
            if (!usesResult.hasMoreElements())
                break;
            int occurrenceCount = 0;
            Persistable entry[] = (Persistable[]) usesResult.nextElement();
            Persistable child = entry[1];
            WTPartUsageLink usageLink = (WTPartUsageLink) entry[0];
            QuantityUnit unit = usageLink.getQuantity().getUnit();
            Vector occurrences = usageLink.getUsesOccurrenceVector();
            if (occurrences != null) {
                // One Quantity object is set on every occurrence link of the same usage link.
                Quantity quantity;
                if (unit.equals(QuantityUnit.EA))
                    quantity = Quantity.newQuantity(1.0D, unit);
                else
                    quantity = Quantity.newQuantity(usageLink.getQuantity().getAmount(), unit);
                for (int j = 0; j < occurrences.size(); j++) {
                    PartUsesOccurrence usesOccurrence = (PartUsesOccurrence) occurrences.get(j);
                    PartPathOccurrence pathOccurrence = (PartPathOccurrence) usesOccurrence.getPathOccurrence();
                    // Occurrences without a path occurrence are skipped and not counted in occurrenceCount, so
                    // they fall into the remainder below.
                    if (pathOccurrence == null)
                        continue;
                    Object used = child;
                    WTPartUsageLink occurrenceLink = (WTPartUsageLink) usageLink.duplicate();
                    occurrenceLink.setQuantity(quantity);
                    Vector linkOccurrences = new Vector(1);
                    linkOccurrences.add(usesOccurrence);
                    occurrenceLink.setUsesOccurrenceVector(linkOccurrences);
                    // A configuration override replaces the child with its path override; a
                    // serial-number mapping, read in the second loop, wins over it with its
                    // serialized instance.
                    Vector occurrenceData = pathOccurrence.getOccurrenceDataVector();
                    if (occurrenceData != null) {
                        for (int i1 = 0; i1 < occurrenceData.size(); i1++)
                            if (occurrenceData.get(i1) instanceof BaselineConfigurationOverride)
                                used = ((BaselineConfigurationOverride) occurrenceData.get(i1)).getPathOverride();

                        for (int j1 = 0; j1 < occurrenceData.size(); j1++)
                            if (occurrenceData.get(j1) instanceof SerialNumberMapping)
                                used = ((SerialNumberMapping) occurrenceData.get(j1)).getSerializedInstance();

                    }
                    Object pair[] = new Persistable[2];
                    pair[0] = occurrenceLink;
                    pair[1] = used;
                    separatedPairs.addElement(pair);
                    occurrenceCount++;
                }

            }
            // A non-EA link with no counted occurrence is kept whole, with no occurrences
            // attached.
            if (!unit.equals(QuantityUnit.EA) & occurrenceCount == 0) {
                WTPartUsageLink remainderLink = (WTPartUsageLink) usageLink.duplicate();
                remainderLink.setQuantity(Quantity.newQuantity(usageLink.getQuantity().getAmount(), usageLink.getQuantity().getUnit()));
                remainderLink.setUsesOccurrenceVector(null);
                Persistable remainderPair[] = new Persistable[2];
                remainderPair[0] = remainderLink;
                remainderPair[1] = child;
                separatedPairs.addElement(remainderPair);
                continue;
            }
            // EA links keep a remainder of the amount minus the counted occurrences when that is
            // positive.
            if (unit.equals(QuantityUnit.EA) && (usageLink.getQuantity().getAmount() - (double) occurrenceCount > 0.0D)) {
                WTPartUsageLink remainderLink = (WTPartUsageLink) usageLink.duplicate();
                remainderLink.setQuantity(Quantity.newQuantity(usageLink.getQuantity().getAmount() - (double) occurrenceCount, usageLink.getQuantity().getUnit()));
                remainderLink.setUsesOccurrenceVector(null);
                Persistable remainderPair[] = new Persistable[2];
                remainderPair[0] = remainderLink;
                remainderPair[1] = child;
                separatedPairs.addElement(remainderPair);
            }
        } while (true);
        return new QueryResult(new ObjectVector(separatedPairs));
    }

    // Same split, with serial-numbered instances replaced by their iteration under the given spec.
    public QueryResult getSeparateUsesWTPartsWithOccurrences(QueryResult usesResult, WTProductInstance2 instance, SerialNumberedConfiguredInstanceConfigSpec spec) throws WTException {
        // After the split, each pair whose occurrence has a serial-number mapping gets its child
        // replaced by the instance iteration the spec selects; more than one iteration raises a
        // WTException. The pairs are changed in place and the cursor is reset, so callers read
        // from the start.
        if (usesResult == null)
            return null;
        usesResult = getSeparateUsesWTPartsWithOccurrences(usesResult);
        do {
            if (!usesResult.hasMoreElements())
                break;
            Persistable entry[] = (Persistable[]) usesResult.nextElement();
            Persistable child = entry[1];
            WTPartUsageLink usageLink = (WTPartUsageLink) entry[0];
            Vector occurrences = usageLink.getUsesOccurrenceVector();
            if (occurrences == null)
                continue;
            for (int i = 0; i < occurrences.size(); i++) {
                PartUsesOccurrence usesOccurrence = (PartUsesOccurrence) occurrences.get(i);
                PartPathOccurrence pathOccurrence = (PartPathOccurrence) usesOccurrence.getPathOccurrence();
                if (pathOccurrence != null) {
                    Persistable used = child;
                    Vector occurrenceData = pathOccurrence.getOccurrenceDataVector();
                    if (occurrenceData != null) {
                        for (int j = 0; j < occurrenceData.size(); j++) {
                            if (!(occurrenceData.get(j) instanceof SerialNumberMapping))
                                continue;
                            SerialNumberedInstanceIfc serializedInstance = ((SerialNumberMapping) occurrenceData.get(j)).getSerializedInstance();
                            if (!(serializedInstance instanceof Mastered))
                                continue;
                            QueryResult iterations = ConfigHelper.service.filteredIterationsOf((Mastered) serializedInstance, spec);
                            WTProductInstance2 resolvedInstance = null;
                            if (iterations.hasMoreElements())
                                resolvedInstance = (WTProductInstance2) iterations.nextElement();
                            if (iterations.hasMoreElements())
                                throw new WTException("ProductStructureProcessor: Too many product instance iterations for getProductInstance");
                            if (resolvedInstance != null)
                                entry[1] = resolvedInstance;
                        }

                    }
                }
            }

        } while (true);
        usesResult.reset();
        return usesResult;
    }

    protected void checkReflexive(ObjectToObjectLink link) throws WTException {
        // An alternate link between a master and itself, or a substitute that is the very master
        // its usage link uses, raises message "152".
        if (link instanceof WTPartAlternateLink) {
            if (PersistenceHelper.isEquivalent(link.getRoleAObject(), link.getRoleBObject()))
                throw new WTException(RESOURCE, "152", null);
        } else if ((link instanceof WTPartSubstituteLink) && PersistenceHelper.isEquivalent(((WTPartSubstituteLink) link).getSubstitutes(),
                ((WTPartSubstituteLink) link).getSubstituteFor().getUses()))
            throw new WTException(RESOURCE, "152", null);
    }

    // Where both a working copy and its original are present, keeps only the working copy.
    protected static QueryResult filterOriginalCopiesInBuildRules(WTPart part, QueryResult buildRules) {
        // Build rules pointing at a working copy and at its original are grouped by the other
        // side's identity string. When both groups are non-empty, working copies overwrite
        // originals of the same identity and the survivors are returned; otherwise, or for one or
        // no rule, the input is returned. Any exception is printed and the input returned.
        QueryResult result = buildRules;
        try {
            if (buildRules == null || buildRules.size() <= 1)
                return result;
            ObjectVectorIfc elements = buildRules.getObjectVectorIfc();
            Hashtable workingCopies = new Hashtable();
            Hashtable originals = new Hashtable();
            for (Enumeration allElements = elements.elements(); allElements.hasMoreElements(); ) {
                Object element = allElements.nextElement();
                WTObject otherSide = getOtherSideObject(element, part);
                if (otherSide == null)
                    continue;
                String identity = otherSide.getIdentity();
                if (WorkInProgressHelper.isWorkingCopy((Workable) otherSide))
                    workingCopies.put(identity, element);
                else
                    originals.put(identity, element);
            }

            if (workingCopies.isEmpty() || originals.isEmpty())
                return result;
            Enumeration copyIds = workingCopies.keys();
            for (Enumeration copies = workingCopies.elements(); copies.hasMoreElements(); originals.put(copyIds.nextElement(), copies.nextElement()))
                ;
            elements = new ObjectVector();
            for (Enumeration kept = originals.elements(); kept.hasMoreElements(); elements.addElement(kept.nextElement()))
                ;
            result = new QueryResult(elements);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return buildRules;
        }
        return result;
    }

    protected static WTObject getOtherSideObject(Object element, Persistable thisSide) {
        // A link gives the object on the other side from thisSide, a plain WTObject is itself,
        // anything else null; a failure resolving the link is printed and gives null.
        if (element instanceof BinaryLink) {
            try {
                return (WTObject) ((BinaryLink) element).getOtherObject(thisSide);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }
        return (element instanceof WTObject) ? (WTObject) element : null;
    }

    protected QueryResult getPartsForUpdateView(WTPart part, ViewReference viewRef) throws WTException {
        // Returns null when the target view equals the part's view or the view change is not
        // allowed. Otherwise it returns every iteration of the part's master that is in the part's
        // current view, or has no view when the part has none, each as a one-element row.
        View suppliedView = ViewHelper.getView(part);
        View targetView = null;
        if (viewRef != null) {
            targetView = (View)viewRef.getObject();
        }
        WTPartMaster master = part.getMaster();
        QueryResult qResult = null;
        try {
            if (targetView == null) {
                if (suppliedView == null) {
                    return null;
                } else if (suppliedView.equals(targetView)) {
                    return null;
                }
            } else if (targetView.equals(suppliedView)) {
                return null;
            }
            if (!isViewUpdateable(master, suppliedView, targetView)) {
                return null;
            }
            QuerySpec qSpec = null;
            qSpec = new QuerySpec();
            qSpec.setAdvancedQueryEnabled(true);
            int c1 = qSpec.appendClassList(WTPart.class, true);
            // Positions: c1 the iterations returned, c2 the given part, c3 the master; c1 and c2
            // must share the master.
            int c2 = qSpec.appendClassList(WTPart.class, false);
            int c3 = qSpec.appendClassList(WTPartMaster.class, false);
            if (suppliedView != null) {
                qSpec.appendWhere(new SearchCondition(WTPart.class, "view.key", "=", PersistenceHelper.getObjectIdentifier(suppliedView)), new int[]{ c1 });
            } else {
                qSpec.appendWhere(new SearchCondition(WTPart.class, "view.key.id", true), new int[]{ c1 });
            }
            qSpec.appendAnd();
            qSpec.appendWhere(new SearchCondition(WTPart.class, OBJECT_IDENTIFIER, "=", PersistenceHelper.getObjectIdentifier(part)), new int[]{ c2 });
            qSpec.appendAnd();
            qSpec.appendWhere(new SearchCondition(WTPart.class, "masterReference.key.id", WTPart.class, "masterReference.key.id"), new int[]{ c1, c2 });
            qSpec.appendAnd();
            qSpec.appendWhere(new SearchCondition(WTPart.class, "masterReference.key.id", WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{ c1, c3 });
            qResult = PersistenceServerHelper.manager.query(qSpec);
        } catch (WTException wte) {
            wte.printStackTrace();
        }
        return qResult;
    }

    private Baseline populateBaselineRecursion(WTHashSet list, Baseline baseline, NavigationCriteria criteria, WTSet processed) throws WTException {
        // Adds descendants level by level: each pass collects the children that are parts and
        // whose master has not been processed, adds them to the baseline and recurses on them, so
        // a master reached by several paths is added once.
        if (list.size() == 0) return baseline;
        Persistable[][][] links = getUsesWTParts(new WTArrayList(list), criteria);
        WTHashSet children = new WTHashSet();
        for (int i = 0; i < links.length; i++) {
            Persistable[][] cRoles = links[i];
            if (cRoles != null)
            for (int j = 0; j < cRoles.length; j++) {
                Persistable child = cRoles[j][1];
                // Children that resolved only to a master are skipped.
                if (!(child instanceof WTPartMaster)) {
                    ObjectReference childRef = ((WTPart)child).getMasterReference();
                    if (!processed.contains(childRef)) {
                        children.add(child);
                        processed.add(childRef);
                    }
                }
            }
        }
        if (children.size() > 0) {
            BaselineHelper.service.addToBaseline(children, baseline);
            populateBaselineRecursion(children, baseline, criteria, processed);
        }
        return baseline;
    }

    /**
     * A subselect that can stand as a column value in a batch update; its Java type is Long and
     * its alias is kept in a field.
     */
    static class ColumnSubSelectExpression extends SubSelectExpression implements ColumnExpression {
        String columnAlias;
        @Override
        public String getColumnAlias() {
            return columnAlias;
        }
        @Override
        public Class getJavaType() throws WTException {
            return Long.class;
        }
        @Override
        public void setColumnAlias(String astring) throws WTPropertyVetoException {
            columnAlias = astring;
        }
        public ColumnSubSelectExpression(StatementSpec refer) {
            super(refer);
        }
    }

    /**
     * For each usage link, updates substitute links of that link whose substitute is the master
     * the in-memory link now uses, setting their role B id and class name to the usage link's role
     * B as stored in the database. Run at PRE_MODIFY, the stored value is the previous master, so
     * when a part is swapped for one of its substitutes, that substitute becomes the old part.
     */
    void fixSubstitutes(WTCollection list) throws WTException {
        ClassTableExpression table = new ClassTableExpression(WTPartSubstituteLink.class);
        CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.OR);
        Iterator itt = list.persistableIterator();
        while (itt.hasNext()) {
            WTPartUsageLink usage = (WTPartUsageLink)itt.next();
            CompositeWhereExpression and = new CompositeWhereExpression(LogicalOperator.AND);
            and.append(new SearchCondition(WTPartSubstituteLink.class,
                                            "roleAObjectRef.key.id", "=",
                                            PersistenceHelper.getObjectIdentifier(usage).getId()));
            and.append(new SearchCondition(WTPartSubstituteLink.class,
                                            "roleBObjectRef.key.id", "=",
                                            PersistenceHelper.getObjectIdentifier(usage.getUses()).getId()));
            where.append(and);
        }
        UpdateColumnExpression[] columns = new UpdateColumnExpression[2];
        QuerySpec spec = new QuerySpec();
        int c1 = spec.appendClassList(WTPartUsageLink.class, false);
        try {
            spec.getFromClause().setAliasPrefix("usages");
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        spec.appendSelectAttribute("roleBObjectRef.key.id", c1, true);
        // The subselect is tied to the updated row through the alias WTPartSubstituteLink, giving
        // one value per row.
        spec.appendWhere(new SearchCondition(new ClassAttribute(WTPartUsageLink.class,
                                                                "thePersistInfo.theObjectIdentifier.id",
                                                                spec.getFromClause().getAliasAt(c1)),
                                            "=",
                                            new ClassAttribute(WTPartSubstituteLink.class,
                                                               "roleAObjectRef.key.id",
                                                               "WTPartSubstituteLink")));
        ColumnSubSelectExpression sub1 = new ColumnSubSelectExpression(spec);
        try {
            columns[0] = new UpdateColumnExpression(new ClassAttribute(WTPartSubstituteLink.class, "roleBObjectRef.key.id"), sub1);
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        QuerySpec spec2 = new QuerySpec();
        int c12 = spec2.appendClassList(WTPartUsageLink.class, false);
        try {
            spec2.getFromClause().setAliasPrefix("usages");
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        spec2.appendSelectAttribute("roleBObjectRef.key.classname", c12, true);
        spec2.appendWhere(new SearchCondition(new ClassAttribute(WTPartUsageLink.class,
                                                                "thePersistInfo.theObjectIdentifier.id",
                                                                spec2.getFromClause().getAliasAt(c12)),
                                            "=",
                                            new ClassAttribute(WTPartSubstituteLink.class,
                                                               "roleAObjectRef.key.id",
                                                               "WTPartSubstituteLink")));
        ColumnSubSelectExpression sub2 = new ColumnSubSelectExpression(spec2);
        try {
            columns[1] = new UpdateColumnExpression(new ClassAttribute(WTPartSubstituteLink.class, "roleBObjectRef.key.classname"), sub2);
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        UpdateBatchSpec uSpec;
        try {
            uSpec = new UpdateBatchSpec(table, where, columns);
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        // A single statement updates every matching substitute link in the database.
        PersistenceServerHelper.manager.execute(uSpec);
    }

    private void performPartMasterUpdateValidation(WTCollection persistedMasters) throws WTException {
        // Masters are compared with their database copies by trace code and end-item flag; a
        // change of either can be refused.
        if (persistedMasters.size() == 0) {
            return;
        }
        WTCollection refreshedMasters = new WTArrayList(persistedMasters.size());
        refreshedMasters.addAll(persistedMasters);
        RefreshSpec refreshSpec = new RefreshSpec();
        try {
            refreshSpec.setForceRefresh(true);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // A forced refresh gives the stored values, which still precede the pending modify.
        refreshedMasters = CollectionsHelper.manager.refresh(refreshedMasters, refreshSpec);
        WTValuedMap sourceTargetMap = getSourceTargetMastersMap(refreshedMasters, persistedMasters);
        performTraceCodeUpdateValidation(sourceTargetMap);
        performEndItemUpdateValidation(sourceTargetMap);
    }

    private WTValuedMap getSourceTargetMastersMap(WTCollection refreshedMasters, WTCollection persistedMasters) throws WTException {
        // Keys are the database copies and values the in-memory masters; the code relies on equals
        // matching the two copies of one master.
        WTValuedMap sourceTargetMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(refreshedMasters.size()));
        Iterator refMstIter = persistedMasters.persistableIterator();
        while (refMstIter.hasNext()) {
            WTPartMaster source = (WTPartMaster)refMstIter.next();
            Iterator mstIter = refreshedMasters.persistableIterator();
            while (mstIter.hasNext()) {
                WTPartMaster target = (WTPartMaster)mstIter.next();
                if (source.equals(target)) {
                    sourceTargetMap.put(target, source);
                    break;
                }
            }
        }
        return sourceTargetMap;
    }

    /**
     * A master whose trace code changed while it has pending effectivities raises message "231".
     */
    private void performTraceCodeUpdateValidation(WTValuedMap sourceTargetMap) throws WTException {
        WTCollection tcChangedMastersUpdateList = new WTArrayList();
        for (WTValuedMap.WTValuedEntry valuedEntry : (Set<WTValuedMap.WTValuedEntry>) sourceTargetMap.entrySet()) {
            WTPartMaster source = (WTPartMaster)valuedEntry.getKeyAsPersistable();
            WTPartMaster target = (WTPartMaster)valuedEntry.getValueAsPersistable();
            if (hasTraceCodeChanged(target, source)) {
                tcChangedMastersUpdateList.add(source);
            }
        }
        if (tcChangedMastersUpdateList.size() > 0) {
            WTCollection pendingMasters = EffHelper.service.filterHasPendingEffectivities(tcChangedMastersUpdateList);
            if (pendingMasters != null && pendingMasters.size() > 0) {
                throw new WTException(RESOURCE, "231", null);
            }
        }
    }

    private boolean hasTraceCodeChanged(WTPartMaster target, WTPartMaster source) throws WTException {
        // Null and non-null count as a change; two non-null codes are compared with equals.
        boolean hasChanged = false;
        TraceCode targetTC = target.getDefaultTraceCode();
        TraceCode sourceTC = source.getDefaultTraceCode();
        if (targetTC == null && sourceTC != null) {
            hasChanged = true;
        } else if (targetTC != null && sourceTC == null) {
            hasChanged = true;
        } else {
            if (targetTC != null && !targetTC.equals(sourceTC)) {
                hasChanged = true;
            }
        }
        return hasChanged;
    }

    /**
     * Lists masters that were end items in the database and are not any more.
     */
    private WTCollection getChangedSourceEndItems(WTValuedMap sourceTargetMap) throws WTException {
        WTCollection endItemChangedList = new WTArrayList();
        for (WTValuedMap.WTValuedEntry valuedEntry : (Set<WTValuedMap.WTValuedEntry>) sourceTargetMap.entrySet()) {
            WTPartMaster source = (WTPartMaster)valuedEntry.getKeyAsPersistable();
            WTPartMaster target = (WTPartMaster)valuedEntry.getValueAsPersistable();
            if (source.isEndItem() && source.isEndItem() != target.isEndItem()) {
                endItemChangedList.add(source);
            }
        }
        return endItemChangedList;
    }

    /**
     * A master that stops being an end item while it is its product's primary part raises message
     * "232"; only masters in product containers are checked.
     */
    private void validateIsNotPrimaryEndItem(WTCollection endItemChangedList) throws WTException {
        WTValuedMap pPartMsterProductMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(endItemChangedList.size()));
        Iterator epit = endItemChangedList.persistableIterator();
        while (epit.hasNext()) {
            WTPartMaster ritPM = (WTPartMaster)epit.next();
            WTContainerRef ctnrRef = ritPM.getContainerReference();
            Class<?> ctRefClass1 = ctnrRef.getReferencedClass();
            if (PDMLinkProduct.class.isAssignableFrom(ctRefClass1)) {
                pPartMsterProductMap.put(ritPM, ctnrRef);
            }
        }
        if (pPartMsterProductMap.size() > 0) {
            for (WTValuedMap.WTValuedEntry valuedEntry : (Set<WTValuedMap.WTValuedEntry>) pPartMsterProductMap.entrySet()) {
                ObjectReference ctRef = (ObjectReference)valuedEntry.getKeyAsReference();
                PDMLinkProduct prod = (PDMLinkProduct)valuedEntry.getValueAsPersistable();
                ObjectReference pCtnrRef = prod.getProductReference();
                if (ctRef.equals(pCtnrRef)) {
                    // the master is the primary end item of its product
                    throw new WTException(RESOURCE, "232", null);
                }
            }
        }
    }

    private void performEndItemUpdateValidation(WTValuedMap sourceTargetMap) throws WTException {
        WTCollection endItemChangedList = getChangedSourceEndItems(sourceTargetMap);
        if (endItemChangedList.size() > 0) {
            validateIsNotPrimaryEndItem(endItemChangedList);
        }
    }

    private TypeIdentifier findUsagelinkByRoleAType(TypeIdentifier roleAType) throws WTException {
        // The role A type must resolve to WTPart itself; the first constraint found gives the link
        // type, and a missing constraint or link type raises a WTException.
        if (!WTPart.class.getName().equalsIgnoreCase(getPersistableClassName(roleAType))) {
            throw new WTException("Role A type should be part type.");
        }
        TypeIdentifier constraintBaseLinkTypeIdentifier =
            AssociationConstraintHelper.getTypeIdentifier(WTPartUsageLink.class.getName());
        TypeIdentifier linkTypeIdentifier = null;
        List acItemList =
            AssociationConstraintHelper.service.getAssociationConstraintsByRoleATypeAndBaseLinkType(roleAType,
                                                                                                    constraintBaseLinkTypeIdentifier);
        if (acItemList.size() > 0) {
            AssociationConstraintItem acItem = (AssociationConstraintItem)acItemList.get(0);
            linkTypeIdentifier = acItem.getLinkTypeIdentifier();
            if (linkTypeIdentifier == null) {
                throw new WTException("Usage Link type does not exist.");
            }
        } else {
            throw new WTException("Association Constraint for " + roleAType.toExternalForm() + " does not exist.");
        }
        return linkTypeIdentifier;
    }

    protected String getDisplayName(TypeIdentifier tIdentifier) throws WTException {
        // For "WCTYPE|wt.part.WTPartUsageLink|X" the result is "X"; a name with no bar is returned
        // whole.
        String name = tIdentifier.toExternalForm();
        // in case the form is wcType|wt.part.WTPartReferenceLink|someSoftTime
        int index = name.lastIndexOf("|");
        if (index > -1) {
            name = name.substring(index + 1); // leave out delimiter
        }
        return name;
    }

    public static String getPersistableClassName(TypeIdentifier tid) throws WTException {
        // For a base type of "WCTYPE|wt.part.WTPart" the result is "wt.part.WTPart"; other forms
        // come back unchanged.
        String baseType = AssociationConstraintHelper.getBaseTypeIdentifier(tid).toExternalForm();
        if (baseType.startsWith("WCTYPE|")) {
            baseType = baseType.substring("WCTYPE|".length());
        }
        return baseType;
    }

    protected void addToList(TypeIdentifier givenRole, List<TypeIdentifier> origList, List<TypeIdentifier> combinedList)
            throws WTException {
        // Merges origList into combinedList, without duplicates and in order, only when origList
        // contains givenRole.
        if (origList.contains(givenRole)) {
            Iterator origListIt = origList.iterator();
            while (origListIt.hasNext()) {
                TypeIdentifier tid = (TypeIdentifier)origListIt.next();
                if (!combinedList.contains(tid)) {
                    combinedList.add(tid);
                }
            }
        }
    }

    protected List<AssociationConstraintItem> getAllRelationshipConstraintsByLinkBaseType() throws WTException {
        List<AssociationConstraintItem> constraintList = new ArrayList<AssociationConstraintItem>();
        TypeIdentifier constraintBaseLinkTypeIdentifier =
            AssociationConstraintHelper.getTypeIdentifier(WTPartUsageLink.class.getName());
        QuerySpec acIQuerySpec = new QuerySpec();
        acIQuerySpec.setAdvancedQueryEnabled(true);
        // Selected rows are arrays with the constraint item at index 0.
        int i = acIQuerySpec.appendClassList(AssociationConstraintItem.class, true);
        acIQuerySpec.appendWhere(new SearchCondition(AssociationConstraintItem.class,
                                                     "link_baseType",
                                                     "=",
                                                     constraintBaseLinkTypeIdentifier.toExternalForm()),
                                 i);
        QueryResult acis = PersistenceHelper.manager.find(acIQuerySpec);
        while (acis.hasMoreElements()) {
            Persistable[] o = (Persistable[])acis.nextElement();
            AssociationConstraintItem acItem = (AssociationConstraintItem)o[0];
            constraintList.add(acItem);
        }
        return constraintList;
    }

    protected boolean isImpliedConstraintExists() throws WTException {
        TypeIdentifier baseLinkTypeIdentifier =
            AssociationConstraintHelper.getTypeIdentifier(WTPartUsageLink.class.getName());
        List<AssociationConstraintItem> acItemList =
            AssociationConstraintHelper.service.getAssociationConstraintItemsByLinkType(baseLinkTypeIdentifier);
        // True as soon as one usage-link constraint is implied.
        for (AssociationConstraintItem acItem : acItemList) {
            if (acItem.isImplied()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the static flag so a subclass can override it.
     */
    protected boolean isOnDemand() {
        return ON_DEMAND;
    }

    protected boolean allowsMultipleUsageLinkTypes() {
        return ALLOW_MULTIPLE_USAGE_LINK_TYPES;
    }

    private void addAlternateLinkHistory(WTCollection links) throws WTException {
        WTHashSet historySet = null;
        // History records are saved only when the helper returned some.
        historySet = WTPartAlternateHistoryHelper.getAddHistorySet(links);
        if (historySet != null && historySet.size() > 0) {
            PersistenceHelper.manager.save(historySet);
        }
    }

    private void updateAlternateLinkHistory(WTCollection links) throws WTException {
        WTHashSet historySet = null;
        historySet = WTPartAlternateHistoryHelper.getUpdateHistorySet(links);
        if (historySet != null && historySet.size() > 0) {
            PersistenceHelper.manager.save(historySet);
        }
    }

    private void deletedAlternateLinksHistory(WTCollection links) throws WTException {
        WTHashSet historySet = null;
        historySet = WTPartAlternateHistoryHelper.getDeleteAlternateLinksHistorySet(links);
        if (historySet != null && historySet.size() > 0) {
            PersistenceHelper.manager.save(historySet);
        }
    }


    @Override
    public String getEncodedReferenceDesignator(String refDesStr) throws WTException {
        // The input is validated and consolidated first. Each of the four delimiter characters
        // from the reference designator set becomes its two-character code, matched by position:
        // begin escape to "$[", end escape to "$]", range to "$-", sequence to "$,". Text between
        // escape delimiters is copied verbatim. If the range delimiter were '-', "R1-R3" would
        // become "R1$-R3". An escape with no closing delimiter makes m.start() throw
        // IllegalStateException.
        StringBuilder encodedReferenceDesignator = new StringBuilder();
        if (refDesStr != null && !refDesStr.isEmpty()) {
            refDesStr = this.getValidatedReferenceDesignators(refDesStr);
            List<Character> prefParams = referenceDesignatorPreferenceParams();
            List<String> sysParams = referenceDesignatorSystemParams();
            char[] rawReferenceDesignator = refDesStr.toCharArray();
            for (int idx = 0; idx < rawReferenceDesignator.length; idx++) {
                char refDes = rawReferenceDesignator[idx];
                if (prefParams.contains(refDes)) {
                    int k = prefParams.indexOf(refDes);
                    encodedReferenceDesignator.append(sysParams.get(k));
                    if (k == 0) {
                        String remaining = refDesStr.substring(idx + 1);
                        // The backslash makes the delimiter character match literally.
                        Pattern p = Pattern.compile("\\" + (prefParams.get(1)));
                        Matcher m = p.matcher(remaining);
                        m.find();
                        remaining = remaining.substring(0, m.start());
                        encodedReferenceDesignator.append(remaining);
                        encodedReferenceDesignator.append(sysParams.get(1));
                        // the loop increment steps past the end delimiter
                        idx = idx + (remaining.length() + 1);
                    }
                } else {
                    encodedReferenceDesignator.append(refDes);
                }
            }
        }
        return encodedReferenceDesignator.toString();
    }

    @Override
    public String getDecodedReferenceDesignator(String encodedReferenceDesignator) throws WTException {
        // Reads two characters at a time; a known code becomes its delimiter character, anything
        // else is copied one character at a time. After "$[" at i, text of length n runs to "$]"
        // at i+2+n, so the next read is at i+n+4.
        StringBuilder decodedReferenceDesignator = new StringBuilder();
        if (encodedReferenceDesignator != null && !encodedReferenceDesignator.isEmpty()) {
            List<Character> prefParams = referenceDesignatorPreferenceParams();
            List<String> sysParams = referenceDesignatorSystemParams();
            int encodedRefDesLength = encodedReferenceDesignator.length();
            char[] rd = encodedReferenceDesignator.toString().toCharArray();
            for (int i = 0; i < encodedRefDesLength;) {
                String sysStr = "";
                char c = rd[i];
                sysStr += c;
                if ((i + 1) < encodedRefDesLength) {
                    sysStr += rd[i + 1];
                }
                if (sysParams.contains(sysStr)) {
                    int k = sysParams.indexOf(sysStr);
                    decodedReferenceDesignator.append((prefParams.get(k)).charValue());
                    if (k == 0) {
                        String remaining = encodedReferenceDesignator.substring(i + 2);
                        Pattern p = Pattern.compile("\\" + (sysParams.get(1)));
                        Matcher m = p.matcher(remaining);
                        m.find();
                        remaining = remaining.substring(0, m.start());
                        decodedReferenceDesignator.append(remaining);
                        decodedReferenceDesignator.append(prefParams.get(1));
                        i = i + (remaining.length() + 4);
                    } else {
                        i = i + 2;
                    }
                } else {
                    decodedReferenceDesignator.append(c);
                    i++;
                }
            }
        }
        return decodedReferenceDesignator.toString();
    }

    @Override
    public String getValidatedReferenceDesignators(String refDesStr) throws WTException {

        // The delegate expands the string into single designators; any value that occurs more than
        // once raises REF_DESIG_NOT_UNIQUE listing the repeats. The consolidated editing form is
        // returned, so ["R1","R2","R1"] is refused with "R1".
        String validateReferenceDesignatorStr = "";
        List<String> finalRDList = new ArrayList<String>();
        ReferenceDesignatorSet rdo = new ReferenceDesignatorSetDelegateFactory().get(refDesStr);
        List<String> expandedReferenceDesignators = rdo.getExpandedReferenceDesignators();
        finalRDList.addAll(expandedReferenceDesignators);
        if (finalRDList.size() > 0) {
            StringBuilder invalidRDs = identifyDuplicateReferenceDesignator(finalRDList);
            if (invalidRDs != null) {
                String[] args = new String[] { invalidRDs.toString() };
                throw new WTException(RESOURCE, "REF_DESIG_NOT_UNIQUE",
                                      args);
            }
        }
        validateReferenceDesignatorStr = rdo.getConsolidatedReferenceDesignatorsForEditing();
        return validateReferenceDesignatorStr;
    }

    private List<Character> referenceDesignatorPreferenceParams() {
        // Order matters: position k here pairs with position k of the system codes, and positions
        // 0 and 1 are the escape delimiters.
        DefaultReferenceDesignatorSet rds = new DefaultReferenceDesignatorSet();
        List<Character> prefParams = new ArrayList<Character>();
        prefParams.add(rds.getBeginEscapeDelimiter().charAt(0));
        prefParams.add(rds.getEndEscapeDelimiter().charAt(0));
        prefParams.add(rds.getRangeDelimiter().charAt(0));
        prefParams.add(rds.getSequenceDelimiter().charAt(0));
        return prefParams;
    }

    private List<String> referenceDesignatorSystemParams() {
        List<String> sysParams = new ArrayList<String>();
        sysParams.add("$[");
        sysParams.add("$]");
        sysParams.add("$-");
        sysParams.add("$,");
        return sysParams;
    }

    private StringBuilder identifyDuplicateReferenceDesignator(List<String> refDesList) {
        // Empty strings are ignored; a value is listed again each time it repeats, so three copies
        // of R1 give "R1,R1". Null means no repeats.
        TreeSet<String> uniqueReferenceDesignator = new TreeSet<String>();
        StringBuilder duplicateReferenceDesignator = null;
        int refDesSize = refDesList.size();
        for (int i = 0; i < refDesSize; i++) {
            String val = refDesList.get(i);
            if (val.length() != 0) {
                if (uniqueReferenceDesignator.contains(val)) {
                    if (duplicateReferenceDesignator != null) {
                        duplicateReferenceDesignator.append(",");
                        duplicateReferenceDesignator.append(val);
                    } else {
                        duplicateReferenceDesignator = new StringBuilder();
                        duplicateReferenceDesignator.append(val);
                    }
                }
                uniqueReferenceDesignator.add(val);
            }
        }
        return duplicateReferenceDesignator;
    }
}
