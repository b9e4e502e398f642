package wt.part;

import com.ptc.core.meta.common.TypeIdentifier;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.xml.sax.SAXException;
import wt.admin.DomainAdministered;
import wt.configuration.BaselineConfigurationConfigSpec;
import wt.configuration.SerialNumberedConfiguredInstanceConfigSpec;
import wt.effectivity.EffectivityHelper;
import wt.effectivity.WTProductInstance;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectSetVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.navigation.CollectionRequest;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.NavigationUnit;
import wt.navigation.PartRequest;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOccurrenceData;
import wt.ownership.OwnershipHelper;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.NavigateSpec;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.struct.StructServerHelper;

/**
 * The Service that supplies the functionality to manage WTParts and WTPartMasters.
 */
public class StandardWTPartService
        extends StandardManager
        implements WTPartService, ApplicationContextChild, Serializable {

    private ApplicationContext applicationContext;
    private static boolean projectLinkInstalled;


    /**
     * Returns a single-entry map from the usage link type valid for roleAType to the list of valid
     * role B types.
     */
    @Override
    public Map getValidUsesTypes(TypeIdentifier roleAType, WTContainer container, boolean subtypeCheck)
            throws WTException {

        TypeIdentifier roleBType = getValidUsageLinkType(roleAType);
        List validBTypes = getValidRoleBTypes(roleAType, container, subtypeCheck);
        Map validUsesTypes = new HashMap();
        validUsesTypes.put(roleBType, validBTypes);
        return validUsesTypes;
    }


    /**
     * The result lists the history links first, newest createStamp first. The role B masters of
     * those links follow them, in the order the IN query returns them.
     */
    @Override
    public WTCollection getRefAAlternateHistory(WTPartMaster master) throws WTException {

        //Alternate history links whose role A is the passed in master, followed by their role B masters
        long masterID = PersistenceHelper.getObjectIdentifier(master).getId();
        QuerySpec qs = new QuerySpec();
        int lidx = qs.addClassList(WTPartAlternateHistory.class, true);
        qs.appendWhere(new SearchCondition(WTPartAlternateHistory.class, "roleAObjectRef.key.id", "=", masterID));

        ClassAttribute orderByCA = new ClassAttribute(WTObject.class, "thePersistInfo.createStamp");
        try {
            // The createStamp column is aliased and added to the select list so the descending
            // sort below can order on it. If the alias is vetoed, the stack trace is printed and
            // the query still runs.
            orderByCA.setColumnAlias("CREATESTAMPA2");
            qs.appendSelect(orderByCA, lidx, true);
        } catch (WTPropertyVetoException wtpve) {
            wtpve.printStackTrace();
        }

        qs.appendOrderBy(new OrderBy(orderByCA, false), lidx);   //descending order

        QueryResult qr = PersistenceHelper.manager.find(qs);
        WTCollection col = new WTArrayList(qr.size());
        // Holds Long ids, so a role B master shared by several links is fetched only once.
        Set idSet = new HashSet();

        while (qr.hasMoreElements()) {
            // Because the class list was added with selection on, each row is an Object[] and
            // element 0 is the link.
            Object[] objArray = (Object[]) (Object[]) qr.nextElement();
            WTPartAlternateHistory altLink = (WTPartAlternateHistory) objArray[0];
            col.add(objArray[0]);
            idSet.add(PersistenceHelper.getObjectIdentifier(altLink.getRoleBObject()).getId());
        }
        // With no links the master query is skipped entirely, so it never runs with an empty IN
        // list.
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


    /**
     * Returns only the links, unordered, without their masters.
     */
    @Override
    public WTCollection getRefBAlternateHistory(WTPartMaster master) throws WTException {

        //Alternate history links whose role B is the passed in master
        long masterID = PersistenceHelper.getObjectIdentifier(master).getId();
        QuerySpec qs = new QuerySpec(WTPartAlternateHistory.class);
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


    /**
     * All five arguments are required; a null one throws message "0" naming the argument. The
     * visitor always receives part 1, part 2, spec 1 and spec 2 elements, in that order, before
     * any difference walk.
     */
    @Override
    @Deprecated
    public void getMultilevelBomCompare(Object part1, ConfigSpec config1, Object part2, ConfigSpec config2, int aLoop,
                                        MultilevelBomCompareVisitor aVisitor) throws WTException, SAXException {
        if (part1 == null)
            throw new WTException("wt.part.partResource", "0", new Object[]{"part1"});
        if (config1 == null)
            throw new WTException("wt.part.partResource", "0", new Object[]{"spec1"});
        if (part2 == null)
            throw new WTException("wt.part.partResource", "0", new Object[]{"part2"});
        if (config2 == null)
            throw new WTException("wt.part.partResource", "0", new Object[]{"spec2"});
        if (aVisitor == null)
            throw new WTException("wt.part.partResource", "0", new Object[]{"aVisitor"});

        WTPartMaster partMaster1 = null;
        WTPartMaster partMaster2 = null;

        partMaster1 = MultilevelBomCompareHelper.getPartMaster(part1);

        WTPart productPart1 = MultilevelBomCompareHelper.getPartVersion(partMaster1, config1);

        // The second argument of each visitor call is the comparison side, 1 or 2.
        if (config1 instanceof BaselineConfigurationConfigSpec) {
            aVisitor.startPartElement(MultilevelBomCompareHelper.getPartConfig((BaselineConfigurationConfigSpec) config1), 1);
            // specA is in principle like a wrapper of *one part*
            // so it has no 'further structure' to continue the element
            aVisitor.endPartElement(productPart1, 1); // end part 1
        } else if (config1 instanceof SerialNumberedConfiguredInstanceConfigSpec) {
            aVisitor.startPartElement(MultilevelBomCompareHelper.getPartInstance((SerialNumberedConfiguredInstanceConfigSpec) config1), 1);
            aVisitor.endPartElement(productPart1, 1);    // end part 1
        } else {
            // For config specs that are neither baseline nor serial-numbered, the passed object
            // itself is used as the part version, replacing the one resolved above.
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
                    aLoop, 0,
                    aVisitor);
        } else if (config1 instanceof SerialNumberedConfiguredInstanceConfigSpec
                && config2 instanceof SerialNumberedConfiguredInstanceConfigSpec) {
            SerialNumberedConfiguredInstanceConfigSpec speca =
                    ((SerialNumberedConfiguredInstanceConfigSpec)
                            config1);
            SerialNumberedConfiguredInstanceConfigSpec specb =
                    ((SerialNumberedConfiguredInstanceConfigSpec)
                            config2);

            // Both specs must be serial-numbered, and their instances are cast to
            // WTProductInstance2.
            getMultilevelBomDifferences(
                    productPart1, (WTProductInstance2) speca.getInstance(), speca,
                    productPart2, (WTProductInstance2) specb.getInstance(), specb,
                    null, aLoop, 0, aVisitor);
        } else {

            // if at least one of the parts is missing, skip this step
            if (productPart1 != null && productPart2 != null) {
                getMultilevelBomDifferences(productPart1, config1, productPart2, config2, aLoop, 0, aVisitor);
            }

        }

    }


    @Override
    public ApplicationContext getApplicationContext() {
        // The default context is created on first use and kept for later calls.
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

        // The criteria string is resolved to NavigationCriteria before collecting.
        return getNavigationUnits(parent, getNavigationCriteria(criteria), level, includeOccurrences);
    }

    protected static NavigationCriteria getNavigationCriteria(String criteria)
            throws WTException {
        NavigationCriteria navCriteria = NavigationCriteriaHelper.service.
                getNavigationCriteria((criteria), true);
        return navCriteria;
    }


    /**
     * Builds a request for this single part, down to the given level, and retrieves links.
     * Occurrences are fully included or excluded according to the flag.
     */
    protected NavigationUnit[] getNavigationUnits(WTPart parent,
                                                  NavigationCriteria criteria, int level, boolean includeOccurrences)
            throws WTException {
        // compile part request
        WTArrayList singleElementList = new WTArrayList(Arrays.asList(new WTPart[]{parent}));
        PartRequest pr = new PartRequest(singleElementList, criteria,
                DTRequest.Scope.PDMLINK, level, DTRequest.DependencyTracing.NONE);
        pr.setRetrieveLinks(true);
        if (includeOccurrences) {
            pr.setOccurrences(PartRequest.Occurrences.ALL);
            pr.setOccurrenceInfo(PartRequest.OccurrenceInfo.ALL);
        } else {
            pr.setOccurrences(PartRequest.Occurrences.NONE);
        }
        // The collector cache is bypassed for this request.
        pr.setCollectorCache(DTRequest.CollectorCache.DO_NOT_USE);
        // submit request
        DependencyHelper dpHelper = new DependencyHelper(pr);
        // Only units collected as WTPart members are returned.
        return dpHelper.getCollectedNavigationUnitsByType(CollectionRequest.WTPART_MEMBERS);
    }

    /**
     * @param partList
     * @return parts master List
     */
    protected WTCollection transferPartListToPartMasterList(WTCollection partList) throws WTException {

        // One master per part, in the collection's iteration order.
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
        // The processor fills a map from each source to its navigated links, presized to the
        // number of sources. A veto on setting that map is wrapped in WTException.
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
        // A set, so a master used by several usage links appears once. Every value in targets must
        // be a collection of WTPartUsageLink.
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

    /**
     * Deletes every WTPartConfigSpec whose reference attribute named by key points at any object
     * in list. The path searched is key + ".key.id".
     */
    protected void checkConfigSpecReference(String key, WTCollection list) throws WTException {

        // Returns early on an empty list, so no query is built with an empty id array.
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

        // Keyed by the used master's identifier. The first link seen for a master is kept, and its
        // own Quantity amount is increased in place, so the caller's link objects are altered. For
        // example, two links to one master with amounts 2 and 3 leave a single entry with amount
        // 5. Units are never compared.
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

        Hashtable hash = new Hashtable();

        double newQty = 0.0;

        int nrValues = 1;

        while (queryResult.hasMoreElements()) {
            Persistable obj[] = (Persistable[]) queryResult.nextElement();

            WTPartUsageLink pUL = (WTPartUsageLink) obj[0];
            ObjectIdentifier objID =
                    PersistenceHelper.getObjectIdentifier(pUL.getUses());
            // The key joins the used master's id and the quantity unit, so one master used with
            // two different units stays as two separate entries.
            String newstr = objID.idAsString() + "_" + pUL.getQuantity().getUnit();

            Persistable[] hobj = (Persistable[]) hash.get(newstr);

            if (hobj == null) {
                hash.put(newstr, obj);
                newQty = pUL.getQuantity().getAmount();

            } else {
                WTPartUsageLink hpUL = (WTPartUsageLink) hobj[0];
                boolean sameLinkStructure = false;

                ReferenceFactory rf = new ReferenceFactory();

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

        // Each entry is the first row array stored for its key, and the rows come out in Hashtable
        // enumeration order, not query order.
        Enumeration enumerator = hash.elements();
        ObjectSetVector objsetvec = new ObjectSetVector();

        while (enumerator.hasMoreElements()) {
            objsetvec.addElement(enumerator.nextElement());
        }
        queryResult = new QueryResult(objsetvec);
        return queryResult;

    }

    /**
     * obj must be both Iterated and DomainAdministered. A later iteration inherits its
     * predecessor's domain. The first iteration gets the domain from the DefaultDomainDelegate
     * looked up through the application context.
     */
    private void assignDomain(Persistable obj) throws WTException {

        Iterated i = (Iterated) obj;
        Iterated object = (Iterated) VersionControlHelper.service.predecessorOf(i);
        if (object != null) {
            ((DomainAdministered) obj).setDomainRef(((DomainAdministered) object).getDomainRef());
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

    /**
     * An alternate link takes its domain from the alternateFor master's container. A substitute
     * link takes it from the master of the part that owns the substituted usage link. Other
     * objects, and masters in classic containers, keep their domain.
     */
    private void assignContainerDefaultDomain(Persistable obj)
            throws WTException {
        WTPartMaster master = null;
        if (obj instanceof WTPartAlternateLink) {
            WTPartAlternateLink link = (WTPartAlternateLink) obj;
            master = (WTPartMaster) link.getAlternateFor();
        } else if (obj instanceof WTPartSubstituteLink) {
            WTPartSubstituteLink link = (WTPartSubstituteLink) obj;
            master = (WTPartMaster) link.getSubstituteFor().getUsedBy().getMaster();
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
        if (projectLinkInstalled) {
            Iterator iterator = collection.subCollection(WTPartAlternateLink.class).persistableIterator();
            while (iterator.hasNext()) {
                WTPartAlternateLink altLink = (WTPartAlternateLink) iterator.next();
                Persistable roleA = altLink.getRoleAObject();
                Persistable roleB = altLink.getRoleBObject();
                // isAssignableFrom matches when the container's referenced class is Project2 or a
                // supertype of it. Either role side matching rejects the whole collection with
                // message 235.
                if (((roleA instanceof WTContained) && (((WTContained) roleA).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class))) ||
                        ((roleB instanceof WTContained) && (((WTContained) roleB).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class)))) {
                    throw new WTException("wt.part.partResource", "235", null);
                }
            }
        }
        // Any general container validation failure is rethrown as message 236, carrying over only
        // the additional message arguments.
        try {
            StructServerHelper.validateRoleObjectContainers(collection);
        } catch (WTException wte) {
            throw new WTException("wt.part.partResource", "236", wte.getAdditionalMessageArray());
        }
    }


    private PathOccurrenceContext refreshPathOccurrenceContextVersion(PathOccurrenceContext occContext) throws WTException {

        // Only the exact class is searched because descendant queries are off. The query asks for
        // the latest iteration on the same branch.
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
        // If anything other than exactly one row comes back, the passed context is returned
        // unchanged.
        if (qVer.size() == 1) {
            pathOcc = (PathOccurrenceContext) qVer.nextElement();
        } else {
            return occContext;
        }
        return pathOcc;
    }

    /**
     * Re-reads the data row for this context and the same occurrence. Exactly one row is required,
     * otherwise message 127 is thrown with the row count.
     */
    private PathOccurrenceData refreshPathOccurrenceData(PathOccurrenceContext occContext, PathOccurrenceData pathOccData) throws WTException {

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
            throw new WTException("wt.part.partResource", "127", params);
        }

        pathOccData = (PathOccurrenceData) qPathOccData.nextElement();
        try {
            // The reloaded row is bound to the passed context object instead of whatever it
            // references.
            pathOccData.setContext(occContext);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return pathOccData;
    }

    /**
     * Looks up the config spec owned by the session principal. Returns null when there is none and
     * throws PartException "2" when there are several.
     */
    protected WTPartConfigSpec intFindWTPartConfigSpec() throws WTException {

        QuerySpec qs = new QuerySpec(WTPartConfigSpec.class);
        qs.appendWhere(OwnershipHelper.getSearchCondition(WTPartConfigSpec.class,
                SessionHelper.manager.getPrincipal(), true), new int[]{0});
        QueryResult qr = PersistenceHelper.manager.find(qs);
        if (qr.size() != 0) {
            if (qr.size() == 1) {
                WTPartConfigSpec localWTPartConfigSpec = (WTPartConfigSpec) qr.nextElement();
                if (localWTPartConfigSpec.getEffectivity() != null) {
                    // Only when both the effective unit and the config item are set is the product
                    // instance resolved from the item's name and that unit. The spec is then
                    // saved, and the saved copy is what gets returned.
                    if ((localWTPartConfigSpec.getEffectivity().getEffectiveUnit() != null) &&
                            (localWTPartConfigSpec.getEffectivity().getEffectiveConfigItem() != null)) {
                        WTProductInstance productInstance = EffectivityHelper.service.getWTProductInstance(
                                localWTPartConfigSpec.getEffectivity().getEffectiveConfigItem().getName(),
                                localWTPartConfigSpec.getEffectivity().getEffectiveUnit());
                        if (productInstance != null) {
                            try {
                                localWTPartConfigSpec.getEffectivity().setEffectiveProductInstance(productInstance);
                            } catch (WTPropertyVetoException e) {
                                throw new WTException(e);
                            }
                            localWTPartConfigSpec = saveWTPartConfigSpec(localWTPartConfigSpec);
                        }
                    }
                }
                return localWTPartConfigSpec;
            } else {
                throw new PartException("2");
            }
        } else {
            return null;
        }
    }


}
