package com.ptc.windchill.bac.delegate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.conflict.ConflictElement;
import wt.fc.WTReference;
import wt.fedInfra.FederationActionRequest;
import wt.util.WTException;

/**
 * Deletes, on the receiving system of a BAC delivery, the objects that were deleted on the
 * source: it finds them by their identity parameters (the attributes of their delete records),
 * reports the conflicts that deleting them meets, then deletes them. One per object type.
 */
public abstract class BACDeleteProcessor {

    /**
     * Each map in identityParams holds the attributes of one delete record; the returned elements
     * describe the conflicts that deleting those objects meets.
     */
    public abstract List<ConflictElement> getConflictElements(FederationActionRequest request, List<Map<String, String>> identityParams) throws WTException;

    public abstract void delete(FederationActionRequest request, List<Map<String, String>> identityParams) throws WTException;

    /**
     * The objects to delete for the identity parameters (the attributes of their delete records),
     * keyed by identity: those found, less those filtered out.
     */
    protected Map<Object, WTReference> findObjects(FederationActionRequest request, List<Map<String, String>> identityParams) throws WTException {
        // Null or empty parameters return an empty map at once, with no search and no filtering.
        if (identityParams == null || identityParams.isEmpty())
            return new HashMap<Object, WTReference>();
        // Filtering runs after the search, so an override sees everything found and may only
        // narrow it.
        return filterCollectedObjects(findByIdentityParams(identityParams));
    }

    /** The objects found for the identity parameters, keyed by identity. */
    protected abstract Map<Object, WTReference> findByIdentityParams(List<Map<String, String>> identityParams) throws WTException;

    /** The found objects that may be deleted; by default all. */
    protected Map<Object, WTReference> filterCollectedObjects(Map<Object, WTReference> collectedObjects) throws WTException {
        return collectedObjects;
    }

    /** The type of the objects, as the delete report shows it. */
    public abstract String getObjType();

    /** The selector of the identity delegate of the objects. */
    public abstract String getObjSelector();

    /** The selector of the identity delegate of an object of the given type; by default the processor's. */
    protected String getObjSelector(Object objType) {
        return getObjSelector();
    }

    /** The order in which the processors run (lower first). */
    public int getDeletePriority() {
        // Default for processors that need no particular place in the order.
        return 50;
    }
}
