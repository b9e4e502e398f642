package wt.part;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.xml.sax.SAXException;
import wt.configuration.BaselineConfigurationConfigSpec;
import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.BaselineConfigurationVersion;
import wt.configuration.ConfigurationHelper;
import wt.configuration.SerialNumberMapping;
import wt.configuration.SerialNumberedConfiguredInstanceConfigSpec;
import wt.configuration.SerialNumberedInstanceIfc;
import wt.fc.BinaryLink;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.filter.FilterArguments;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationFilterHelper;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardWTPartService extends StandardManager implements WTPartService, ApplicationContextChild, Serializable {

    /*** multilevel BOM compare ***/
    protected void getMultilevelBomDifferences(wt.part.WTPart part, wt.part.WTProductInstance2 wtproductinstance, SerialNumberedConfiguredInstanceConfigSpec serialnumberedconfiguredinstanceconfigspec, wt.part.WTPart part1,
                                               wt.part.WTProductInstance2 wtproductinstance1, SerialNumberedConfiguredInstanceConfigSpec serialnumberedconfiguredinstanceconfigspec1, PartPathOccurrence partpathoccurrence, int i, int j, MultilevelBomCompareVisitor multilevelbomcomparevisitor) throws WTException, SAXException {
        // j is the current depth and i the deepest level to expand. With i = 2, depths 0, 1 and 2
        // are walked and a call at depth 3 returns at once.
        if (j > i)
            return;
        // Depth 0 is always expanded and the visitor only decides from depth 1 on. Because & does
        // not short-circuit, lookDeeper is still called at depth 0, but its answer is ignored
        // there.
        boolean flag = j > 0 & !multilevelbomcomparevisitor.lookDeeper(part, part1);
        if (flag)
            return;
        QueryResult queryresult;
        QueryResult queryresult2;
        // When the same part appears under the same instance, its usage links are fetched once and
        // resolved against each side's spec. Otherwise each side is split per occurrence and its
        // serial-numbered children are resolved.
        if (part.equals(part1) && wtproductinstance.equals(wtproductinstance1)) {
            QueryResult queryresult3 = getUsesWTPartMasters(part);
            try {
                ConfigSpec configspec = ConfigurationHelper.getConfigSpecForInstance(wtproductinstance, serialnumberedconfiguredinstanceconfigspec.getDate(),
                        serialnumberedconfiguredinstanceconfigspec.isPlanningDate());
                queryresult = getUsesWTPartsFromLinks(queryresult3, configspec);
                configspec = ConfigurationHelper.getConfigSpecForInstance(wtproductinstance1, serialnumberedconfiguredinstanceconfigspec1.getDate(),
                        serialnumberedconfiguredinstanceconfigspec1.isPlanningDate());
                queryresult2 = getUsesWTPartsFromLinks(queryresult3, configspec);
            }
            catch (WTPropertyVetoException wtpropertyvetoexception) {
                throw new WTException(wtpropertyvetoexception);
            }
        } else {
            queryresult = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(part, wtproductinstance, partpathoccurrence), wtproductinstance,
                    serialnumberedconfiguredinstanceconfigspec);
            queryresult2 = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(part1, wtproductinstance1, partpathoccurrence),
                    wtproductinstance1, serialnumberedconfiguredinstanceconfigspec1);
        }
        multilevelbomcomparevisitor.startLevel();
        Object cached[];
        // Every first-side child is cached before any second-side child is read. matchToCache then
        // pairs each second-side entry with a cached one, or gives null when there is none.
        for (; queryresult.hasMoreElements(); multilevelbomcomparevisitor.addToCache((Persistable[]) cached))
            cached = (Persistable[]) (Persistable[]) queryresult.nextElement();

        Persistable apersistable2[];
        while (queryresult2.hasMoreElements()) {
            apersistable2 = (Persistable[]) (Persistable[]) queryresult2.nextElement();
            WTPartUsageLink wtpartusagelink = (WTPartUsageLink) apersistable2[0];
            WTPart wtpart = null;
            WTPart wtpart1 = null;
            Persistable apersistable1[] = multilevelbomcomparevisitor.matchToCache(apersistable2);
            multilevelbomcomparevisitor.visit(apersistable1, apersistable2);
            // With no match, wtpart stays null and the recursion below receives a null first part.
            if (apersistable1 != null && (apersistable1[1] instanceof WTPart))
                wtpart = (WTPart) apersistable1[1];
            else if (apersistable1 != null && (apersistable1[1] instanceof WTProductInstance2)) {
                // This overwrites the method parameter, so later siblings in this loop and the
                // unmatched-entry loop below use the last instance found here rather than the
                // caller's.
                wtproductinstance = (WTProductInstance2) apersistable1[1];
                wtpart = (WTPart) ConfigurationHelper.service.getConfiguredVersion((BaselineConfigurationVersion) wtproductinstance.getConfiguration());
            }
            if (apersistable2 != null && (apersistable2[1] instanceof WTPart))
                wtpart1 = (WTPart) apersistable2[1];
            else if (apersistable2 != null && (apersistable2[1] instanceof WTProductInstance2)) {
                wtproductinstance1 = (WTProductInstance2) apersistable2[1];
                wtpart1 = (WTPart) ConfigurationHelper.service.getConfiguredVersion((BaselineConfigurationVersion) wtproductinstance1.getConfiguration());
            }
            PartPathOccurrence partpathoccurrence1 = null;
            // Only the instance is set on these fresh specs. The caller's date and planning flag
            // are not carried into the child comparison.
            SerialNumberedConfiguredInstanceConfigSpec serialnumberedconfiguredinstanceconfigspec2 = new SerialNumberedConfiguredInstanceConfigSpec();
            SerialNumberedConfiguredInstanceConfigSpec serialnumberedconfiguredinstanceconfigspec3 = new SerialNumberedConfiguredInstanceConfigSpec();
            try {
                serialnumberedconfiguredinstanceconfigspec2.setInstance(wtproductinstance);
                serialnumberedconfiguredinstanceconfigspec3.setInstance(wtproductinstance1);
            }
            catch (WTPropertyVetoException wtpropertyvetoexception1) {
                // A veto is printed and ignored, and the recursion still runs with a spec whose
                // instance may be unset.
                wtpropertyvetoexception1.printStackTrace();
            }
            getMultilevelBomDifferences(wtpart, wtproductinstance, serialnumberedconfiguredinstanceconfigspec2, wtpart1, wtproductinstance1, serialnumberedconfiguredinstanceconfigspec3,
                    partpathoccurrence1, i, j + 1, multilevelbomcomparevisitor);
            multilevelbomcomparevisitor.completeVisit(apersistable1, apersistable2);
            // The matched first-side entry is dropped so the leftover loop reports only unmatched
            // first-side entries.
            if (apersistable1 != null)
                multilevelbomcomparevisitor.removeFromCache(apersistable1);
        }
        // whatever is left in the cache has no counterpart in the second structure
        for (Enumeration enumeration = multilevelbomcomparevisitor.removeFromCache(); enumeration.hasMoreElements(); ) {
            apersistable2 = (Persistable[]) (Persistable[]) enumeration.nextElement();
            multilevelbomcomparevisitor.visit(apersistable2, null);
            // Unmatched entries are descended only when the child is a WTPart. The recursion
            // passes null as the second part, so everything beneath is one-sided.
            if (apersistable2[1] instanceof WTPart)
                getMultilevelBomDifferences((WTPart) apersistable2[1], wtproductinstance, serialnumberedconfiguredinstanceconfigspec, null, wtproductinstance1, serialnumberedconfiguredinstanceconfigspec1,
                        partpathoccurrence, i, j + 1, multilevelbomcomparevisitor);
            multilevelbomcomparevisitor.completeVisit(apersistable2, null);
        }
        // This pairs with startLevel above. The early returns happen before startLevel, so a level
        // is never left open.
        multilevelbomcomparevisitor.endLevel();
    }

    protected void getMultilevelBomDifferences(WTPart wtpart, WTProductConfiguration wtproductconfiguration, WTPart wtpart1, WTProductConfiguration wtproductconfiguration1, PartPathOccurrence partpathoccurrence, int i, int j, MultilevelBomCompareVisitor multilevelbomcomparevisitor) throws WTException, SAXException {
        if (j > i)
            return;
        boolean flag = j > 0 & !multilevelbomcomparevisitor.lookDeeper(wtpart, wtpart1);
        if (flag)
            return;
        QueryResult queryresult;
        QueryResult queryresult2;
        if (wtpart.equals(wtpart1)) {
            QueryResult queryresult3 = getUsesWTPartMasters(wtpart);
            try {
                ConfigSpec configspec = ConfigurationHelper.getConfigSpecForConfiguration(wtproductconfiguration);
                queryresult = getUsesWTPartsFromLinks(queryresult3, configspec);
                configspec = ConfigurationHelper.getConfigSpecForConfiguration(wtproductconfiguration1);
                queryresult2 = getUsesWTPartsFromLinks(queryresult3, configspec);
            }
            catch (WTPropertyVetoException wtpropertyvetoexception) {
                throw new WTException(wtpropertyvetoexception);
            }
        } else {
            queryresult = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(wtpart, wtproductconfiguration, null));
            queryresult2 = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(wtpart1, wtproductconfiguration1, null));
        }
        // Both sides are consolidated before caching, so matching works on the consolidated
        // entries.
        QueryResult queryresult4 = consolidateBOM(queryresult);
        QueryResult queryresult5 = consolidateBOM(queryresult2);
        multilevelbomcomparevisitor.startLevel();
        Object cached[];
        for (; queryresult4.hasMoreElements(); multilevelbomcomparevisitor.addToCache((Persistable[]) cached))
            cached = (Persistable[]) (Persistable[]) queryresult4.nextElement();

        Persistable apersistable2[];
        while (queryresult5.hasMoreElements()) {
            apersistable2 = (Persistable[]) (Persistable[]) queryresult5.nextElement();
            WTPartUsageLink wtpartusagelink = (WTPartUsageLink) apersistable2[0];
            WTPart wtpart2 = null;
            WTPart wtpart3 = null;
            Persistable apersistable1[] = multilevelbomcomparevisitor.matchToCache(apersistable2);
            multilevelbomcomparevisitor.visit(apersistable1, apersistable2);
            if (apersistable1 != null && (apersistable1[1] instanceof WTPart))
                wtpart2 = (WTPart) apersistable1[1];
            if (apersistable2 != null && (apersistable2[1] instanceof WTPart))
                wtpart3 = (WTPart) apersistable2[1];
            PartPathOccurrence partpathoccurrence1 = null;
            Vector vector = wtpartusagelink.getUsesOccurrenceVector();
            // A path occurrence is passed down only when the link carries exactly one occurrence.
            // With none or several, the child gets null.
            if (vector != null && vector.size() == 1) {
                PartUsesOccurrence partusesoccurrence = (PartUsesOccurrence) vector.firstElement();
                partpathoccurrence1 = (PartPathOccurrence) partusesoccurrence.getPathOccurrence();
            }
            // The comparison descends only into pairs the visitor reports as the same. Differing
            // pairs are visited but not expanded.
            boolean flag1 = multilevelbomcomparevisitor.areSame(apersistable1, apersistable2);
            if (flag1) {
                getMultilevelBomDifferences(wtpart2, wtproductconfiguration, wtpart3, wtproductconfiguration1, partpathoccurrence1, i, j + 1, multilevelbomcomparevisitor);
                System.out.println("\tthey are the same");
            }
            multilevelbomcomparevisitor.completeVisit(apersistable1, apersistable2);
            if (apersistable1 != null)
                multilevelbomcomparevisitor.removeFromCache(apersistable1);
        }
        for (Enumeration enumeration = multilevelbomcomparevisitor.removeFromCache(); enumeration.hasMoreElements(); ) {
            apersistable2 = (Persistable[]) (Persistable[]) enumeration.nextElement();
            multilevelbomcomparevisitor.visit(apersistable2, null);
            if (apersistable2[1] instanceof WTPart)
                getMultilevelBomDifferences((WTPart) apersistable2[1], wtproductconfiguration, null, wtproductconfiguration1, partpathoccurrence, i, j + 1, multilevelbomcomparevisitor);
            multilevelbomcomparevisitor.completeVisit(apersistable2, null);
        }
        multilevelbomcomparevisitor.endLevel();
    }

    private QueryResult getUsesWTPartsFromLinks(QueryResult queryresult, ConfigSpec configspec) throws WTException {
        // This resolves the "uses" masters to iterations under the spec. Masters with no
        // qualifying iteration are merged back in before the link pairs are rebuilt.
        QueryResult queryresult1 = ConfigHelper.mastersOf(queryresult, "uses");
        queryresult1 = ConfigHelper.recoverMissingMasters(queryresult1, ConfigHelper.service.filteredIterationsOf(queryresult1, configspec));
        queryresult = ConfigHelper.buildConfigResultFromLinks(queryresult, "uses", queryresult1);
        // Only NavigationCriteria specs get the extra filter pass. Other specs return the resolved
        // pairs as they are.
        if (!(configspec instanceof NavigationCriteria))
            return queryresult;
        ArrayList arraylist = new ArrayList(queryresult.size());
        FilterArguments filterarguments;
        for (; queryresult.hasMoreElements(); arraylist.add(filterarguments)) {
            Persistable apersistable[] = (Persistable[]) (Persistable[]) queryresult.nextElement();
            WTPartUsageLink wtpartusagelink = (WTPartUsageLink) apersistable[0];
            Persistable persistable = apersistable[1];
            // Each pair is wrapped so the filter judges the link, with the child carried as the
            // single supporting object.
            filterarguments = new FilterArguments();
            filterarguments.setFilterable(wtpartusagelink);
            List list = new ArrayList();
            list.add(persistable);
            filterarguments.setSupportingObjects(list);
        }

        NavigationCriteria navigationcriteria = (NavigationCriteria) configspec;
        List list1 = NavigationFilterHelper.service.filter(arraylist, navigationcriteria);
        Vector vector = new Vector();
        for (Object filtered : list1) {
            FilterArguments filteredarguments = (FilterArguments) filtered;
            // The pairs are rebuilt as [link, child] in the filter's output order. get(0) relies
            // on the one supporting object added above.
            vector.add(new Persistable[]{(WTPartUsageLink) filteredarguments.getFilterable(), (Persistable) filteredarguments.getSupportingObjects().get(0)});
        }
        return new QueryResult(new ObjectVector(vector));
    }

    protected void getMultilevelBomDifferences(WTPart wtpart, BaselineConfigurationConfigSpec baselineconfigurationconfigspec, WTPart wtpart1, BaselineConfigurationConfigSpec baselineconfigurationconfigspec1, PartPathOccurrence partpathoccurrence, int i, int j, MultilevelBomCompareVisitor multilevelbomcomparevisitor) throws WTException, SAXException {
        // These casts run before the depth check. Each spec's configuration must be a
        // WTProductConfiguration even when the call returns at once.
        WTProductConfiguration wtproductconfiguration = (WTProductConfiguration) baselineconfigurationconfigspec.getConfiguration();
        WTProductConfiguration wtproductconfiguration1 = (WTProductConfiguration) baselineconfigurationconfigspec1.getConfiguration();
        if (j > i)
            return;
        boolean flag = j > 0 & !multilevelbomcomparevisitor.lookDeeper(wtpart, wtpart1);
        if (flag)
            return;
        QueryResult queryresult;
        QueryResult queryresult2;
        if (wtpart.equals(wtpart1)) {
            QueryResult queryresult3 = getUsesWTPartMasters(wtpart);
            // Baseline specs are passed directly as the config spec for resolving the shared
            // links.
            queryresult = getUsesWTPartsFromLinks(queryresult3, baselineconfigurationconfigspec);
            queryresult2 = getUsesWTPartsFromLinks(queryresult3, baselineconfigurationconfigspec1);
        } else {
            queryresult = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(wtpart, wtproductconfiguration, null));
            queryresult2 = getSeparateUsesWTPartsWithOccurrences(getUsesWTPartsWithOccurrences(wtpart1, wtproductconfiguration1, null));
        }
        QueryResult queryresult4 = consolidateBOM(queryresult);
        QueryResult queryresult5 = consolidateBOM(queryresult2);
        multilevelbomcomparevisitor.startLevel();
        Object cached[];
        for (; queryresult4.hasMoreElements(); multilevelbomcomparevisitor.addToCache((Persistable[]) cached))
            cached = (Persistable[]) (Persistable[]) queryresult4.nextElement();

        Persistable apersistable2[];
        while (queryresult5.hasMoreElements()) {
            apersistable2 = (Persistable[]) (Persistable[]) queryresult5.nextElement();
            WTPartUsageLink wtpartusagelink = (WTPartUsageLink) apersistable2[0];
            WTPart wtpart2 = null;
            WTPart wtpart3 = null;
            Persistable apersistable1[] = multilevelbomcomparevisitor.matchToCache(apersistable2);
            multilevelbomcomparevisitor.visit(apersistable1, apersistable2);
            if (apersistable1 != null && (apersistable1[1] instanceof WTPart))
                wtpart2 = (WTPart) apersistable1[1];
            if (apersistable2 != null && (apersistable2[1] instanceof WTPart))
                wtpart3 = (WTPart) apersistable2[1];
            Vector vector = wtpartusagelink.getUsesOccurrenceVector();
            if (vector != null && vector.size() == 1) {
                PartUsesOccurrence partusesoccurrence = (PartUsesOccurrence) vector.firstElement();
                PartPathOccurrence partpathoccurrence1 = (PartPathOccurrence) partusesoccurrence.getPathOccurrence();
            }
            boolean flag1 = multilevelbomcomparevisitor.areSame(apersistable1, apersistable2);
            if (flag1)
                getMultilevelBomDifferences(wtpart2, baselineconfigurationconfigspec, wtpart3, baselineconfigurationconfigspec1, null, i, j + 1, multilevelbomcomparevisitor);
            multilevelbomcomparevisitor.completeVisit(apersistable1, apersistable2);
            if (apersistable1 != null)
                multilevelbomcomparevisitor.removeFromCache(apersistable1);
        }

        for (Enumeration enumeration = multilevelbomcomparevisitor.removeFromCache(); enumeration.hasMoreElements(); ) {
            apersistable2 = (Persistable[]) (Persistable[]) enumeration.nextElement();
            multilevelbomcomparevisitor.visit(apersistable2, null);
            if (apersistable2[1] instanceof WTPart)
                getMultilevelBomDifferences((WTPart) apersistable2[1], baselineconfigurationconfigspec, null, baselineconfigurationconfigspec1, partpathoccurrence, i, j + 1, multilevelbomcomparevisitor);
            multilevelbomcomparevisitor.completeVisit(apersistable2, null);
        }

        multilevelbomcomparevisitor.endLevel();
    }

    // Splits each usage link into one link per path occurrence, plus one for any remaining quantity.
    public QueryResult getSeparateUsesWTPartsWithOccurrences(QueryResult queryresult) throws WTException {
        // Null input gives null. An input with no elements gives an empty result.
        if (queryresult == null)
            return null;
        Vector vector = new Vector();
        do {
            if (!queryresult.hasMoreElements())
                break;
            int i = 0;
            Persistable apersistable[] = (Persistable[]) (Persistable[]) queryresult.nextElement();
            Persistable persistable = apersistable[1];
            WTPartUsageLink wtpartusagelink = (WTPartUsageLink) apersistable[0];
            // For EA, each occurrence gets quantity 1. For other units, each occurrence carries
            // the link's full amount.
            QuantityUnit quantityunit = wtpartusagelink.getQuantity().getUnit();
            Vector vector1 = wtpartusagelink.getUsesOccurrenceVector();
            if (vector1 != null) {
                Quantity quantity;
                if (quantityunit.equals(QuantityUnit.EA))
                    quantity = Quantity.newQuantity(1.0D, quantityunit);
                else
                    quantity = Quantity.newQuantity(wtpartusagelink.getQuantity().getAmount(), quantityunit);
                for (int j = 0; j < vector1.size(); j++) {
                    PartUsesOccurrence partusesoccurrence = (PartUsesOccurrence) vector1.get(j);
                    PartPathOccurrence partpathoccurrence = (PartPathOccurrence) partusesoccurrence.getPathOccurrence();
                    // Occurrences without a path occurrence are skipped and not counted in i, so
                    // they fall into the remainder below.
                    if (partpathoccurrence == null)
                        continue;
                    Object used = persistable;
                    // A duplicate is modified, so the original link keeps its quantity and
                    // occurrences.
                    WTPartUsageLink wtpartusagelink1 = (WTPartUsageLink) wtpartusagelink.duplicate();
                    wtpartusagelink1.setQuantity(quantity);
                    Vector vector2 = new Vector(1);
                    vector2.add(partusesoccurrence);
                    wtpartusagelink1.setUsesOccurrenceVector(vector2);
                    Vector vector3 = partpathoccurrence.getOccurrenceDataVector();
                    if (vector3 != null) {
                        for (int i1 = 0; i1 < vector3.size(); i1++)
                            if (vector3.get(i1) instanceof BaselineConfigurationOverride)
                                used = ((BaselineConfigurationOverride) vector3.get(i1)).getPathOverride();

                        // The serial mapping loop runs after the override loop, so a mapped
                        // instance wins over a path override. Within each loop the last match
                        // wins.
                        for (int j1 = 0; j1 < vector3.size(); j1++)
                            if (vector3.get(j1) instanceof SerialNumberMapping)
                                used = ((SerialNumberMapping) vector3.get(j1)).getSerializedInstance();

                    }
                    // The array is a Persistable[] behind an Object[] type, so the chosen child
                    // must be Persistable or the store fails.
                    Object pair[] = new Persistable[2];
                    pair[0] = wtpartusagelink1;
                    pair[1] = used;
                    vector.addElement(pair);
                    i++;
                }

            }
            // A non-EA link with no path occurrence gets one copy at the full amount and no
            // occurrences. If it has any path occurrence, no remainder is added.
            if (!quantityunit.equals(QuantityUnit.EA) & i == 0) {
                WTPartUsageLink wtpartusagelink2 = (WTPartUsageLink) wtpartusagelink.duplicate();
                wtpartusagelink2.setQuantity(Quantity.newQuantity(wtpartusagelink.getQuantity().getAmount(), wtpartusagelink.getQuantity().getUnit()));
                wtpartusagelink2.setUsesOccurrenceVector(null);
                Persistable apersistable1[] = new Persistable[2];
                apersistable1[0] = wtpartusagelink2;
                apersistable1[1] = persistable;
                vector.addElement(apersistable1);
                continue;
            }
            // For EA, the quantity not covered by path occurrences becomes one extra link. For
            // example, 5 EA with 3 path occurrences gives three links of 1 and one of 2. With 5
            // occurrences, no remainder is added.
            if (quantityunit.equals(QuantityUnit.EA) && (wtpartusagelink.getQuantity().getAmount() - (double) i > 0.0D)) {
                WTPartUsageLink wtpartusagelink3 = (WTPartUsageLink) wtpartusagelink.duplicate();
                wtpartusagelink3.setQuantity(Quantity.newQuantity(wtpartusagelink.getQuantity().getAmount() - (double) i, wtpartusagelink.getQuantity().getUnit()));
                wtpartusagelink3.setUsesOccurrenceVector(null);
                Persistable apersistable2[] = new Persistable[2];
                apersistable2[0] = wtpartusagelink3;
                apersistable2[1] = persistable;
                vector.addElement(apersistable2);
            }
        } while (true);
        return new QueryResult(new ObjectVector(vector));
    }

    // Same split, with serial-numbered instances replaced by their iteration under the given spec.
    public QueryResult getSeparateUsesWTPartsWithOccurrences(QueryResult queryresult, WTProductInstance2 wtproductinstance, SerialNumberedConfiguredInstanceConfigSpec serialnumberedconfiguredinstanceconfigspec) throws WTException {
        if (queryresult == null)
            return null;
        // The split runs first, so remainder entries have no occurrences and keep their child
        // unchanged.
        queryresult = getSeparateUsesWTPartsWithOccurrences(queryresult);
        do {
            if (!queryresult.hasMoreElements())
                break;
            Persistable apersistable[] = (Persistable[]) (Persistable[]) queryresult.nextElement();
            Persistable persistable = apersistable[1];
            WTPartUsageLink wtpartusagelink = (WTPartUsageLink) apersistable[0];
            Vector vector = wtpartusagelink.getUsesOccurrenceVector();
            if (vector == null)
                continue;
            for (int i = 0; i < vector.size(); i++) {
                PartUsesOccurrence partusesoccurrence = (PartUsesOccurrence) vector.get(i);
                PartPathOccurrence partpathoccurrence = (PartPathOccurrence) partusesoccurrence.getPathOccurrence();
                if (partpathoccurrence != null) {
                    Persistable persistable1 = persistable;
                    Vector vector1 = partpathoccurrence.getOccurrenceDataVector();
                    if (vector1 != null) {
                        for (int j = 0; j < vector1.size(); j++) {
                            if (!(vector1.get(j) instanceof SerialNumberMapping))
                                continue;
                            SerialNumberedInstanceIfc serialnumberedinstanceifc = ((SerialNumberMapping) vector1.get(j)).getSerializedInstance();
                            if (!(serialnumberedinstanceifc instanceof Mastered))
                                continue;
                            // Each serial mapping's instance is resolved under the spec. No
                            // iteration leaves the child as it is, and more than one throws.
                            QueryResult queryresult1 = ConfigHelper.service.filteredIterationsOf((Mastered) serialnumberedinstanceifc, serialnumberedconfiguredinstanceconfigspec);
                            WTProductInstance2 wtproductinstance1 = null;
                            if (queryresult1.hasMoreElements())
                                wtproductinstance1 = (WTProductInstance2) queryresult1.nextElement();
                            if (queryresult1.hasMoreElements())
                                throw new WTException("ProductStructureProcessor: Too many product instance iterations for getProductInstance");
                            // The pair is updated in place rather than rebuilt. If several
                            // mappings resolve, the last one wins.
                            if (wtproductinstance1 != null)
                                apersistable[1] = wtproductinstance1;
                        }

                    }
                }
            }

        } while (true);
        // The result was consumed while updating, so it is reset to let the caller iterate from
        // the start.
        queryresult.reset();
        return queryresult;
    }

    protected void checkReflexive(ObjectToObjectLink objecttoobjectlink) throws WTException {
        if (objecttoobjectlink instanceof WTPartAlternateLink) {
            // An alternate link from a part to itself, or a substitute equal to the master the
            // link uses, is rejected with resource 152.
            if (PersistenceHelper.isEquivalent(objecttoobjectlink.getRoleAObject(), objecttoobjectlink.getRoleBObject()))
                throw new WTException("wt.part.partResource", "152", null);
        } else if ((objecttoobjectlink instanceof WTPartSubstituteLink) && PersistenceHelper.isEquivalent(((WTPartSubstituteLink) objecttoobjectlink).getSubstitutes(),
                ((WTPartSubstituteLink) objecttoobjectlink).getSubstituteFor().getUses()))
            throw new WTException("wt.part.partResource", "152", null);
    }

    // Where both a working copy and its original are present, keeps only the working copy.
    protected static QueryResult filterOriginalCopiesInBuildRules(WTPart wtpart, QueryResult queryresult) {
        QueryResult queryresult1 = queryresult;
        try {
            // A null result or one with at most one element is returned unchanged.
            if (queryresult == null || queryresult.size() <= 1)
                return queryresult1;
            ObjectVectorIfc objectvectorifc = queryresult.getObjectVectorIfc();
            Hashtable hashtable = new Hashtable();
            Hashtable hashtable1 = new Hashtable();
            for (Enumeration enumeration = objectvectorifc.elements(); enumeration.hasMoreElements(); ) {
                Object element = enumeration.nextElement();
                // Elements are keyed by the other-side object's identity. A later element with the
                // same identity replaces an earlier one in the same table.
                WTObject wtobject = getOtherSideObject(element, wtpart);
                if (wtobject == null)
                    continue;
                String s = wtobject.getIdentity();
                // A non-Workable object makes this cast throw, and the catch below then returns
                // the input unchanged.
                if (WorkInProgressHelper.isWorkingCopy((Workable) wtobject))
                    hashtable.put(s, element);
                else
                    hashtable1.put(s, element);
            }

            // The result is rebuilt only when both working copies and originals are present.
            if (hashtable.isEmpty() || hashtable1.isEmpty())
                return queryresult1;
            Enumeration enumeration1 = hashtable.keys();
            // keys() and elements() of the same unchanged Hashtable enumerate in matching order.
            // Each working copy therefore replaces the original with its identity.
            for (Enumeration enumeration2 = hashtable.elements(); enumeration2.hasMoreElements(); hashtable1.put(enumeration1.nextElement(), enumeration2.nextElement()))
                ;
            // The rebuilt result follows Hashtable order, not input order. Elements whose other
            // side was null are dropped.
            objectvectorifc = new ObjectVector();
            for (Enumeration enumeration3 = hashtable1.elements(); enumeration3.hasMoreElements(); objectvectorifc.addElement(enumeration3.nextElement()))
                ;
            queryresult1 = new QueryResult(objectvectorifc);
        }
        catch (Exception exception) {
            // Any failure returns the input unchanged.
            exception.printStackTrace();
            return queryresult;
        }
        return queryresult1;
    }

    protected static WTObject getOtherSideObject(Object obj, Persistable persistable) {
        // For a link, this gives the object opposite the given one. A failure gives null, which
        // the caller skips.
        if (obj instanceof BinaryLink) {
            try {
                return (WTObject) ((BinaryLink) obj).getOtherObject(persistable);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }
        // A non-link element is returned as is when it is a WTObject, and as null otherwise.
        return (obj instanceof WTObject) ? (WTObject) obj : null;
    }
}
