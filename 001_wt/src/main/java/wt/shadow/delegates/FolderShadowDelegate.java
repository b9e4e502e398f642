/*
 * Computes freshness for objects that have a name and a container reference. Their checksum is the
 * OHASH of the name joined with the container id, not the update count. Ids are queried through an
 * access-controlled query that selects the id, the update count and that hash. Every row becomes a
 * StandardShadowObject with its checksum-in-equals flag set. Results are merged into a map held in
 * the current MethodContext. The collection overload serves ids from that map first and queries
 * only the rest, so repeated calls in one method context avoid querying again. Comparison is
 * inherited unchanged from DefaultShadowDelegate.
 */
package wt.shadow.delegates;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.SQLServer;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.CompositeAccessController;
import wt.pds.StandardACProcessor;
import wt.pds.SurrogateAccessController;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.shadow.DeltaHelper;
import wt.shadow.ShadowHelper;
import wt.shadow.ShadowObject;
import wt.shadow.StandardShadowObject;
import wt.util.WTException;

@SuppressWarnings({"rawtypes"})
public class FolderShadowDelegate extends DefaultShadowDelegate {

    private static final String CLASSNAME = FolderShadowDelegate.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    // MethodContext key for the per-context map from id to ShadowObject. computeFreshObjects fills
    // this map and the collection overload reads it. The map lives as long as the method context,
    // not the delegate instance.
    private static final Object OBJECTS_CHECKED_WITH_FRESHNESS = "OBJECTS_CHECKED_WITH_FRESHNESS";

    // Runs this class's private query rather than the parent's. This is also the method the
    // collection overload calls for ids missing from the context map.
    @Override
    public HashMap<Long, ShadowObject> computeFreshnessNumber(final HashSet<Long> objectLongs, final String className)
            throws WTException {

        try (final ProfilePoint pp2 = ProfilePoint.profileAction("ProfAction_computeFreshnessNumber_1")) {
            return computeFreshObjects(objectLongs, className);
        }
    }

    /**
     * This method queries the database to determine the freshness of the given objects.
     *
     * @param objectIds - Object identifiers to compute freshNumber.
     * @param className - Type of the WTObject
     * @return HashMap of objects containing persisted freshness values
     * @throws WTException if any.
     */
    private HashMap<Long, ShadowObject> computeFreshObjects(final HashSet<Long> objectIds, final String className)
            throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("IN [FolderShadowDelegate.computeFreshObjects]");
        }

        HashMap<Long, ShadowObject> freshObjects = new HashMap<Long, ShadowObject>();

        try (final ProfilePoint pp2 = ProfilePoint.profileAction("ProfAction_computeFreshObjects_" + className)) {

            // An empty id set returns an empty map and leaves the context map untouched.
            if (objectIds.size() > 0) {

                final Class classToQuery = Class.forName(className);
                final QuerySpec querySpec = new QuerySpec();
                querySpec.setAdvancedQueryEnabled(true);
                int idx = querySpec.appendClassList(classToQuery, false);

                // select object identifier
                final ColumnExpression objIdMember = new ClassAttribute(classToQuery,
                        "thePersistInfo.theObjectIdentifier.id");
                objIdMember.setColumnAlias("objectId");
                querySpec.appendSelect(objIdMember, new int[]{idx}, false);
                // select object update count
                final ColumnExpression freshnessNumberColumn = new ClassAttribute(classToQuery,
                        "thePersistInfo.updateCount");
                freshnessNumberColumn.setColumnAlias("updateCount");
                querySpec.appendSelect(freshnessNumberColumn, new int[]{idx}, false);
                // select [object-name][container-id] hash
                final ClassAttribute nameSelect = new ClassAttribute(classToQuery, "name");
                // The container id is read through WTContained, so the queried class must carry a
                // containerReference attribute for the query to build.
                ColumnExpression containerSelect = new ClassAttribute(WTContained.class,
                        "containerReference.key.id");

                // On SQL Server the container id is wrapped in TO_CHAR before CONCAT joins it to
                // the name.
                if (DataServiceFactory.getDefault().getDatastore() instanceof SQLServer) {
                    containerSelect = SQLFunction.newSQLFunction("TO_CHAR", containerSelect);
                }

                // The OHASH result becomes the checksum, and its input changes whenever the
                // object's name or container id changes, even when the update count does not.
                final SQLFunction oHash = SQLFunction.newSQLFunction("OHASH", SQLFunction
                        .newSQLFunction("CONCAT", new ColumnExpression[]{nameSelect, containerSelect}));
                // This is a third select column. Both class attributes inside it are bound to the
                // same class index as the two columns above.
                querySpec.appendSelect(oHash, new int[]{idx, idx}, false);

                // restrict on collection of object ids
                long[] objectIdsList = ShadowHelper.getObjectIdList(objectIds);
                querySpec.appendWhere(new SearchCondition(classToQuery, "thePersistInfo.theObjectIdentifier.id",
                        objectIdsList), new int[]{idx});
                long autouttime = System.currentTimeMillis();

                // The query runs through PersistenceServerHelper with a processor built on the
                // standard access controller. Any requested id with no returned row gets no map
                // entry.
                CompositeAccessController cac = new CompositeAccessController();
                cac.addComponent(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);
                StandardACProcessor acProcessor = new StandardACProcessor(cac);
                QueryResult queryResult = PersistenceServerHelper.manager.query(querySpec, acProcessor);

                long autoin = System.currentTimeMillis();

                if (logger.isDebugEnabled()) {
                    logger.debug("computeFreshObjects query  time::" + (autoin - autouttime));
                }
                long s1 = System.currentTimeMillis();

                if (queryResult != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("IN [FolderShadowDelegate.computeFreshObjects]query execution end with result size"
                                + queryResult.size());

                    }
                    Enumeration qElement = queryResult.getEnumeration();
                    while (qElement.hasMoreElements()) {
                        Object[] record = (Object[]) qElement.nextElement();
                        long objectId = new Long(record[0].toString());
                        long updateCount = new Long(record[1].toString());
                        // The hash column is parsed from its string form like the other two, so
                        // its value must fit a long.
                        long checkSum = new Long(record[2].toString());
                        StandardShadowObject shadowObject = new StandardShadowObject(className, objectId, updateCount, checkSum);
                        // The flag is set on each fresh object before it is returned and cached,
                        // so copies served later from the context map carry the same setting.
                        shadowObject.setIncludeChecksumInEquals(true);
                        freshObjects.put(objectId, shadowObject);
                    }

                }
                long s2 = System.currentTimeMillis();
                if (logger.isDebugEnabled()) {
                    logger.debug("computeFreshObjects query result, time::" + (s2 - s1));
                }

                // New results are merged into any map already stored in the context rather than
                // replacing it, so results from earlier calls with other ids stay available.
                // Entries are keyed by object id alone.
                HashMap<Long, ShadowObject> objectsWithFreshness = (HashMap<Long, ShadowObject>) MethodContext
                        .getContext().get(OBJECTS_CHECKED_WITH_FRESHNESS);

                objectsWithFreshness = (objectsWithFreshness == null) ? new HashMap<Long, ShadowObject>()
                        : objectsWithFreshness;

                objectsWithFreshness.putAll(freshObjects);
                MethodContext.getContext().put(OBJECTS_CHECKED_WITH_FRESHNESS, objectsWithFreshness);

            }
        } catch (Exception e) {
            // Every failure, including class loading and query errors and any WTException, is
            // rethrown wrapped in a new WTException.
            throw new WTException(e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("OUT [FolderShadowDelegate.computeFreshObjects]");
        }

        return freshObjects;

    }

    @SuppressWarnings({"unchecked"})
    @Override
    public HashMap<Long, ShadowObject> computeFreshnessNumber(final WTCollection collection, final String className)
            throws WTException {

        try (final ProfilePoint pp2 = ProfilePoint.profileAction("ProfAction_computeFreshnessNumber")) {

            // The collection is cast to WTHashSet, so it must be one; unlike the parent, an
            // inflated collection is not read from memory here.
            HashMap<String, HashSet<Long>> objectIdData = DeltaHelper
                    .convertToClassNameToIdListMap((WTHashSet) collection);
            HashSet<Long> objectsNeedsFreshnessCheck = new HashSet<Long>();
            HashMap<Long, ShadowObject> freshDataMap = new HashMap<Long, ShadowObject>();
            // This map is null until a freshness query has run in the current method context,
            // hence the null check in the loop.
            HashMap<Long, ShadowObject> objectsWithFreshness =
                    (HashMap<Long, ShadowObject>) MethodContext.getContext().get(OBJECTS_CHECKED_WITH_FRESHNESS);

            for (String classType : objectIdData.keySet()) {

                // Only ids whose grouped class name equals className are considered; ids of other
                // classes in the collection are ignored.
                if (className.equals(classType)) {

                    HashSet<Long> objects = objectIdData.get(classType);

                    for (Long oid : objects) {
                        // Example: for ids {10, 11} with 10 already cached, 10 comes from the
                        // context map and only {11} is sent to the query, which also adds 11 to
                        // the map.
                        if ((objectsWithFreshness != null) && (objectsWithFreshness.get(oid) != null)) {
                            freshDataMap.put(oid, objectsWithFreshness.get(oid));
                        } else {
                            objectsNeedsFreshnessCheck.add(oid);
                        }

                    }

                }

            }

            try (final ProfilePoint pp3 = ProfilePoint
                    .profileAction("ProfAction_computeFreshnessNumber_type" + className)) {
                // The query is skipped when every matching id was cached or no id matched
                // className, which leaves the map built from the cache as the result.
                if (!objectsNeedsFreshnessCheck.isEmpty()) {
                    freshDataMap.putAll(computeFreshnessNumber(objectsNeedsFreshnessCheck, className));
                }

            }
            return freshDataMap;
        }

    }

}
