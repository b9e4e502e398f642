package wt.shadow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Stores and finds the rows of the shadow cache: shadow classes, the baselines of objects in a
 * context (and target), and the links between contexts.
 */
public class ShadowHelper {

    /** The most ids that one query's IN list takes. */
    public static final int DEFAULT_QUERY_LIMIT = 1000;

    /**
     * Unboxes the ids in iteration order, and a null element throws NullPointerException. Example:
     * [5, 9] gives {5, 9}.
     */
    public static long[] getObjectIdList(Collection<Long> objectIds) {
        long[] ids = new long[objectIds.size()];
        int i = 0;
        for (Long id : objectIds)
            ids[i++] = id.longValue();
        return ids;
    }

    /** Stores a shadow class for the class name and enters it in the class maps. */
    public static ShadowClass createShadowClass(String className) throws WTException {
        // The row is stored first, so the class maps get the persisted id of the new shadow class.
        ShadowClass shadowClass = (ShadowClass) PersistenceHelper.manager.store(ShadowClass.newShadowClass(className));
        DeltaHelper.updateShadowClassAndIdMaps(className, shadowClass.getPersistInfo().getObjectIdentifier().getId());
        return shadowClass;
    }

    /** Stores primary baselines, in the context and no target, for the shadow objects. */
    public static Map<ObjectReference, ShadowObject> createShadowBaseLineForShadowObjects(ShadowContext context, Set<ShadowObject> shadowObjects)
        throws WTException {
        // No target is passed, so these baselines belong to the context alone.
        return DeltaHelper.createShadowBaseline(shadowObjects, null, context, ShadowObjectRole.PRIMARY);
    }

    /** Stores baselines in the role, for the objects as they are now, in the context and target. */
    public static Map<ObjectReference, ShadowObject> createShadowBaseLine(ShadowContext context, ShadowTarget target, WTHashSet objects,
        ShadowObjectRole role) throws WTException {
        // The objects are grouped by class name before they are turned into shadow objects.
        Set<ShadowObject> shadowObjects = DeltaHelper.convertToShadowObjectSet(DeltaHelper.convertToClassNameToObjectListMap(objects));
        return DeltaHelper.createShadowBaseline(shadowObjects, target, context, role);
    }

    /**
     * The stored baselines of the objects in the context and target, by object reference; with
     * inChunks the ids are queried DEFAULT_QUERY_LIMIT at a time.
     */
    public static HashMap<ObjectReference, ShadowBaseline> getShadowBaseLine(ShadowContext context, ShadowTarget target, WTHashSet objects,
        boolean inChunks) throws WTException {
        HashMap<ObjectReference, ShadowBaseline> result = new HashMap<ObjectReference, ShadowBaseline>();
        Map<String, Long> classIds = DeltaHelper.getShadowClassNameToIdMap();
        HashMap<String, HashSet<Long>> byClass = DeltaHelper.convertToClassNameToIdListMap(objects);
        long contextId = context.getPersistInfo().getObjectIdentifier().getId();
        // Without a target, only rows whose target id is 0 match.
        long targetId = target == null ? 0L : target.getPersistInfo().getObjectIdentifier().getId();
        for (Map.Entry<String, HashSet<Long>> entry : byClass.entrySet()) {
            Long classId = classIds.get(entry.getKey());
            // A class with no shadow class has no baselines, so its objects are left out of the
            // result.
            if (classId == null)
                continue;
            ArrayList<Long> ids = new ArrayList<Long>(entry.getValue());
            // The step is at least 1, so the loop always advances. Example: 2500 ids in chunks
            // make queries of 1000, 1000 and 500; without chunks, one query takes all 2500.
            int step = inChunks ? DEFAULT_QUERY_LIMIT : Math.max(ids.size(), 1);
            for (int from = 0; from < ids.size(); from += step) {
                QuerySpec spec = new QuerySpec(ShadowBaseline.class);
                // Index 0 is ShadowBaseline, the only class in this query. An appendAnd must come
                // between the conditions.
                spec.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.SHADOW_CONTEXT, SearchCondition.EQUAL, contextId), new int[] { 0 });
                spec.appendAnd();
                spec.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.SHADOW_TARGET, SearchCondition.EQUAL, targetId), new int[] { 0 });
                spec.appendAnd();
                spec.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.SHADOW_CLASS, SearchCondition.EQUAL, classId.longValue()), new int[] { 0 });
                spec.appendAnd();
                spec.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.OBJECT_REF,
                    getObjectIdList(ids.subList(from, Math.min(from + step, ids.size())))), new int[] { 0 });
                QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
                while (qr.hasMoreElements()) {
                    ShadowBaseline baseline = (ShadowBaseline) qr.nextElement();
                    // Keyed by a reference rebuilt from the class name and id, so a later row for
                    // the same object replaces an earlier one.
                    result.put(DeltaHelper.buildObjectReference(entry.getKey(), Long.valueOf(baseline.getObjectRef())), baseline);
                }
            }
        }
        return result;
    }

    public static void deleteShadowBaselines(WTSet baselines) throws WTException {
        PersistenceHelper.manager.delete(baselines);
    }

    /** The rows (roleB ids, that is the parent contexts) of the links from the context. */
    public static QueryResult getroleBContextIdFrmContextToContextLink(long contextId) throws WTException {
        return DeltaHelper.getRoleBContextIdFrmContextToContextLink(contextId);
    }

    /** The ids of the contexts linked to the context as their parent. */
    public static ArrayList<Long> getChildContextsId(ShadowContext context) throws WTException {
        QuerySpec spec = new QuerySpec();
        int idx = spec.appendClassList(ShadowContextToContextLink.class, false);
        // Only the roleA id is selected (the class is not), so each row holds just that id, at
        // index 0.
        spec.appendSelect(new ClassAttribute(ShadowContextToContextLink.class, "roleAObjectRef.key.id"), idx, false);
        // Role B is the parent, so the links that point to this context name its children.
        spec.appendWhere(new SearchCondition(ShadowContextToContextLink.class, "roleBObjectRef.key.id", SearchCondition.EQUAL,
            context.getPersistInfo().getObjectIdentifier().getId()), new int[] { idx });
        ArrayList<Long> ids = new ArrayList<Long>();
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
        while (qr.hasMoreElements())
            ids.add(Long.valueOf(((Number) ((Object[]) qr.nextElement())[0]).longValue()));
        return ids;
    }
}
