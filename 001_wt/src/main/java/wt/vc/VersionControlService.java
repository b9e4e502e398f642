/*
 * Declares the version control operations as signatures only. Single-object forms take and return
 * one Versioned or Iterated, batch forms take a WTCollection or a map and return a WTValuedMap or
 * WTKeyedMap, and history queries return a QueryResult. The RemoteInterface annotation marks it as
 * a remote interface. Identifier and key types from this package (VersionIdentifier,
 * IterationIdentifier, VersionForeignKey) appear among the parameters.
 */
package wt.vc;

import wt.conflict.ConflictResolution;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.method.RemoteInterface;
import wt.pom.PersistenceException;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.ViewReference;

/**
 * The remote interface of the version control service: new versions and iterations of
 * Versioned and Iterated objects, and queries over their history. Implemented by
 * StandardVersionControlService.
 */
@RemoteInterface
public interface VersionControlService
{
    /**
     * newBranch and the newVersion overloads each return a new Versioned made from a given one.
     * The overloads with a VersionIdentifier and an IterationIdentifier take both labels from the
     * caller, and the boolean overloads add a checked-out flag.
     */
    public Versioned newBranch(Versioned pVersioned) throws WTException, VersionControlException, WTPropertyVetoException;
    public Versioned newVersion(Versioned pVersioned) throws WTException, VersionControlException, WTPropertyVetoException;
    public Versioned newVersion(Versioned pVersioned, VersionIdentifier pVersionIdentifier, IterationIdentifier pIterationIdentifier) throws WTException, VersionControlException, WTPropertyVetoException;
    public Versioned newVersion(Versioned pVersioned, boolean pCheckedOut) throws WTException;
    public Versioned newVersion(Versioned pVersioned, VersionIdentifier pVersionIdentifier, IterationIdentifier pIterationIdentifier, boolean pCheckedOut) throws WTException;
    public Versioned newUncontrolledVersion(Versioned newRevisionToBranch) throws WTException, VersionControlException, WTPropertyVetoException;
    public Iterated newIteration(Iterated pIterated) throws WTException, VersionControlException, WTPropertyVetoException;
    /**
     * The ad hoc string form takes its label as a plain String, not as an identifier object.
     */
    public AdHocStringVersioned newAdHocStringVersion(AdHocStringVersioned pAHSVersioned, String pAdHocStringIdentifier) throws WTException, VersionControlException, WTPropertyVetoException;
    /**
     * getNextCommonLabels takes a collection and an increment and returns labels as Strings, the
     * same label form that getNextVersionLabels returns.
     */
    public String[] getNextCommonLabels(WTCollection pVC, int pIncrement) throws VersionControlException, WTException;
    public OneOffVersioned newOneOffVersion(OneOffVersioned pOOV) throws WTException, VersionControlException, WTPropertyVetoException;
    public Versionable newVersionable(Versionable pVersionable) throws WTException, VersionControlException, WTPropertyVetoException;
    /**
     * supersede, rollback and rollup each take two iterations and return one Iterated. The
     * argument order differs: rollback names its target second, rollup names it first.
     */
    public Iterated supersede(Iterated pPrevIteration, Iterated pSuppersedingIteration) throws WTException, VersionControlException, WTPropertyVetoException;
    public Iterated rollback(Iterated pCurrentIteration, Iterated pRollbackTo) throws WTException, VersionControlException, WTPropertyVetoException;
    public Iterated rollup(Iterated pRollupTo, Iterated pCurrentIteration) throws WTException, VersionControlException, WTPropertyVetoException;
    /**
     * The long overloads of iterationsOf take a branch id, the value that IterationInfo.branchId
     * and VersionForeignKey hold.
     */
    public Iterated predecessorOf(Iterated pIterated) throws WTException, VersionControlException, PersistenceException;
    public QueryResult iterationsOf(Iterated pIterated) throws WTException, PersistenceException;
    public QueryResult iterationsOf(long pBranchIdentifier) throws WTException, PersistenceException;
    public QueryResult allIterationsOf(Mastered pMastered) throws WTException, PersistenceException;
    public QueryResult allIterationsFrom(Iterated pIterated) throws WTException, PersistenceException;
    /**
     * The collection forms of allIterationsFrom and allVersionsFrom return a WTKeyedMap instead of
     * a QueryResult.
     */
    public WTKeyedMap allIterationsFrom(WTCollection wtcol) throws WTException;
    public QueryResult allVersionsOf(Versioned pVersioned) throws WTException, PersistenceException;
    public QueryResult allVersionsOf(Mastered pMastered) throws WTException, PersistenceException;
    public QueryResult allVersionsOf(WTCollection pMVC, Class pClass) throws WTException, PersistenceException;
    public QueryResult allVersionsOf(WTCollection pMVC, boolean pIncludeNoAdHocStrings) throws WTException, PersistenceException;
    public QueryResult allVersionsFrom(Versioned pVersioned) throws WTException, PersistenceException;
    public WTKeyedMap allVersionsFrom(WTCollection wtCol) throws WTException, PersistenceException;
    public boolean isFirstIteration(Iterated pIterated) throws WTException, VersionControlException;
    public QueryResult iterationsOf(long pBranchIdentifier, Class pClass) throws WTException, PersistenceException;
    public QueryResult iterationsOf(WTCollection pMVC, Class pClass, boolean pIncludeNoAdHocStrings) throws WTException, PersistenceException;
    public Iterated insertIteration(Iterated pIteration) throws VersionControlException, WTException;
    /**
     * merge joins two versions under a comment, and its map form merges many in one call.
     * MergeInfoLink records a source and a merged iteration. getInwardsMergesOf and
     * getOutwardMergesOf return Ufid arrays, not objects.
     */
    public Versioned merge(Versioned left, Versioned right, String comment) throws WTException, WTPropertyVetoException;
    public WTValuedMap merge(WTValuedMap targets, String comment) throws WTException, WTPropertyVetoException;
    public Iterated newIteration(Iterated oldIter, boolean copyPerm) throws WTException, VersionControlException, WTPropertyVetoException;
    /**
     * deleteIterations has four forms: a pair of iterations, the pair with a resolveConflict flag,
     * a collection with ConflictResolution array, and that form plus
     * allowNonLatestIterationDeletions. The only conflict and resolution values in this package,
     * LATEST_ITERATION_DELETE and ALLOW_LATEST_ITERATION_DELETE, concern deleting a latest
     * iteration. VCBranchPointException extends VersionControlException, so it fits these throws
     * clauses.
     */
    public void deleteIterations(Iterated oldIt, Iterated newIt) throws WTException, VersionControlException, WTPropertyVetoException;
    public void deleteIterations(Iterated oldIt, Iterated newIt, boolean resolveConflict) throws WTException, VersionControlException, WTPropertyVetoException;
    public void deleteIterations(WTCollection iters, ConflictResolution[] conflicts) throws WTException, VersionControlException, WTPropertyVetoException;
    public Ufid[] getInwardsMergesOf(Iterated iterated) throws WTException, VersionControlException;
    /**
     * getAvailableVersionLabels takes a series name, a view, an includeLatest flag and a cap on
     * how many labels come back.
     */
    public String[] getAvailableVersionLabels(Versioned versioned, String seriesName, ViewReference viewRef, boolean includeLatest, int maxNumberOfLabels) throws VersionControlException, WTException;
    public Ufid[] getOutwardMergesOf(Iterated iterated) throws WTException, VersionControlException;
    /**
     * The batch newIterations, supersede and newVersions forms return a WTValuedMap. The
     * reviseFromNonLatest overloads of newVersions declare only WTException.
     */
    public WTValuedMap newIterations(WTCollection c) throws WTException, VersionControlException, WTPropertyVetoException;
    public WTValuedMap newIterations(WTCollection iterateds, boolean copyAcl) throws WTException, VersionControlException, WTPropertyVetoException;
    public WTValuedMap supersede(WTValuedMap iterationsMap) throws WTException, VersionControlException, WTPropertyVetoException;
    public WTValuedMap newVersions(WTCollection iterateds) throws WTException, VersionControlException, WTPropertyVetoException;
    public WTValuedMap newVersions(WTKeyedMap versionMap) throws WTException, VersionControlException, WTPropertyVetoException;
    public WTValuedMap newVersions(WTCollection iterateds, boolean reviseFromNonLatest) throws WTException;
    public WTValuedMap newVersions(WTKeyedMap versionMap, boolean reviseFromNonLatest) throws WTException;
    public WTList newVersionables(WTList iterateds) throws WTException, VersionControlException, WTPropertyVetoException;
    /**
     * refresh takes a VersionForeignKey; that key's appendKeyCriteria narrows a query to the
     * iteration of its branch whose latest flag is true.
     */
    public Iterated refresh(VersionForeignKey fk) throws WTException;
    public WTValuedMap getLatestIterations(WTCollection collection, boolean allOwners) throws WTException, VersionControlException;
    public void deleteIterations(WTCollection collection, ConflictResolution[] resolutions, boolean allowNonLatestIterationDeletions) throws VersionControlException, WTException, WTPropertyVetoException;
    /**
     * The later allIterationsFrom and allIterationsOf overloads add boolean flags to the earlier
     * signatures and return a QueryResult.
     */
    public QueryResult allIterationsFrom(Iterated iterated, boolean withDerivedFrom) throws VersionControlException, WTException;
    public QueryResult allIterationsFrom(Iterated iterated, boolean withDerivedFrom, boolean filterHidden) throws VersionControlException, WTException;
    public QueryResult allIterationsOf(Mastered mastered, boolean reverse) throws WTException, PersistenceException;
    public QueryResult allIterationsOf(Mastered mastered, boolean reverse, boolean filterHidden) throws WTException, PersistenceException;
    public WTValuedMap getLatestRevisions(WTCollection collection) throws WTException;
    public QueryResult allVersionsOf(Mastered master, boolean firstIterations) throws WTException, PersistenceException;
    /**
     * derivedFrom and derivedFroms are the single and batch forms. IterationInfo holds the
     * derivedFrom reference of an iteration.
     */
    public Iterated derivedFrom(Iterated object) throws VersionControlException, WTException;
    public WTValuedMap derivedFroms(WTCollection objects) throws VersionControlException, WTException;
    public QueryResult allIterationsOf(WTCollection masters, boolean ascending) throws WTException, PersistenceException;
    public WTValuedMap getMasterLatestIterationMap(WTCollection c) throws WTException;
    public Iterated getLatestIteration(Iterated oldIter, boolean checkoutAccess) throws WTException, VersionControlException;
    /**
     * The four getNextVersionLabels forms take an object, with or without a life cycle template,
     * or a class or class name with a container, plus a count.
     * VersionLabelFilterDelegate.filterLabels has matching shapes for an object, a collection and
     * a type name with a container.
     */
    public String[] getNextVersionLabels(Versioned versionable, LifeCycleTemplateReference illustrative, int count) throws VersionControlException, WTException;
    public String[] getNextVersionLabels(Versioned versionable, int count) throws VersionControlException, WTException;
    public String[] getNextVersionLabels(Class versionableClass, WTContainerRef containerReference, int count) throws VersionControlException, WTException;
    public String[] getNextVersionLabels(String versionableClassName, WTContainerRef containerReference, int count) throws VersionControlException, WTException;
}
