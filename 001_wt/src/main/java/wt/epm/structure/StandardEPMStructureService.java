/*
 * Answers the structure service's navigation calls by asking the persistence manager for the links
 * of a link class at a named role, one query per input object. Most results are WTKeyedMaps keyed
 * by the starting object, and objects with no hits are left out. The two single-document methods
 * instead return a QueryResult of rows. The public methods delegate to private helpers:
 * navigateSets for member and reference links, navigateLinks for build rule lists,
 * navigateToIteration for document-to-iteration rows, and navigateBuild with selectSources for
 * build rules and build history. navigateBuildLinkSources unions several of these maps target by
 * target through merge, and the service keeps no state between calls.
 */
package wt.epm.structure;

import java.io.Serializable;
import wt.fc.ObjectSetVector;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.Mastered;
import wt.fc.BinaryLink;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import wt.query.QuerySpec;
import wt.epm.EPMDocument;
import java.util.Iterator;

import java.util.EnumSet;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.fc.ObjectVector;
import wt.filter.NavigationCriteria;
import wt.query.SearchCondition;
import wt.vc.Iterated;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.vc.config.ConfigSpec;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The CAD document structure service: finds the links between parts and CAD documents through
 * the persistence manager.
 */
public class StandardEPMStructureService extends StandardManager implements EPMStructureService, Serializable {
    static final long serialVersionUID = 1;
    /**
     * Computed once from the class itself and handed out by getConceptualClassname.
     */
    private static final String CLASSNAME = StandardEPMStructureService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The factory runs StandardManager's initialize on the new instance before returning it, a
     * step that plain construction skips.
     */
    public static StandardEPMStructureService newStandardEPMStructureService() throws WTException {
        StandardEPMStructureService instance = new StandardEPMStructureService();
        instance.initialize();
        return instance;
    }

    // The CAD documents are not in this build: EPMDescribeLink and EPMDocument have no concrete
    // class and no table, so no part is described by one.
    public WTKeyedMap navigateContentAndCalculatedAssociations(WTCollection parts) throws WTException {
        // A fresh empty map, so callers get no entries rather than null.
        return new WTKeyedHashMap();
    }

    public WTKeyedMap navigateBuildLinkSourcesExceptECADModelItemsWithImages(WTCollection parts) throws WTException {
        // Unlike navigateBuildRuleSources, this gives each part a WTArrayList of its EPMBuildRule
        // links, with no build-type or config filtering, and leaves out parts that have no rule.
        return navigateLinks(parts, "buildSource", EPMBuildRule.class);
    }

    public WTKeyedMap navigateUsedBy(WTCollection masters, ConfigSpec configSpec, boolean onlyOtherSide) throws WTException {
        // From a master, "usedBy" is the far role, so each master maps to its member links or,
        // with onlyOtherSide, to the documents using it; the config spec only takes effect in that
        // second case.
        return navigateSets(masters, "usedBy", EPMMemberLink.class, configSpec, onlyOtherSide);
    }

    public WTKeyedMap navigateReferencedBy(WTCollection masters, ConfigSpec configSpec, boolean onlyOtherSide) throws WTException {
        return navigateSets(masters, "referencedBy", EPMReferenceLink.class, configSpec, onlyOtherSide);
    }

    public WTKeyedMap navigateReferences(WTCollection documents, ConfigSpec configSpec, boolean onlyOtherSide) throws WTException {
        // From a document the far role is "references", giving its reference links or the masters
        // it refers to.
        return navigateSets(documents, "references", EPMReferenceLink.class, configSpec, onlyOtherSide);
    }

    public QueryResult navigateUsesToIteration(EPMDocument document, QuerySpec linkSpec, boolean onlyOtherSide, ConfigSpec configSpec)
            throws WTException {
        // "uses" is role B of EPMMemberLink, the member's master, which navigateToIteration then
        // resolves to iterations.
        return navigateToIteration(document, "uses", EPMMemberLink.class, linkSpec, onlyOtherSide, configSpec);
    }

    public QueryResult navigateReferencesToIteration(EPMDocument document, QuerySpec linkSpec, boolean onlyOtherSide, ConfigSpec configSpec)
            throws WTException {
        return navigateToIteration(document, "references", EPMReferenceLink.class, linkSpec, onlyOtherSide, configSpec);
    }

    // Follows the links of the class from the document to the masters at the role and resolves
    // each master to its iterations through the config spec (all iterations without one).
    private QueryResult navigateToIteration(EPMDocument document, String role, Class linkClass, QuerySpec linkSpec,
            boolean onlyOtherSide, ConfigSpec configSpec) throws WTException {
        // The links themselves are always fetched (false), because each link's role B master is
        // needed below; onlyOtherSide is applied afterwards. A given linkSpec takes the place of
        // the link class in the query.
        QueryResult links = linkSpec != null ? PersistenceHelper.manager.navigate(document, role, linkSpec, false)
                : PersistenceHelper.manager.navigate(document, role, linkClass, false);
        Vector result = new Vector();
        while (links.hasMoreElements()) {
            BinaryLink link = (BinaryLink) links.nextElement();
            // Role B of both EPMMemberLink and EPMReferenceLink is an EPMDocumentMaster, which is
            // Mastered.
            Mastered master = (Mastered) link.getRoleBObject();
            // A config spec picks the iterations it selects, while without one every iteration of
            // the master is returned.
            QueryResult iterations = configSpec != null ? ConfigHelper.service.filteredIterationsOf(master, configSpec)
                    : VersionControlHelper.service.allIterationsOf(master);
            List<Persistable> row = new ArrayList<Persistable>();
            row.add(link);
            while (iterations.hasMoreElements())
                row.add((Persistable) iterations.nextElement());
            // A row of size one means no iteration was found, so the master itself takes their
            // place: link L to master M with nothing selected gives [L, M], or just M with
            // onlyOtherSide.
            if (row.size() == 1)
                row.add(master);
            // With onlyOtherSide the iterations of every link go into one flat list, so which link
            // each came from is lost; otherwise each link yields one Persistable[] row.
            if (onlyOtherSide)
                result.addAll(row.subList(1, row.size()));
            else
                result.add(row.toArray(new Persistable[row.size()]));
        }
        return new QueryResult(new ObjectSetVector(result));
    }

    public WTKeyedMap navigate(WTCollection objects, Class linkClass, String role, wt.query.QuerySpec criteria, boolean onlyOtherSide)
            throws WTException {
        // Without criteria this is navigateSets with no config spec. With criteria, the spec is
        // handed to navigate directly, which applies onlyOtherSide in the query itself.
        if (criteria == null)
            return navigateSets(objects, role, linkClass, null, onlyOtherSide);
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = objects.persistableIterator(); it.hasNext(); ) {
            Persistable object = (Persistable) it.next();
            QueryResult qr = PersistenceHelper.manager.navigate(object, role, criteria, onlyOtherSide);
            // Objects with no result are skipped, so an absent key, not an empty set, means
            // nothing was found.
            if (qr.size() == 0)
                continue;
            WTSet set = new WTHashSet();
            while (qr.hasMoreElements())
                set.add((Persistable) qr.nextElement());
            result.put(object, set);
        }
        return result;
    }

    // Each object mapped to the WTSet of the links of the class to the role (of the objects at
    // that side when onlyOtherSide, those the config spec selects when one is given).
    private WTKeyedMap navigateSets(WTCollection objects, String role, Class linkClass, ConfigSpec configSpec, boolean onlyOtherSide)
            throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = objects.persistableIterator(); it.hasNext(); ) {
            Persistable object = (Persistable) it.next();
            QueryResult qr = PersistenceHelper.manager.navigate(object, role, linkClass, onlyOtherSide);
            // A config spec selects iterations, not links, so it is applied only to the far-side
            // objects; navigateUsedBy(masters, spec, false) ignores the spec.
            if (configSpec != null && onlyOtherSide)
                qr = configSpec.process(qr);
            if (qr.size() == 0)
                continue;
            // A hash set drops repeats, so a document reached through two links appears once when
            // onlyOtherSide.
            WTSet set = new WTHashSet();
            while (qr.hasMoreElements())
                set.add((Persistable) qr.nextElement());
            result.put(object, set);
        }
        return result;
    }

    // Each object mapped to the links of the class that lead from it to the given role; objects
    // without a link are left out.
    private WTKeyedMap navigateLinks(WTCollection objects, String role, Class linkClass) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = objects.persistableIterator(); it.hasNext(); ) {
            Persistable object = (Persistable) it.next();
            // Always links (false), never the objects at the far side.
            QueryResult qr = PersistenceHelper.manager.navigate(object, role, linkClass, false);
            if (qr.size() == 0)
                continue;
            // An array list keeps the query's order and any repeats, unlike the sets built by the
            // other helpers.
            WTCollection links = new WTArrayList();
            while (qr.hasMoreElements())
                links.add((Persistable) qr.nextElement());
            result.put(object, links);
        }
        return result;
    }

    public WTKeyedMap navigateBuildHistorySources(WTCollection targets, boolean onlyOtherSide, QuerySpec linkSpec,
            EnumSet<BuildRuleType> buildTypes, NavigationCriteria criteria) throws WTException {
        WTCollection built = targets;
        // With build types given, only targets that have a rule of one of those types are kept,
        // taken as the key set of a rule navigation without criteria; targets lacking such a rule
        // get no history.
        if (buildTypes != null)
            built = new WTHashSet(navigateBuildRuleSources(targets, false, null, buildTypes, null, false).wtKeySet());
        // The build types are passed as null here, so the build-type condition is never put on the
        // EPMBuildHistory query, only on the rule query above.
        return navigateBuild(built, "builtBy", EPMBuildHistory.class, linkSpec, null, criteria, onlyOtherSide, false);
    }

    public WTKeyedMap navigateBuildRuleSources(WTCollection targets, boolean onlyOtherSide, QuerySpec linkSpec,
            EnumSet<BuildRuleType> buildTypes, NavigationCriteria criteria, boolean latestIterations) throws WTException {
        return navigateBuild(targets, "buildSource", EPMBuildRule.class, linkSpec, buildTypes, criteria, onlyOtherSide, latestIterations);
    }

    public WTKeyedMap navigateBuildLinkSources(WTCollection targets, boolean onlyOtherSide, QuerySpec linkSpec,
            EnumSet<BuildRuleType> buildTypes, NavigationCriteria criteria, boolean includeBuildHistory,
            boolean includeBuiltDescribeLinks, boolean includeBuildRules) throws WTException {
        // Each enabled source is merged in turn (history, built describe links, rules); with all
        // three flags false the map stays empty.
        WTKeyedMap result = new WTKeyedHashMap();
        if (includeBuildHistory)
            merge(result, navigateBuildHistorySources(targets, onlyOtherSide, linkSpec, buildTypes, criteria));
        if (includeBuiltDescribeLinks) {
            WTKeyedMap described = new WTKeyedHashMap();
            for (Iterator it = targets.persistableIterator(); it.hasNext(); ) {
                Persistable target = (Persistable) it.next();
                Vector built = new Vector();
                // Only describe links with the built flag count; with onlyOtherSide the
                // described-by object is collected instead of the link.
                for (QueryResult qr = PersistenceHelper.manager.navigate(target, "describedBy", EPMDescribeLink.class, false); qr.hasMoreElements(); ) {
                    EPMDescribeLink link = (EPMDescribeLink) qr.nextElement();
                    if (link.isBuiltFlag())
                        built.add(onlyOtherSide ? link.getDescribedBy() : link);
                }
                QueryResult qr = new QueryResult(new ObjectSetVector(built));
                // Only far-side objects go through the criteria's config specs, never at latest
                // iterations here.
                if (onlyOtherSide)
                    qr = selectSources(qr, criteria, false);
                // Targets with nothing left after filtering are not put in the map.
                if (qr.size() > 0)
                    described.put(target, new WTHashSet(qr));
            }
            merge(result, described);
        }
        if (includeBuildRules)
            merge(result, navigateBuildRuleSources(targets, onlyOtherSide, linkSpec, buildTypes, criteria, false));
        return result;
    }

    // Adds the sets of the map to those of the result, target by target.
    private static void merge(WTKeyedMap result, WTKeyedMap map) throws WTException {
        // Sets are unioned key by key into result, creating a new WTHashSet for a target seen for
        // the first time, so the set values of map are read but never added to. A link found by
        // two sources ends up once.
        for (Iterator it = map.wtKeySet().persistableIterator(); it.hasNext(); ) {
            Persistable target = (Persistable) it.next();
            WTSet set = (WTSet) result.get(target);
            if (set == null)
                result.put(target, set = new WTHashSet());
            set.addAll((java.util.Collection) map.get(target));
        }
    }

    // Each target mapped to the WTSet of its links of the class to the role (restricted to the
    // build types when given), or of the sources at that role when onlyOtherSide, selected by the
    // criteria's config specs.
    private WTKeyedMap navigateBuild(WTCollection targets, String role, Class linkClass, QuerySpec linkSpec,
            EnumSet<BuildRuleType> buildTypes, NavigationCriteria criteria, boolean onlyOtherSide, boolean latestIterations)
            throws WTException {
        QuerySpec spec = linkSpec;
        // When build types are given, a build-type condition is appended to linkSpec when one is
        // passed, or to a new query of the link class when none is.
        if (buildTypes != null) {
            if (spec == null)
                spec = new QuerySpec(linkClass);
            else if (spec.getConditionCount() > 0)
                spec.appendAnd();
            // Types are matched by enum name, e.g. {OWNER} gives the single value "OWNER" for the
            // BUILD_TYPE attribute.
            List<String> names = new ArrayList<String>();
            for (BuildRuleType type : buildTypes)
                names.add(type.name());
            // The index 0 puts the condition on the first class of the query, which in a spec
            // built here is the link class.
            spec.appendWhere(new SearchCondition(linkClass, EPMBuildRule.BUILD_TYPE, names.toArray(new String[names.size()]), true),
                    new int[] { 0 });
        }
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = targets.persistableIterator(); it.hasNext(); ) {
            Persistable target = (Persistable) it.next();
            QueryResult qr = spec != null ? PersistenceHelper.manager.navigate(target, role, spec, onlyOtherSide)
                    : PersistenceHelper.manager.navigate(target, role, linkClass, onlyOtherSide);
            // Far-side sources are filtered by latest iteration and config specs; links are
            // returned as queried.
            if (onlyOtherSide)
                qr = selectSources(qr, criteria, latestIterations);
            if (qr.size() > 0)
                result.put(target, new WTHashSet(qr));
        }
        return result;
    }

    // The source documents, at their latest iterations when asked, then as the config specs of
    // the criteria select them.
    private static QueryResult selectSources(QueryResult sources, NavigationCriteria criteria, boolean latestIterations)
            throws WTException {
        // Each Iterated source is replaced by the latest iteration of its version, while other
        // objects pass through unchanged; two older iterations of one version both become that
        // same latest one, and the hash sets built later keep it once.
        if (latestIterations) {
            ObjectVector latest = new ObjectVector();
            while (sources.hasMoreElements()) {
                Object source = sources.nextElement();
                latest.addElement(source instanceof Iterated
                        ? VersionControlHelper.service.getLatestIteration((Iterated) source, false) : source);
            }
            sources = new QueryResult(latest);
        }
        if (criteria != null) {
            // Each ConfigSpec in the criteria filters the output of the one before; other entries
            // are skipped, and null criteria leave the sources as they are.
            for (Object configSpec : criteria.getConfigSpecs()) {
                if (configSpec instanceof ConfigSpec)
                    sources = ((ConfigSpec) configSpec).process(sources);
            }
        }
        return sources;
    }
}
