/*
 * Server-side version control operations: appending an iteration to a branch, building one-off
 * versions, renumbering a version, moving successor branch points onto a given version, cutting
 * predecessor links across branches, and mapping iterations to their branch keys and latest
 * iterations. The methods that write run inside a Transaction. The reference is set to null only
 * after commit, so the finally block rolls back whenever an exception escapes. The lookup methods
 * build one QuerySpec per class and join them with VersionControlServerHelper.getStatementSpec
 * using UNION. They read raw rows of classname, object id and branch id. getLatestReferenceMap
 * calls getVersionReferenceMap first when its input is keyed by object identifier, and both
 * lookups switch off access enforcement and restore the previous setting in finally.
 */
package wt.vc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.pds.PersistenceCloner;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.KeywordExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxHelper;
import wt.series.SeriesServerHelper;
import wt.services.ManagerException;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * The standard <code>StandardVersionControlSvrService</code> is a server-only version control utility service. This service contains the
 * <code>appendIteration</code> and <code>insertIteration</code> methods.
 */
public class StandardVersionControlSvrService extends StandardVersionControlService implements VersionControlSvrService {
    
    private static final long serialVersionUID = 1L;

    /**
     * Resource bundle name paired with the message keys passed to every VersionControlException
     * and WTException built here.
     */
    private static final String RESOURCE = "wt.vc.vcResource";

    private static final String CLASSNAME = StandardVersionControlSvrService.class.getName();
    private static final Logger log = LogR.getLogger(CLASSNAME);

    /**
     * Attribute paths used in raw queries: BRANCH_ID is both a selected column and a filter, and
     * LATEST restricts getLatestReferenceMap to rows flagged as latest.
     */
    private static final String BRANCH_ID = "iterationInfo.branchId";
    private static final String LATEST = "iterationInfo.latest";

    /**
     * The bare constructor does not call initialize; newStandardVersionControlSvrService does.
     */
    public StandardVersionControlSvrService() {
    }

    /** Abstract implementation **/
    @Override
    public String getConceptualClassname() {
        // Also passed as the message argument when duplicate fails.
        return CLASSNAME;
    }

    /**
     * This base implementation appends an iteration into the database.
     * <p/>
     * <p><code>currentIteration</code> is superseded by <code>newIteration</code> and the
     * result is inserted.</p>
     */
    private void dbAppendIteration(Iterated currentIteration, Iterated newIteration) throws WTException {
        // The non-null trx flags an unfinished transaction, so a veto from either event or a
        // failed insert rolls back everything done so far.
        Transaction trx = new Transaction();

        try {
            trx.start();
            // The PRE event runs before supersede, so a listener veto stops the append before the
            // current iteration is changed.
            dispatchVetoableEvent("PRE_INSERT_ITERATION", newIteration);

            // The object returned by supersede, not newIteration itself, is the one inserted and
            // handed to the POST event.
            Iterated superseded = VersionControlHelper.service.supersede(currentIteration, newIteration);

            /*
             * Use the low level persistence manager and associate the insert
             * with the same timestamp as the old iterated.
             */
            PersistenceServerHelper.manager.insert(superseded, PersistenceHelper
                    .getCreateStamp(currentIteration), null);

            // The POST event still runs inside the transaction, so a veto here also undoes the
            // insert.
            dispatchVetoableEvent("POST_INSERT_ITERATION", superseded);

            trx.commit();
            trx = null;
        } catch (WTPropertyVetoException vx) {
            // Only property vetoes are wrapped here; a WTException propagates as it is after the
            // rollback.
            throw new VersionControlException(vx, "Unexpected WTPropertyVetoException occured in dbAppendIteration");
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Concrete implement of the version control service.
     */
    public static StandardVersionControlSvrService newStandardVersionControlSvrService() throws WTException {
        // Callers get an initialized instance from here, whereas the constructor alone leaves
        // initialize uncalled.
        StandardVersionControlSvrService impl = new StandardVersionControlSvrService();
        impl.initialize();
        return impl;
    }

    /**
     * Accepts only a non-persistent iteration; a persistent one skips the whole block and fails
     * with key "14" and the branch id as argument. The latest iteration of branchId seeds the new
     * one: its IterationInfo, and its VersionInfo when it is Versioned, are cloned onto the new
     * object, which also takes the seed's master. Modifier, branch id and note are then
     * overwritten. The same object passed in is returned after dbAppendIteration stores it.
     */
    @Override
    public Iterated appendIteration(long branchId, Iterated iteration) throws WTException {
        if (!PersistenceHelper.isPersistent(iteration)) {
            try {
                Iterated iterated = VersionControlServerHelper.getLatestIteration(branchId);

                try {
                    // Cloning gives the new iteration its own copy of the seed's iteration data,
                    // so setting fields on it below leaves the seed's info object untouched.
                    PersistenceCloner cloner = new PersistenceCloner(iterated.getIterationInfo());
                    IterationInfo newIterationInfo = (IterationInfo) cloner.getClone();

                    iteration.setIterationInfo(newIterationInfo);
                    // The cast of iteration to Versioned assumes it is Versioned whenever the
                    // latest iteration is.
                    if (iterated instanceof Versioned) {
                        PersistenceCloner versionCloner = new PersistenceCloner(((Versioned) iterated).getVersionInfo());
                        VersionInfo newversionInfo = (VersionInfo) versionCloner.getClone();
                        ((Versioned) iteration).setVersionInfo(newversionInfo);
                    }
                } catch (RuntimeException re) {
                    re.printStackTrace();
                }

                // The master comes from the latest iteration of the branch, not from whatever the
                // caller set on iteration.
                iteration.setMaster(iterated.getMaster());

                // These three lines overwrite values just cloned from the seed: the modifier
                // becomes the current session principal, the branch id is forced to the requested
                // one, and the note is cleared.
                iteration.getIterationInfo().setModifier(SessionHelper.manager.getPrincipalReference());
                iteration.getIterationInfo().setBranchId(branchId);
                iteration.getIterationInfo().setNote(null);

                // The latest iteration is passed as the current one, so its create stamp is reused
                // for the insert.
                dbAppendIteration(iterated, iteration);
                return iteration;
            } catch (WTException wx) {
                // Any WTException from the lookup or the append is rewrapped under key "17";
                // property vetoes are wrapped under key "0".
                throw new VersionControlException(wx, RESOURCE, "17", null);
            } catch (WTPropertyVetoException vx) {
                throw new VersionControlException(vx, RESOURCE, "0", null);
            }
        }
        // Reached only when iteration is already persistent.
        throw new VersionControlException(RESOURCE, "14", new Object[]{"" + branchId});
    }

    /**
     * Both overrides have empty bodies, so calling them changes nothing.
     */
    @Override
    public void deleteIteration() {
    }

    @Override
    public void insertIteration() {
    }

    /**
     * Creates a new one-off version of <code>OneOffVersioned</code>.
     *
     * @param theOneOffVersioned version of an object to be versioned as one-off-version
     * @return new version of one-off-versioned object
     * @throws WTException - May be thrown from time to time
     */
    @Override
    public OneOffVersioned constructNewOneOffVersion(OneOffVersioned theOneOffVersioned) throws WTException, VersionControlException, WTPropertyVetoException {
        // A one-element list routes the single object through the batch method.
        WTCollection theOneOffVersionedCollection = new WTArrayList();
        theOneOffVersionedCollection.add(theOneOffVersioned);

        // The map built from a one-element input holds one entry, so the first value is the new
        // one-off version for theOneOffVersioned.
        return (OneOffVersioned) constructNewOneOffVersions(theOneOffVersionedCollection).wtValues().persistableIterator().next();
    }

    /**
     * Creats new one-off versions of the <code>OneOffVersioneds</code> in the collection.
     *
     * @param theOneOffVersionedCollection versions of objects to be versioned as one-off-version
     * @return map of the given OneOffVersioneds to their new one-off versions
     * @throws WTException - May be thrown from time to time
     */
    @Override
    public WTValuedMap constructNewOneOffVersions(WTCollection theOneOffVersionedCollection) throws WTException, VersionControlException, WTPropertyVetoException {
        // Result map is sized to the input and uses the input's key mask, so keys are looked up
        // the same way the caller added them.
        WTValuedMap map = new WTValuedHashMap(theOneOffVersionedCollection.size(), theOneOffVersionedCollection.getKeyMask(), 1);
        // Inflating loads the objects behind the references before they are copied into the
        // working list.
        theOneOffVersionedCollection.inflate();

        // The working list keeps the input's order, and the loop below pairs that order with the
        // order of the list newVersionables returns.
        WTList theOneOffVersionDuplicates = new WTArrayList(theOneOffVersionedCollection.size(), theOneOffVersionedCollection.getKeyMask());
        theOneOffVersionDuplicates.connectAll(theOneOffVersionedCollection, true);

        // check that a new one-off version is allowed for each object before versioning
        Iterator abstractOneOffVersionables = theOneOffVersionDuplicates.persistableIterator();
        // The return value of the check is ignored, so only an exception from it stops the batch.
        // Because all checks run before newVersionables, a rejection happens before any new
        // version is built.
        while (abstractOneOffVersionables.hasNext()) {
            OneOffVersioned logicalOneOffVersioned = (OneOffVersioned) abstractOneOffVersionables.next();
            VersionControlHelper.isNewOneOffVersionAllowed(logicalOneOffVersioned, false, true);
        }

        WTList newOneOffVersions = newVersionables(theOneOffVersionDuplicates);

        Iterator iter1 = theOneOffVersionDuplicates.persistableIterator();
        Iterator iter2 = newOneOffVersions.persistableIterator();

        // The loop is driven by the new-version iterator and advances iter1 in lockstep, so both
        // lists must have the same length and order.
        while (iter2.hasNext()) {
            OneOffVersioned realOneOffVersionable = (OneOffVersioned) iter1.next();
            OneOffVersioned resultOneOffVersion = (OneOffVersioned) iter2.next();

            // A missing OneOffVersionInfo is created first so the identifier can be set on it.
            if (resultOneOffVersion.getOneOffVersionInfo() == null) {
                resultOneOffVersion.setOneOffVersionInfo(OneOffVersionInfo.newOneOffVersionInfo());
            }

            OneOffVersionIdentifier newID = OneOffVersionIdentifier.newOneOffVersionIdentifier();
            newID.setPersisted(false); // turn off default save

            resultOneOffVersion.getOneOffVersionInfo().setIdentifier(newID);

            // Keys are the originals and values are the new one-off versions; nothing is stored in
            // the database here, so the caller must persist the values.
            map.put(realOneOffVersionable, resultOneOffVersion);
        }

        return map;
    }

    /**
     * A null version or identifier returns v untouched with no database work. The method fills the
     * new identifier's sort id from its series, applies it to v, copies business fields to the
     * control branch and saves both. It then counts rows of v's exact class that match
     * getSearchCondition for v's master. Any count other than 1 throws and rolls back the save.
     */
    @Override
    public Versioned updateVersionIdentifier(Versioned v, VersionIdentifier newVersionID) throws WTException {
        if ((v == null) || (newVersionID == null)) {
            return v;
        }

        Transaction trx = new Transaction();

        try {
            trx.start();

            // A version with no control branch fails with key "31" before anything is written.
            ControlBranch controlBranch = VersionControlServerHelper.getControlBranch(v);
            if (controlBranch == null) {
                throw new VersionControlException(RESOURCE, "31", null);
            }

            // The control branch is attached only when v lacks one; an existing one is kept.
            if (v.getControlBranch() == null) {
                v.setControlBranch(controlBranch);
            }

            // The sort id is derived from the series of the new identifier, so ordering follows
            // the new value, not the old one.
            newVersionID.setVersionSortId(SeriesServerHelper.getSeriesSortId(newVersionID.getSeries()));

            VersionControlHelper.setVersionIdentifier(v, newVersionID);

            // The control branch picks up v's business fields after the identifier change, so both
            // saved objects agree.
            controlBranch.setUntrustedBusinessFields(v);

            WTCollection container = new WTArrayList(2);
            container.add(v);
            container.add(controlBranch);

            // Saving v and its control branch in one call within the transaction means the count
            // check below can still undo both.
            PersistenceHelper.manager.save(container);

            QuerySpec query = new QuerySpec();
            query.setAdvancedQueryEnabled(true);

            // The class is added without being selectable and descendant querying is off, so the
            // only selected column is COUNT(*) over v's exact class, not its subclasses.
            int idx = query.appendClassList(v.getClass(), false);

            query.setDescendantQuery(false);
            query.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.Keyword.COLUMN_WILDCARD.newKeywordExpression()), false);
            query.appendWhere(VersionControlHelper.getSearchCondition(v.getClass(), v.getMaster()), new int[]{idx});

            QueryResult result = PersistenceServerHelper.manager.query(query);

            Object vec[] = null;
            int count = 0;

            // COUNT arrives as a BigDecimal. With no row the count stays 0, which also fails the
            // check below.
            if (result.hasMoreElements()) {
                vec = (Object[]) result.nextElement();
                count = ((BigDecimal) vec[0]).intValue();
            }

            // For example, a count of 2 throws with 2 as the message argument, and the finally
            // block rolls back the save made above.
            if (count != 1) { // a second unique result is not allowed
                throw new VersionControlException(RESOURCE, "10", new Object[]{new Integer(count)});
            }

            trx.commit();
            trx = null;
        } catch (WTPropertyVetoException vx) {
            throw new VersionControlException(vx);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return v;
    }

    /**
     * Performs the same steps as the two-argument form, except that retainSeries and retainMaster
     * are passed on to VersionControlHelper.setVersionIdentifier.
     */
    @Override
    public Versioned updateVersionIdentifier(Versioned v, VersionIdentifier newVersionID, boolean retainSeries, boolean retainMaster) throws WTException {
        if ((v == null) || (newVersionID == null)) {
            return v;
        }
        Transaction trx = new Transaction();

        try {
            trx.start();

            // A missing control branch fails with key "31" before any write.
            ControlBranch controlBranch = VersionControlServerHelper.getControlBranch(v);
            if (controlBranch == null) {
                throw new VersionControlException(RESOURCE, "31", null);
            }

            if (v.getControlBranch() == null) {
                v.setControlBranch(controlBranch);
            }

            // The sort id is recomputed from the new identifier's series before it is applied.
            newVersionID.setVersionSortId(SeriesServerHelper.getSeriesSortId(newVersionID.getSeries()));

            VersionControlHelper.setVersionIdentifier(v, newVersionID, retainSeries, retainMaster);

            // The control branch copies v's business fields after the identifier has been applied.
            controlBranch.setUntrustedBusinessFields(v);

            WTCollection container = new WTArrayList(2);
            container.add(v);
            container.add(controlBranch);

            PersistenceHelper.manager.save(container);

            QuerySpec query = new QuerySpec();
            query.setAdvancedQueryEnabled(true);

            int idx = query.appendClassList(v.getClass(), false);

            query.setDescendantQuery(false);
            query.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.Keyword.COLUMN_WILDCARD.newKeywordExpression()), false);
            query.appendWhere(VersionControlHelper.getSearchCondition(v.getClass(), v.getMaster()), new int[]{idx});

            // Counts rows of v's exact class matching the master's search condition after the
            // save; zero rows leaves count at 0.
            QueryResult result = PersistenceServerHelper.manager.query(query);

            Object vec[] = null;
            int count = 0;

            if (result.hasMoreElements()) {
                vec = (Object[]) result.nextElement();
                count = ((BigDecimal) vec[0]).intValue();
            }

            // A count other than 1 throws, and since trx is still non-null the finally block rolls
            // the save back.
            if (count != 1) { // a second unique result is not allowed
                throw new VersionControlException(RESOURCE, "10", new Object[]{new Integer(count)});
            }

            trx.commit();
            trx = null;
        } catch (WTPropertyVetoException vx) {
            throw new VersionControlException(vx);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return v;
    }

    /**
     * Finds successors of the versions of the passed <code>Mastered</code>
     * whose branch points do not point to the latest iteration of their
     * predecessor branch, and moves their predecessor, derived-from and
     * branch point references to that latest iteration.
     *
     * <br><br><b>This method should be run when there are no checkouts
     * in the given set.</b>
     *
     * @param master the <code>Mastered</code> object that is to be checked.
     * @return true if update was performed.
     * @throws WTException if querying or updating the objects fails.
     * @throws UnsupportedOperationException if provided non-VERSION_FOREIGN_KEY object to run
     *         against, if WIP checkouts exist in the set or if sandbox
     *         checkouts exist in the set.
     */
    @Override
    public boolean floatBranchPointsToLatest(Mastered master) throws WTException {
        // A null master returns false without running any query.
        if (master == null) {
            if (log.isDebugEnabled()) {
                log.debug("No master passed into floatBranchPointsToLatest. Exiting.");
            }
            return false;
        }

        QueryResult results = allVersionsOf(master);
        // Key mask 2 is the only mask validateForFloatBranchPoints accepts, so the versions are
        // collected under it here.
        WTCollection versions = new WTArrayList(results.size(), 2);
        versions.addAll(results);

        return floatBranchPointsToLatest(versions);
    }

    /**
     * Checks the set, then pairs each version with its control branch. For each pair it finds
     * successors on other branches whose branch points hang off that control branch but differ
     * from the version. Their predecessor, derived-from and branch point references are pointed at
     * the version. All reads happen before the transaction; a single update then writes every
     * change. Returns true after a commit even when no successor needed changing.
     */
    private boolean floatBranchPointsToLatest(WTCollection versions) throws WTException {
        if (log.isDebugEnabled()) {
            log.debug("Entering floatBranchPointsToLatest.");
        }

        // Null or empty input returns false before validation or any query.
        if ((versions == null) || versions.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("No versions passed into floatBranchPointsToLatest. Exiting.");
            }
            return false;
        }

        // Throws UnsupportedOperationException before any read when the key mask is wrong or any
        // object is checked out.
        validateForFloatBranchPoints(versions);

        boolean success = false;
        Transaction trx = null;
        try {
            WTValuedMap controlBranchMap =
                VersionControlServerHelper.getControlBranchMap(versions);
            // The control branches are restored before use because their ids drive the successor
            // query.
            CollectionsServerHelper.manager.restore(controlBranchMap.wtValues());

            // Changes from all versions are gathered into one collection so they can be written in
            // a single update.
            WTCollection updatePackets = new WTArrayList();
            for (
                Iterator latests =
                    controlBranchMap.entrySet().iterator(); latests.hasNext();) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) latests.next();
                Versioned latest = (Versioned) entry.getKeyAsPersistable();
                ControlBranch latestCB = (ControlBranch) entry.getValueAsPersistable();
                ObjectReference newBranchPoint =
                    ObjectReference.newObjectReference(latest);

                QueryResult successors =
                    findVersionSuccessorsWithNonLatestBranchPoints(latest, latestCB);

                collectUpdatedBranchPoints(successors, newBranchPoint, updatePackets);
            }

            // The transaction is opened only after all reads, so it covers just the update and the
            // reload.
            trx = new Transaction();
            trx.start();

            if (log.isDebugEnabled()) {
                log.debug("Start update of " + updatePackets.size() + " objects.");
                log.debug("Updating: " + updatePackets.toString());
            }
            PersistenceServerHelper.manager.update(updatePackets, false);

            if (log.isDebugEnabled()) {
                log.debug("Finished update.");
            }
            // The passed versions are reloaded inside the transaction after the update.
            CollectionsServerHelper.manager.restore(versions);

            trx.commit();
            // success is set only after commit; an exception leaves the method, so false comes
            // only from the early exits.
            success = true;
            trx = null;
        } catch (WTPropertyVetoException wtpve) {
            // Property vetoes raised while setting the new references are rethrown as WTException.
            throw new WTException(wtpve);
        } finally {
            if (trx != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Problem in update. Rolling back transaction.");
                }
                trx.rollback();
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting floatBranchPointsToLatest successfully.");
        }
        return success;
    }

    private void validateForFloatBranchPoints(WTCollection versions) throws WTException {
        // Currently requiring Foreign Key WTCollection
        if (versions.getKeyMask() != 2) {
            if (log.isDebugEnabled()) {
                log.debug("Non-VERSION_FOREIGN_KEY collection passed in. Throwing UnsupportedOperationException.");
            }
            throw new UnsupportedOperationException();
        }

        // Ensure there are no checked-out Workables contained in the set
        WTCollection checkedOut =
            WorkInProgressHelper.getCheckedOut(versions.subCollection(Workable.class, true));

        // Only Workable members are checked; any one still checked out aborts the float.
        if (!checkedOut.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("WIP checkouts exist in the collection passed in. Throwing UnsupportedOperationException.");
            }
            throw new UnsupportedOperationException();
        }

        // Ensure there are no Interoperable objects with working copies in the set
        checkedOut =
                (WTCollection) SandboxHelper.service.getSandboxWorkingCopySubset(versions.subCollection(Interoperable.class, true), true);

        // Only Interoperable members are checked; any sandbox working copy aborts the float.
        if (!checkedOut.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Sandbox checkouts exist in the collection passed in. Throwing UnsupportedOperationException.");
            }
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Selects objects of latest's class on another branch whose predecessor is a branch point
     * recorded on a control branch that names latestCB as its predecessor, where that branch point
     * is not latest itself. Example: latest has id 100 and latestCB has id 10. A control branch
     * with predecessorReference 10 and branchPoint 95 makes an iteration on branch 20 with
     * predecessor 95 a match, while a branchPoint of 100 does not.
     */
    private QueryResult findVersionSuccessorsWithNonLatestBranchPoints(Versioned latest, ControlBranch latestCB) throws QueryException, WTPropertyVetoException, WTException {
        // branchID is the version's own object id, compared against branch points; branchID1 is
        // the control branch's id, compared against iteration branch ids and predecessor
        // references.
        long branchID = PersistenceHelper.getObjectIdentifier(latest).getId();
        long branchID1 = PersistenceHelper.getObjectIdentifier(latestCB).getId();

        QuerySpec query = new QuerySpec(latest.getClass());
        int[] otherClass = new int[1];
        // Index 0 is the class passed to the QuerySpec constructor, so the outer conditions apply
        // to latest's class.
        otherClass[0] = 0;
        query.setAdvancedQueryEnabled(true);

        // This excludes iterations that sit on latestCB's own branch.
        SearchCondition nonLatest =
                new SearchCondition(Iterated.class,
                                    BRANCH_ID, "<>",
                                    branchID1);
        query.appendWhere(nonLatest, otherClass);
        query.appendAnd();

        QuerySpec subQuery = new QuerySpec();
        // The "S" alias prefix keeps the subquery's table aliases apart from the outer query's.
        subQuery.getFromClause().setAliasPrefix("S");
        int[] field = new int[1];
        field[0] = subQuery.addClassList(ControlBranch.class, false);

        // DISTINCT keeps each branch point once in the IN list.
        subQuery.setDistinct(true);
        subQuery.appendSelect(new ClassAttribute(ControlBranch.class,
                                                 "branchPoint.key.id"), field,
                              true);

        subQuery.appendWhere(new SearchCondition(ControlBranch.class,
                                                 "predecessorReference.key.id",
                                                 "=",
                                                 branchID1), field);

        subQuery.appendAnd();
        subQuery.appendWhere(new SearchCondition(ControlBranch.class,
                                                 "branchPoint.key.id",
                                                 "<>",
                                                 branchID), field);

        // The outer iteration's predecessor must be one of the branch points the subquery returns.
        query.appendWhere(new SearchCondition(new ClassAttribute(Iterated.class,
                                                                 "iterationInfo.predecessor.key.id"),
                                              "IN",
                                              new SubSelectExpression(subQuery)),
                          otherClass);

        if (log.isDebugEnabled()) {
            log.debug("Constructed query: " + query.toString());
            log.debug("Start query.");
        }
        QueryResult results = PersistenceServerHelper.manager.query((StatementSpec) query);
        if (log.isDebugEnabled()) {
            log.debug("Finished query.");
        }
        return results;
    }

    /**
     * Collects changes only; nothing is written here, because the caller stores updatePackets in
     * one update. Each successor is added together with its control branch.
     */
    private void collectUpdatedBranchPoints(QueryResult successors,
                                            ObjectReference newBranchPoint,
                                            WTCollection updatePackets) throws WTException, WTPropertyVetoException {
        WTCollection old02Successors = new WTArrayList(successors.size(), 1);
        old02Successors.addAll(successors);

        WTValuedMap successorMap =
            VersionControlServerHelper.getControlBranchMap(old02Successors);
        // The successors' control branches are restored before their branch point is changed.
        CollectionsServerHelper.manager.restore(successorMap.wtValues());

        // Collect changes
        for (
            Iterator successorsEntries =
                successorMap.entrySet().iterator(); successorsEntries.hasNext();) {
            WTValuedMap.WTValuedEntry successorEntry = (WTValuedMap.WTValuedEntry) successorsEntries.next();
            Versioned successor = (Versioned) successorEntry.getKeyAsPersistable();

            ControlBranch successorCB = (ControlBranch) successorEntry.getValueAsPersistable();

            // Predecessor, derived-from and branch point are all set to the same reference, the
            // version whose successors were found.
            VersionControlHelper.setPredecessor(successor, newBranchPoint);
            VersionControlHelper.setDerivedFrom(successor, newBranchPoint);
            successorCB.setBranchPoint(newBranchPoint);

            updatePackets.add(successor);
            updatePackets.add(successorCB);
        }
    }

    /**
     * Startup does nothing beyond what initialize already covers.
     */
    @Override
    protected void performStartupProcess() throws ManagerException {
    }


    /**
     * Create a new iteration for a non WT Object.
     *
     * @param seed the latest iteration to create the successor from.
     * @return the new generic object.
     * @exception VersionControlException if seed is null or not the latest iteration.
     */
    @Override
    public Iterated newIterationForNonWTObject(Iterated seed) throws WTException, VersionControlException {
        // A null seed fails with key "0". A persistent seed is refreshed first, so the latest
        // check uses the stored flag, not a stale copy, and a non-latest seed fails with key "11".
        // The successor is an unsaved serialized copy of the seed with its references reset.
        // Persisting it is left to the caller.
        if (seed != null) {
            if (PersistenceHelper.isPersistent(seed)) {
                seed = (Iterated) PersistenceHelper.manager.refresh(seed);
            }
            if (!seed.getIterationInfo().isLatest()) {
                throw new VersionControlException(RESOURCE, "11", null);
            }
            // The copy comes from duplicate, so it is already non-persistent before its fields are
            // reset.
            Iterated successor = (Iterated) duplicate(seed);
            try {
                successor.setMaster(seed.getMaster());
                VersionControlHelper.setIterationModifier(successor, SessionHelper.manager.getPrincipalReference());
                ObjectReference seedRef = ObjectReference.newObjectReference(seed);
                // The seed becomes the successor's predecessor, and a fresh control branch is
                // built from the successor itself.
                successor.getIterationInfo().setPredecessor(seedRef);
                ControlBranch newBranch = ControlBranch.newControlBranch(successor);
                successor.setControlBranch(newBranch);

                // The branch id is reset to 0 instead of being carried over from the seed, and the
                // note is cleared.
                successor.getIterationInfo().setBranchId(0);
                successor.getIterationInfo().setNote(null);
                return successor;

            } catch (WTPropertyVetoException nm) {
                throw new VersionControlException(nm);
            }
        } else {
            throw new VersionControlException(RESOURCE, "0", null);
        }
    }

    /**
     * Makes a deep in-memory copy by serializing the object and reading it back. The seed and
     * everything it reaches must therefore be Serializable. Any failure, checked or not, becomes a
     * WTException with key "11" and the conceptual classname as argument. The parameter is
     * reassigned to the copy, which is returned.
     */
    private Persistable duplicate(Persistable seed) throws WTException {
        try {
            // make a copy
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the stream at the end of this block finishes writing before toByteArray
            // reads the bytes.
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(seed);
                oos.flush();
            }

            try (ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                 ObjectInputStream ois = new ObjectInputStream(bis)) {
                seed = (Persistable) ois.readObject();
            }
            // the copy is marked non-persistent
            PersistenceHelper.makeNonPersistent(seed);
            return seed;

        } catch (Exception e) {
            Object args[] = new Object[1];
            args[0] = getConceptualClassname();
            throw new WTException(e, RESOURCE, "11", args);
        }
    }

    /**
     * Finds iterations whose predecessor is in iterateds, excluding those in parts. For each one
     * whose predecessor lies on a different branch, it clears the predecessor and its control
     * branch's branch point. It also clears derived-from when the successor was found by the
     * derived-from query too. Successors on the same branch keep their links. The changes are
     * written in one update call that opens no transaction of its own.
     */
    @Override
    public void unlinkPredecessorIterations(WTCollection iterateds, WTCollection parts) throws WTException, VersionControlException {
        // Null or empty input returns before any query runs.
        if (iterateds == null || iterateds.isEmpty()) {
            return;
        }
        WTArrayList successors = getSuccessors(iterateds, parts);
        // The derived-from query always runs, even when the successor list turns out empty.
        WTArrayList derivedFromSuccessors = getDerivedFromSuccessors(iterateds, parts);
        if (successors.isEmpty()) {
            return;
        }
        WTCollection iterateds2 = new WTArrayList();
        Iterator it = successors.persistableIterator();
        while (it.hasNext()) {
            Iterated successor = (Iterated) it.next();

            ObjectReference pred = successor.getIterationInfo().getPredecessor();

            // successors without a predecessor are skipped
            if (pred != null) {
                // The predecessor reference is followed to its object so the branch test can
                // compare it with the successor.
                Iterated predecessor = (Iterated) pred.getObject();

                if (!VersionControlHelper.inSameBranch(predecessor, successor)) {
                    ControlBranch cb = VersionControlServerHelper.getControlBranch(successor);
                    try {
                        // An empty ObjectReference replaces each link, so the successor and its
                        // control branch no longer point back across branches.
                        successor.getIterationInfo().setPredecessor(new ObjectReference());
                        cb.setBranchPoint(new ObjectReference());
                        // contains is answered by the derived-from query, so derived-from is
                        // cleared only when it also points into iterateds.
                        if (derivedFromSuccessors.contains(successor)) {
                            successor.getIterationInfo().setDerivedFrom(new ObjectReference());
                        }
                    } catch (WTPropertyVetoException vex) {
                        throw new WTException(vex);
                    }

                    // Each unlinked successor is added together with its control branch so both
                    // changes are written by the same update.
                    iterateds2.add(successor);
                    iterateds2.add(cb);
                }
            }
        }
        PersistenceServerHelper.manager.update(iterateds2, false);
    }

    /**
     * Runs one self-join query per class in iterateds. The left alias is the selected successor
     * and the right alias is its predecessor; descendant querying is off, so both must be exactly
     * that class. The right id must be in iterateds and the left id must not be in parts. Example:
     * with iterateds {5} and parts {7}, rows 6 and 7 whose predecessor is 5 yield only 6.
     */
    private WTArrayList getSuccessors(WTCollection iterateds, WTCollection parts) throws QueryException, WTException {
        WTArrayList successors = new WTArrayList();
        Iterator withIt = iterateds.classIterator();
        while (withIt.hasNext()) {
            Class klass = (Class) withIt.next();
            WTCollection with = iterateds.subCollection(klass, false);
            // parts is split by the same class, so only same-class parts can exclude successors.
            WTCollection without = parts.subCollection(klass, false);

            QuerySpec querySpec = new QuerySpec();
            int leftIdx = querySpec.appendClassList(klass, true);
            int rightIdx = querySpec.appendClassList(klass, false);

            try {
                querySpec.setDescendantQuery(false);
            } catch (WTPropertyVetoException wte) {
                throw new WTException(wte);
            }

            // This join ties the successor's predecessor id to the predecessor's object id.
            querySpec.appendWhere(new SearchCondition(new ClassAttribute(Iterated.class, "iterationInfo.predecessor.key.id"), "=", new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id")), new int[] { leftIdx,
                    rightIdx });
            querySpec.appendAnd();

            querySpec.appendWhere(new SearchCondition(new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(with.toIdArray())), new int[] { rightIdx });
            querySpec.appendAnd();
            // NOT negates the following IN condition, excluding successors that are themselves in
            // parts.
            querySpec.appendNot();
            querySpec.appendWhere(new SearchCondition(new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(without.toIdArray())), new int[] { leftIdx });

            WTArrayList v = new WTArrayList();
            // Rows go straight into v and are added to the combined result for all classes.
            PersistenceServerHelper.manager.query(querySpec, v);

            successors.addAll(v);
        }
        return successors;
    }

    /**
     * Uses the same per-class self-join as getSuccessors, but joins on derivedFrom instead of
     * predecessor. It returns the successors whose derived-from link points into iterateds,
     * excluding those in parts.
     */
    private WTArrayList getDerivedFromSuccessors(WTCollection iterateds, WTCollection parts) throws QueryException, WTException {

        WTArrayList successors = new WTArrayList();
        Iterator withIt = iterateds.classIterator();
        while (withIt.hasNext()) {
            Class klass = (Class) withIt.next();
            WTCollection with = iterateds.subCollection(klass, false);
            WTCollection without = parts.subCollection(klass, false);

            QuerySpec querySpec = new QuerySpec();
            int leftIdx = querySpec.appendClassList(klass, true);
            int rightIdx = querySpec.appendClassList(klass, false);

            try {
                querySpec.setDescendantQuery(false);
            } catch (WTPropertyVetoException wte) {
                throw new WTException(wte);
            }
            // The successor's derived-from id must equal the id of an object in iterateds.
            querySpec.appendWhere(new SearchCondition(new ClassAttribute(Iterated.class, "iterationInfo.derivedFrom.key.id"), "=", new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id")), new int[] { leftIdx,
                    rightIdx });
            querySpec.appendAnd();
            querySpec.appendWhere(new SearchCondition(new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(with.toIdArray())), new int[] { rightIdx });
            querySpec.appendAnd();
            querySpec.appendNot();
            // Successors that are themselves in parts are excluded, as in getSuccessors.
            querySpec.appendWhere(new SearchCondition(new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(without.toIdArray())), new int[] { leftIdx });

            WTArrayList v = new WTArrayList();
            PersistenceServerHelper.manager.query(querySpec, v);

            successors.addAll(v);
        }
        return successors;
    }

    @Override
    public WTValuedMap getVersionReferenceMap(WTCollection persistables) throws WTException {
        // The returned map uses the same key mask as the given collection.
        int mask = persistables.getKeyMask();
        if (persistables.isEmpty()) {
            // Empty input returns an empty map with the input's mask and runs no query or
            // validation.
            return new WTValuedHashMap(0, mask, 2);
        }
        // Every element must be Iterated before any lookup starts.
        CollectionsHelper.validate(persistables, Iterated.class);

        // Access enforcement is off for the lookup so every branch id can be read; the previous
        // setting is restored in finally.
        boolean previous = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTValuedHashMap result = new WTValuedHashMap(WTHashSet.getInitialCapacity(persistables.size()), mask, 2);
            if (mask != 1) {
                // the references already carry their version keys
                for (Iterator iterator = persistables.referenceIterator(); iterator.hasNext();) {
                    // Under any mask other than 1 the references are cast to VersionReference, so
                    // each version key maps to itself.
                    VersionReference reference = (VersionReference) iterator.next();
                    VersionForeignKey key = (VersionForeignKey) reference.getKey();
                    result.put(key, key);
                }
            } else {
                // Inflated objects give their branch id directly; for the rest one
                // query per class selects classname, id and branch id.
                List subQueries = new ArrayList();
                String CLASS_NAME = "thePersistInfo.theObjectIdentifier.classname";
                String OBJECT_ID = "thePersistInfo.theObjectIdentifier.id";

                for (Iterator classes = persistables.classIterator(); classes.hasNext();) {
                    Class klass = (Class) classes.next();
                    // A copy is iterated so that removing inflated entries does not alter the
                    // caller's collection.
                    WTSet workingSet = new WTHashSet(persistables.subCollection(klass, false));
                    for (Iterator it = workingSet.referenceIterator(); it.hasNext();) {
                        ObjectReference objectRef = (ObjectReference) it.next();
                        if (objectRef.isObjectInflated()) {
                            Iterated iterated = (Iterated) objectRef.getObject();
                            long branchId = VersionControlHelper.getBranchIdentifier(iterated);
                            VersionForeignKey versionForeignKey = VersionForeignKey.newVersionForeignKey(klass, branchId);
                            result.put(objectRef.getKey(), versionForeignKey);
                            // Inflated objects are resolved in memory and removed, leaving only
                            // the uninflated ones for the query.
                            it.remove();
                        }
                    }

                    // A class gets a subquery only when some of its objects are still unresolved;
                    // if none remain, no query runs at all.
                    if (!workingSet.isEmpty()) {
                        QuerySpec prepareQuerySpec = new QuerySpec();
                        subQueries.add(prepareQuerySpec);
                        int idx = prepareQuerySpec.addClassList(klass, false);
                        prepareQuerySpec.appendSelectAttribute(CLASS_NAME, idx, false);
                        prepareQuerySpec.appendSelectAttribute(OBJECT_ID, idx, false);
                        prepareQuerySpec.appendSelectAttribute(BRANCH_ID, idx, false);
                        prepareQuerySpec.appendWhere(new SearchCondition(klass, OBJECT_ID, workingSet
                                .toIdArray()), new int[] { idx });
                    }
                }

                if (!subQueries.isEmpty()) {
                    StatementSpec statementSpec = VersionControlServerHelper.getStatementSpec(subQueries, SetOperator.UNION);
                    QueryResult qr = PersistenceServerHelper.manager.query(statementSpec);
                    while (qr.hasMoreElements()) {
                        // Each row is classname, id and branch id. For example, a row with id 42
                        // and branch id 7 maps the object identifier for id 42 to a version key
                        // for branch 7 of that class.
                        Object[] values = (Object[]) qr.nextElement();
                        ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier((String) values[0],
                                ((Number) values[1]).longValue());
                        VersionForeignKey versionForeignKey = VersionForeignKey.newVersionForeignKey(oid.getClassname(),
                                ((Number) values[2]).longValue());
                        result.put(oid, versionForeignKey);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // WTExceptions pass through unchanged; any other exception is wrapped.
            throw e instanceof WTException ? (WTException) e : new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(previous);
        }
    }

    @Override
    public WTValuedMap getLatestReferenceMap(WTCollection persistables) throws WTException {
        // The returned map uses the same key mask as the given collection.
        int mask = persistables.getKeyMask();
        if (persistables.isEmpty()) {
            // Empty input returns an empty map with the input's mask and runs no query.
            return new WTValuedHashMap(0, mask, 1);
        }
        CollectionsHelper.validate(persistables, Iterated.class);

        boolean previous = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTSet vfks = null;
            Map versionForeignKey2ObjectIdentifier = null;
            if (mask != 1) {
                // Version-keyed input is already a set of branch keys; deflating keeps only those
                // keys.
                vfks = new WTHashSet(persistables);
                vfks.deflate();
            } else {
                // step 1: look up the version key of each object.
                WTValuedMap old = getVersionReferenceMap(persistables);
                // The distinct version keys become the branches to look up.
                vfks = new WTHashSet(old.wtValues());

                // prepare a map for step 3
                versionForeignKey2ObjectIdentifier = new HashMap(persistables.size());
                for (Iterator it = old.entrySet().iterator(); it.hasNext();) {
                    WTValuedMap.WTValuedEntry e = (WTValuedMap.WTValuedEntry) it.next();
                    ObjectIdentifier objectIdentifier = (ObjectIdentifier) e.getKeyAsQueryKey();
                    VersionForeignKey versionForeignKey = (VersionForeignKey) e.getValueAsQueryKey();
                    Set all = (Set) versionForeignKey2ObjectIdentifier.get(versionForeignKey);
                    if (all == null) {
                        all = new HashSet(4);
                        versionForeignKey2ObjectIdentifier.put(versionForeignKey, all);
                    }
                    all.add(objectIdentifier);
                }
            }

            // step 2: for each class, query the latest iterations of the branches (union of all classes)
            List subQueries = new ArrayList();
            String CLASS_NAME = "thePersistInfo.theObjectIdentifier.classname";
            String OBJECT_ID = "thePersistInfo.theObjectIdentifier.id";

            // One subquery per class selects the row flagged latest whose branch id is among that
            // class's version keys.
            for (Iterator classes = vfks.classIterator(); classes.hasNext();) {
                Class klass = (Class) classes.next();
                WTCollection workingSet = vfks.subCollection(klass, false);
                QuerySpec prepareQuerySpec = new QuerySpec();
                subQueries.add(prepareQuerySpec);
                int idx[] = new int[] { prepareQuerySpec.addClassList(klass, false) };
                prepareQuerySpec.appendSelectAttribute(CLASS_NAME, idx[0], false);
                prepareQuerySpec.appendSelectAttribute(OBJECT_ID, idx[0], false);
                prepareQuerySpec.appendSelectAttribute(BRANCH_ID, idx[0], false);
                prepareQuerySpec.appendWhere(new SearchCondition(klass, LATEST, "TRUE"), idx);
                prepareQuerySpec.appendAnd();
                prepareQuerySpec
                        .appendWhere(new SearchCondition(klass, BRANCH_ID, workingSet.toIdArray()),
                                idx);
            }
            // Get the latest per class per branch.
            StatementSpec statementSpec = VersionControlServerHelper.getStatementSpec(subQueries, SetOperator.UNION);
            QueryResult qr = PersistenceServerHelper.manager.query(statementSpec);

            // step 3: convert to target map.
            WTValuedMap result = new WTValuedHashMap(WTHashSet.getInitialCapacity(vfks.size()), mask, 1);
            while (qr.hasMoreElements()) {
                Object[] values = (Object[]) qr.nextElement();
                ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier((String) values[0],
                        ((Number) values[1]).longValue());
                VersionForeignKey versionForeignKey = VersionForeignKey.newVersionForeignKey(oid.getClassname(),
                        ((Number) values[2]).longValue());

                if (mask != 1) {
                    // Version-keyed input maps each branch key directly to the latest iteration's
                    // identifier.
                    result.put(versionForeignKey, oid);
                } else {
                    Set all = (Set) versionForeignKey2ObjectIdentifier.get(versionForeignKey);
                    // Rows whose branch key was not recorded are skipped.
                    if (all != null) { // We have a match.
                        for (Iterator it = all.iterator(); it.hasNext();) {
                            ObjectIdentifier matchedOid = (ObjectIdentifier) it.next();
                            // Each input identifier on the branch maps to the same latest
                            // identifier; in the example above, both 41 and 42 map to the latest
                            // row of branch 7.
                            result.put(matchedOid, oid);
                        }
                    }
                }
            }
            return result;
        } finally {
            // The access enforcement setting from before the call is restored even when the query
            // fails.
            SessionServerHelper.manager.setAccessEnforced(previous);
        }
    }

}
