package wt.sandbox;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassViewExpression;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Provides unsecured API for retrieving CHECKED OUT subset of a given set.
 * 
 * 
 */
class GetCheckedOutSubset {
    private static final Logger logger;

    static {
        try {
            logger = LogR.getLogger(GetCheckedOutSubset.class.getName());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Given a set of version or object refs, obtain those CHECKED OUT by one or more users within a specific container.
     * 
     * @param refs
     *            The search is orchestrated from the versionable objects in this collection, result will be a subset.
     * @param folderRef
     *            Only versionable objects within this container will be queried.
     * @return A <TT>wt.fc.collections.WTSet</TT> of original copy object references containing only those masks that are currently checked
     *         out within the specified container.
     */
    static WTSet get(WTCollection refs, WTContainerRef folderRef) throws WTException {
        logger.trace("entering get...");
        long start = System.currentTimeMillis();
        // A null or empty input gives an empty set and no query.
        if (refs == null || refs.size() == 0) {
            return new WTHashSet();
        }
        int keyMask = refs.getKeyMask();
        WTCollection refsCopy = null;
        // Convert version refs to object refs
        if (keyMask == CollectionsHelper.VERSION_FOREIGN_KEY) {
            if (logger.isDebugEnabled()) logger.debug("Input contains version refs, converting to object refs");
            // Converted to object refs (mask 1) so toIdArray yields object ids, which are compared
            // with the checkout link's original copy reference.
            refsCopy = new WTHashSet(refs, CollectionsHelper.OBJECT_IDENTIFIER);
        } else {
            refsCopy = refs;
        }
        // Get the container id
        long contId = ((ObjectIdentifier) folderRef.getKey()).getId();
        QuerySpec query = constructQuery(refsCopy.toIdArray(), contId);
        // Query into an empty set
        WTHashSet ret = new WTHashSet(refsCopy.size(), CollectionsHelper.OBJECT_IDENTIFIER);
        PersistenceServerHelper.manager.query(query, ret);
        // Input was object refs, return the result as is.
        if (keyMask == CollectionsHelper.OBJECT_IDENTIFIER) {
            if (logger.isDebugEnabled()) logger.debug("Found results in object refs -- " + ret);
            if (logger.isTraceEnabled()) {
                long stop = System.currentTimeMillis();
                logger.trace("get: method finished in " + "[" + (stop - start) + "] ms");
            }
            return ret;
        }
        // Convert refs to version refs
        WTSet retInVerRef = new WTHashSet(ret, CollectionsHelper.VERSION_FOREIGN_KEY);
        // Version-ref input gets version refs back (mask 2), matching the kind of refs passed in.
        retInVerRef.deflate();
        if (logger.isDebugEnabled()) logger.debug("Found results in version refs -- " + retInVerRef);
        if (logger.isTraceEnabled()) {
            long stop = System.currentTimeMillis();
            logger.trace("get: method finished in " + "[" + (stop - start) + "] ms");
        }
        return retInVerRef;
    }

    private static QuerySpec constructQuery(long[] ids, long containerID) throws QueryException, WTException {
        logger.trace("Entering AlreadyPDMCOUtil.constructQuery(): ids, containerID, refClass ");
        ClassViewExpression cve = new ClassViewExpression(Interoperable.class);
        QuerySpec query = null;
        try {
            // The container condition sits inside the view, so only Interoperable objects in that
            // container can join.
            cve.setWhere(new SearchCondition(QueryUtil.getCntrAttr(), "=", new ConstantExpression(Long.valueOf(containerID))));
        } catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
        query = new QuerySpec();
        int idxA = query.appendClassList(SandboxCheckoutLink.class, false);
        // Row A is the checkout link and row B the container-filtered view.
        int idxB = query.appendFrom(cve);

        // Get the actual objects being checked out
        query.appendSelect(QueryUtil.getOidClassAttr(), new int[] { idxB }, false);
        // get the original copy ref
        query.appendSelect(QueryUtil.getSclOrigCopyRefAttr(), new int[] { idxA }, false);

        // original copy ref IN ids
        query.appendWhere(new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "IN", new ArrayExpression(ids)), new int[] { idxA });
        // The link's working copy reference is matched against the view's branch id.
        query.appendAnd();
        // idxB branch id = idxA working copy ref
        query.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "=", QueryUtil.getSclWrkgCopyRefAttr()), new int[] { idxB, idxA });
        if (logger.isDebugEnabled()) logger.debug("constructQuery:  query is " + query.toString());
        return query;
    }
}
