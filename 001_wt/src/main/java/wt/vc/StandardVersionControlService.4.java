package wt.vc;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.IteratedObjectVector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.series.Series;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.views.ViewManageable;

public class StandardVersionControlService extends StandardManager implements VersionControlService, Serializable {
    /**
     * From-clause index 0, the single class selected in iterationsOf.
     */
    private static final int[] ARRAY_OF_ZERO = {0};
    private static final Logger logger = LogR.getLogger(StandardVersionControlService.CLASSNAME);

    /**
     * Only view-manageable objects can branch. The new branch gets a fresh branch version id,
     * starts at the first iteration id, and is created by the session principal.
     */
    @Override
    public Versioned newBranch(Versioned pVersioned) throws WTException, VersionControlException, WTPropertyVetoException {
        if (pVersioned == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        if (!(pVersioned instanceof ViewManageable)) {
            throw new VersionControlException("wt.vc.vcResource", "58", null);
        }
        Versioned tNewIteration = (Versioned)newIteration(pVersioned, false);
        // Listeners see the copy before its version and iteration ids are replaced.
        dispatchVetoableEvent("PRE_NEW_VERSION", tNewIteration);
        VersionControlHelper.setVersionIdentifier(tNewIteration, VersionControlHelper.newBranchVersionId(tNewIteration));
        VersionControlHelper.setIterationIdentifier(tNewIteration, VersionControlHelper.firstIterationId(tNewIteration));
        tNewIteration.getIterationInfo().setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
        return tNewIteration;
    }

    @Override
    public Versioned newVersion(Versioned pVersioned) throws WTException, VersionControlException, WTPropertyVetoException {
        return newVersion(pVersioned, false);
    }

    @Override
    public Versioned newVersion(Versioned pVersioned, VersionIdentifier pVersionIdentifier, IterationIdentifier pIterationIdentifier) throws WTException, VersionControlException, WTPropertyVetoException {
        return newVersion(pVersioned, pVersionIdentifier, pIterationIdentifier, false);
    }

    /**
     * A checked-out source takes its next version id from NewVersionHelper, otherwise from
     * VersionControlHelper. Property vetoes are rethrown as WTException.
     */
    @Override
    public Versioned newVersion(Versioned pVersioned, boolean pCheckedOut) throws WTException {
        VersionIdentifier tVI;
        try {
            Object[] i18nArguments = null;
            if (pCheckedOut) {
                tVI = NewVersionHelper.nextVersionId(pVersioned);
            }
            else {
                tVI = VersionControlHelper.nextVersionId(pVersioned);
            }
            Versioned tNewVer = newVersion(pVersioned, tVI, VersionControlHelper.firstIterationId(pVersioned), pCheckedOut);
            return tNewVer;
        }
        catch (WTPropertyVetoException tEx) {
            throw new WTException(tEx);
        }
    }

    /**
     * Revise access is checked on the source before anything is copied. Both identifiers are taken
     * as given.
     */
    @Override
    public Versioned newVersion(Versioned pVersioned, VersionIdentifier pVersionIdentifier, IterationIdentifier pIterationIdentifier, boolean pCheckedOut) throws WTException {
        if (pVersioned == null || pVersionIdentifier == null || pIterationIdentifier == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        WTCollection tHS = new WTHashSet();
        tHS.add(pVersioned);
        NewVersionHelper.validateReviseAccessPermission(tHS);
        Object[] i18nArguments = null;
        try {
            Versioned tNewVer = (Versioned)newVersionable(pVersioned, pCheckedOut);
            VersionControlHelper.setIterationIdentifier(tNewVer, pIterationIdentifier);
            VersionControlHelper.setVersionIdentifier(tNewVer, pVersionIdentifier);
            return tNewVer;
        }
        catch (WTPropertyVetoException tEx) {
            throw new WTException(tEx);
        }
    }

    /**
     * The copy gets empty identifiers and an empty predecessor reference, so it is not linked into
     * the source's iteration chain.
     */
    @Override
    public Versioned newUncontrolledVersion(Versioned newRevisionToBranch) throws WTException, VersionControlException, WTPropertyVetoException {
        AccessControlHelper.manager.checkAccess(newRevisionToBranch, AccessPermission.REVISE);
        Versioned newVersion = (Versioned)newVersionable(newRevisionToBranch);
        newVersion.getIterationInfo().setIdentifier(new IterationIdentifier());
        newVersion.getVersionInfo().setIdentifier(new VersionIdentifier());
        newVersion.getIterationInfo().setPredecessor(ObjectReference.newObjectReference());
        return newVersion;
    }

    @Override
    public Iterated newIteration(Iterated pIterated) throws WTException, VersionControlException, WTPropertyVetoException {
        return newIteration(pIterated, true);
    }

    @Override
    public AdHocStringVersioned newAdHocStringVersion(AdHocStringVersioned pAHSVersioned, String pAdHocStringIdentifier) throws WTException, VersionControlException, WTPropertyVetoException {
        // The check runs before the copy so a refused request creates nothing.
        VersionControlHelper.isNewAdHocStringVersionAllowed(pAHSVersioned, false, true);
        AdHocStringVersioned newAdHocStringVersion = (AdHocStringVersioned)newVersionable(pAHSVersioned);
        newAdHocStringVersion.setAdHocStringIdentifier(pAdHocStringIdentifier);
        return newAdHocStringVersion;
    }

    @Override
    public String[] getNextCommonLabels(WTCollection pVC, int pIncrement) throws VersionControlException, WTException {
        return getCommonRevisionIds(pVC, pIncrement, true);
    }

    /**
     * Revise access on the source is checked before construction.
     */
    @Override
    public OneOffVersioned newOneOffVersion(OneOffVersioned pOOV) throws WTException, VersionControlException, WTPropertyVetoException {
        AccessControlHelper.manager.checkAccess(pOOV, AccessPermission.REVISE);
        return VersionControlServerHelper.service.constructNewOneOffVersion(pOOV);
    }

    @Override
    public Versionable newVersionable(Versionable pVersionable) throws WTException, VersionControlException, WTPropertyVetoException {
        return newVersionable(pVersionable, false);
    }

    /**
     * The previous iteration loses its latest flag in its own committed transaction before the
     * superseding iteration is touched. The superseding iteration is only modified in memory here
     * and is not saved.
     */
    @Override
    public Iterated supersede(Iterated pPrevIteration, Iterated pSuppersedingIteration) throws WTException, VersionControlException, WTPropertyVetoException {
        Transaction tx = new Transaction();
        if (pPrevIteration == null || pSuppersedingIteration == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        dispatchVetoableEvent("PRE_SUPERSEDE", pPrevIteration, pSuppersedingIteration);
        try {
            tx.start();
            pPrevIteration.getIterationInfo().setLatest(false);
            PersistenceServerHelper.manager.update(pPrevIteration, false);
            tx.commit();
            tx = null;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        // The superseding iteration continues the previous one's branch: its id is incremented,
        // both predecessor and derived-from point back, and branch id and control branch are
        // copied.
        VersionControlHelper.incrementIterationId(pSuppersedingIteration);
        pSuppersedingIteration.getIterationInfo().setLatest(true);
        pSuppersedingIteration.getIterationInfo().setPredecessor(ObjectReference.newObjectReference(pPrevIteration));
        VersionControlHelper.setDerivedFrom(pSuppersedingIteration, ObjectReference.newObjectReference(pPrevIteration));
        VersionControlServerHelper.setBranchIdentifier(pSuppersedingIteration, VersionControlHelper.getBranchIdentifier(pPrevIteration));
        pSuppersedingIteration.setControlBranch(VersionControlServerHelper.getControlBranch(pPrevIteration));
        dispatchVetoableEvent("POST_SUPERSEDE", pSuppersedingIteration);
        return pSuppersedingIteration;
    }

    /**
     * Requires pCurrentIteration to be the latest iteration and on the same branch as pRollbackTo.
     * Returns null when both are the same object.
     */
    @Override
    public Iterated rollback(Iterated pCurrentIteration, Iterated pRollbackTo) throws WTException, VersionControlException, WTPropertyVetoException {
        if (pCurrentIteration == null || pRollbackTo == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        if (!(VersionControlHelper.isLatestIteration(pCurrentIteration) && VersionControlHelper.inSameBranch(pCurrentIteration, pRollbackTo))) {
            throw new VersionControlException("wt.vc.vcResource", "12", null);
        }
        if (PersistenceHelper.isEquivalent(pCurrentIteration, pRollbackTo)) {
            return null;
        }
        Transaction tx = new Transaction();
        Iterated rollbackTo = null;
        try {
            tx.start();
            // Excludes the target and includes the current iteration, so everything after the
            // target is deleted and the target survives.
            Vector<Iterated> vIter = this.iterationsBetween(pRollbackTo, false, pCurrentIteration, true);
            this.dispatchVetoableEvent("PRE_ROLLBACK", vIter, pRollbackTo);
            WTArrayList objectsToBeDeleted = new WTArrayList();
            objectsToBeDeleted.addAll(vIter);
            this.validateBranchConstraint(objectsToBeDeleted, true);
            WTHashSet objectsToBeRestored = this.prepareIterationChainForDelete(objectsToBeDeleted, null, null, null, false);
            PersistenceHelper.manager.delete(objectsToBeRestored);
            // The target is re-read after the deletes so later steps act on its stored state, not
            // the caller's copy.
            rollbackTo = (Iterated)PersistenceServerHelper.manager.restore(pRollbackTo);
            WTArrayList wtObjects = new WTArrayList();
            wtObjects.add(rollbackTo);
            this.restore(wtObjects);
            this.dispatchVetoableEvent("POST_ROLLBACK", rollbackTo);
            tx.commit();
            tx = null;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return rollbackTo;
    }

    /**
     * Requires pRollupTo to be the first iteration of the branch holding pCurrentIteration.
     * Returns null when both are the same object.
     */
    @Override
    public Iterated rollup(Iterated pRollupTo, Iterated pCurrentIteration) throws WTException, VersionControlException, WTPropertyVetoException {
        if (pRollupTo == null || pCurrentIteration == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        if (!(this.isFirstIteration(pRollupTo) && VersionControlHelper.inSameBranch(pRollupTo, pCurrentIteration))) {
            throw new VersionControlException("wt.vc.vcResource", "13", null);
        }
        if (PersistenceHelper.isEquivalent(pRollupTo, pCurrentIteration)) {
            return null;
        }
        Transaction tx = new Transaction();
        Iterated rollupTo = null;
        try {
            tx.start();
            // Includes the first iteration and excludes the current one, so the current iteration
            // is kept as what is left of the collapsed range.
            Vector<Iterated> vIter = this.iterationsBetween(pRollupTo, true, pCurrentIteration, false);
            this.dispatchVetoableEvent("PRE_ROLLUP", vIter);
            WTArrayList objectsToBeDeleted = new WTArrayList();
            objectsToBeDeleted.addAll(vIter);
            this.validateBranchConstraint(objectsToBeDeleted, true);
            WTHashSet objectsToBeRestored = this.prepareIterationChainForDelete(objectsToBeDeleted, null, null, null);
            PersistenceHelper.manager.delete(objectsToBeRestored);
            rollupTo = (Iterated)PersistenceServerHelper.manager.restore(pCurrentIteration);
            WTArrayList wtObjects = new WTArrayList();
            wtObjects.add(rollupTo);
            this.restore(wtObjects);
            this.dispatchVetoableEvent("POST_ROLLUP", rollupTo);
            tx.commit();
            tx = null;
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return rollupTo;
    }

    @Override
    public Iterated predecessorOf(Iterated pIterated) throws WTException, VersionControlException, PersistenceException {
        Iterated tIter = null;
        if (pIterated == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        try {
            // With no iteration info, null is returned as for a first iteration.
            if (pIterated.getIterationInfo() != null) {
                ObjectReference tIterationReference = pIterated.getIterationInfo().getPredecessor();
                // An empty reference means no predecessor. A predecessor already queued for delete
                // in this transaction is also treated as absent, so callers do not load a row that
                // is being removed.
                if (!(tIterationReference.equals(ObjectReference.newObjectReference()) || this.existsInTXMapForDelete(tIterationReference))) {
                    tIter = (Iterated)tIterationReference.getObject();
                }
            }
            return tIter;
        }
        catch (WTRuntimeException wte) {
            throw new VersionControlException(wte, "wt.vc.vcResource", "7", null);
        }
    }

    @Override
    public QueryResult iterationsOf(Iterated pIterated) throws WTException, PersistenceException {
        return AllElementsQueryHelper.getAllIterationsForBranch(pIterated.getClass(), pIterated.getBranchIdentifier());
    }

    @Override
    public QueryResult iterationsOf(long pBranchIdentifier) throws WTException, PersistenceException {
        return this.iterationsOf(pBranchIdentifier, Iterated.class);
    }

    @Override
    public QueryResult allIterationsOf(Mastered pMastered) throws WTException, PersistenceException {
        return this.allIterationsOf(pMastered, false, true);
    }

    /**
     * The master query runs with access enforcement off so the chain is not broken by unreadable
     * links. READ filtering happens after the chain is built, and the previous setting is always
     * put back.
     */
    @Override
    public QueryResult allIterationsFrom(Iterated pIterated) throws WTException, PersistenceException {
        QueryResult result;
        boolean acl = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            result = this.allIterationsOf(pIterated.getMaster());
            // The result cursor is rewound so filterIterations starts from the first row.
            result.reset();
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(acl);
        }
        return this.filterIterations(pIterated, result);
    }

    @Override
    public WTKeyedMap allIterationsFrom(WTCollection wtcol) throws WTException {
        QueryResult qr;
        boolean acl = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            qr = this.allIterationsOf(this.getMasters(wtcol), false);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(acl);
        }
        WTKeyedMap returnHash = new WTKeyedHashMap();
        // Groups the combined query rows per master so each input element is filtered against its
        // own master's iterations only.
        WTKeyedMap iterMap = StandardVersionControlService.mapByMaster(new WTArrayList(qr));
        Iterator iVC = wtcol.persistableIterator();
        while (iVC.hasNext()) {
            Iterated element = (Iterated)iVC.next();
            returnHash.put(element, this.filterIterations(element, (QueryResult)iterMap.get(element.getMaster())));
        }
        return returnHash;
    }

    /**
     * Keyed by master reference. Each value holds that master's iterations in input order. An
     * empty input gives an empty map.
     */
    private static WTKeyedMap mapByMaster(WTCollection wtcol) throws WTException {
        WTKeyedMap uniqueKeys = new WTKeyedHashMap();
        Iterator iVC = wtcol.persistableIterator();
        while (iVC.hasNext()) {
            Iterated iter = (Iterated)iVC.next();
            ObjectReference ref = iter.getMasterReference();
            QueryResult qr = (QueryResult)uniqueKeys.get(ref);
            if (qr == null) {
                QueryResult temp = new QueryResult();
                uniqueKeys.put(ref, temp);
                qr = temp;
            }
            ObjectVector tempvec = new ObjectVector();
            tempvec.addElement(iter);
            qr.append(tempvec);
        }
        return uniqueKeys;
    }

    private WTCollection getMasters(WTCollection wtcol) throws WTException {
        WTCollection masterTemp = new WTArrayList();
        Iterator iVC = wtcol.persistableIterator();
        while (iVC.hasNext()) {
            masterTemp.add(((Iterated)iVC.next()).getMasterReference());
        }
        return masterTemp;
    }

    /**
     * Keeps only the predecessor chain that starts at pIterated, read in the order pQR returns it.
     * A row is kept only when it is the predecessor of the last kept row, so other branches and
     * later iterations are skipped. Example: rows C(pred B), X(pred W), B(pred A), A(no pred)
     * starting at C give C, B, A. The walk stops once the last kept row has no predecessor. The
     * chain is then reduced to what the session may READ.
     */
    private QueryResult filterIterations(Iterated pIterated, QueryResult pQR) throws WTException {
        if (pQR.size() == 0) {
            return pQR;
        }
        boolean foundStart = false;
        pQR.reset();
        IteratedObjectVector tempResults = new IteratedObjectVector();
        while (pQR.hasMoreElements()) {
            Iterated temp = (Iterated)pQR.nextElement();
            if (PersistenceHelper.isEquivalent(pIterated, temp)) {
                foundStart = true;
            }
            if (!foundStart) continue;
            // The start row is added here. Comparing it with its own predecessor then fails, so it
            // is not added twice.
            if (tempResults.size() == 0) {
                tempResults.addElement(temp);
            }
            Iterated prevResult = (Iterated)tempResults.lastElement();
            ObjectIdentifier tempOID = PersistenceHelper.getObjectIdentifier(temp);
            ObjectIdentifier prevPredOID = (ObjectIdentifier)prevResult.getIterationInfo().getPredecessor().getKey();
            if (prevPredOID == null) break;
            if (!prevPredOID.equals(tempOID)) continue;
            tempResults.addElement(temp);
        }
        return new QueryResult(AccessControlHelper.manager.filterObjects(tempResults, AccessPermission.READ));
    }

    @Override
    public QueryResult allVersionsOf(Versioned pVersioned) throws WTException, PersistenceException {
        if (pVersioned == null) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        return AllElementsQueryHelper.getAllLatestIterationsForMaster(pVersioned.getMaster());
    }

    @Override
    public QueryResult allVersionsOf(Mastered pMastered) throws WTException, PersistenceException {
        return this.allVersionsOf(pMastered, false);
    }

    @Override
    public QueryResult allVersionsOf(WTCollection pMVC, Class pClass) throws WTException, PersistenceException {
        logger.debug((Object)"In allVersionsOf.");
        if (pMVC == null || pMVC.size() == 0) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        return AllElementsQueryHelper.getAllLatestIterationsForMasters(pMVC, false);
    }

    @Override
    public QueryResult allVersionsOf(WTCollection pMVC, boolean pIncludeNoAdHocStrings) throws WTException, PersistenceException {
        logger.debug((Object)"In allVersionsOf.");
        if (pMVC == null || pMVC.size() == 0) {
            throw new VersionControlException("wt.vc.vcResource", "0", null);
        }
        return AllElementsQueryHelper.getAllLatestIterationsForMasters(pMVC, pIncludeNoAdHocStrings);
    }

    /**
     * The first entry is the latest iteration of pVersioned's own branch. After that, one latest
     * iteration is added each time the branch id changes while walking back along the predecessor
     * chain. A branch seen again after a different one would be added again.
     */
    @Override
    public QueryResult allVersionsFrom(Versioned pVersioned) throws WTException, PersistenceException {
        QueryResult qr = this.allIterationsFrom(pVersioned);
        long branchID = VersionControlHelper.getBranchIdentifier(pVersioned);
        IteratedObjectVector retVal = new IteratedObjectVector();
        retVal.addElement(this.getLatestIteration(pVersioned, false));
        while (qr.hasMoreElements()) {
            Iterated elem = (Iterated)qr.nextElement();
            if (branchID == VersionControlHelper.getBranchIdentifier(elem)) continue;
            retVal.addElement(this.getLatestIteration(elem, false));
            branchID = VersionControlHelper.getBranchIdentifier(elem);
        }
        return new QueryResult(retVal);
    }

    @Override
    public WTKeyedMap allVersionsFrom(WTCollection wtCol) throws WTException, PersistenceException {
        // Mixed collections are rejected up front because every element is later cast to
        // Versioned.
        if (wtCol.size() != wtCol.subCollection(Versioned.class).size()) {
            throw new WTRuntimeException("Collection contains non-Versioned objects.  Only wt.vc.Versioned objects supported.");
        }
        WTKeyedMap returnHash = new WTKeyedHashMap();
        WTKeyedMap allIters = this.allIterationsFrom(wtCol);
        Iterator iVC = wtCol.persistableIterator();
        while (iVC.hasNext()) {
            Versioned element = (Versioned)iVC.next();
            long branchID = VersionControlHelper.getBranchIdentifier(element);
            IteratedObjectVector retVal = new IteratedObjectVector();
            retVal.addElement(this.getLatestIteration(element, false));
            QueryResult qr = (QueryResult)allIters.get((Object)element);
            while (qr.hasMoreElements()) {
                Iterated elem = (Iterated)qr.nextElement();
                if (branchID == VersionControlHelper.getBranchIdentifier(elem)) continue;
                retVal.addElement(this.getLatestIteration(elem, false));
                branchID = VersionControlHelper.getBranchIdentifier(elem);
            }
            returnHash.put(element, retVal);
        }
        return returnHash;
    }

    /**
     * Access is off so an unreadable predecessor still counts. True when there is no predecessor
     * or the predecessor lies on another branch, as at the start of a new version.
     */
    @Override
    public boolean isFirstIteration(Iterated pIterated) throws WTException, VersionControlException {
        boolean _return = false;
        boolean acl = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Iterated predecessor = this.predecessorOf(pIterated);
            if (predecessor == null || !VersionControlHelper.inSameBranch(pIterated, predecessor)) {
                _return = true;
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(acl);
        }
        return _return;
    }

    @Override
    public QueryResult iterationsOf(long pBranchIdentifier, Class pClass) throws WTException, PersistenceException {
        return AllElementsQueryHelper.getAllIterationsForBranch(pClass, pBranchIdentifier);
    }

    @Override
    public QueryResult iterationsOf(WTCollection pMVC, Class pClass, boolean pIncludeNoAdHocStrings) throws WTException, PersistenceException {
        logger.debug((Object)"In iterationsOf.");
        QuerySpec qs = new QuerySpec(pClass);
        // Only a query on Iterated itself also returns subclasses. Other classes are matched
        // exactly.
        if (pClass != Iterated.class) {
            try {
                qs.setDescendantQuery(false);
            }
            catch (WTPropertyVetoException wtpve) {
            }
        }
        qs.appendWhere(VersionControlHelper.getSearchCondition(pClass, pMVC, false), ARRAY_OF_ZERO);
        // A second condition is ANDed only when no-ad-hoc-string rows are to be left out.
        if (!pIncludeNoAdHocStrings) {
            qs.appendAnd();
            qs.appendWhere(VersionControlHelper.getSearchCondition(pClass, pIncludeNoAdHocStrings), ARRAY_OF_ZERO);
        }
        logger.debug(qs);
        return PersistenceHelper.manager.find((StatementSpec)qs);
    }

    /**
     * pIteration must have iteration info and an initialized branch id, must not be persistent
     * yet, and its branch must already hold at least one iteration. An equal iteration series is
     * rejected.
     */
    @Override
    public Iterated insertIteration(Iterated pIteration) throws VersionControlException, WTException {
        if (pIteration.getIterationInfo() == null) {
            throw new VersionControlException("wt.vc.vcResource", "20", null);
        }
        if (!VersionControlHelper.isBranchIdInitialized(pIteration)) {
            throw new VersionControlException("wt.vc.vcResource", "21", null);
        }
        if (PersistenceHelper.isPersistent(pIteration)) {
            throw new VersionControlException("wt.vc.vcResource", "22", null);
        }
        QueryResult qrExistingITs = this.iterationsOf(pIteration);
        if (qrExistingITs.size() < 1) {
            Object[] args = new Object[]{new Long(VersionControlHelper.getBranchIdentifier(pIteration)).toString()};
            throw new VersionControlException("wt.vc.vcResource", "23", args);
        }
        Iterated tempPrev = null;
        Iterated tempAfter = null;
        Series iterSeries = VersionControlHelper.getIterationIdentifier(pIteration).getSeries();
        // The first existing iteration with a lower series sets the insert point. If none with a
        // higher series came before it, the new iteration is appended as the latest. Otherwise it
        // goes between that iteration and the last higher one seen.
        while (qrExistingITs.hasMoreElements()) {
            Iterated tempIter = (Iterated)qrExistingITs.nextElement();
            if (VersionControlHelper.getIterationIdentifier(tempIter).getSeries().equals(iterSeries)) {
                Object[] args = new Object[]{iterSeries.toString()};
                throw new VersionControlException("wt.vc.vcResource", "24", args);
            }
            if (VersionControlHelper.getIterationIdentifier(tempIter).getSeries().lessThan(iterSeries)) {
                if (tempAfter == null) {
                    return this.appendIteration(pIteration);
                }
                return this.insertIteration(tempIter, pIteration, tempAfter);
            }
            tempAfter = tempIter;
            tempPrev = null;
        }
        // Reached when every existing series is higher than the new one. The new iteration is
        // inserted ahead of the lowest one with no predecessor.
        if (tempPrev == null && tempAfter != null) {
            return this.insertIteration(tempPrev, pIteration, tempAfter);
        }
        Object[] args = new Object[]{iterSeries.toString()};
        throw new VersionControlException("wt.vc.vcResource", "25", args);
    }
}
