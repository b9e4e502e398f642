/*
 * Finds which of the given checked-in iterations are superseded in a sandbox, meaning their branch
 * has been checked out there. It groups the iterations by branch id, then queries the checkout
 * links whose original copy lies on one of those branches. When sandbox containers are given, it
 * keeps only the links whose working copy sits in one of them. For each kept link, it adds every
 * given iteration of that branch to the result.
 */
package wt.sandbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassViewExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Provides unsecured API for retrieving the subset of checked in iterations that are SUPERSEDED
 * in a sandbox: their version (branch) has been checked out to a sandbox, so that a working copy
 * of it lies in one of the given sandbox containers (in any container when none is given).
 */
class GetSupersededSubset {
    private static final Logger logger = LogR.getLogger(GetSupersededSubset.class.getName());

    /**
     * Each element of iterations must be Iterated or the cast fails. Leaving sandboxRefs out (an
     * empty array) or passing null means any container. The returned set is new, and it is empty
     * for null or empty input.
     */
    static WTSet get(WTCollection iterations, WTContainerRef... sandboxRefs) throws WTException {
        WTSet result = new WTHashSet();
        if (iterations == null || iterations.isEmpty()) {
            return result;
        }
        // The map is keyed by branch id, so the query needs one IN entry per distinct branch. For
        // example, A.1 and A.2 on branch 7 plus B.1 on branch 9 give {7:[A.1,A.2], 9:[B.1]} and
        // two branch ids.
        Map<Long, List<Persistable>> byBranch = new HashMap<Long, List<Persistable>>();
        for (Iterator it = iterations.persistableIterator(); it.hasNext();) {
            Iterated iteration = (Iterated) it.next();
            Long branch = Long.valueOf(iteration.getBranchIdentifier());
            if (!byBranch.containsKey(branch)) {
                byBranch.put(branch, new ArrayList<Persistable>());
            }
            byBranch.get(branch).add(iteration);
        }
        // The array holds one slot per distinct branch, filled in the map's iteration order, which
        // does not matter to an IN list.
        long[] branchIds = new long[byBranch.size()];
        int i = 0;
        for (Long branch : byBranch.keySet()) {
            branchIds[i++] = branch.longValue();
        }
        // The checkout links whose original copy is an iteration of one of the branches.
        QuerySpec query = new QuerySpec();
        // Only the link class is selected; the view of Interoperable is joined to filter on the
        // original copy's branch.
        int idxA = query.appendClassList(SandboxCheckoutLink.class, true);
        int idxB = query.appendFrom(new ClassViewExpression(Interoperable.class));
        // Joins each link's role A object id to the id of an Interoperable row.
        query.appendWhere(new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "=", QueryUtil.getOidAttr()), new int[] { idxA, idxB });
        query.appendAnd();
        query.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "IN", new ArrayExpression(branchIds)), new int[] { idxB });
        if (logger.isDebugEnabled()) logger.debug("get: query is " + query);
        List<WTContainerRef> sandboxes = (sandboxRefs == null) ? new ArrayList<WTContainerRef>() : Arrays.asList(sandboxRefs);
        QueryResult links = PersistenceServerHelper.manager.query(query);
        while (links.hasMoreElements()) {
            Object row = links.nextElement();
            // A row may come back as an Object[] whose first element is the selected link, or as
            // the link itself.
            SandboxCheckoutLink link = (SandboxCheckoutLink) ((row instanceof Object[]) ? ((Object[]) row)[0] : row);
            Interoperable workingCopy = link.getWorkingCopy();
            // When containers are given, a link with no working copy, or with one outside them, is
            // skipped.
            if (!sandboxes.isEmpty() && (workingCopy == null || !sandboxes.contains(workingCopy.getContainerReference()))) {
                continue;
            }
            // The whole branch list is added, so each given iteration on that branch counts as
            // superseded, not only the link's own original. The result is a set, so several links
            // on one branch add each iteration once.
            List<Persistable> superseded = byBranch.get(Long.valueOf(link.getOriginalCopy().getBranchIdentifier()));
            if (superseded != null) {
                result.addAll(superseded);
            }
        }
        if (logger.isDebugEnabled()) logger.debug("get: superseded in sandbox -- " + result);
        return result;
    }
}
