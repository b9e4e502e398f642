package wt.part;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintHelper;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.xml.sax.SAXException;
import wt.annotation.StructuredAnnotationSet;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.filter.NavigationCriteria;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.part.build.DBRCADSynchronized;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.StatementSpec;
import wt.preference.PreferenceHelper;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.session.SessionHelper;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.vc.baseline.Baseline;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewReference;

/**
 * Part service: view assignment checks, annotation lookups, usage link child replacement and
 * default or valid type resolution. Find number checks go to ValidateFindNumbersDelegate.
 */
public class StandardWTPartService extends StandardManager
implements WTPartService, ApplicationContextChild, Serializable
{

    @Override
    public void validateFindNumbers(WTPartUsageLink[] links) throws WTException {
        // The delegate is looked up per call with the argument as selector, so the implementation
        // may differ by argument.
        ValidateFindNumbersDelegate validator = (ValidateFindNumbersDelegate) ((ApplicationContextServices) getApplicationContext()).getService(this, links,
                "wt.part.ValidateFindNumbersDelegate", null);
        validator.validateFindNumbers(links);
    }

	@Override
    public void assignView(WTPart part, String viewName) throws WTException, SAXException {

        // Stays null for a null or empty view name. Every part found then has its view cleared.
        ViewReference viewReference = null;

        try {

            if (viewName != null && !viewName.equals("")) {
                ReferenceFactory rf = new ReferenceFactory();
                // viewName is taken as a reference string for ReferenceFactory.
                View view = (View) rf.getReference(viewName).getObject();
                viewReference = ViewReference.newViewReference(view);
            }

            QueryResult result = getPartsForUpdateView(part, viewReference);

            if (result != null) {
                WTCollection parts = new WTArrayList(); // parts for persisting

                while (result.hasMoreElements()) {
                    // Each row is an array with the part in column 0.
                    Persistable[] objs = (Persistable[]) result.nextElement();
                    WTPart updPart = (WTPart) objs[0];
                    updPart.setView(viewReference);
                    parts.add(updPart);
                }
                // All parts are updated in one batch after every view is set.
                PersistenceServerHelper.manager.update(parts, true);
            }
        } catch (WTException wte) {
            // Failures are only printed; the method returns normally.
            wte.printStackTrace();
        }
    }

    @Override
    public boolean isViewUpdateable(WTPartMaster partmaster, View aview, View chview) throws WTException {
        QueryResult qr = null;
        Vector vv = new Vector();
        boolean okToUpdate = false;

        try {

            // A null target view is always updateable and skips the query.
            if (aview == null) {
                okToUpdate = true;
                return okToUpdate;
            }

            View[] va;
            boolean changeOption = true;
            // Picks the views to check. With no chview, every view is checked. If aview is a
            // parent of chview, aview's parents are checked; if it is a child, aview's children
            // are checked; otherwise every view is checked without stopping at chview.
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
                // When chview is related to aview, collection stops after adding chview. For
                // example, with va = [A, B, C, D], aview A and chview C, vv becomes [B, C]. For
                // unrelated views the loop takes every view but aview.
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
            qs.appendWhere(new SearchCondition(WTPartMaster.class, "thePersistInfo.theObjectIdentifier", "=",
                    PersistenceHelper.getObjectIdentifier(partmaster)), new int[] { partmasteridx });

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WTPart.class, "masterReference.key.id", WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { partidx,
                    partmasteridx });

            qr = PersistenceServerHelper.manager.query(qs);

            // COUNT yields exactly one row, so the first element is read without a hasMoreElements
            // check.
            Object[] oba = (Object[]) qr.nextElement();
            Number num = (Number) oba[0];

            // A positive count raises partResource 213, but the catch below takes it, so the
            // caller gets false and only a printed stack trace.
            if (num.longValue() <= 0) {
                okToUpdate = true;
            } else {
                throw new WTException("wt.part.partResource", "213", null);

            }

        } catch (WTException wte) {
            wte.printStackTrace();
        }
        return okToUpdate;
    }

    
    @Override

    public QueryResult getStructuralAnnotations(WTPart part) throws WTException {

        QuerySpec spec = new QuerySpec(StructuredAnnotationSet.class);
        SearchCondition sc = null;
        int item = spec.appendClassList(StructuredAnnotationSet.class, true);
        // Only the target's numeric id is compared, not its class.
        sc = new SearchCondition(StructuredAnnotationSet.class, "targetReference.key.id", "=", part
                .getPersistInfo().getObjectIdentifier().getId());
        spec.appendWhere(sc, new int[] { item });
        return PersistenceHelper.manager.find((StatementSpec) spec);
    }

    @Override

    public WTKeyedHashMap getStructuralAnnotations(WTCollection parts) throws WTException {

        long[] ids = parts.toIdArray();
        QuerySpec spec = new QuerySpec(StructuredAnnotationSet.class);
        SearchCondition sc = null;
        ArrayExpression ae = new ArrayExpression(ids);
        sc = new SearchCondition(new ClassAttribute(StructuredAnnotationSet.class, "targetReference.key.id"),
                "IN", ae);
        // Index 0 is the StructuredAnnotationSet class added by the constructor.
        spec.appendWhere(sc, new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
        WTKeyedHashMap map = new WTKeyedHashMap();
        while (qr.hasMoreElements()) {
            StructuredAnnotationSet set = (StructuredAnnotationSet) qr.nextElement();
            // Keys are the annotation targets cast to WTPart. Parts with no annotation set are
            // absent from the map rather than mapped to an empty set.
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

        // Joins annotation sets to parts by target id, then keeps parts on the given part's
        // branch. This covers every iteration of the branch.
        spec.appendWhere(new SearchCondition(new ClassAttribute(StructuredAnnotationSet.class, "targetReference.key.id"), "=", new ClassAttribute(
                WTPart.class, "thePersistInfo.theObjectIdentifier.id")), new int[] { index1, index2 });

        spec.appendAnd();

        spec.appendWhere(new SearchCondition(WTPart.class, "iterationInfo.branchId", "=",
                part.getBranchIdentifier()), new int[] { index2 });

        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);

        while (qr.hasMoreElements()) {
            Object[] obs = (Object[]) qr.nextElement();
            // Only the annotation set class is selectable, so column 0 holds the set.
            pseAnns.add(obs[0]);
        }

        return pseAnns;
    }

    @Override
    public WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> set) throws WTException {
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
        return replacePartAssemblies(set, publishToCAD, null);
    }

    @Override
    public WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> set, boolean publishToCAD, WTPartUsageLink previousLink) throws WTException {

        // An empty list returns the shared empty collection without querying or touching the
        // method context.
        if (set.size() == 0) {
            return CollectionsHelper.EMPTY_COLLECTION;
        }

        QuerySpec spec = new QuerySpec(WTPartUsageLink.class);

        // Builds one bracketed group per entry, ORed together. For two entries: (parent1 AND
        // master1) OR (parent2 AND master2). A part given as the original child is matched through
        // its master, because usage links point at masters.
        for (int i = 0; i < set.size(); i++) {
            Persistable obj = set.get(i).getOriginalChild().getObject();
            ObjectIdentifier oid;

            if (obj instanceof WTPartMaster)
                oid = PersistenceHelper.getObjectIdentifier((WTPartMaster) obj);
            else
                oid = PersistenceHelper.getObjectIdentifier((WTPartMaster) ((WTPart) obj).getMaster());

            long mastOID = oid.getId();

            spec.appendOpenParen();
            spec.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key.id", "=", set.get(i).getParent().getObjectId().getId()));

            spec.appendAnd();

            spec.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleBObjectRef.key.id", "=", mastOID));
            if (previousLink != null) {
                spec.appendAnd();
                // A non-null previousLink adds the same link-id test to every group, so at most
                // that one link is found.
                spec.appendWhere(new SearchCondition(WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id", "=", PersistenceHelper
                        .getObjectIdentifier(ObjectReference.newObjectReference(previousLink).getObject()).getId()));
            }

            spec.appendCloseParen();
            if (i < set.size() - 1) {
                spec.appendOr();
            }
        }

        WTCollection links = (WTCollection) PersistenceHelper.manager.find(spec, new WTArrayList());

        // Every link found must match some entry by parent and child master, or partResource 214
        // is thrown before anything is modified. The first matching entry wins.
        for (Iterator ii = links.persistableIterator(); ii.hasNext();) {
            WTPartUsageLink link = (WTPartUsageLink) ii.next();

            boolean found = false;

            for (Iterator i = set.iterator(); i.hasNext();) {
                ReplaceAssemblyInfo info = (ReplaceAssemblyInfo) i.next();
                Persistable obj = info.getOriginalChild().getObject();
                ObjectReference id;

                if (obj instanceof WTPartMaster) {
                    id = info.getOriginalChild();
                } else {
                    id = ((WTPart) obj).getMasterReference();
                }

                if (info.getParent().equals(link.getRoleAObjectRef()) && id.equals(link.getRoleBObjectRef())) {
                    obj = info.getReplaceChild().getObject();
                    if (obj instanceof WTPartMaster) {
                        link.setRoleBObject((WTPartMaster) obj);
                    } else {
                        link.setRoleBObject((WTPartMaster) ((WTPart) obj).getMaster());
                    }
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new WTException("wt.part.partResource", "214", null);
            }

        }

        try {

            // The CAD status string is visible under PUBLISH_TO_CAD in the method context only
            // while modify runs. The finally block removes it so later calls in the same context
            // don't see it.
            MethodContext.getContext().put("PUBLISH_TO_CAD", setSynchedToCADStatus(publishToCAD));

            return PersistenceHelper.manager.modify(links);

        } finally {
            MethodContext.getContext().remove("PUBLISH_TO_CAD");
        }
    }

    @Override
    public WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> set, boolean publishToCAD, Persistable previousLink) throws WTException {
        WTCollection col = new WTArrayList();
        if (set.size() == 0) {
            return CollectionsHelper.EMPTY_COLLECTION;
        }
        // previousLink must be a WTPartSubstituteLink; its role A usage link is the only link that
        // can be changed.
        WTPartUsageLink link = (WTPartUsageLink) ((WTPartSubstituteLink) previousLink).getRoleAObject();
        QuerySpec spec = new QuerySpec(WTPartUsageLink.class);

        for (int i = 0; i < set.size(); i++) {

            Persistable obj = set.get(i).getOriginalChild().getObject();
            ObjectIdentifier oid;

            if (obj instanceof WTPartMaster)
                oid = PersistenceHelper.getObjectIdentifier((WTPartMaster) obj);
            else
                oid = PersistenceHelper.getObjectIdentifier((WTPartMaster) ((WTPart) obj).getMaster());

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

        // If the query did not return that usage link, col stays empty and an empty collection
        // goes to modify, with no exception.
        if (links.contains(link)) {
            boolean found = false;

            for (Iterator i = set.iterator(); i.hasNext();) {
                ReplaceAssemblyInfo info = (ReplaceAssemblyInfo) i.next();
                Persistable obj = info.getOriginalChild().getObject();
                ObjectReference id;

                if (obj instanceof WTPartMaster) {
                    id = info.getOriginalChild();
                } else {
                    id = ((WTPart) obj).getMasterReference();
                }

                if (info.getParent().equals(link.getRoleAObjectRef()) && id.equals(link.getRoleBObjectRef())) {
                    obj = info.getReplaceChild().getObject();
                    if (obj instanceof WTPartMaster) {
                        link.setRoleBObject((WTPartMaster) obj);
                    } else {
                        link.setRoleBObject((WTPartMaster) ((WTPart) obj).getMaster());
                    }
                    col.add(link);
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new WTException("wt.part.partResource", "214", null);
            }
        }

        try {
            MethodContext.getContext().put("PUBLISH_TO_CAD", setSynchedToCADStatus(publishToCAD));
            return PersistenceHelper.manager.modify(col);
        } finally {
            MethodContext.getContext().remove("PUBLISH_TO_CAD");
        }
    }

    /**
     * Maps the flag to the PENDING or NO synchronization value.
     */
    private String setSynchedToCADStatus(boolean statusFlag) {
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
            // Null class or context fails before any lookup.
            throw new NullPointerException();
        }
        if (!WTPart.class.isAssignableFrom(theClass) && !WTPartUsageLink.class.isAssignableFrom(theClass)) {
            throw new WTException("getOrganizationDefaultType is not designed to handle classes other then Part and PartUsageLink");
        }

        // Outside on-demand mode the base class type is returned even when a subclass is passed.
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
        // The preference is read for the referenced container; a missing value is an error, not a
        // fall back to the base type.
        String logicId = (String) PreferenceHelper.service.getValue(ptpath, theContext.getReferencedContainer(), null);
        if (logicId == null) {
            throw new WTException("Prefrence " + ptpath + " must exist in an On Demand system configuration.");
        }
        // The logical id is the passed class name, a bar and the preference value. WTPart with
        // value myType gives "wt.part.WTPart|myType". A subclass contributes its own name here.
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

        WTPartMaster primaryEndItem = product.getProduct();

        if (primaryEndItem == null) {
            return null;
        }

        ConfigSpec configSpec = ConfigHelper.service.getDefaultConfigSpecFor(WTPart.class);
        QueryResult qr = ConfigHelper.service.filteredIterationsOf(primaryEndItem, configSpec);

        WTPart lastPart = null;
        // Only the first iteration the default config spec selects is returned.
        if (qr.hasMoreElements()) {
            lastPart = (WTPart) qr.nextElement();
        }

        return lastPart;
    }

    @Override

    public Baseline populateBaselineForAnnotations(Persistable topObject, Baseline baseline, NavigationCriteria criteria) throws WTException {
        // Non-part top objects leave the baseline as passed.
        if (!(topObject instanceof WTPart))
            return baseline;

        WTHashSet parts = new WTHashSet();
        parts.add(topObject);
        WTHashSet processedItems = new WTHashSet();
        // The recursion starts from the top part with an empty processed set.
        return populateBaselineRecursion(parts, baseline, criteria, processedItems);
    }

    @Override
    public void validateFindNumbers(String[] dataStrings) throws WTException {
        ValidateFindNumbersDelegate validator = (ValidateFindNumbersDelegate) ((ApplicationContextServices) getApplicationContext()).getService(this, dataStrings,
                "wt.part.ValidateFindNumbersDelegate", null);
        validator.validateFindNumbers(dataStrings);
    }

    @Override
    public TypeIdentifier getValidUsageLinkType(TypeIdentifier roleAType) throws WTException {

        // On-demand mode takes precedence and ignores roleAType, using the default usage link type
        // from the session principal's organization container. The single-type branch also ignores
        // roleAType.
        if (isOnDemand()) {
            WTPrincipal p = SessionHelper.manager.getPrincipal();
            WTOrganization wto = p.getOrganization();
            WTContainerRef ref = WTContainerHelper.service.getOrgContainerRef(wto);
            return TypeIdentifierUtility.getTypeIdentifier(getOrganizationDefaultType(WTPartUsageLink.class, ref));
        } else if (allowsMultipleUsageLinkTypes()) {
            return findUsagelinkByRoleAType(roleAType);
        } else {
            return AssociationConstraintHelper.getTypeIdentifier(WTPartUsageLink.class.getName());
        }
    }

    @Override
    public TypeDefinitionReference getValidUsageLinkType(Persistable roleA) throws WTException {
        TypeIdentifier ti = TypeIdentifierUtility.getTypeIdentifier(roleA);
        ti = getValidUsageLinkType(ti);
        // Converts back to a definition reference by type name.
        return TypedUtility.getTypeDefinitionReference(ti.getTypename());
    }

    @Override
    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType) throws WTException {
        return getValidRoleBTypes(roleAType, false);
    }

    @Override
    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType, boolean includeSoftTypes) throws WTException {
        TypeIdentifier usageLinkType = getValidUsageLinkType(roleAType);
        List<TypeIdentifier> validRoleBs = AssociationConstraintHelper.service.getValidRoleBTypes(roleAType, usageLinkType, includeSoftTypes);
        return validRoleBs;
    }

    @Override
    public List<TypeIdentifier> getValidRoleBTypesForAlternateLink(WTPart component) throws WTException {

        List<TypeIdentifier> result = new ArrayList<TypeIdentifier>();
        List<TypeIdentifier> constraintsForOrganization = new ArrayList<TypeIdentifier>();

        TypeIdentifier roleLinkType = AssociationConstraintHelper.getTypeIdentifier(WTPartUsageLink.class.getName());

        // A null component yields null rather than an empty list.
        if (component == null)
            return null;

        WTContainer container = component.getContainer();

        OrgContainer oc = WTContainerHelper.service.getOrgContainer(container);

        // Falls back to the component's own container when it is itself the organization
        // container.
        if (oc == null) {
            if (container instanceof OrgContainer) {
                oc = ((OrgContainer) container);
            }
        }
        TypeIdentifier forTypeIdentifier = TypeIdentifierUtility.getTypeIdentifier(component);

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
                // Each role A type is queried only once, with the link type of its first
                // constraint. Later constraints for the same role A are skipped.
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
        // This defaults includeSoftTypes to true, while getValidRoleBTypes(roleAType) defaults it
        // to false.
        return getValidUsesTypes(roleAType, true);
    }

    @Override
    public Map getValidUsesTypes(TypeIdentifier roleAType, boolean includeSoftTypes) throws WTException {
        TypeIdentifier usageLink = getValidUsageLinkType(roleAType);
        List<TypeIdentifier> roleBTypes = getValidRoleBTypes(roleAType, includeSoftTypes);
        // The map always has one entry: the usage link type mapped to its valid role B types.
        Map validUsesTypes = new HashMap();
        validUsesTypes.put(usageLink, roleBTypes);
        return validUsesTypes;
    }

    @Override
    public void validateFindNumber(WTPartUsageLink link) throws WTException {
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
        TypeIdentifier ti = getValidUsageLinkType(roleAType);
        List<TypeIdentifier> list = AssociationConstraintHelper.service.getValidRoleBTypes(roleAType, ti, container, includeSoftTypes);
        return list;
    }

    @Override
    public Map getValidUsesTypes(TypeIdentifier roleAType, WTContainer container) throws WTException {
        return getValidUsesTypes(roleAType, container, true);
    }

}
