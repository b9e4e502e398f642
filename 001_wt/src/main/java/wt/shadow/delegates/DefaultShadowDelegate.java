/*
 * Computes freshness data for persisted objects and sorts them against a caller's set of shadow
 * objects. Freshness is read either from the in-memory persist info of an inflated collection, or
 * by querying the id and update count for each requested id. Each row becomes a
 * StandardShadowObject whose checksum is the update count. compareFreshness walks the persisted
 * shadow objects, matches each one by equals against the incoming set, and puts its reference into
 * CHANGED, UNCHANGED or NEW by comparing checksums. Apart from the logger, no state is kept
 * between calls.
 */
package wt.shadow.delegates;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.delta.DeltaType;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.shadow.DeltaHelper;
import wt.shadow.ShadowHelper;
import wt.shadow.ShadowObject;
import wt.shadow.StandardShadowObject;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DefaultShadowDelegate implements ShadowDelegate {

    private static final Logger LOGGER = LogR.getLogger(DefaultShadowDelegate.class.getName());

    /**
     * Wraps the lookup in a named profiling point; try-with-resources closes the point even when
     * the query throws. An empty id set yields an empty map.
     */
    @Override
    public HashMap<Long, ShadowObject> computeFreshnessNumber(final HashSet<Long> objectList, final String className)
            throws WTException {
        try (final ProfilePoint pp2 = ProfilePoint
                .profileAction("ProfAction_" + DefaultShadowDelegate.class.getSimpleName()
                        + "_computeFreshnessNumber~HashSet-String")) {
            return computeFreshObjects(objectList, className);
        }
    }

    /**
     * <p>
     * Method used to compare two HashSet contains input and offline {@linkplain ShadowObject}
     * </p>
     * 
     * @param incomingShadowObjects
     *            - Set of {@linkplain ShadowObject}s from client machine.
     * @param persistedShadowObjects
     *            - Set of {@linkplain ShadowObject}s from server/target machine.
     * @return Map with all possible {@linkplain DeltaType#CHANGED}, {@linkplain DeltaType#NEW },
     *         {@linkplain DeltaType#UNCHANGED} objects
     * @throws WTException
     * @see {@link DeltaType}
     */
    @SuppressWarnings("unchecked")
    @Override
    public HashMap<DeltaType, WTHashSet> compareFreshness(final Set incomingShadowObjects, final Set persistedShadowObjects)
            throws WTException {
        // The incoming set becomes computeDiff's input side and the persisted set its fresh side,
        // so only objects in the persisted set appear in the result; incoming objects with no
        // persisted match are not reported at all.
        return computeDiff(incomingShadowObjects, persistedShadowObjects);
    }

    /**
     * <p>
     * This method queries database to get {@linkplain ShadowObject}s with latest update count for each object identifier
     * from {@code objectIds } set.
     * </p>
     * 
     * @param objectIds
     *            - Set of object Identifiers to compute freshness.
     * 
     * @param className
     *            - type of {@linkplain wt.fc.ObjectReference} for which freshness must be computed.
     * 
     * @return Map of {@linkplain wt.fc.ObjectIdentifier} to {@linkplain ShadowObject} with latest freshness.
     * 
     * @throws WTException
     *             for any reason an {@linkplain Exception} occurs.
     */
    private HashMap<Long, ShadowObject> computeFreshObjects(final HashSet<Long> objectIds, final String className)
            throws WTException {

        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("IN [ShadowHelper.computeFreshObjects]");
            }

            HashMap<Long, ShadowObject> freshDataMap = new HashMap<Long, ShadowObject>();
            // An empty id set skips the class lookup and the query entirely, so a bad className
            // only surfaces when there are ids to look up.
            if (objectIds.size() > 0) {

                // The class must be loadable by this name; a ClassNotFoundException is wrapped
                // into WTException by the catch below.
                final Class classToQuery = Class.forName(className);
                QuerySpec querySpec = new QuerySpec();
                querySpec.setAdvancedQueryEnabled(true);

                int idx = querySpec.appendClassList(classToQuery, false);
                ColumnExpression column = new ClassAttribute(classToQuery, "thePersistInfo.theObjectIdentifier.id");
                column.setColumnAlias("objectId");
                ColumnExpression freshnessNumberColumn = new ClassAttribute(classToQuery, "thePersistInfo.updateCount");
                freshnessNumberColumn.setColumnAlias("updateCount");
                // Both select columns are bound to the same class index in this order, so each
                // result row is an Object array holding the id first and the update count second,
                // which is how record[0] and record[1] are read back.
                querySpec.appendSelect(column, new int[]{idx}, false);
                querySpec.appendSelect(freshnessNumberColumn, new int[]{idx}, false);
                // The id set is flattened to a long array so that one search condition over the
                // array restricts the query to the requested ids.
                long[] objectIdsList = ShadowHelper.getObjectIdList(objectIds);

                querySpec.appendWhere(new SearchCondition(classToQuery, "thePersistInfo.theObjectIdentifier.id", objectIdsList),
                                      new int[]{idx});

                long autouttime = System.currentTimeMillis();
                // Ids that have no returned row get no entry in the resulting map.
                QueryResult queryResult = PersistenceHelper.manager.find((StatementSpec) querySpec);

                long autoin = System.currentTimeMillis();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("computeFreshObjects query  time::" + (autoin - autouttime));

                }
                long s1 = System.currentTimeMillis();

                if (queryResult != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("IN [ShadowHelper.computeFreshObjects]query execution end with result size"
                                + queryResult.size());

                    }
                    while (queryResult.hasMoreElements()) {
                        Object[] record = (Object[]) queryResult.nextElement();
                        // Values are parsed from their string form, so whichever numeric type the
                        // datastore returns for these columns is accepted as long as it fits a
                        // long.
                        long objectId = Long.parseLong((record[0].toString()));
                        long updateCount = Long.parseLong(record[1].toString());
                        // The update count is passed as both the freshness number and the
                        // checksum, so for this delegate a checksum mismatch in computeDiff means
                        // the update count differs, e.g. stored 4 against client 3 lands in
                        // CHANGED.
                        ShadowObject shadowObject = new StandardShadowObject(className, objectId, updateCount, updateCount);
                        freshDataMap.put(objectId, shadowObject);
                    }
                }
                long s2 = System.currentTimeMillis();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("computeFreshObjects -processing query result, time::" + (s2 - s1));

                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("OUT [ShadowHelper.computeFreshObjects]");
            }

            return freshDataMap;

        } catch (WTPropertyVetoException | ClassNotFoundException wte) {
            // Only these two checked exceptions are wrapped; a WTException thrown by the query
            // propagates as it is.
            throw new WTException(wte);
        }
    }

    /**
     * <p>
     * Method used to compare two HashSet contains output and input {@linkplain ShadowObject}
     * </p>
     * 
     * @param shadowCollection
     *            - Set of {@linkplain ShadowObject}s from client machine.
     * @param freshObjects
     *            - latest {@linkplain ShadowObject}s from server/target machine.
     * 
     * @return Map with all possible {@linkplain DeltaType#CHANGED}, {@linkplain DeltaType#NEW },
     *         {@linkplain DeltaType#UNCHANGED} objects
     * @throws WTException
     * @see {@link #computeFreshObjects(HashSet, String)}
     * @see {@link DeltaType}
     */
    @SuppressWarnings("unchecked")
    private HashMap<DeltaType, WTHashSet> computeDiff(final Set<ShadowObject> shadowCollection,
            final Set<ShadowObject> freshObjects) throws WTException {

        HashMap<DeltaType, WTHashSet> deltaMap = new HashMap<DeltaType, WTHashSet>();
        // Each bucket is created lazily on its first reference, so a delta type with no members
        // maps to null rather than to an empty set, and callers must null-check all three values.
        WTHashSet unchangedSetObjects = null;
        WTHashSet changedSetObjects = null;
        WTHashSet newObjects = null;

        // Each persisted object is matched by a linear scan of the input set, so the cost grows
        // with the product of the two set sizes.
        for (ShadowObject freshShadowObject : freshObjects) {

            boolean isPresentInInput = false;

            // The reference is built from the fresh object's class type and id, so the buckets
            // hold references to persisted objects, not the input shadow objects.
            ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(freshShadowObject.getClassType(),
                                                                        freshShadowObject.getID());
            ObjectReference ref = ObjectReference.newObjectReference(oid);
            for (ShadowObject inputShadowObject : shadowCollection) {

                // Matching relies on ShadowObject.equals; the first equal input object decides the
                // bucket, and the break ends the scan.
                if (freshShadowObject.equals(inputShadowObject)) {
                    isPresentInInput = true;
                    Long actualCheckSum = inputShadowObject.getCheckSum();

                    // Example: a fresh checksum of 7 against input 7 gives UNCHANGED, input -1
                    // gives NEW and input 5 gives CHANGED. Equality is tested first, so a fresh
                    // checksum of -1 matched by input -1 still counts as UNCHANGED.
                    if (actualCheckSum.equals(freshShadowObject.getCheckSum())) {
                        if (unchangedSetObjects == null) {
                            unchangedSetObjects = new WTHashSet();
                            unchangedSetObjects.add(ref);
                        } else {
                            unchangedSetObjects.add(ref);
                        }
                    } else if (actualCheckSum.longValue() == -1L) {
                        // a checksum of -1 marks the input object as new
                        if (newObjects == null) {
                            newObjects = new WTHashSet();
                            newObjects.add(ref);
                        } else {
                            newObjects.add(ref);
                        }
                    } else {
                        if (changedSetObjects == null) {
                            changedSetObjects = new WTHashSet();
                            changedSetObjects.add(ref);
                        } else {
                            changedSetObjects.add(ref);
                        }
                    }

                    break;
                }

            }
            // A persisted object with no equal input object is treated as NEW, the same way an
            // explicit -1 checksum is.
            if (!isPresentInInput) {
                if (newObjects == null) {
                    newObjects = new WTHashSet();
                    newObjects.add(ref);
                } else {
                    newObjects.add(ref);
                }
            }
        }

        // All three keys are always put, even when their value is still null.
        deltaMap.put(DeltaType.CHANGED, changedSetObjects);
        deltaMap.put(DeltaType.UNCHANGED, unchangedSetObjects);
        deltaMap.put(DeltaType.NEW, newObjects);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("OUT [ShadowHelper.computeShadowDiff]");
        }
        return deltaMap;
    }

    @Override
    public HashMap<Long, ShadowObject> computeFreshnessNumber(final WTCollection collection, final String className)
            throws WTException {
        try (final ProfilePoint pp2 = ProfilePoint
                .profileAction("ProfAction_" + DefaultShadowDelegate.class.getSimpleName()
                        + "_computeFreshnessNumber~WTCollection-String")) {
            HashMap<Long, ShadowObject> freshDataMap = null;

            // For an inflated collection the persistables are already in memory, so freshness
            // comes from their persist info without a query; the update count again serves as the
            // checksum.
            if (CollectionsHelper.isInflated(collection)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Collection of type +" + className + " is inflated");
                }
                freshDataMap = new HashMap<>();
                @SuppressWarnings("unchecked")
                Collection<Persistable> persistables = (Collection<Persistable>) (Collection) collection
                        .persistableCollection();

                for (Persistable persistedObject : persistables) {
                    PersistInfo persistInfo = persistedObject.getPersistInfo();
                    ShadowObject shadowObject = new StandardShadowObject(className,
                                                                         persistInfo.getObjectIdentifier().getId(),
                                                                         persistInfo.getUpdateCount(),
                                                                         persistInfo.getUpdateCount());
                    freshDataMap.put(persistInfo.getObjectIdentifier().getId(), shadowObject);
                }
                return freshDataMap;
            } else {
                // Otherwise the collection is cast to WTHashSet, so it must be one, and it is
                // grouped into a map from class name to id set.
                HashMap<String, HashSet<Long>> objectIdData = DeltaHelper
                        .convertToClassNameToIdListMap((WTHashSet) collection);
                // The loop returns on its first iteration with the ids of the first group, queried
                // under the className argument rather than the group's key. An empty grouping
                // falls through and returns null instead of an empty map.
                for (HashSet<Long> objects : objectIdData.values()) {
                    return computeFreshnessNumber(objects, className);
                }

                return null;
            }

        }

    }
}
