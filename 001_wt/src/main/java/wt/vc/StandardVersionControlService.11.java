package wt.vc;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.services.StandardManager;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

public class StandardVersionControlService extends StandardManager implements VersionControlService, Serializable {
    /**
     * Any value under this private key turns skip mode on; a private object cannot collide with
     * other keys.
     */
    private static final Object SVCS_SKIP_VERSION_CHECKS = new Object();
    private static final int[] ARRAY_OF_ZERO = {0};

    /**
     * Returns true only when ms1 sorts below ms2; equal or greater gives false. The series with
     * more levels gets toLeft once per extra level, then the shared levels are compared through
     * getSubvalue, stepping both left each time. toLeft acts on the passed series themselves, so
     * callers see them moved afterwards.
     */
    private boolean lowerVersion(MultilevelSeries ms1, MultilevelSeries ms2) {
        if (ms1.equals(ms2)) {
            return false;
        }
        if (ms1.greaterThan(ms2)) {
            return false;
        }

        int ms1Level = ms1.getLevel();
        int ms2Level = ms2.getLevel();

        try {
            if (ms2Level > ms1Level) {
                for (int i = 0; i < (ms2Level - ms1Level); i++)
                    ms2.toLeft();
            } else if (ms1Level > ms2Level) {
                for (int i = 0; i < (ms1Level - ms2Level); i++)
                    ms1.toLeft();
            }
        } catch (Exception ex) {
        }

        // The smaller level count is the number of levels compared.
        int max = (ms1Level > ms2Level) ? ms2Level : ms1Level;

        try {
            Series ss1 = ms1.getSubvalue();
            Series ss2 = ms2.getSubvalue();

            for (int i = 0; i < max; i++) {
                if (ss1.greaterThan(ss2)) {
                    return false;
                }
                try {
                    ms1.toLeft();
                } catch (Exception e) {
                }
                try {
                    ms2.toLeft();
                } catch (Exception e) {
                }

                ss1 = ms1.getSubvalue();
                ss2 = ms2.getSubvalue();
            }
        } catch (Exception ex) {
            // A failure while reading or comparing subvalues counts as lower, the same result as
            // finishing the loop.
            return true;
        }

        return true;
    }

    /**
     * Caches the parents of "targetView" under "parentViews"; null when neither key is present.
     */
    private View[] getParentViews(Hashtable<String, Object> parms)
            throws VersionControlException, WTException {
        View[] parms_parentViews = (View[]) parms.get("parentViews");
        if (null == parms_parentViews) {
            View parms_view = (View) parms.get("targetView");
            if (null != parms_view) {
                parms_parentViews = ViewHelper.service.getAllParents(parms_view);
                if (null != parms_parentViews)
                    parms.put("parentViews", parms_parentViews);
            }
        }

        return parms_parentViews;

    }

    /**
     * Prefers the object matching the branch-point Ufid, and falls back to getAPossiblePredecessor
     * when there is no Ufid or no match.
     */
    private Iterated getBestMatchPredecessor(Hashtable<String, Object> parms)
            throws VersionControlException, WTException {
        Iterated theIterated = null;

        Ufid theUfid = (Ufid) parms.get("BPUfid");

        if (theUfid != null) {
            theIterated = (Iterated) FederatableServerHelper.service.findCorrespondingObject(theUfid);
            if (theIterated != null && parms.containsKey("BPUfid")) {
                // insertNodeVersion then stores this marker in the new control branch instead of
                // the Ufid string, and insertNodeGetSuccessors skips branches carrying it.
                parms.put("BPUfidFinal", "$$FINALIZED$$");
            }
        }


        if (theIterated == null) {
            theIterated = getAPossiblePredecessor(parms);
        }

        return theIterated;

    }

    /**
     * Copies the target's identifiers into parms. Null values are skipped, so their keys stay
     * absent. "targetIID" holds the series, not the identifier.
     */
    private void fillTargetDetails(Hashtable<String, Object> parms) throws WTException, VersionControlException {
        Versioned target = (Versioned) parms.get("target");

        VersionIdentifier targetVID = target.getVersionIdentifier();
        if (targetVID != null)
            parms.put("targetVID", targetVID);

        IterationIdentifier targetIID = target.getIterationIdentifier();
        if (targetIID != null)
            parms.put("targetIID", targetIID.getSeries());

        View aView = (target instanceof ViewManageable) ? ViewHelper.getView((ViewManageable) target) : null;
        if (aView != null)
            parms.put("targetView", aView);

        OneOffVersionIdentifier theOneOffVID = (target instanceof OneOffVersioned) ? ((OneOffVersioned) target).getOneOffVersionIdentifier() : null;
        if (theOneOffVID != null) {
            parms.put("targetOneOffVID", theOneOffVID);
            Series theOneOffSeries = theOneOffVID.getSeries();
            if (theOneOffSeries != null) {
                parms.put("targetOneOffSeries", theOneOffSeries);
            }
        }
    }

    /**
     * Rejects a null, already persistent or unnumbered object. A federatable object with an
     * existing Ufid must match targetUfid by string. Without FederatableInfo it gets one carrying
     * targetUfid. Existing info with no Ufid is left as is.
     */
    private void insertNodeVerifyTarget(Iterated newIt, Ufid targetUfid) throws WTException, VersionControlException {

        if (newIt == null)
            throw new VersionControlException("wt.vc.vcResource", "0", null);

        if (PersistenceHelper.isPersistent(newIt))
            throw new VersionControlException("wt.vc.vcResource", "22", null);

        if (newIt.getIterationIdentifier() == null ||
                newIt.getIterationIdentifier().getSeries() == null)
            throw new VersionControlException("wt.vc.vcResource", "20", null);

        if (newIt instanceof Versioned) {
            if (((Versioned) newIt).getVersionIdentifier() == null ||
                    ((Versioned) newIt).getVersionIdentifier().getSeries() == null)
                throw new VersionControlException("wt.vc.vcResource", "38", null);
        }

        if (newIt instanceof Federatable && targetUfid != null) {
            FederatableInfo finfo = ((Federatable) newIt).getFederatableInfo();
            Ufid ufid = null;
            if (finfo != null) {
                ufid = finfo.getUfid();
                if (ufid != null) {
                    if ((ufid.toString().equals(targetUfid.toString())) != true) {
                        throw new VersionControlException("wt.vc.vcResource", "39", null);
                    }
                }
            } else {
                try {
                    ((Federatable) newIt).setFederatableInfo(new FederatableInfo());
                    ((Federatable) newIt).getFederatableInfo().setUfid(targetUfid);

                } catch (WTPropertyVetoException wpve) {
                    throw new VersionControlException(wpve);
                }
            }
        }
    }

    /**
     * Three paths. An unpersisted master means the object is simply stored, with any branch-point
     * Ufid recorded. A persisted master with no versions means a new version. Otherwise a match by
     * version series, view and one-off series adds an iteration, and no match adds a version after
     * its best predecessor.
     */
    private Iterated insertNode(Iterated newIt, Hashtable<String, Object> parms) throws WTException, VersionControlException {

        Iterated targetIt = null;

        try {
            // Set before any return so the finally block always clears it. The mode does not nest:
            // clearing removes the key even if a caller had set it.
            setSkipVersionChecksMode(true);

            if (newIt == null)
                return null;

            Mastered theMaster = newIt.getMaster();

            if (!PersistenceHelper.isPersistent(theMaster)) {

                Ufid parentUfid = (Ufid) parms.get("BPUfid");
                if (parentUfid != null) {
                    ControlBranch cb = ControlBranch.newControlBranch(newIt);
                    cb.setBranchPointUfid(parentUfid.toString());
                    newIt.setControlBranch(cb);
                }

                targetIt = (Iterated) PersistenceHelper.manager.store(newIt);

                return targetIt;
            }

            QueryResult currentVersions = allVersionsOf(theMaster);
            if ((currentVersions == null) || (currentVersions.size() == 0)) {
                // no Versions of this object. Simply fall back on node behavior
                return insertNodeVersion(newIt, parms);
            } else {
                fillTargetDetails(parms);
                // insertNodeGetSuccessors reuses this result rather than querying the versions
                // again.
                parms.put("AllVersionsQR", currentVersions);

                // fillTargetDetails must have stored "targetVID", or this cast and getSeries fail.
                targetIt = getObjectBySeriesAndView(currentVersions,
                        ((VersionIdentifier) parms.get("targetVID")).getSeries(),
                        (View) (parms.get("targetView")),
                        (Series) (parms.get("targetOneOffSeries")));

                if (targetIt == null) {
                    // this is a new version, or a new view
                    Versioned pred = (Versioned) getBestMatchPredecessor(parms);
                    if (null != pred)
                        parms.put("Predecessor", pred);

                    return insertNodeVersion(newIt, parms);
                } else {
                    ControlBranch targetCB = VersionControlServerHelper.getControlBranch(targetIt);

                    /* we need to update the control branch data, for the BPUfid value */
                    copyBranchInfo(targetIt, newIt);


                    // in the branch case we need overwrite the target CB BPUfid with the input one.
                    String bpUfid = targetCB.getBranchPointUfid();
                    Ufid pUfid = (Ufid) parms.get("BPUfid");

                    // The stored branch-point Ufid is replaced when one is given and the stored
                    // one is missing or differs.
                    if (pUfid != null &&
                            ((bpUfid != null && (bpUfid.equals((pUfid.toString())) != true)) || bpUfid == null)) {
                        // need to overwrite the branch UFID pointer
                        targetCB.setBranchPointUfid(pUfid.toString());
                    }

                    // The new iteration, successor relinking and merges commit or roll back
                    // together.
                    Transaction trx = new Transaction();

                    try {
                        trx.start();

                        targetIt = insertIteration(newIt);

                        insertNodeGetSuccessors(parms);
                        insertNodeUpdateSuccessors(targetIt, parms);
                        insertNodeCreateMerges(targetIt, parms);

                        trx.commit();
                        // A null transaction tells the finally block the commit succeeded, so no
                        // rollback follows.
                        trx = null;
                    } finally {
                        if (trx != null)
                            trx.rollback();
                    }

                }
            }
        } catch (WTPropertyVetoException wpve) {
            throw new VersionControlException(wpve);
        } finally {
            setSkipVersionChecksMode(false);
        }

        return targetIt;
    }

    /**
     * True while any value sits under the key in the current method context.
     */
    protected static boolean isSkipVersionChecksMode() {
        MethodContext ctx = MethodContext.getContext();
        return (ctx.get(SVCS_SKIP_VERSION_CHECKS) != null);
    }

    static void setSkipVersionChecksMode(boolean mode) {
        if (mode) {
            MethodContext.getContext().put(SVCS_SKIP_VERSION_CHECKS, new Object());
        } else {
            MethodContext.getContext().remove(SVCS_SKIP_VERSION_CHECKS);
        }
    }

    private QueryResult getControlBranchesOf(Versioned topmostVersion) throws WTException, VersionControlException {
        QuerySpec queryspec = new QuerySpec(ControlBranch.class);
        queryspec.appendWhere(VersionControlHelper
                        .getSearchCondition(ControlBranch.class, topmostVersion.getMaster()),
                ARRAY_OF_ZERO);
        return PersistenceServerHelper.manager.query(queryspec);
    }

    private void insertNodeGetSuccessors(Hashtable<String, Object> parms)
            throws WTException, VersionControlException {
        // In an ixb restore context "SuccessorCBs" is never set, so insertNodeUpdateSuccessors
        // returns early.
        if (MethodContext.getContext() != null && MethodContext.getContext().get("ixb_restore_context_key") != null)
            return;

        Versioned target = (Versioned) parms.get("target");
        Ufid targetUfid = (Ufid) parms.get("targetUfid");
        String targetUfidStr = null;

        // Branches of the target itself are never successors.
        long targetVersionBranchID = VersionControlHelper.getBranchIdentifier(target);
        if (targetUfid != null)
            targetUfidStr = targetUfid.toString();

        QueryResult currentVersions = (QueryResult) parms.get("AllVersionsQR");
        QueryResult cbs = getControlBranchesOf(target);

        // Keys are control branches; values are the first iteration on each.
        Hashtable successorCBs = new Hashtable<ControlBranch, Iterated>();

        ObjectReference nullOR = ObjectReference.newObjectReference();
        while (cbs != null && cbs.hasMoreElements()) {
            ControlBranch cb = (ControlBranch) cbs.nextElement();

            long cbBID = cb.getBranchIdentifier();

            if (cbBID == targetVersionBranchID)
                continue;

            String cbUfid = cb.getBranchPointUfid();

            // Branches marked finalized are already linked and never become successors again.
            if ("$$FINALIZED$$".equals(cbUfid))
                continue;

            // A branch pointed at the target's Ufid is taken as a successor with no ordering
            // check.
            if (targetUfidStr != null && cbUfid != null
                    && cbUfid.equals(targetUfidStr)) {
                // we've been branch pointed here..
                successorCBs.put(cb, getFirstIterationOf(cbBID));
                continue;
            }

            // Otherwise a branch is a successor when one of its versions comes after the target
            // and its branch point comes before it, so the target sits between them. A missing
            // branch point counts as before everything.
            if (currentVersions != null) {
                // The same result is walked once per control branch, so it must be rewound each
                // time.
                currentVersions.reset();

                while (currentVersions.hasMoreElements()) {
                    Versioned v = (Versioned) currentVersions.nextElement();

                    // get the CB of every one of them, and then if the BID is the same, check the BP
                    long versionBranchID = VersionControlHelper.getBranchIdentifier(v);

                    if (versionBranchID == cbBID) {
                        ObjectReference bpRef = cb.getBranchPoint();
                        Versioned t = bpRef.equals(nullOR) ? (Versioned) null :
                                (Versioned) bpRef.getObject();

                        if (isPredecessor(target, v) && isPredecessor(t, target)) {
                            successorCBs.put(cb, getFirstIterationOf(cbBID));
                        }
                    }
                }
            }
        }

        parms.put("SuccessorCBs", successorCBs);
    }

    /**
     * Same name, or v1 among v2's parents; a null view gives false.
     */
    private boolean lowerOrEqualView(View v1, View v2) throws WTException {

        if (v1 == null || v2 == null)
            return false;

        if (v1.getName().equals(v2.getName()))
            return true;

        return isAChildView(v1, ViewHelper.service.getAllParents(v2));

    }

    /**
     * True when x comes before y. In the same branch the iteration series decides. Across branches
     * without a one-off on x, x's view must be equal to or a parent of y's, or both absent. Then
     * either the versions match and y is a one-off or x's iteration is lower, or x's version is
     * lower. With a one-off on x, y needs a one-off of the same version, a lower one-off or an
     * equal one with a lower iteration, and a view of the same name or neither view.
     */
    private boolean isPredecessor(Versioned x, Versioned y)
            throws WTException, VersionControlException {

        boolean xIsPredecessorOfY = false;

        // A null x with a non-null y means a branch without a branch point, which precedes
        // everything.
        if (y != null && x == null)
            return true; // obvious case

        Series xIIDSeries = x.getIterationIdentifier().getSeries();
        Series yIIDSeries = y.getIterationIdentifier().getSeries();
        if (VersionControlHelper.inSameBranch(x, y)) {
            if (xIIDSeries.lessThan(yIIDSeries))
                return true;
            return false;
        } else {
            MultilevelSeries x_VesionNumber = x.getVersionIdentifier().getSeries();
            MultilevelSeries y_VesionNumber = y.getVersionIdentifier().getSeries();
            Series x_VesionA = null;
            Series y_VesionA = null;
            if (x instanceof OneOffVersioned) {
                OneOffVersionIdentifier aOneA =
                        ((OneOffVersioned) x).getOneOffVersionIdentifier();
                x_VesionA = (aOneA != null) ? aOneA.getSeries() : null;
            }
            if (y instanceof OneOffVersioned) {
                OneOffVersionIdentifier bOneA =
                        ((OneOffVersioned) y).getOneOffVersionIdentifier();
                y_VesionA = (bOneA != null) ? bOneA.getSeries() : null;
            }

            String x_VerStr = (x_VesionA != null) ? x_VesionA.getValue() : null;
            String y_VerStr = (y_VesionA != null) ? y_VesionA.getValue() : null;

            View xView = (x instanceof ViewManageable) ? ViewHelper.getView((ViewManageable) x) : null;
            View yView = (y instanceof ViewManageable) ? ViewHelper.getView((ViewManageable) y) : null;

            if (x_VerStr == null) {
                if (((xView == null && yView == null) || lowerOrEqualView(xView, yView)) &&
                        ((x_VesionNumber.equals(y_VesionNumber) &&
                                (y_VerStr != null || xIIDSeries.lessThan(yIIDSeries))) ||
                                lowerVersion(x_VesionNumber, y_VesionNumber))) {
                    xIsPredecessorOfY = true;
                }
            } else {
                if (y_VerStr != null && x_VesionNumber.equals(y_VesionNumber) &&
                        (((x_VesionA.equals(y_VesionA)) && xIIDSeries.lessThan(yIIDSeries)) ||
                                x_VesionA.lessThan(y_VesionA)) &&
                        ((xView == null && yView == null) ||
                                (xView != null && yView != null && xView.getName().equals(yView.getName())))) {
                    xIsPredecessorOfY = true;
                }

            }

            return xIsPredecessorOfY;
        }
    }

    /**
     * Builds a control branch after "Predecessor", or none, then saves with events, successor
     * updates and merges in one transaction.
     */
    private Iterated insertNodeVersion(Iterated newIt, Hashtable<String, Object> parms)
            throws WTException, VersionControlException, WTPropertyVetoException {
        Versioned targetIt = null;

        ControlBranch cb = ControlBranch.newControlBranch(newIt);
        ObjectReference nullOR = ObjectReference.newObjectReference();
        ObjectReference predCB_OR = null;
        ObjectReference predIt_OR = null;

        if (parms.containsKey("Predecessor")) {
            Iterated predecessor = (Iterated) parms.get("Predecessor");

            if (predecessor != null) {
                ControlBranch predecessorCB = VersionControlServerHelper.getControlBranch(predecessor);
                predCB_OR = ObjectReference.newObjectReference(predecessor);

                predIt_OR = ObjectReference.newObjectReference(predecessorCB);
            }
        }

        // predCB_OR refers to the predecessor iteration and predIt_OR to its control branch
        cb.setPredecessorReference(predIt_OR);
        cb.setBranchPoint(predCB_OR);

        // An empty reference is used instead of null; branch points are compared against an empty
        // reference elsewhere.
        newIt.getIterationInfo().setPredecessor(predCB_OR == null ? nullOR : predCB_OR);
        VersionControlHelper.setDerivedFrom(newIt, predCB_OR == null ? nullOR : predCB_OR);

        //Setting branch ufid
        if (parms.containsKey("BPUfid")) {
            Ufid baseUfid = (Ufid) parms.get("BPUfid");
            String baseFinalizedUfid = (String) parms.get("BPUfidFinal");

            if (baseUfid != null) {
                // The finalized marker wins when getBestMatchPredecessor resolved the Ufid.
                if (baseFinalizedUfid == null) {
                    cb.setBranchPointUfid(baseUfid.toString());
                } else {
                    cb.setBranchPointUfid(baseFinalizedUfid);
                }
            }
        }

        newIt.setControlBranch(cb);

        // This fills "SuccessorCBs", which insertNodeUpdateSuccessors reads inside the
        // transaction.
        insertNodeGetSuccessors(parms);

        Transaction trx = new Transaction();

        try {
            trx.start();

            dispatchVetoableEvent("PRE_INSERT_ITERATION", newIt);

            targetIt = (Versioned) PersistenceHelper.manager.save(newIt);

            if (parms.containsKey("SuccessorCBs"))
                insertNodeUpdateSuccessors(targetIt, parms);
            insertNodeCreateMerges(targetIt, parms);

            dispatchVetoableEvent("POST_INSERT_ITERATION", targetIt);

            trx.commit();
            trx = null;
        } finally {
            if (trx != null)
                trx.rollback();
        }

        return targetIt;
    }

    /**
     * A Ufid with no matching object, or a null theIt, does nothing. Both must share a master and
     * lie on different branches. inField chooses direction: true links from the merged object to
     * theIt.
     */
    private void createMerge(Versioned theIt, Ufid ufid, boolean inField)
            throws WTException, VersionControlException {

        Versioned mergedIt =
                (Versioned) FederatableServerHelper.service.findCorrespondingObject(ufid);
        Versioned currIt = theIt;


        if (currIt == null || mergedIt == null)
            return;

        ObjectReference theMRef = currIt.getMasterReference();

        if (theMRef == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        } else if (!theMRef.equals(mergedIt.getMasterReference()))
            throw new VersionControlException("wt.vc.vcResource", "32", new Object[]{theMRef, mergedIt.getMaster()});
        else if (VersionControlHelper.inSameBranch(currIt, mergedIt))
            throw new VersionControlException("wt.vc.vcResource", "33", new Object[]{currIt, mergedIt});

        Versioned aIt = null;
        Versioned bIt = null;

        if (inField) {
            aIt = currIt;
            bIt = mergedIt;
        } else {
            aIt = mergedIt;
            bIt = currIt;
        }

        try {
            // The events fire before and after the link is stored, both naming aIt as the result.
            dispatchSingleObjectMergeEvent(aIt, bIt, aIt, true);

            MergeInfoLink mil = MergeInfoLink.newMergeInfoLink(bIt, aIt);
            mil = (MergeInfoLink) PersistenceHelper.manager.store(mil);

            dispatchSingleObjectMergeEvent(aIt, bIt, aIt, false);
        } catch (WTPropertyVetoException wpve) {
            throw new VersionControlException(wpve);
        }
    }

    private void insertNodeCreateMerges(Iterated theIt, Hashtable parms)
            throws WTException, VersionControlException {

        // Only federatable objects get merge links.
        if (!(theIt instanceof Federatable))
            return;

        // "inMerges" holds Ufids; null means no merges.
        Ufid[] inEntry = (Ufid[]) parms.get("inMerges");

        /* if a merge entry is specified create one. */
        if (inEntry != null) {
            for (int i = 0; i < inEntry.length; i++) {
                createMerge((Versioned) theIt, inEntry[i], true);
            }
        }

        inEntry = (Ufid[]) parms.get("inMerges");
        if (inEntry != null) {
            for (int i = 0; i < inEntry.length; i++) {
                createMerge((Versioned) theIt, inEntry[i], false);
            }
        }
    }

    /**
     * Re-points each successor branch and its first iteration at theIt. A branch-point Ufid equal
     * to the target Ufid is marked finalized so it is not matched again.
     */
    private void insertNodeUpdateSuccessors(Iterated theIt, Hashtable parms)
            throws WTException, VersionControlException, WTPropertyVetoException {

        if (!parms.containsKey("SuccessorCBs"))
            return;

        Hashtable successorCBs = (Hashtable) parms.get("SuccessorCBs");

        if (successorCBs.size() == 0)
            return;

        Enumeration succBIDs = successorCBs.keys();

        ObjectReference newEntryOR = ObjectReference.newObjectReference(theIt);

        Ufid targetUfid = (Ufid) (parms.get("targetUfid"));
        String targetUfidStr = (targetUfid != null) ? targetUfid.toString() : null;

        ControlBranch theItCB = (ControlBranch) VersionControlServerHelper.getControlBranch(theIt);

        while (succBIDs.hasMoreElements()) {
            ControlBranch succCB = (ControlBranch) succBIDs.nextElement();
            Iterated succ = (Iterated) successorCBs.get(succCB);

            if (succCB == null || succ == null)
                continue;


            String entryUfid = succCB.getBranchPointUfid();
            if (entryUfid != null && targetUfidStr != null) {
                if (entryUfid.equals(targetUfidStr))
                    succCB.setBranchPointUfid("$$FINALIZED$$");
            }

            /* we need to update the control branch and the successor */
            succCB.setPredecessor(theItCB);
            succCB.setBranchPoint(newEntryOR);
            PersistenceServerHelper.manager.update(succCB, false);

            succ.getIterationInfo().setPredecessor(newEntryOR);

            VersionControlHelper.setDerivedFrom(succ, newEntryOR);

            PersistenceServerHelper.manager.update(succ, false);
        }
    }

    /**
     * Only non-versionable objects are allowed. An existing branch with iterations gets a new
     * iteration; otherwise the object is stored.
     */
    private Iterated insertNodeIteration(Iterated newIt)
            throws VersionControlException, WTException {


        if (newIt == null || newIt instanceof Versionable)
            throw new VersionControlException("How come a Versioned object came here?");

        Transaction trx = new Transaction();


        try {
            trx.start();

            if (VersionControlHelper.isBranchIdInitialized(newIt) == true) {
                if (iterationsOf(newIt).size() > 0)
                    insertIteration(newIt);
                else
                    PersistenceHelper.manager.store(newIt);
            } else
                PersistenceHelper.manager.store(newIt);

            trx.commit();
            trx = null;
        } finally {
            if (trx != null)
                trx.rollback();
        }

        // The argument is returned, not the stored result.
        return newIt;
    }

    /**
     * Non-versioned objects and an empty branch point both give null.
     */
    private Iterated getBranchPointOf(Iterated theIt)
            throws VersionControlException, WTException {
        if (theIt instanceof Versioned) {
            ControlBranch cb = (ControlBranch) VersionControlServerHelper.getControlBranch(theIt);
            ObjectReference branchPoint = cb.getBranchPoint();
            if (!branchPoint.equals(ObjectReference.newObjectReference()))
                return (Iterated) branchPoint.getObject();
            else return null;
        } else return null;
    }

}
