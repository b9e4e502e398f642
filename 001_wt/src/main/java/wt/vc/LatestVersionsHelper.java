package wt.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.NegatedExpression;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.TableColumn;
import wt.query.TableExpression;
import wt.sandbox.SandboxHelper;
import wt.series.MultilevelSeries;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * This class provides methods to facilitate the determination of latest
 * versions.  "Latest version" is calculated by branch.
 *
 */
public class LatestVersionsHelper {

    private static final String RESOURCE = "wt.vc.vcResource";
    private static final String SORT_ID = "sortId";
    private static final Logger logger = LogR.getLogger(LatestVersionsHelper.class.getName());

    /**
     * Working copies are not counted as latest.
     */
    protected WTKeyedMap checkLatestRevisions(WTCollection members) throws WTException
    {
        return checkLatestRevisions(members, false);
    }

    /**
     * Maps each member's branch reference to TRUE if that branch is the latest of its class, view,
     * variations and version prefix, and to FALSE otherwise. With considerWorkingCopies, a working
     * copy whose original copy is in the latest branch also counts.
     */
    protected WTKeyedMap checkLatestRevisions(WTCollection members, boolean considerWorkingCopies) throws WTException {
        // Null or empty input returns an empty map without validating or querying.
        if (members == null) {
            return new WTValuedHashMap(0);
        }

        if (members.size() == 0) {
            return new WTValuedHashMap(0);
        }

        // only Versionable objects are supported
        validateOnlyVersionables(members);

        // copy maps branch references to latest branch references, as built by
        // queryLatestRevisions.
        WTValuedMap copy = queryLatestRevisions(members);
        return mapLatestRevisions(copy, considerWorkingCopies);
    }

   /**
    * Creates a map of latest revisions for a collection of Versionable objects.
    *
    * @param   members - a WTCollection containing the Versionable objects to be queried
    * @return a map of branch references to latest revision references for the given collection of Versionable objects
    *
    **/
    protected WTValuedMap getLatestRevisions(WTCollection members) throws WTException {
        if (members == null) {
            return new WTValuedHashMap(0);
        }

        if (members.size() == 0) {
            return new WTValuedHashMap(0);
        }

        // only Versionable objects are supported
        validateOnlyVersionables(members);

        return queryLatestRevisions(members);

    }

    /**
     * Find the latest version in a specific {@link ViewReference view} and
     * any combination of {@link Variation1 variation 1} and
     * {@link Variation2 variation 2} of the master supplied.
     * <p>
     * If the view parameter is null then pass null for the variation parameters.
     * Non-null variation parameters with a null view parameter are not legal.
     * <p>
     * This method returns the latest version in the specific view iteration
     * for the variations supplied or null if none is found.
     *
     * @param masterReference Versionable.getMasterReference();
     * @param viewReference The view of the latest iteration to be returned,
     *                      or null if all views are to be included in the query.
     * @param variation1 The first dimension of a variation to be used as part
     *                   of the latest version determination, or null if no kind
     *                   of variation is to be done.  Specifying a null value can
     *                   be used to determine the latest version in an
     *                   unspecified variation.
     * @param variation2 The second dimension of a variation to be used as part
     *                   of the latest version determination, or null if no
     *                   second kind of variation is to be done.
     *                   Specifying a null value can
     *                   be used to determine the latest version in an
     *                   unspecified variation of the second kind.
     * @return This will return the latest version version for the supplied
     *         master in the specified view iteration and matching specified
     *         variations.  Will return null if a version for those
     *         requirements is not found.
     * @throws WTException
     */
    public Versionable getLatestRevisionOfMasterInViewVariations(ObjectReference masterReference,
                                                                 ViewReference viewReference,
                                                                 Variation1 variation1,
                                                                 Variation2 variation2) throws WTException {
        // The result is keyed by master reference, so the same reference is used for the lookup. A
        // missing entry gives the documented null.
        WTCollection theSingleton = CollectionsHelper.singletonWTList(masterReference);
        WTValuedMap valuedMap =
                getLatestRevisionsOfMastersInViewVariations(theSingleton, viewReference, variation1,
                                                            variation2);
        return (Versionable)valuedMap.getPersistable(masterReference);
    }

    /**
     * Find the latest version in a specific {@link ViewReference view} and
     * any combination of {@link Variation1 variation 1} and
     * {@link Variation2 variation 2} of the master supplied.
     * <p>
     * If the view parameter is null then pass null for the variation parameters.
     * Non-null variation parameters with a null view parameter are not legal.
     * <p>
     * This method returns the latest version in the specific view iteration
     * for the variations supplied or null if none is found.
     *
     * @param anyVersionInMaster Any version in a specific master/iteration
     * @param viewReference The view of the latest iteration to be returned,
     *                      or null if all views are to be included in the query.
     * @param variation1 The first dimension of a variation to be used as part
     *                   of the latest version determination, or null if no kind
     *                   of variation is to be done.  Specifying a null value can
     *                   be used to determine the latest version in an
     *                   unspecified variation.
     * @param variation2 The second dimension of a variation to be used as part
     *                   of the latest version determination, or null if no
     *                   second kind of variation is to be done.
     *                   Specifying a null value can
     *                   be used to determine the latest version in an
     *                   unspecified variation of the second kind.
     * @return This will return the latest version version for the supplied
     *         master in the specified view iteration and matching specified
     *         variations.  Will return null if a version for those
     *         requirements is not found.
     * @throws WTException
     */
    public Versionable getLatestRevisionOfVersionInViewVariations(Versionable anyVersionInMaster,
                                                                  ViewReference viewReference,
                                                                  Variation1 variation1,
                                                                  Variation2 variation2) throws WTException {
        WTCollection theSingleton = CollectionsHelper.singletonWTList(anyVersionInMaster);
        WTValuedMap valuedMap =
                getLatestRevisionsOfVersionsInViewVariations(theSingleton, viewReference, variation1,
                                                             variation2);
        // Results are keyed by master, so the lookup uses this version's master rather than the
        // version itself.
        return (Versionable)valuedMap.getPersistable(anyVersionInMaster.getMaster());
    }

    /**
     * Find the latest version of each master in the input collection for
     * a given view with the specific variations supplied.
     *
     *
     * @param masters
     * @param viewReference The view of the latest iteration to be returned,
     *                      or null if all views are to be included in the query.
     * @param variation1 The first dimension of a variation to be used as part
     *                   of the latest version determination, or null if no kind
     *                   of variation is to be done.  Specifying a null value can
     *                   be used to determine the latest version in an
     *                   unspecified variation.
     * @param variation2 The second dimension of a variation to be used as part
     *                   of the latest version determination, or null if no
     *                   second kind of variation is to be done.
     *                   Specifying a null value can
     *                   be used to determine the latest version in an
     *                   unspecified variation of the second kind.
     * @return A map of latest version per master.  Normally this will contain
     *         <ul>
     *             <li> values for each version in the collection if its
     *                  a latest version in the requested view iteration and
     *                  variations</li>
     *             <li> the latest version in the requested iteration if the
     *                  version in the collection is not the latest version
     *                  in the requested iteration and variations</li>
     *             <li> no entry if the master does not have a requested view
     *                  iteration and variations</li>
     *         </ul>
     *
     * @throws WTException
     */
    public WTValuedMap getLatestRevisionsOfMastersInViewVariations(WTCollection masters,
                                                                   ViewReference viewReference,
                                                                   Variation1 variation1,
                                                                   Variation2 variation2) throws WTException {
        // masters must be non-null, because its size is read before any check.
        Map<TypeViewVariationsMasterKey, WTCollection> groupedMasters = new HashMap();
        Map<ObjectReference, TypeViewVariationsMasterKey> masterReferencesMapToIterated =
            new HashMap<ObjectReference, TypeViewVariationsMasterKey>(WTHashSet.getInitialCapacity(masters.size()));

        groupMastersByTypeViewVariations(masters, viewReference,  variation1, variation2, groupedMasters,
                                   masterReferencesMapToIterated);

        QueryResult queryResult = queryLatestVersionInfo(groupedMasters, false);

        // The result is keyed by the master references in masters. Masters with no qualifying
        // version have no entry.
        return processLatestVersionInfoMasters(masterReferencesMapToIterated, queryResult);
    }

    /**
     * Find the latest version of the master of each version in the input collection for
     * a given view with the specific variations supplied.
     *
     *
     * @param versions
     * @param viewReference The view of the latest iteration to be returned,
     *                      or null if all views are to be included in the query.
     * @param variation1 The first dimension of a variation to be used as part
     *                   of the latest version determination, or null if no kind
     *                   of variation is to be done.  Specifying a null value can
     *                   be used to determine the latest version in an
     *                   unspecified variation.
     * @param variation2 The second dimension of a variation to be used as part
     *                   of the latest version determination, or null if no
     *                   second kind of variation is to be done.
     *                   Specifying a null value can
     *                   be used to determine the latest version in an
     *                   unspecified variation of the second kind.
     * @return A map of latest version per master.  Normally this will contain
     *         <ul>
     *             <li> values for each version in the collection if the
     *                  version is a latest version in the requested view
     *                  iteration and variations</li>
     *             <li> the latest version in the requested iteration if the
     *                  version in the collection is not the latest version
     *                  in the requested iteration and variations</li>
     *             <li> no entry if the master does not have a requested view
     *                  iteration and variations</li>
     *         </ul>
     *
     * @throws WTException
     */
    public WTValuedMap getLatestRevisionsOfVersionsInViewVariations(WTCollection versions,
                                                                    ViewReference viewReference,
                                                                    Variation1 variation1,
                                                                    Variation2 variation2) throws WTException {
        Map<TypeViewVariationsMasterKey, WTCollection> groupedMasters = new HashMap();
        Map<ObjectReference, TypeViewVariationsMasterKey> masterReferencesMapToIterated =
            new HashMap<ObjectReference, TypeViewVariationsMasterKey>(WTHashSet.getInitialCapacity(versions.size()));

        groupVersionsByTypeViewVariations(versions, viewReference,  variation1, variation2, groupedMasters,
                                   masterReferencesMapToIterated);

        QueryResult queryResult = queryLatestVersionInfo(groupedMasters, false);

        return processLatestVersionInfoMasters(masterReferencesMapToIterated, queryResult);
    }

    protected WTKeyedMap mapLatestRevisions(WTValuedMap map, boolean considerWorkingCopies) throws WTException
    {
        WTKeyedMap ret = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(map.size()), 2);

        // Only branches present in map appear in the result. A member for which no latest version
        // was found has no entry, rather than FALSE.
        for (Iterator i = map.entrySet().iterator(); i.hasNext();)
        {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)i.next();

            // Key and value are both branch references. They are equal when the member's own
            // branch holds the latest version of its group.
            if (entry.getKey().equals(entry.getValue()))
            {
                ret.put(entry.getKey(), Boolean.TRUE);
            }

            // Working copies are also considered to be latest if they are in the same branch as their original copy.
            else if (considerWorkingCopies
                     && Workable.class.isAssignableFrom(entry.getKeyAsReference().getReferencedClass())
                     && WorkInProgressHelper.isWorkingCopy((Workable)entry.getKeyAsPersistable())
                     && VersionControlHelper.inSameBranch(WorkInProgressHelper.service.originalCopyOf((Workable)entry.getKeyAsPersistable()), (Workable)entry.getValueAsPersistable()))
            {
                ret.put(entry.getKey(), Boolean.TRUE);
            }
            else
            {
                ret.put(entry.getKey(), Boolean.FALSE);
            }
        }

        return ret;
    }


    protected void validateOnlyVersionables(WTCollection members) throws WTException {
        int totalSize = members.size();
        WTCollection subcollection = members.subCollection(Versionable.class);

        if (totalSize != subcollection.size()) {
            // Unchecked, so a caller catching only WTException will not see it.
            throw new WTRuntimeException("Collection contains non-Versionable." +
                                         "  Only wt.vc.Versionable objects supported.");
        }
    }

    protected void validateOnlyVersioneds(WTCollection members) throws WTException
    {
        int totalSize = members.size();
        WTCollection subcollection = members.subCollection(Versioned.class);

        if (totalSize != subcollection.size())
        {
            throw new WTRuntimeException("Collection contains non-Versioned." +
                                         "  Only wt.vc.Versioned objects supported.");
        }
    }

    protected WTValuedMap queryLatestRevisions(WTCollection members) throws WTException {

        // Only persisted objects are supported.
        if (!CollectionsHelper.getNonPersistedSubSet(members, false).isEmpty())
        {
            // Members are matched by their stored branch and master ids, so unsaved members are
            // rejected before any query.
            throw new VersionControlException(RESOURCE, "69", null);
        }

        // Keyed by branch id. Two members from the same branch share one entry, and the later one
        // overwrites it with an equal key.
        Map<Long, TypeViewVariationsMasterKey> branchKeysToIterated =
            new HashMap<Long, TypeViewVariationsMasterKey>(WTHashSet.getInitialCapacity(members.size()));
        Map<TypeViewVariationsMasterKey, WTCollection> groupedMasters = new HashMap();

        groupMastersByTypeViewVariations(members, groupedMasters, branchKeysToIterated);

        QueryResult queryResult = queryLatestVersionInfo(groupedMasters, true);

        return processLatestVersionInfoBranchId(branchKeysToIterated, queryResult);
    }

    /**
     * Builds one group per class, view, variations and version prefix, each holding the master
     * keys to query. For every member's branch it also records the key that includes the master,
     * so result rows can be matched back.
     */
    protected void groupMastersByTypeViewVariations(WTCollection masters,
                                                    Map<TypeViewVariationsMasterKey, WTCollection> groupedMasters,
                                                    Map<Long, TypeViewVariationsMasterKey> branchKeysToIterated) throws WTException {

        Iterator iterator = masters.persistableIterator();
        WTCollection current;

        while (iterator.hasNext()) {

            Versionable aVersionable = (Versionable)iterator.next();

            Long branchId = aVersionable.getBranchIdentifier();
            Class theClass = aVersionable.getClass();
            QueryKey masterKey = aVersionable.getMasterReference().getKey();

            ViewReference viewReference = null;
            Variation1 variation1 = null;
            Variation2 variation2 = null;
            String versionIdPrefix = null;

            if (ViewManageable.class.isAssignableFrom(theClass)) {
                viewReference = ((ViewManageable)aVersionable).getView();
                variation1 = ((ViewManageable)aVersionable).getVariation1();
                variation2 = ((ViewManageable)aVersionable).getVariation2();
            }

            // multilevel versions are grouped by the value of their top level
            if (Versioned.class.isAssignableFrom(theClass))
            {
                VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier((Versioned)aVersionable);
                MultilevelSeries version = versionId.getSeries();

                // Only multilevel identifiers get a prefix, the value of their top level. Versions
                // sharing that top level compete for latest. Single-level identifiers keep a null
                // prefix and are compared across all versions of the master.
                if (version.getLevel() > 1)
                {
                    try
                    {
                        version.toLeft();
                        versionIdPrefix = version.getValue();
                    }
                    catch (WTPropertyVetoException e)
                    {
                        throw new WTException(e);
                    }
                }
            }

            TypeViewVariationsMasterKey typeViewVariationsMasterKey =
                new TypeViewVariationsMasterKey(theClass, viewReference, variation1, variation2,
                                                versionIdPrefix, null);

             TypeViewVariationsMasterKey typeViewVariationsMasterKeyWithMasterKey =
                    new TypeViewVariationsMasterKey(theClass, viewReference, variation1, variation2,
                                                    versionIdPrefix, masterKey);

            // Group keys carry no master (masterId 0). One subquery therefore covers all masters
            // of the same class, view, variations and prefix through an IN list of master ids.
            if (!groupedMasters.containsKey(typeViewVariationsMasterKey)) {
                current = new WTHashSet();
                groupedMasters.put(typeViewVariationsMasterKey, current);
            } else {
                current = groupedMasters.get(typeViewVariationsMasterKey);
            }

            // A master seen twice is queried once, since current is a set.
            current.add(masterKey);
            branchKeysToIterated.put(branchId, typeViewVariationsMasterKeyWithMasterKey);
        }
    }

    /**
     * members must be master references; each master's class is taken from one of its versions.
     */
    protected void groupMastersByTypeViewVariations(WTCollection members,
                                                     ViewReference viewReference, Variation1 variation1,
                                                     Variation2 variation2,
                                                     Map<TypeViewVariationsMasterKey, WTCollection> groupedMasters,
                                                     Map<ObjectReference, TypeViewVariationsMasterKey> masterReferencesMapToIterated) throws WTException {
        // the members are master references
        WTKeyedMap classes = findIteratedClasses(members);
        Iterator iterator = members.iterator();
        while (iterator.hasNext())
        {
            ObjectReference ref = (ObjectReference)iterator.next();
            // Every master passed in must have at least one version, since the class found for it
            // is needed for the view check and the key.
            doTheSorting(viewReference, variation1, variation2, groupedMasters, masterReferencesMapToIterated,
                         ref, ref.getKey(), (Class)classes.get(ref));
        }
    }

    protected void groupVersionsByTypeViewVariations(WTCollection members,
                                                     ViewReference viewReference, Variation1 variation1,
                                                     Variation2 variation2,
                                                     Map<TypeViewVariationsMasterKey, WTCollection> groupedMasters,
                                                     Map<ObjectReference, TypeViewVariationsMasterKey> references) throws WTException {

        Iterator iterator = members.persistableIterator();
        while (iterator.hasNext()) {
            Versionable aVersionable = (Versionable)iterator.next();
            ObjectReference ref = aVersionable.getMasterReference();
            doTheSorting(viewReference, variation1, variation2, groupedMasters, references, ref, ref.getKey(),
                         aVersionable.getClass());
        }
    }

    /**
     * Checks the view and variation arguments for each member, then files the master under a key
     * with no prefix, so these lookups are never split by version id prefix. A duplicate master
     * reference overwrites its entry in references with an equal key.
     */
    private void doTheSorting(ViewReference viewReference, Variation1 variation1, Variation2 variation2,
                              Map<TypeViewVariationsMasterKey, WTCollection> groupedMasters,
                              Map<ObjectReference, TypeViewVariationsMasterKey> references, ObjectReference ref,
                              QueryKey masterKey, Class classs) {
        // A null view means no view filtering. Variations are only matched together with a view,
        // so giving them without one is rejected.
        if (viewReference == null)
        {
            if (variation1 != null || variation2 != null)
            {
                throw new WTRuntimeException("If no view is specified the variations must be null.");
            }
        }
        else
        {
            // A view filter reads the view and variation columns, which only ViewManageable
            // classes have.
            if (!ViewManageable.class.isAssignableFrom(classs))
            {
                throw new WTRuntimeException("If a view is specified only ViewManageable types are allowed.");
            }
        }

        WTCollection current;
        TypeViewVariationsMasterKey typeViewVariationsMasterKey =
            new TypeViewVariationsMasterKey(classs, viewReference, variation1, variation2, null, null);
        TypeViewVariationsMasterKey typeViewVariationsMasterKeyWithMasterKey =
            new TypeViewVariationsMasterKey(classs, viewReference, variation1, variation2, null, masterKey);

        if (!groupedMasters.containsKey(typeViewVariationsMasterKey))
        {
            current = new WTHashSet();
            groupedMasters.put(typeViewVariationsMasterKey, current);
        }
        else
        {
            current = groupedMasters.get(typeViewVariationsMasterKey);
        }
        current.add(masterKey);
        references.put(ref, typeViewVariationsMasterKeyWithMasterKey);
    }

    // Maps each master reference to the class of its versions.
    private WTKeyedMap findIteratedClasses(WTCollection members) throws WTException
    {
        WTKeyedMap result = new WTKeyedHashMap();
        QueryResult qr = VersionControlHelper.service.allVersionsOf(members, true);

        while (qr.hasMoreElements())
        {
            Iterated iterated = (Iterated)qr.nextElement();
            ObjectReference ref = iterated.getMasterReference();
            // Only the first version seen for a master sets its class; later versions are ignored.
            if (!result.containsKey(ref))
            {
                result.put(ref, iterated.getClass());
            }
        }

        return result;
    }

    /**
     * Query for the latest version info of the supplied types, views,
     * variations and masters/branches.
     *
     * @param groupedMasters
     * @param branch If true then the last column holds the branch id,
     *               else the object id of the latest version.
     * @return  This results is "flat".  Each row is an array.  The columns are:
     *          <ol>
     *              <li>Def type</li>
     *              <li>view OID</li>
     *              <li>variation 1 name</li>
     *              <li>variation 2 name</li>
     *              <li>Version id prefix</li>
     *              <li>Master OID</li>
     *              <li>Latest version branch id if branch param is true
     *                  or<br>
     *                  Latest version OID if branch param is false</li>
     *          </ol>
     * @throws QueryException
     * @throws WTException
     * @throws VersionControlException
     */
    protected QueryResult queryLatestVersionInfo(Map<TypeViewVariationsMasterKey, WTCollection> groupedMasters,
                                                 boolean branch) throws QueryException, WTException, VersionControlException {

        List list = new ArrayList(groupedMasters.size());

        for (Map.Entry<TypeViewVariationsMasterKey, WTCollection> entry : groupedMasters.entrySet()) {
            list.add(getLatestVersionQuerySpec(entry.getKey(), entry.getValue(), branch));
        }

        // UNION ALL needs every subquery to select the same eight columns in the same order. The
        // process methods read the first seven by position 0 to 6.
        StatementSpec unionQuery = VersionControlServerHelper.getStatementSpec(list, SetOperator.UNION_ALL);
        unionQuery.setAdvancedQueryEnabled(true);

        // With a single group the statement may be a plain QuerySpec, whose order-by needs the
        // class index array; the compound form does not. Both sort by the column aliased SORT_ID.
        if (unionQuery instanceof CompoundQuerySpec)
        {
            ((CompoundQuerySpec)unionQuery).appendOrderBy(new OrderBy(new TableColumn(null, SORT_ID), false));
        }
        else
        {
            ((QuerySpec)unionQuery).appendOrderBy(new OrderBy(new TableColumn(null, SORT_ID), false), new int[] {0});
        }

        logger.debug("LatestVersionQuery is: " + unionQuery);

        return PersistenceServerHelper.manager.query(unionQuery);
    }

    /**
     * <em>latest</em> version per view, variation and branch query spec.
     * Label the sorting number as "sortId".  This label is used for this
     * purpose by the caller.
     *
     * The versions must match the masterKey
     * The versions must match the view if given
     * The versions must match the variations if given (null indicates a search for null)
     * The versions must match the version id prefix if given
     * The versions must not have a successor
     * The versions must not be a terminal
     * The versions must not be a working copy
     *
     * @param key
     * @param members
     * @param branch
     * @throws QueryException
     * @throws WTException
     * @throws VersionControlException
     */
    protected QuerySpec getLatestVersionQuerySpec(TypeViewVariationsMasterKey key, WTCollection members,
                                                  boolean branch) throws QueryException,
                                                                         WTException,
                                                                         VersionControlException
    {
        Class theClass = key.type;
        Long viewId = key.viewId;
        Variation1 variation1 = key.variation1;
        Variation2 variation2 = key.variation2;
        String versionIdPrefix = key.versionIdPrefix;
        // The key records a null view as id 0. Zero therefore means no view or variation
        // filtering, both here and in the successor subquery.
        boolean byView = !viewId.equals(0L);

        QuerySpec spec = new QuerySpec();

        try
        {
            int iterCLI = spec.appendClassList(theClass, false);
            int[] index = new int[] {iterCLI};
            // Each concrete class has its own group key. Including subclasses would return their
            // rows labelled with this class name in column 0.
            spec.setDescendantsIncluded(false, iterCLI);

            /***************************************************************
             * Set up Select
             **************************************************************/
            // type name
            spec.appendSelect(new ConstantExpression((Object)key.typeName), false);
            // view id
            spec.appendSelect(new ConstantExpression(viewId), false);
            // Variation 1
            spec.appendSelect(new ConstantExpression(variation1), false);
            // Variation 2
            spec.appendSelect(new ConstantExpression(variation2), false);
            // Version id prefix
            spec.appendSelect(new ConstantExpression((Object)versionIdPrefix), false);
            // Master id
            spec.appendSelect(new ClassAttribute(theClass, "masterReference.key.id"), index, false);

            // branch id or object id of the version
            String idColumn = branch ? "iterationInfo.branchId"
                                    : "thePersistInfo.theObjectIdentifier.id";
            // Seventh column (index 6), read as latestVersionId. It is a branch id for
            // queryLatestRevisions and an object id for the master lookups.
            spec.appendSelect(new ClassAttribute(theClass, idColumn), index, false);

            ColumnExpression sortId = null;
            if (Versioned.class.isAssignableFrom(theClass))
            {
                sortId = new ClassAttribute(theClass, "versionInfo.identifier.versionSortId");
            }
            else {
                // Non-Versioned types still select a typed NULL under the same alias. This keeps
                // the column count equal across the union and gives the ORDER BY its alias in
                // every part.
                sortId = KeywordExpression.Keyword.NULL.newKeywordExpression(String.class);
            }
            // The alias must equal SORT_ID because the union's ORDER BY refers to this column only
            // by that name.
            sortId.setColumnAlias(SORT_ID);
            spec.appendSelect(sortId, index, true);


            /***************************************************************
             * Set up Where
             **************************************************************/
            spec.appendWhere(new SearchCondition(theClass, "masterReference.key.id", members.toIdArray()), index);
            // Every condition before the final NOT EXISTS is followed by appendAnd. That keeps the
            // chain well formed whichever optional blocks run; the last condition has no trailing
            // AND.
            spec.appendAnd();

            if (byView)
            {
                spec.appendWhere(new SearchCondition(theClass, "view.key.id",
                                                     "=", viewId), index);
                // variation 1
                spec = ViewHelper.appendWhereVariation(spec, theClass, index, Variation1.class,
                                                                  variation1, false);
                // variation 2
                spec = ViewHelper.appendWhereVariation(spec, theClass, index, Variation2.class,
                                                                  variation2, false);

                spec.appendAnd();
            }

            // The key stores a missing prefix as "", so isEmpty is the no-prefix test and never
            // sees null. With a prefix, only versions whose identifier starts with it are
            // candidates.
            if (Versioned.class.isAssignableFrom(theClass) && !versionIdPrefix.isEmpty())
            {
                spec.appendWhere(new SearchCondition(theClass,
                                                     "versionInfo.identifier.versionId",
                                                     "LIKE",
                                                     versionIdPrefix + "%"),
                                 index);
                spec.appendAnd();
            }

            if (OneOffVersioned.class.isAssignableFrom(theClass))
            {
                spec.appendWhere(new SearchCondition(theClass,
                                                     "oneOffVersionInfo.identifier.oneOffVersionId", true),
                                 index);
                spec.appendAnd();
            }

            appendFilterTerminalsAndWorkingCopies(theClass, spec, index);


            spec.appendWhere(VersionControlHelper.getSearchCondition(theClass, true), index);
            spec.appendAnd();

            // No successors
            QuerySpec successorVersionQuerySpec = getSuccessorVersionQuerySpec(theClass, Boolean.valueOf(byView), spec, iterCLI);
            NegatedExpression nee = new NegatedExpression(new ExistsExpression(successorVersionQuerySpec));
            // No class index is given because the NOT EXISTS correlates with the outer row through
            // the aliases passed to the subquery.
            spec.appendWhere(nee, null);
        }
        catch (WTPropertyVetoException pve)
        {
            throw new WTException(pve);
        }

        return spec;
    }

    protected QuerySpec getSuccessorVersionQuerySpec(Class theClass, Boolean byView, QuerySpec parentSpec,
                                                      int parentIndex) throws WTException, QueryException {


        QuerySpec successorQuerySpec = new QuerySpec();
        try
        {
            // The "S" alias prefix keeps the subquery's alias distinct from the outer query's
            // alias for the same table. The correlated conditions below rely on telling the two
            // apart.
            successorQuerySpec.getFromClause().setAliasPrefix("S"); 
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }

        int iterCLI = successorQuerySpec.appendClassList(theClass, false);
        try
        {
            successorQuerySpec.setDescendantsIncluded(false, iterCLI);
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        int[] index = new int[] {iterCLI};

        // EXISTS only tests whether a row exists, so a NULL constant is enough to select.
        successorQuerySpec.appendSelect(KeywordExpression.Keyword.NULL.newKeywordExpression(String.class), index, false);

        TableExpression tes[] =
        {
            successorQuerySpec.getFromClause().getTableExpressionAt(iterCLI),
            parentSpec.getFromClause().getTableExpressionAt(parentIndex)
        };
        String aliases[] =
        {
            successorQuerySpec.getFromClause().getAliasAt(iterCLI),
            parentSpec.getFromClause().getAliasAt(parentIndex)
        };

        // key masters match
        successorQuerySpec.appendWhere(new SearchCondition(theClass,
                                             "masterReference.key.id", theClass,
                                             "masterReference.key.id"),
                                       tes, aliases);
        successorQuerySpec.appendAnd();

        // The variation conditions wrap both sides in NULL_VALUE with -1, because in SQL null
        // never equals null. With the wrap, two versions that both lack a variation compare as -1
        // = -1 and match.
        if (byView)
        {
            // Match view on successor
            successorQuerySpec.appendWhere(new SearchCondition(theClass, "view.key.id", theClass,
                                                               "view.key.id"), tes, aliases);
            successorQuerySpec.appendAnd();
            // Match variation1 on successor
            successorQuerySpec.appendWhere(new SearchCondition(SQLFunction.newSQLFunction("NULL_VALUE",
                                                                                          new ClassAttribute(theClass,
                                                                                                             "variation1"),
                                                                                          new ConstantExpression(Integer.valueOf(-1))),

                                                               "=",
                                                               SQLFunction.newSQLFunction("NULL_VALUE",
                                                                                          new ClassAttribute(theClass,
                                                                                                             "variation1"),
                                                                                          new ConstantExpression(Integer.valueOf(-1)))),
                                           tes, aliases);
            successorQuerySpec.appendAnd();
            // Match variation2 on successor
            successorQuerySpec.appendWhere(new SearchCondition(SQLFunction.newSQLFunction("NULL_VALUE",
                                                                                          new ClassAttribute(theClass,
                                                                                                             "variation2"),
                                                                                          new ConstantExpression(Integer.valueOf(-1))),

                                                               "=",
                                                               SQLFunction.newSQLFunction("NULL_VALUE",
                                                                                          new ClassAttribute(theClass,
                                                                                                             "variation2"),
                                                                                          new ConstantExpression(Integer.valueOf(-1)))),
                                           tes, aliases);
            successorQuerySpec.appendAnd();
        }


        // Uses the same one-off condition as the outer query, so a candidate and its successor are
        // judged by the same rule.
        if (OneOffVersioned.class.isAssignableFrom(theClass))
        {
            successorQuerySpec.appendWhere(new SearchCondition(theClass,
                                                               "oneOffVersionInfo.identifier.oneOffVersionId",
                                                               true),
                                           index);
            successorQuerySpec.appendAnd();

        }

        // Uses the same checkout-state and hidden-object filter as the outer query, so only a
        // qualifying successor counts.
        appendFilterTerminalsAndWorkingCopies(theClass, successorQuerySpec, index);

        // successor's predecessor is the parent version
        final String idColumn = "thePersistInfo.theObjectIdentifier.id";
        // This is the correlation: the successor's predecessor id equals the outer row's object
        // id.
        successorQuerySpec.appendWhere(new SearchCondition(theClass,
                                             "iterationInfo.predecessor.key.id",
                                             theClass, idColumn),
                                       tes, aliases);
        return successorQuerySpec;
    }

    /**
     * Adds the checkout-state and sandbox hidden-object conditions, then an AND, for Workable
     * types only. For other types nothing is appended, and the caller's next condition joins to
     * its own earlier AND. index[0] must be the position of theClass in spec.
     */
    protected void appendFilterTerminalsAndWorkingCopies(Class theClass, QuerySpec spec, int[] index) throws QueryException {

        if (Workable.class.isAssignableFrom(theClass))
        {
            String[] unknownStatesArray =
            {WorkInProgressState.WORKING.toString(), (WorkInProgressState.PRIVATE_WORKING.toString()),
             (WorkInProgressState.TO_DELETED.toString()), (WorkInProgressState.PRIVATE_TO_DELETED.toString()),
             (WorkInProgressState.TO_WORKING.toString()), (WorkInProgressState.TO_PRIVATE_WORKING.toString())};
            spec.appendWhere(new SearchCondition(theClass, "checkoutInfo.state",
                                                 unknownStatesArray, true, true),
                             index);

            SandboxHelper.addHiddenObjectFilter(spec, theClass, index[0], LogicalOperator.AND);
            spec.appendAnd();
        }
    }

    /**
     * Process the results into a map.  The map is from branch version
     * reference to latest version reference.
     *
     * @param iteratedsMap
     * @param qr
     * @throws WTException
     */
    protected WTValuedMap processLatestVersionInfoBranchId(Map<Long, TypeViewVariationsMasterKey> iteratedsMap,
                                                           QueryResult qr) throws WTException {
        Map<TypeViewVariationsMasterKey, Long> result = new HashMap(qr.size());


        Class theClass;
        while (qr.hasMoreElements())
        {
            Object[] nextRow = (Object[])qr.nextElement();
            String typeName = (String)nextRow[0];
            // Numeric columns are read through Number because the concrete numeric type of a row
            // value is not fixed. Boxing to Long matters: Long.equals is false for an Integer of
            // the same value. For example, a view with id 42 must come back as Long 42 to match
            // the key's viewId.
            Long viewId = ((Number)nextRow[1]).longValue();
            String variation1Name = (String)nextRow[2];
            String variation2Name = (String)nextRow[3];
            String versionIdPrefix = (String)nextRow[4];
            Long masterId = ((Number)nextRow[5]).longValue();
            Long latestVersionId = ((Number)nextRow[6]).longValue();

            TypeViewVariationsMasterKey key =
                new TypeViewVariationsMasterKey(typeName, viewId, variation1Name, variation2Name,
                                                versionIdPrefix, masterId);

            // If several rows rebuild the same key, later rows overwrite earlier ones. The ORDER
            // BY on sortId in queryLatestVersionInfo therefore decides which latest version is
            // kept.
            result.put(key, latestVersionId);
        }

        WTValuedMap latestRevisions = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(iteratedsMap.size()),
                                                         2);

        for (Map.Entry<Long, TypeViewVariationsMasterKey> entry : iteratedsMap.entrySet()) {

            Long branchIdentifier = entry.getKey();
            TypeViewVariationsMasterKey key = entry.getValue();
            // Row-built keys carry no class, so the class is taken from the object-built key in
            // iteratedsMap.
            theClass = key.type;

            if (result.containsKey(key)) {
                // Both sides are references by branch id, because this query ran with branch true.
                // The map is keyed by each member's branch, not by the member itself, so all
                // iterations of one branch share a single entry.
                latestRevisions.put(VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(theClass,
                                                                                                               branchIdentifier.longValue())),
                                    VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(theClass,
                                                                                                                 result.get(key).longValue())));
            }
        }
        return latestRevisions;
    }

    /**
     * Process the results into a map.  The map is from master reference to
     * latest version reference.
     *
     * @param references
     * @param qr
     * @throws WTException
     */
    protected WTValuedMap processLatestVersionInfoMasters(Map<ObjectReference, TypeViewVariationsMasterKey> references,
                                                          QueryResult qr) throws WTException {
        Map<TypeViewVariationsMasterKey, Long> result = new HashMap(qr.size());


        Class theClass;
        while (qr.hasMoreElements())
        {
            Object[] nextRow = (Object[])qr.nextElement();
            String typeName = (String)nextRow[0];
            Long viewId = ((Number)nextRow[1]).longValue();
            String variation1Name = (String)nextRow[2];
            String variation2Name = (String)nextRow[3];
            String versionIdPrefix = (String)nextRow[4];
            Long masterId = ((Number)nextRow[5]).longValue();
            Long latestVersionId = ((Number)nextRow[6]).longValue();

            TypeViewVariationsMasterKey key =
                new TypeViewVariationsMasterKey(typeName, viewId, variation1Name, variation2Name,
                                                versionIdPrefix, masterId);

            // As above, a later row for the same key overwrites an earlier one, so the sortId
            // order decides which version is kept.
            result.put(key, latestVersionId);
        }

        WTValuedMap latestRevisions = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(references.size()));

        for (Map.Entry<ObjectReference, TypeViewVariationsMasterKey> entry : references.entrySet()) {

            ObjectReference masterReference = entry.getKey();
            TypeViewVariationsMasterKey key = entry.getValue();
            // Row-built keys in result have no class. The class for the returned reference must
            // therefore come from the object-built key held in references.
            theClass = key.type;

            // Masters without a row are left out, so callers find no entry rather than a null
            // value.
            if (result.containsKey(key)) {
                latestRevisions.put(masterReference,
                                    ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(theClass,
                                                                                                            result.get(key).longValue())));
            }
        }
        return latestRevisions;
    }

    /**
     * Key used both to group queries and to match result rows. Built from objects, it also keeps
     * the class, view, variations and master key needed to build the query. Built from a row, it
     * holds only names and ids. Nulls become "" or 0 so that both forms compare equal.
     */
    protected static class TypeViewVariationsMasterKey {
        private String typeName;
        private Long viewId;
        private String variation1Name;
        private String variation2Name;
        private String versionIdPrefix;
        private Long masterId;
        private Class type;
        private ViewReference viewRef;
        private Variation1 variation1;
        private Variation2 variation2;
        private QueryKey masterKey;
        private int hashcode = -1;

        /**
         * Null view, variations, prefix and master are stored as empty or zero values.
         *
         * @param type
         * @param view
         * @param variation1
         * @param variation2
         * @param versionIdPrefix
         * @param master
         */
        public TypeViewVariationsMasterKey(Class type, ViewReference view, Variation1 variation1,
                                           Variation2 variation2,
                                           String versionIdPrefix, QueryKey master) {
            this.type = type;
            this.typeName = type.getName();
            this.viewRef = view;
            // A null view is stored as id 0, the value getLatestVersionQuerySpec reads as "no
            // view". A view key must be an ObjectIdentifier.
            this.viewId = view == null ? 0 : ((ObjectIdentifier)view.getKey()).getId();
            this.variation1 = variation1;
            this.variation1Name = variation1 == null ? "" : variation1.toString();
            this.variation2 = variation2;
            this.variation2Name = variation2 == null ? "" : variation2.toString();
            // empty instead of null when there is no prefix
            this.versionIdPrefix = versionIdPrefix == null ? "" : versionIdPrefix;
            this.masterKey = master;
            // masterId 0 marks a group key that spans many masters. Keys used to match results
            // carry the real master id.
            this.masterId = master == null ? 0 : ((ObjectIdentifier)master).getId();

        }

        public TypeViewVariationsMasterKey(String typeName, Long viewId, String variation1Name,
                                           String variation2Name,
                                           String versionIdPrefix, Long masterId) {
            this.typeName = typeName;
            this.viewId = viewId;
            // A null variation name from a row becomes "", matching the object-built key, where a
            // null variation also became "".
            this.variation1Name = variation1Name == null ? "" : variation1Name;
            this.variation2Name = variation2Name == null ? "" : variation2Name;
            // empty instead of null when there is no prefix
            this.versionIdPrefix = versionIdPrefix == null ? "" : versionIdPrefix;
            this.masterId = masterId;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            boolean isEqual = false;
            if (other instanceof TypeViewVariationsMasterKey) {
                TypeViewVariationsMasterKey otherKey = (TypeViewVariationsMasterKey)other;

                // Only the name, id and string fields are compared, never type, viewRef, the
                // variation objects or masterKey. That lets a key built from objects equal a key
                // rebuilt from a result row with the same values. Adding an object-only field here
                // would make every lookup in the process methods miss.
                isEqual =
                    typeName.equals(otherKey.typeName) && viewId.equals(otherKey.viewId) && variation1Name.equals(otherKey.variation1Name) &&
                    variation2Name.equals(otherKey.variation2Name) && versionIdPrefix.equals(otherKey.versionIdPrefix) && masterId.equals(otherKey.masterId);
            }

            return isEqual;
        }

        public int hashCode() {
            // -1 marks the hash as not yet computed. The fields never change after construction,
            // so the cached value stays correct. If the XOR itself is -1, it is simply recomputed
            // on every call with the same result.
            if (hashcode == -1) {
                // Combines exactly the six fields compared in equals.
                hashcode =
                        typeName.hashCode() ^ viewId.hashCode() ^ variation1Name.hashCode() ^ variation2Name.hashCode() ^
                        versionIdPrefix.hashCode() ^ masterId.hashCode();
            }
            return hashcode;
        }

        public String toString() {
            return "\n[TypeName: " + typeName + ",\n" +
                    " ViewId: " + viewId + ",\n" +
                    " Variation1Name: " + variation1Name + ",\n" +
                    " Variation2Name: " + variation2Name + ",\n" +
                    " VersionIdPrefix: " + versionIdPrefix + ",\n" +
                    " MasterId: " + masterId + "]";
        }
    }
}
