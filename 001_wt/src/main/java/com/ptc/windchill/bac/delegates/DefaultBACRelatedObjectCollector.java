/*
 * Gives the related-object collectors two defaults: no primary-related objects, and a query for
 * the delete records of a spec's category, narrowed to the spec's containers when it has any.
 * Subclasses still supply the primary and secondary objects.
 */
package com.ptc.windchill.bac.delegates;

import java.util.List;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACCollectionSvrHelper;
import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.BACRawCollectionSpec;

import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Base of the related-object collectors: by default a primary object has no related objects, and
 * the deleted objects are the delete records of the spec's category in its containers.
 */
public abstract class DefaultBACRelatedObjectCollector implements BACRelatedObjectCollector {

    public WTCollection getPrimaryRelatedObjects(WTCollection primaryObjects, BACCollectionSpec spec) throws WTException {
        // Returns a new empty set, so callers may add to it.
        return new WTHashSet();
    }

    public WTCollection collectDeletedRelatedObjects(BACRawCollectionSpec spec) throws WTException {
        // A null spec yields an empty set rather than a query over every category.
        if (spec == null)
            return new WTHashSet();
        QuerySpec qs = new QuerySpec(BACDeleteRecord.class);
        qs.appendWhere(new SearchCondition(BACDeleteRecord.class, BACDeleteRecord.COLLECTION_CATEGORY, SearchCondition.EQUAL,
                spec.getCategory().toString()), new int[] { 0 });
        List<String> paths = BACCollectionSvrHelper.getContainerPaths(spec.getContainers());
        // With no container paths the query is not narrowed, so the category's records from any
        // container are returned.
        if (!paths.isEmpty()) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(BACDeleteRecord.class, BACDeleteRecord.CONTAINER_PATH, paths.toArray(new String[paths.size()]),
                    false, false), new int[] { 0 });
        }
        WTCollection records = new WTHashSet();
        // Collecting into a set drops duplicate records.
        records.addAll(PersistenceHelper.manager.find(qs));
        return records;
    }
}
