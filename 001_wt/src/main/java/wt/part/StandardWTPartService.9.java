package wt.part;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintHelper;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import wt.configuration.TraceCode;
import wt.eff.EffHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.filter.NavigationCriteria;
import wt.inf.container.WTContainerRef;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineHelper;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewReference;

public class StandardWTPartService extends StandardManager implements WTPartService, ApplicationContextChild, Serializable {
    private static final boolean ALLOW_MULTIPLE_USAGE_LINK_TYPES;
    private static final boolean ON_DEMAND;

    /**
     * Returns null, not an empty result, when no view is given on either side, when the views are
     * equal, when the update is not allowed, or when the query fails. On success the result holds
     * parts of the same master in the part's current view.
     */
    protected QueryResult getPartsForUpdateView(WTPart part, ViewReference viewRef) throws WTException {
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
            int c2 = qSpec.appendClassList(WTPart.class, false);
            int c3 = qSpec.appendClassList(WTPartMaster.class, false);
            if (suppliedView != null) {
                qSpec.appendWhere(new SearchCondition(WTPart.class, "view.key", "=", PersistenceHelper.getObjectIdentifier(suppliedView)), new int[]{ c1 });
            } else {
                // A part without a view matches only other parts of that master that also have no
                // view.
                qSpec.appendWhere(new SearchCondition(WTPart.class, "view.key.id", true), new int[]{ c1 });
            }
            qSpec.appendAnd();
            // The second class entry pins the given part, and the joins keep the first entry to
            // the same master.
            qSpec.appendWhere(new SearchCondition(WTPart.class, "thePersistInfo.theObjectIdentifier", "=", PersistenceHelper.getObjectIdentifier(part)), new int[]{ c2 });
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
        if (list.size() == 0) return baseline;
        Persistable[][][] links = getUsesWTParts(new WTArrayList(list), criteria);
        WTHashSet list2 = new WTHashSet();
        for (int i = 0; i < links.length; i++) {
            Persistable[][] cRoles = links[i];
            if (cRoles != null)
            for (int j = 0; j < cRoles.length; j++) {
                Persistable child = cRoles[j][1];
                // A child that is still a master has no version resolved under the criteria, so it
                // is neither baselined nor expanded.
                if (!(child instanceof WTPartMaster)) {
                    ObjectReference childRef = ((WTPart)child).getMasterReference();
                    // Visits are keyed by master reference, so each master is added and expanded
                    // at most once. This also stops recursion on a structure that reuses a master.
                    if (!processed.contains(childRef)) {
                        list2.add(child);
                        processed.add(childRef);
                    }
                }
            }
        }
        if (list2.size() > 0) {
            BaselineHelper.service.addToBaseline(list2, baseline);
            // Recursion depth equals the depth of the structure. The return value is ignored
            // because the same baseline object is updated in place.
            populateBaselineRecursion(list2, baseline, criteria, processed);
        }
        return baseline;
    }

    /**
     * Lets a subquery stand as the value of a SET column in an UpdateBatchSpec. It always reports
     * Long as its type, even where it feeds the classname column.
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
     * Rewrites roleB (id and classname) of each substitute link whose roleA is one of the given
     * usage links and whose roleB is that usage's current uses master. The new values are read
     * from the stored usage link row in one batch UPDATE.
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
        // Correlated subquery: the inner usage link row is matched to the outer row's roleA id
        // through the alias "WTPartSubstituteLink". This relies on the update table being
        // addressable by that name. The "usages" prefix keeps the inner alias distinct.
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
        PersistenceServerHelper.manager.execute(uSpec);
    }

    private void performPartMasterUpdateValidation(WTCollection persistedMasters) throws WTException {
        if (persistedMasters.size() == 0) {
            return;
        }
        WTCollection refreshedMasters = new WTArrayList(persistedMasters.size());
        refreshedMasters.addAll(persistedMasters);
        RefreshSpec refreshSpec = new RefreshSpec();
        try {
            // Forces a reread, so the stored rows are compared with the incoming in-memory masters
            // rather than with cached copies.
            refreshSpec.setForceRefresh(true);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        refreshedMasters = CollectionsHelper.manager.refresh(refreshedMasters, refreshSpec);
        WTValuedMap sourceTargetMap = getSourceTargetMastersMap(refreshedMasters, persistedMasters);
        performTraceCodeUpdateValidation(sourceTargetMap);
        performEndItemUpdateValidation(sourceTargetMap);
    }

    private WTValuedMap getSourceTargetMastersMap(WTCollection refreshedMasters, WTCollection persistedMasters) throws WTException {
        WTValuedMap sourceTargetMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(refreshedMasters.size()));
        Iterator refMstIter = persistedMasters.persistableIterator();
        while (refMstIter.hasNext()) {
            WTPartMaster source = (WTPartMaster)refMstIter.next();
            Iterator mstIter = refreshedMasters.persistableIterator();
            while (mstIter.hasNext()) {
                WTPartMaster target = (WTPartMaster)mstIter.next();
                if (source.equals(target)) {
                    // The key is the reread (stored) master and the value is the incoming one.
                    // Pairing uses equals, so both sides must have persistent identity. The search
                    // costs one scan of the refreshed list per master.
                    sourceTargetMap.put(target, source);
                    break;
                }
            }
        }
        return sourceTargetMap;
    }

    private void performTraceCodeUpdateValidation(WTValuedMap sourceTargetMap) throws WTException {
        WTCollection tcChangedMastersUpdateList = new WTArrayList();
        for (WTValuedMap.WTValuedEntry valuedEntry : (Set<WTValuedMap.WTValuedEntry>) (Set) sourceTargetMap.entrySet()) {
            WTPartMaster source = (WTPartMaster)valuedEntry.getKeyAsPersistable();
            WTPartMaster target = (WTPartMaster)valuedEntry.getValueAsPersistable();
            if (hasTraceCodeChanged(target, source)) {
                tcChangedMastersUpdateList.add(source);
            }
        }
        if (tcChangedMastersUpdateList.size() > 0) {
            // Any pending effectivity on a master whose default trace code changes rejects the
            // whole batch.
            WTCollection pendingMasters = EffHelper.service.filterHasPendingEffectivities(tcChangedMastersUpdateList);
            if (pendingMasters != null && pendingMasters.size() > 0) {
                throw new WTException("wt.part.partResource", "231", null);
            }
        }
    }

    private boolean hasTraceCodeChanged(WTPartMaster target, WTPartMaster source) throws WTException {
        boolean hasChanged = false;
        TraceCode targetTC = target.getDefaultTraceCode();
        TraceCode sourceTC = source.getDefaultTraceCode();
        // Null-safe comparison: both null counts as unchanged, and one null counts as changed.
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

    private WTCollection getChangedSourceEndItems(WTValuedMap sourceTargetMap) throws WTException {
        WTCollection endItemChangedList = new WTArrayList();
        for (WTValuedMap.WTValuedEntry valuedEntry : (Set<WTValuedMap.WTValuedEntry>) (Set) sourceTargetMap.entrySet()) {
            WTPartMaster source = (WTPartMaster)valuedEntry.getKeyAsPersistable();
            WTPartMaster target = (WTPartMaster)valuedEntry.getValueAsPersistable();
            // Collects only masters that are stored as end items and are being changed to not be
            // one.
            if (source.isEndItem() && source.isEndItem() != target.isEndItem()) {
                endItemChangedList.add(source);
            }
        }
        return endItemChangedList;
    }

    private void validateIsNotPrimaryEndItem(WTCollection endItemChangedList) throws WTException {
        WTValuedMap pPartMsterProductMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(endItemChangedList.size()));
        Iterator epit = endItemChangedList.persistableIterator();
        while (epit.hasNext()) {
            WTPartMaster ritPM = (WTPartMaster)epit.next();
            WTContainerRef ctnrRef = ritPM.getContainerReference();
            Class<?> ctRefClass1 = ctnrRef.getReferencedClass();
            // Only masters held in a product container can be a product's primary end item.
            if (PDMLinkProduct.class.isAssignableFrom(ctRefClass1)) {
                pPartMsterProductMap.put(ritPM, ctnrRef);
            }
        }
        if (pPartMsterProductMap.size() > 0) {
            for (WTValuedMap.WTValuedEntry valuedEntry : (Set<WTValuedMap.WTValuedEntry>) (Set) pPartMsterProductMap.entrySet()) {
                ObjectReference ctRef = (ObjectReference)valuedEntry.getKeyAsReference();
                PDMLinkProduct prod = (PDMLinkProduct)valuedEntry.getValueAsPersistable();
                ObjectReference pCtnrRef = prod.getProductReference();
                // The first match rejects the whole collection.
                if (ctRef.equals(pCtnrRef)) {
                    // the master is the primary end item of its product
                    throw new WTException("wt.part.partResource", "232", null);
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
        // Compared case-insensitively against the base type, so subtypes of the part type pass.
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
            // When several constraints match, only the first one's link type is used.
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
        String name = tIdentifier.toExternalForm();
        // in case the form is wcType|wt.part.WTPartReferenceLink|someSoftTime
        int index = name.lastIndexOf("|");
        // For example, "WCTYPE|wt.part.WTPart" yields "wt.part.WTPart". A name without "|" is
        // returned whole.
        if (index > -1) {
            name = name.substring(index + 1); // leave out delimiter
        }
        return name;
    }

    public static String getPersistableClassName(TypeIdentifier tid) throws WTException {
        String baseType = AssociationConstraintHelper.getBaseTypeIdentifier(tid).toExternalForm();
        // The prefix match is case-sensitive. For example, "WCTYPE|wt.part.WTPart" becomes
        // "wt.part.WTPart", and a form without the prefix is returned unchanged.
        if (baseType.startsWith("WCTYPE|")) {
            baseType = baseType.substring("WCTYPE|".length());
        }
        return baseType;
    }

    /**
     * Appends all of origList to combinedList only when origList contains givenRole. Order is kept
     * and entries already present are not added twice.
     */
    protected void addToList(TypeIdentifier givenRole, List<TypeIdentifier> origList, List<TypeIdentifier> combinedList)
            throws WTException {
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
        int i = acIQuerySpec.appendClassList(AssociationConstraintItem.class, true);
        acIQuerySpec.appendWhere(new SearchCondition(AssociationConstraintItem.class,
                                                     "link_baseType",
                                                     "=",
                                                     constraintBaseLinkTypeIdentifier.toExternalForm()),
                                 i);
        QueryResult acis = PersistenceHelper.manager.find(acIQuerySpec);
        while (acis.hasMoreElements()) {
            // With advanced query each row is an array, and element 0 is the only selected class.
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
        for (AssociationConstraintItem acItem : acItemList) {
            // True as soon as any usage-link constraint is implied.
            if (acItem.isImplied()) {
                return true;
            }
        }
        return false;
    }

    protected boolean isOnDemand() {
        return ON_DEMAND;
    }

    protected boolean allowsMultipleUsageLinkTypes() {
        return ALLOW_MULTIPLE_USAGE_LINK_TYPES;
    }

    private void addAlternateLinkHistory(WTCollection links) throws WTException {
        WTHashSet historySet = null;
        historySet = WTPartAlternateHistoryHelper.getAddHistorySet(links);
        // The helper may return null or an empty set, and nothing is saved in either case.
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
        StringBuilder encodedReferenceDesignator = new StringBuilder();
        if (refDesStr != null && !refDesStr.isEmpty()) {
            // Encodes the consolidated form returned by validation, not the raw input. Duplicate
            // designators therefore fail here before any encoding.
            refDesStr = this.getValidatedReferenceDesignators(refDesStr);
            List<Character> prefParams = referenceDesignatorPreferenceParams();
            List<String> sysParams = referenceDesignatorSystemParams();
            char[] rawReferenceDesignator = refDesStr.toCharArray();
            for (int idx = 0; idx < rawReferenceDesignator.length; idx++) {
                char refDes = rawReferenceDesignator[idx];
                if (prefParams.contains(refDes)) {
                    // Index k pairs a preference delimiter with the system token at the same
                    // position. Both lists must keep the same order: begin, end, range, sequence.
                    int k = prefParams.indexOf(refDes);
                    encodedReferenceDesignator.append(sysParams.get(k));
                    if (k == 0) {
                        String remaining = refDesStr.substring(idx + 1);
                        // Escaped text runs up to the first end delimiter and is copied unencoded,
                        // so range or sequence delimiters inside it stay literal. Precondition: an
                        // end delimiter must follow; otherwise m.start() throws
                        // IllegalStateException.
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
                // Reads two characters so they can be matched against the two-character tokens. On
                // the last character sysStr has length 1, matches nothing, and is copied as is.
                if ((i + 1) < encodedRefDesLength) {
                    sysStr += rd[i + 1];
                }
                if (sysParams.contains(sysStr)) {
                    int k = sysParams.indexOf(sysStr);
                    decodedReferenceDesignator.append((prefParams.get(k)).charValue());
                    if (k == 0) {
                        String remaining = encodedReferenceDesignator.substring(i + 2);
                        // Precondition: every "$[" is followed by a "$]". Otherwise m.start()
                        // throws IllegalStateException, because the result of find() is not
                        // checked. The backslash makes the "$" a literal in the regex.
                        Pattern p = Pattern.compile("\\" + (sysParams.get(1)));
                        Matcher m = p.matcher(remaining);
                        m.find();
                        remaining = remaining.substring(0, m.start());
                        decodedReferenceDesignator.append(remaining);
                        decodedReferenceDesignator.append(prefParams.get(1));
                        // Skips both two-character tokens plus the escaped text. For example,
                        // "$[a-b$]" at i = 0 copies "a-b" and sets i to 0 + 3 + 4 = 7.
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

        String validateReferenceDesignatorStr = "";
        List<String> finalRDList = new ArrayList<String>();
        ReferenceDesignatorSet rdo = new ReferenceDesignatorSetDelegateFactory().get(refDesStr);
        List<String> expandedReferenceDesignators = rdo.getExpandedReferenceDesignators();
        finalRDList.addAll(expandedReferenceDesignators);
        // An empty expansion skips the duplicate check but still returns the consolidated form.
        if (finalRDList.size() > 0) {
            StringBuilder invalidRDs = identifyDuplicateReferenceDesignator(finalRDList);
            if (invalidRDs != null) {
                String[] args = new String[] { invalidRDs.toString() };
                throw new WTException("wt.part.partResource", "REF_DESIG_NOT_UNIQUE",
                                      args);
            }
        }
        validateReferenceDesignatorStr = rdo.getConsolidatedReferenceDesignatorsForEditing();
        return validateReferenceDesignatorStr;
    }

    private List<Character> referenceDesignatorPreferenceParams() {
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
        // The order must match referenceDesignatorPreferenceParams. The decoder reads every token
        // as exactly two characters, so each entry must stay two characters long.
        sysParams.add("$[");
        sysParams.add("$]");
        sysParams.add("$-");
        sysParams.add("$,");
        return sysParams;
    }

    /**
     * Returns null when nothing repeats. Empty strings are ignored. Each repeat is listed, so
     * ["R1","R2","R1","R1"] gives "R1,R1".
     */
    private StringBuilder identifyDuplicateReferenceDesignator(List<String> refDesList) {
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
