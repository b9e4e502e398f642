package wt.shadow.delegates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import wt.delta.DeltaType;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.shadow.ShadowObject;
import wt.util.WTException;

/**
 * Works out, for the objects of one class, how fresh they are (update count and checksum), and
 * how a client's shadow objects compare with them. Registered per class in service.properties.
 */
public interface ShadowDelegate {

    /** The shadow objects of the objects with the ids, by id. */
    public HashMap<Long, ShadowObject> computeFreshnessNumber(HashSet<Long> objectIds, String className) throws WTException;

    /** The shadow objects of the objects of the collection, by id. */
    public HashMap<Long, ShadowObject> computeFreshnessNumber(WTCollection collection, String className) throws WTException;

    /** The incoming shadow objects sorted by how they compare with the persisted ones. */
    public HashMap<DeltaType, WTHashSet> compareFreshness(Set incomingShadowObjects, Set persistedShadowObjects) throws WTException;
}
