/*
 * Declares the remote shadow cache operations. They add and register shadow objects or baselines
 * under a context, find related objects by role, delete secondary relations and baselines, check
 * freshness and update counts, rebuild the baseline table, wait for synchronisation and remove
 * orphan caches. The RemoteInterface annotation marks the interface for remote invocation.
 * ShadowCacheManagerHelper reaches it through ServiceFactory.
 */
package wt.shadow;

import java.util.HashMap;
import java.util.HashSet;

import wt.delta.DeltaType;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ShadowCacheService {

    public void add(HashSet<ShadowObject> shadowObjectSet, ShadowContext payload) throws WTException;

    public void register(HashSet<ShadowObject> newShadowObjectSet,
            ShadowContext payload, ShadowObject shadowObjectFromQualifier) throws WTException;

    /**
     * Returns one set of related objects for each input object.
     */
    public HashMap<ShadowObject, HashSet<ShadowObject>> getRelatedObjects(HashSet<ShadowObject> shadowObjectSet,
            ShadowContext payload, ShadowObjectRole role) throws WTException;

    /**
     * Returns a single set rather than a map keyed by input object.
     */
    public HashSet<ShadowObject> getDistinctRelatedObjects(HashSet<ShadowObject> shadowObjectSet,
            ShadowContext payload, ShadowObjectRole role) throws WTException;

    public void deleteSecondary(HashSet<ShadowObject> shadowObjectSet,
            ShadowObject shadowObjectFromQualifier, ShadowContext payload) throws WTException;

    public void deleteSecondary(HashSet<ShadowObject> shadowObjectSet,
            ShadowContext payload) throws WTException;

    /**
     * Results come back grouped by DeltaType.
     */
    public HashMap<DeltaType, HashSet<ShadowObject>> checkObjectFreshness(
            HashSet<ShadowObject> persistedShadowObjects, ShadowContext payload) throws WTException ;

    public HashSet<ShadowObject> getUpdateCount(ShadowContext payload,
            HashSet<ShadowObject> persistedShadowObjects) throws WTException ;

    void updateShadowBaselineTable() throws WTException;

    public void waitForSync(Long pWaitTime);

    public void register(
            HashMap<ShadowObject, HashSet<ShadowObject>> shadowObjectSetwithSelectedDescendantRelations,
            ShadowContext payload) throws WTException;

    public void deleteSecondary(
            HashMap<ShadowObject, HashSet<ShadowObject>> parentChildhm, ShadowContext payload) throws WTException;

    public void deleteBaselines(HashSet<ShadowObject> shadowObjectSet,
            ShadowContext payload) throws WTException;

    /**
     * This is the only overload keyed by ShadowBaseline, and ShadowCacheManagerHelper does not
     * forward to it.
     */
    public void register(
            HashMap<ShadowBaseline, HashSet<ShadowBaseline>> shadowBaselineSetwithSelectedDescendantRelations)
            throws WTException;
    
    public long fetchAndDeleteOrphanShadowCache(HashMap<Long,Long> currentContextCLInfoMap,HashSet<String> colorShadeSet, boolean cleanupShadowCachesOfDeletedUnits)throws WTException;

}
