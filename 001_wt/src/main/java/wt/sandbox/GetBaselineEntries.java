package wt.sandbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.Baselineable;

/**
 * This class provides unsecured access API for retrieving objects related to those that are directly added as baseline members via the
 * BaselineMember interface.
 * 
 * 
 */
class GetBaselineEntries {
    private static final Logger logger;

    static {
        try {
            // A failure getting the logger fails class loading rather than leaving a null logger.
            logger = LogR.getLogger(GetBaselineEntries.class.getName());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * An unsecured query that returns objects belonging to the same version branch(es) or masters as the baseline members of a baseline
     * identified by its persisted object ID, restricted to the given masks.
     * 
     * @param masks
     *            The search is orchestrated from the masks objects.
     * @param baselineId
     *            The <I>id</I> part of the <TT>ObjectIdentifier</TT> of a <TT>Baseline</TT> object whose members are queried.
     * @param matchByBranch
     *            If <TT>true</TT> - match by branch id, else match by master.
     * @param returnSourceObjects
     *            If set to <TT>true</TT> each value in the return map is the same as its key, else the values are object references to the
     *            matching objects.
     * @return A map whose keys are mask objects or version IDs and whose values are the matching objects.
     * @throws WTException
     *             General Windchill exception
     */
    static WTValuedMap get(WTCollection masks, long baselineId, boolean matchByBranch, boolean returnSourceObjects) throws WTException {
        logger.trace("entering get...");
        // Start grab start time for measuring actual time passed.
        long start = System.currentTimeMillis();
        // Check whether if there is any objects in the collection
        if (masks == null || masks.isEmpty()) {
            // A null or empty mask collection yields an empty map without any query.
            logger.debug("Empty input");
            return new WTValuedHashMap();
        }
        // Get the baseline members to be add simple query filters.
        WTSet baselineMemberSet = constructSubQueryForBM2(baselineId);
        // Members are fetched once and reused for every type's query. Without members nothing can
        // match.
        if (baselineMemberSet.isEmpty()) {
            logger.debug("No baseline members for the given baseline ID, return empty map.");
            return new WTValuedHashMap();
        }
        // Member ids form the IN list of each per-type query.
        ArrayExpression aeBMIds = new ArrayExpression(baselineMemberSet.toIdArray());
        int keyMask = masks.getKeyMask();
        // Values share the key mask when they repeat the key. Otherwise they are object references
        // (mask 1).
        int valueMask = returnSourceObjects ? keyMask : CollectionsHelper.OBJECT_IDENTIFIER;
        if (logger.isDebugEnabled()) {
            logger.debug("Key mask is object ref? " + (keyMask == CollectionsHelper.OBJECT_IDENTIFIER));
            logger.debug("Use dummies? " + returnSourceObjects);
            logger.debug("Value mask is object ref? " + (valueMask == CollectionsHelper.OBJECT_IDENTIFIER));
        }
        // Create a value map by providing it an anonymous class definition for the addElement method.
        WTValuedHashMap returnMap = new WTValuedHashMap(masks.size(), keyMask, valueMask) {
            // Receives each result row. Both queries select four columns: 0 is the matched
            // member's oid, 1 the class name, 2 the input object's oid (-1 in the simple query), 3
            // the input's branch id.
            @Override
            public void addElement(Object o) throws WTException {
                Object[] currentRow = (Object[]) o;
                String className = (String) currentRow[1];
                long id = -1;
                QueryKey keyKey = null;
                // Object-ref keys use the input oid and version-ref keys use the branch id. The
                // simple query only runs with mask 2, so its -1 placeholder is never read.
                if (getKeyMask() == CollectionsHelper.OBJECT_IDENTIFIER) {
                    id = ((Number) currentRow[2]).longValue();
                } else {
                    id = ((Number) currentRow[3]).longValue();
                }
                // One class name serves both key and value because each query covers a single
                // class without subclasses.
                keyKey = SandboxUtilities.createQueryKey(getKeyMask(), className, id);
                QueryKey valKey = null;
                // With dummy entries the value is the key itself.
                if (returnSourceObjects) {
                    valKey = keyKey;
                } else {
                    id = ((Number) currentRow[0]).longValue();
                    valKey = SandboxUtilities.createQueryKey(getValueMask(), className, id);
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("Key = " + keyKey + " \t Value = " + valKey);
                }
                // A later row for the same key replaces the earlier one, so each key keeps one
                // match.
                put(keyKey, valKey);
            }
        };

        // Version-ref mask ids are branch ids. Matching by branch can then compare them directly
        // with the members' branch ids, without a self-join.
        boolean simpleQuery = matchByBranch && keyMask == CollectionsHelper.VERSION_FOREIGN_KEY;
        if (logger.isDebugEnabled()) {
            logger.debug("Can use simple query? " + simpleQuery);
        }
        // Sort collection by its element type
        HashMap typeToObj = SandboxUtilities.sortByType(masks);
        WTSet value = null;
        QuerySpec querySpec = null;
        for (Iterator mapItr = typeToObj.entrySet().iterator(); mapItr.hasNext();) {
            Map.Entry entry = (Map.Entry) mapItr.next();
            Class key = (Class) entry.getKey();
            value = (WTSet) typeToObj.get(key);
            // Non-baselineable classes are skipped.
            if (Baselineable.class.isAssignableFrom(key)) {
                querySpec = null;
                if (simpleQuery)
                    querySpec = constructSimpleQuery(value, aeBMIds, key);
                else
                    querySpec = constructBaselineQuery(value, aeBMIds, key, matchByBranch);
                // Rows are delivered through the overridden addElement.
                PersistenceServerHelper.manager.query(querySpec, returnMap);
            } else if (logger.isDebugEnabled()) {
                logger.debug("Found a non-baselineable class: " + key);
            }
        }
        if (logger.isTraceEnabled()) {
            // Stop grab stop time for measuring actual time passed.
            long stop = System.currentTimeMillis();
            logger.trace("Number of entries : " + returnMap.size());
            // Calculate the response time.
            logger.trace("get: method finished in " + "[" + (stop - start) + "] ms");
        }
        return returnMap;
    }

    /**
     * Construct a simple query that matches baseline members by the branch ids of the supplied objects.
     * 
     */
    private static QuerySpec constructSimpleQuery(WTCollection objectsToQuery, ArrayExpression bowsriArrExp, Class theClass) throws WTException {
        logger.trace("entering constructSimpleQuery...");
        QuerySpec query = new QuerySpec();
        int idxBaselineable = QueryUtil.appendFromNoSubClass(theClass, query);
        // Append the query's SELECT clause with the attribute name of ID which can be
        // accessed via the "ID" long field of ObjectIdentifier object of the Persistable
        // object.

        // idxBaselineable, col 0 (oid)
        ClassAttribute ca = new ClassAttribute(theClass, "thePersistInfo.theObjectIdentifier.id");
        // Column 0 is the member oid, 1 the class name, 2 a -1 placeholder and 3 the branch id.
        // This keeps the row layout addElement expects.
        query.appendSelect(ca, new int[] { idxBaselineable }, false);
        query.appendSelect(ConstantExpression.newExpression(theClass.getName()), new int[] { idxBaselineable }, false);
        // idxBaselineable, col2 placeholder -1
        query.appendSelect(ConstantExpression.newExpression(Long.valueOf(-1)), new int[] { idxBaselineable }, false);
        // idxBaselineable, col3 branch id
        query.appendSelect(new ClassAttribute(theClass, "iterationInfo.branchId"), new int[] { idxBaselineable }, false);

        // Append the query's WHERE condition to filter for BM row, in.
        query.appendWhere(new SearchCondition(ca, "IN", bowsriArrExp), new int[] { idxBaselineable });

        // A single row is both the member and the match: it must be in the baseline and on one of
        // the input branches.
        query.appendAnd();
        // Append the query's WHERE condition for objects in the same branch(es) as the input.
        query.appendWhere(new SearchCondition(new ClassAttribute(theClass, "iterationInfo.branchId"), "IN", new ArrayExpression(objectsToQuery
                .toIdArray())), new int[] { idxBaselineable });

        if (logger.isDebugEnabled()) logger.debug("constructSimpleQuery:  queryspec is " + query);
        return query;

    }

    /**
     * Construct the set for the <TT>QuerySpec</TT> where condition by retrieving the members of the baseline.
     * 
     * @param baselineId
     *            The the <I>id</I> part of the <TT>ObjectIdentifier</TT> of the <TT>Baseline</TT> object from which this method acquires baseline
     *            member objects.
     * @return A <TT>WTSet</TT> of the baseline member references.
     */
    private static WTSet constructSubQueryForBM2(long baselineId) throws wt.util.WTException {
        logger.trace("entering constructSubQueryForBM...");
        QuerySpec query = new QuerySpec();
        // Role A is the baseline and role B the member object. Rows for the given baseline id fill
        // the set, which the caller reads only through toIdArray.
        QueryUtil.appendFromNoSubClass(BaselineMember.class, query);
        query.appendSelect(new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.classname"), false);
        query.appendSelect(QueryUtil.getBMRoleBAttr(), false);
        query.appendWhere(new SearchCondition(QueryUtil.getBMRoleAAttr(), "=", new ConstantExpression(Long.valueOf(baselineId))),
                new int[] { 0 });
        if (logger.isDebugEnabled()) logger.debug("Queryspec is: " + query);
        WTHashSet filteredSet = new WTHashSet();
        PersistenceServerHelper.manager.query(query, filteredSet);
        if (logger.isTraceEnabled()) logger.trace("baseline members are: " + filteredSet);
        return filteredSet;
    }

    /**
     * Construct versionable baseline member QuerySpec.
     */
    private static QuerySpec constructBaselineQuery(WTCollection mask, ArrayExpression members, Class theClass, boolean trackByBranch)
            throws WTException {
        logger.trace("entering constructBaselineQuery...");
        QuerySpec query = new QuerySpec();
        // idxBaselineable
        int idxA = QueryUtil.appendFromNoSubClass(theClass, query);
        // Self-join: row A is the baseline member, row B the input object it is matched against.
        int idxB = QueryUtil.appendFromNoSubClass(theClass, query);

        // idxA, col0 and col1
        query.appendSelect(new ClassAttribute(theClass, "thePersistInfo.theObjectIdentifier.id"), new int[] { idxA }, false);
        query.appendSelect(ConstantExpression.newExpression(theClass.getName()), new int[] { idxA }, false);

        // idxB, col2 and col3
        query.appendSelect(new ClassAttribute(theClass, "thePersistInfo.theObjectIdentifier.id"), new int[] { idxB }, false);
        // Columns 2 and 3 come from B, so addElement keys rows by the input, while column 0 from A
        // supplies the value.
        query.appendSelect(new ClassAttribute(theClass, "iterationInfo.branchId"), new int[] { idxB }, false);

        // This condition restricts rowA to the baseline members.
        query.appendWhere(new SearchCondition(new ClassAttribute(theClass, "thePersistInfo.theObjectIdentifier.id"), "IN", members),
                new int[] { idxA });
        query.appendAnd();
        // Branch matching keeps the member in the same version branch as the input. Master
        // matching accepts any version of the same master.
        if (trackByBranch) {
            // Match by branch id.
            query.appendWhere(new SearchCondition(new ClassAttribute(theClass, "iterationInfo.branchId"), "=", new ClassAttribute(theClass,
                    "iterationInfo.branchId")), new int[] { idxA, idxB });
        } else {
            // Append the WHERE condition for master reference match between rowA and rowB
            ClassAttribute ca = new ClassAttribute(theClass, "masterReference.key.id");
            query.appendWhere(new SearchCondition(ca, "=", new ClassAttribute(theClass, "masterReference.key.id")), new int[] { idxA, idxB });
        }
        // Restrict rowB to the input objects.
        query.appendAnd();
        ArrayExpression objList = new ArrayExpression(mask.toIdArray());
        // Object-ref masks hold object ids. Other masks hold branch ids, as in the simple query.
        if (mask.getKeyMask() == CollectionsHelper.OBJECT_IDENTIFIER) {
            // Object refs: match by object id
            query.appendWhere(new SearchCondition(new ClassAttribute(theClass, "thePersistInfo.theObjectIdentifier.id"), "IN", objList),
                    new int[] { idxB });
        }

        else {
            query.appendWhere(new SearchCondition(new ClassAttribute(theClass, "iterationInfo.branchId"), "IN", objList), new int[] { idxB });
        }

        if (logger.isDebugEnabled()) {
            logger.debug("constructBaselineQuery:  queryspec is " + query);
        }

        return query;
    }
}
