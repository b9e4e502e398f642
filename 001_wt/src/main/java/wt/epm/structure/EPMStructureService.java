package wt.epm.structure;

import wt.query.QuerySpec;
import wt.fc.QueryResult;
import wt.epm.EPMDocument;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import java.util.EnumSet;
import wt.filter.NavigationCriteria;

/**
 * Navigation between parts and the CAD documents that describe or build them.
 */
public interface EPMStructureService {

    /** The kinds of build rules: those that build a part's structure, and those that make a document the owner of a part. */
    public enum BuildRuleType {
        /**
         * Stored in EPMBuildRule by name. Renaming or removing a constant makes rows that carry
         * the old name unreadable.
         */
        STRUCTURE, OWNER
    }

    /**
     * Each object mapped to the WTSet of the links of the class from it to the role that the
     * criteria (a query of the link class, appended to) select, or of the objects at that role
     * when onlyOtherSide.
     */
    public WTKeyedMap navigate(WTCollection objects, Class linkClass, String role, wt.query.QuerySpec criteria, boolean onlyOtherSide)
            throws WTException;

    /** Each part of the collection mapped to the WTCollection of its describe links (EPMDescribeLink). */
    public WTKeyedMap navigateContentAndCalculatedAssociations(WTCollection parts) throws WTException;

    /** Each part of the collection mapped to the WTCollection of the build links (EPMBuildRule) that build it. */
    public WTKeyedMap navigateBuildLinkSourcesExceptECADModelItemsWithImages(WTCollection parts) throws WTException;

    /**
     * Each master mapped to the WTSet of the member links (EPMMemberLink) that use it, or of the
     * documents that use it when onlyOtherSide; the config spec, when given, selects those documents.
     */
    public WTKeyedMap navigateUsedBy(WTCollection masters, ConfigSpec configSpec, boolean onlyOtherSide) throws WTException;

    /** Each master mapped to the WTSet of the reference links (EPMReferenceLink) to it, or of the documents that refer to it. */
    public WTKeyedMap navigateReferencedBy(WTCollection masters, ConfigSpec configSpec, boolean onlyOtherSide) throws WTException;

    /** Each document mapped to the WTSet of its reference links (EPMReferenceLink), or of the masters it refers to. */
    public WTKeyedMap navigateReferences(WTCollection documents, ConfigSpec configSpec, boolean onlyOtherSide) throws WTException;
    /**
     * The members that the document uses: one Persistable[] per EPMMemberLink, the link first and
     * then the iterations of its master that the config spec selects (the master when none).
     * With onlyOtherSide, just those iterations. The query spec, when given, narrows the links.
     */
    public QueryResult navigateUsesToIteration(EPMDocument document, QuerySpec linkSpec, boolean onlyOtherSide, ConfigSpec configSpec)
            throws WTException;

    /** As navigateUsesToIteration, for the documents that the document references (EPMReferenceLink). */
    public QueryResult navigateReferencesToIteration(EPMDocument document, QuerySpec linkSpec, boolean onlyOtherSide, ConfigSpec configSpec)
            throws WTException;

    /**
     * Each build target (part iteration) mapped to the WTSet of its build history links
     * (EPMBuildHistory), or of the documents it was built from when onlyOtherSide. Only targets
     * with a build rule of one of the types count (all types when null); the query spec, when
     * given, narrows the links and the criteria's config specs select the documents.
     */
    public WTKeyedMap navigateBuildHistorySources(WTCollection targets, boolean onlyOtherSide, QuerySpec linkSpec,
            EnumSet<BuildRuleType> buildTypes, NavigationCriteria criteria) throws WTException;

    /**
     * Each build target mapped to the WTSet of its build rules (EPMBuildRule) of the types (all
     * when null), or of their source documents when onlyOtherSide; with latestIterations each
     * source document is taken at the latest iteration of its version.
     */
    public WTKeyedMap navigateBuildRuleSources(WTCollection targets, boolean onlyOtherSide, QuerySpec linkSpec,
            EnumSet<BuildRuleType> buildTypes, NavigationCriteria criteria, boolean latestIterations) throws WTException;

    /**
     * The union, for each build target, of the build links that the flags select: build history
     * links, describe links that a build made (EPMDescribeLink with the built flag) and build
     * rules (or of their documents when onlyOtherSide).
     */
    public WTKeyedMap navigateBuildLinkSources(WTCollection targets, boolean onlyOtherSide, QuerySpec linkSpec,
            EnumSet<BuildRuleType> buildTypes, NavigationCriteria criteria, boolean includeBuildHistory,
            boolean includeBuiltDescribeLinks, boolean includeBuildRules) throws WTException;
}
