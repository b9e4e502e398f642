package wt.vc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.series.Series;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * Validates whether versioned objects can be revised.
 */
public class ReviseValidator {
	static final private String RESOURCE = "wt.vc.vcResource";

	/**
	 * Set from the unsupported option method allowBranchedVersionsWithinView, if configured.
	 */
	private static final boolean ALLOW_BRANCHED_VERSIONS_WITHIN_VIEW;

	/**
	 * Local property naming the class that implements unsupported options.
	 */
	private static final String ALLOW_BRANCHED_VERSIONS_OPTION_PROPERTY_NAME = "wt.vc.unsupportedOptions";

	/**
	 * Method in unsupported option class that returns the value of allowBranchedVersionsWithinView.
	 */
	private static final String ALLOW_BRANCHED_VERSIONS_OPTION_METHOD_NAME = "allowBranchedVersionsWithinView";
	private static final Logger logger = LogR.getLogger(ReviseValidator.class.getName());

	static {
		boolean ABWV = false;
		try {
			String classNames = WTProperties.getLocalProperties().getProperty(ALLOW_BRANCHED_VERSIONS_OPTION_PROPERTY_NAME);
			if (classNames != null) {
				Class option = Class.forName(classNames);
				final Method method = option.getMethod(ALLOW_BRANCHED_VERSIONS_OPTION_METHOD_NAME);
				final String methodName = classNames + "." + ALLOW_BRANCHED_VERSIONS_OPTION_METHOD_NAME + "()";
				try {
					// invoke(null) only works for a static method; a null return fails the
					// unboxing and is treated as a failure.
					ABWV = ((Boolean) method.invoke(null)).booleanValue();
				} catch (Throwable t) {
					logger.error("Error calling method public static boolean " + methodName + ":");
					throw t;
				}
				logger.info("Unsupported option: " + methodName + " = " + ABWV + "\n");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			ALLOW_BRANCHED_VERSIONS_WITHIN_VIEW = ABWV;
		}
	}

	/**
	 * Returns a map of each versioned object to either the WTException describing why it
	 * cannot be revised or Boolean.TRUE if it passed all checks.
	 */
	protected static WTKeyedMap isRevisable(WTCollection collection) throws VersionControlException, WTException {
		WTKeyedMap result = getTargetReviseStatusMap(collection, null, false, false);

		Iterator i = collection.persistableIterator();
		while (i.hasNext()) {
			Versioned v = (Versioned) i.next();
			// Every object of the collection ends with an entry: its recorded WTException, or TRUE
			// when no check failed.
			if (result.get(v) == null) result.put(v, Boolean.TRUE);// objects without a failure are revisable
		}

		return result;
	}

	/**
	 * @see #isRevisable(WTCollection, WTCollection, boolean, boolean)
	 */
	protected static boolean isRevisable(WTCollection versionedCollection, WTCollection targetCollection, boolean report_errors) throws WTException {
		return isRevisable(versionedCollection, targetCollection, report_errors, false);
	}

	/**
	 * Checks whether every object of the collection can be revised.
	 *
	 * @param versionedCollection the collection of versioned objects in question
	 * @param targetCollection    the set of destination objects
	 * @param report_errors       if true, throw the first WTException encountered.
	 * @param checkGap            if true, check that the revision would not revise into a gap.
	 * @return false if the collection is null or empty or any check failed
	 * @throws WTException When encountered a verification failure and report_errors set to true.
	 */
	protected static boolean isRevisable(WTCollection versionedCollection, WTCollection targetCollection, boolean report_errors, boolean checkGap) throws WTException {
		// An empty or null collection counts as not revisable rather than vacuously revisable.
		if ((versionedCollection == null) || (versionedCollection.size() == 0)) return false;

		// Values are scanned in map order, so with report_errors the exception thrown is the first
		// one met in that order, not necessarily the first check that failed.
		Iterator i = getTargetReviseStatusMap(versionedCollection, targetCollection, report_errors, checkGap).values().iterator();
		while (i.hasNext()) {
			Object result = i.next();
			if (result instanceof WTException) {
				if (report_errors) throw (WTException) result;
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs the revise checks on each object of the collection and records failures as
	 * WTExceptions in the returned map.
	 * If report_errors is true, returns as soon as the first check fails; otherwise all checks run.
	 * The per-object checks run before the successor checks, which in turn run before the gap check.
	 *
	 * @param collection       the collection of versioned objects in question
	 * @param targetCollection the set of destination objects
	 * @param report_errors    if true, stop at the first verification failure encountered.
	 * @param checkGap         if true, check that the revision would not revise into a gap.
	 * @return WTKeyedMap of violations
	 * @throws WTException if something went wrong
	 */
	protected static WTKeyedMap getTargetReviseStatusMap(WTCollection collection, WTCollection targetCollection, boolean report_errors, boolean checkGap) throws VersionControlException, WTException {
		if (collection.size() == 0) {
			return new WTKeyedHashMap(0);
		}

		// Sized for one entry per object, the most the per-object checks can record.
		WTKeyedMap result = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(collection.size()));

		Iterator i = collection.persistableIterator();
		while (i.hasNext()) {
			Versioned versioned = (Versioned) i.next();

			//ErrorCode #50
			if ((populatedNonLatestIterationException(versioned, result)) && report_errors) return result;
			//ErrorCode #66
			if ((populatedOriginalCopyException(versioned, result)) && report_errors) return result;
			//ErrorCode #51
			if ((populatedWorkingCopyException(versioned, result)) && report_errors) return result;
			//ErrorCode #73
			if ((populatedNonLatestCheckoutException(versioned, result)) && report_errors) return result;
			//ErrorCode #15
			if ((populatedOneOffException(versioned, result)) && report_errors) return result;
			//ErrorCode #72
			if ((populatedSandboxCheckedOutException(versioned, result)) && report_errors) return result;
		}

		// Objects not enabled for non-latest revise are checked for successors in the same view;
		// enabled ones are checked for checked out successors.
		Map checkEnabledResult = NonLatestReviseValidator.checkEnabled(collection);
		// Either entry may be null when no object falls in that group; each populated method
		// returns false for a null collection.
		WTCollection disabled = (WTCollection) checkEnabledResult.get(Boolean.FALSE);
		WTCollection enabled = (WTCollection) checkEnabledResult.get(Boolean.TRUE);
		// report_errors doubles as oneBranchSingleEntry, so when stopping at the first failure
		// only one successor error is recorded.
		if ((populatedHasRevisionSuccessorException(disabled, targetCollection, result, report_errors)) && report_errors) return result;
		if ((populatedHasSuccessorCheckedOutException(enabled, result)) && report_errors) return result;
		if ((populatedHasSuccessorSandoxCheckedOutException(enabled, result)) && report_errors) return result;
		//ErrorCode #68
		if ((checkGap && populatedAttemptToReviseToAGapException(enabled, targetCollection, result)) && report_errors) return result;
		return result;
	}

	/**
	 * Records an error if the versioned object is checked out to a sandbox.
	 */
	protected static boolean populatedSandboxCheckedOutException(Versioned versioned, WTKeyedMap result) throws WTException {
		if ((versioned instanceof Workable) && (SandboxHelper.isCheckedOutToSandbox((Workable) versioned))) {
			result.put(versioned, new WTException(new WTMessage(RESOURCE, "72", new Object[]{IdentityFactory.getDisplayIdentity(versioned)})));
			return true;
		}
		return false;
	}

	/**
	 * Builds the query for branches that succeed the branches of the given collection
	 * in the same view and variations with a different version id, excluding one-off branches.
	 *
	 * @param versionedCollection  the collection of versioned objects in question
	 * @param targetCollection     the set of destination objects
	 * @param oneBranchSingleEntry if true, group the results by branch
	 * @return QuerySpec for the successor look-up
	 * @throws WTException if something went wrong
	 */
	protected static QuerySpec getSuccessorsSpec(WTCollection versionedCollection, WTCollection targetCollection, boolean oneBranchSingleEntry) throws WTException {
		QuerySpec classesQuery = new QuerySpec();
		classesQuery.setAdvancedQueryEnabled(true);
		// This alias, appended first (index 0), is bound below to the branches of the collection.
		int querySuccessorIndex = classesQuery.appendClassList(ControlBranch.class, false);
		// This alias, appended second (index 1), matches branches whose predecessorReference
		// points at a branch of the first alias.
		int queryAncestorIndex = classesQuery.appendClassList(ControlBranch.class, false);

		if (oneBranchSingleEntry) {
			classesQuery.appendGroupBy(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id", classesQuery.getFromClause().getAliasAt(querySuccessorIndex)), new int[]{querySuccessorIndex}, true);
		}

		// One entry per object; objects sharing a branch put the same id in twice, which the IN
		// list tolerates. An empty collection gives an empty list, which callers exclude by
		// returning early.
		long branchIds[] = new long[versionedCollection.size()];
		int i = 0;
		for (Iterator iterator = versionedCollection.persistableIterator(); iterator.hasNext(); ) {
			Versioned versioned = (Versioned) iterator.next();
			branchIds[i++] = versioned.getBranchIdentifier();
		}
		classesQuery.appendWhere(
				new SearchCondition(
						ControlBranch.class,
						"thePersistInfo.theObjectIdentifier.id",
						branchIds),
				new int[]{querySuccessorIndex});

		classesQuery.appendAnd();

		classesQuery.appendWhere(
				new SearchCondition(
						ControlBranch.class,
						"predecessorReference.key.id",
						ControlBranch.class,
						"thePersistInfo.theObjectIdentifier.id"),
				new int[]{queryAncestorIndex, querySuccessorIndex});

		classesQuery.appendAnd();

		// Column equality never matches two nulls in SQL, so the OR branch treats "both views
		// null" as the same view. The variation1 and variation2 blocks below follow the same
		// pattern.
		classesQuery.appendOpenParen();
		classesQuery.appendWhere(
				new SearchCondition(
						ControlBranch.class,
						"viewId",
						ControlBranch.class,
						"viewId"),
				new int[]{querySuccessorIndex, queryAncestorIndex});
		classesQuery.appendOr();
		classesQuery.appendOpenParen();
		classesQuery.appendWhere(
				new SearchCondition(ControlBranch.class, "viewId", true),
				new int[]{querySuccessorIndex});
		classesQuery.appendAnd();
		classesQuery.appendWhere(
				new SearchCondition(ControlBranch.class, "viewId", true),
				new int[]{queryAncestorIndex});
		classesQuery.appendCloseParen();
		classesQuery.appendCloseParen();

		classesQuery.appendAnd();

		classesQuery.appendOpenParen();
		classesQuery.appendWhere(
				new SearchCondition(
						ControlBranch.class,
						"variation1",
						ControlBranch.class,
						"variation1"),
				new int[]{querySuccessorIndex, queryAncestorIndex});
		classesQuery.appendOr();
		classesQuery.appendOpenParen();
		classesQuery.appendWhere(
				new SearchCondition(ControlBranch.class, "variation1", true),
				new int[]{querySuccessorIndex});
		classesQuery.appendAnd();
		classesQuery.appendWhere(
				new SearchCondition(ControlBranch.class, "variation1", true),
				new int[]{queryAncestorIndex});
		classesQuery.appendCloseParen();
		classesQuery.appendCloseParen();

		classesQuery.appendAnd();

		classesQuery.appendOpenParen();
		classesQuery.appendWhere(
				new SearchCondition(
						ControlBranch.class,
						"variation2",
						ControlBranch.class,
						"variation2"),
				new int[]{querySuccessorIndex, queryAncestorIndex});
		classesQuery.appendOr();
		classesQuery.appendOpenParen();
		classesQuery.appendWhere(
				new SearchCondition(ControlBranch.class, "variation2", true),
				new int[]{querySuccessorIndex});
		classesQuery.appendAnd();
		classesQuery.appendWhere(
				new SearchCondition(ControlBranch.class, "variation2", true),
				new int[]{queryAncestorIndex});
		classesQuery.appendCloseParen();
		classesQuery.appendCloseParen();

		classesQuery.appendAnd();

		ClassAttribute successorIndexAttr =
				new ClassAttribute(
						ControlBranch.class,
						"versionId",
						classesQuery.getFromClause()
								.getAliasAt(querySuccessorIndex));

		ClassAttribute ancestorIndexAttr =
				new ClassAttribute(
						ControlBranch.class,
						"versionId",
						classesQuery.getFromClause()
								.getAliasAt(queryAncestorIndex));
		// A row with the same versionId in both aliases is not a successor version, so it is
		// excluded.
		classesQuery.appendWhere(
				new SearchCondition(
						ancestorIndexAttr,
						"<>",
						successorIndexAttr),
				new int[]{queryAncestorIndex, querySuccessorIndex});

		classesQuery.appendAnd();

		//filter out one-off branches
		classesQuery.appendWhere(
				new SearchCondition(ControlBranch.class, "oneOffVersionId", true),
				new int[]{queryAncestorIndex});

		//restrict the found branches against the branches of the target collection
		if (targetCollection != null && targetCollection.size() > 0) {
			long[] viewBranchIds = new long[targetCollection.size()];
			int j = 0;
			for (Iterator iterator = targetCollection.persistableIterator();
				 iterator.hasNext(); ) {
				Versioned versioned = (Versioned) iterator.next();
				viewBranchIds[j++] = versioned.getBranchIdentifier();
			}
			classesQuery.appendAnd();
			classesQuery.appendWhere(
					new SearchCondition(
							ControlBranch.class,
							"thePersistInfo.theObjectIdentifier.id",
							viewBranchIds,
							true),
					new int[]{queryAncestorIndex});
		}
		return classesQuery;
	}

	/**
	 * Builds a WTValuedMap of branches of the collection to their successor branches in the
	 * same view.
	 *
	 * @param collection the set of possible predecessors, which may or may not have successors
	 * @param targetCollection the set of destination objects passed on to the successor query
	 * @return a WTValuedMap of all the successors found (and only successors found)
	 * @throws WTException if something goes wrong
	 */
	protected static WTValuedMap getVersionSuccessorsInSameView(WTCollection collection, WTCollection targetCollection) throws WTException {
		if (collection == null) return new WTValuedHashMap(0);
		if (collection.size() == 0) return new WTValuedHashMap(0);

		// Build the branch to class mapping.
		Map branches = new HashMap();
		for (Iterator iterator = collection.persistableIterator(); iterator.hasNext(); ) {
			Versioned versioned = (Versioned) iterator.next();
			// When several objects share a branch, the class of the last one wins. The class is
			// used below to build both references.
			branches.put(versioned.getBranchIdentifier(), versioned.getClass());
		}

		QuerySpec classesQuery = getSuccessorsSpec(collection, targetCollection, false);

		// Index 0 is the alias bound to the collection's branches and index 1 is its successor, so
		// pair[0] is the key and pair[1] the value. Reordering appendClassList in
		// getSuccessorsSpec would swap them.
		classesQuery.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{0}, false);
		classesQuery.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{1}, false);

		logger.debug("getVersionSuccessorsInSameView query: " + classesQuery);

		QueryResult pairs = PersistenceServerHelper.manager.query(classesQuery);
		WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(pairs.size()), 2);
		while (pairs.hasMoreElements()) {
			Object[] pair = (Object[]) pairs.nextElement();
			long key = ((Number) pair[0]).longValue();
			long value = ((Number) pair[1]).longValue();
			Class vClass = (Class) branches.get(key);
			VersionForeignKey vRef = VersionForeignKey.newVersionForeignKey(vClass, key);
			// The successor's class is not selected, so its reference reuses the class of the
			// predecessor branch.
			VersionForeignKey sRef = VersionForeignKey.newVersionForeignKey(vClass, value);
			result.put(vRef, sRef);
		}
		return result;
	}

	/**
	 * Records an error if the versioned object is a one-off.
	 *
	 * @param versioned the versioned object to check
	 * @param result    the map receiving the error
	 * @return true if an error was recorded
	 * @throws WTException if something went wrong
	 */
	protected static boolean populatedOneOffException(Versioned versioned, WTKeyedMap result) throws WTException {
		if ((versioned instanceof OneOffVersioned) && (VersionControlHelper.isAOneOff((OneOffVersioned) versioned))) {
			result.put(versioned, new WTException(new WTMessage(RESOURCE, "15", new Object[]{IdentityFactory.getDisplayIdentity(versioned)})));
			return true;
		}
		return false;
	}

	/**
	 * Records an error if the versioned object is a working copy or a session iteration.
	 *
	 * @param versioned the versioned object to check
	 * @param result    the map receiving the error
	 * @return true if an error was recorded
	 * @throws WTException if something went wrong
	 */
	protected static boolean populatedWorkingCopyException(Versioned versioned, WTKeyedMap result) throws WTException {
		if (((versioned instanceof Workable)
				&& (WorkInProgressHelper.isWorkingCopy((Workable) versioned)))
				|| ((versioned instanceof SessionEditedIteration)
				&& (SessionIterationHelper.isSessionIteration((SessionEditedIteration) versioned)))) {
			result.put(versioned,
					new WTException(new WTMessage(RESOURCE, "51",
							new Object[]{IdentityFactory
									.getDisplayIdentity(versioned)})));
			return true;
		}
		return false;
	}

	/**
	 * Records an error if the versioned object is a checked out original copy.
	 *
	 * @param versioned the versioned object to check
	 * @param result    the map receiving the error
	 * @return true if an error was recorded
	 * @throws WTException if something went wrong
	 */
	protected static boolean populatedOriginalCopyException(Versioned versioned, WTKeyedMap result) throws WTException {
		// A Workable in CHECKED_OUT state is the original copy left behind by a checkout; working
		// copies are caught by populatedWorkingCopyException.
		if ((versioned instanceof Workable) && (WorkInProgressHelper.getState((Workable) versioned).equals(WorkInProgressState.CHECKED_OUT))) {
			result.put(versioned,
					new WTException(new WTMessage(RESOURCE, "66",
							new Object[]{IdentityFactory
									.getDisplayIdentity(versioned)})));
			return true;
		}
		return false;
	}

	/**
	 * Records an error if the versioned object is not the latest iteration.
	 *
	 * @param versioned the versioned object to check
	 * @param result    the map receiving the error
	 * @return true if an error was recorded
	 * @throws WTException if something went wrong
	 */
	protected static boolean populatedNonLatestIterationException(Versioned versioned, WTKeyedMap result) throws WTException {
		// Only the latest iteration of a version can be revised; this check runs first for each
		// object.
		if (!VersionControlHelper.isLatestIteration(versioned)) {
			result.put(versioned, new WTException(new WTMessage(RESOURCE, "50", new Object[]{IdentityFactory.getDisplayIdentity(versioned)})));
			return true;
		}
		return false;
	}

	/**
	 * Records errors for objects that already have a successor in the same view, unless
	 * branched versions within a view are allowed.
	 *
	 * @param versionedCollection  the collection of versioned objects in question
	 * @param targetCollection     the set of destination objects
	 * @param result               the map receiving the errors
	 * @param oneBranchSingleEntry if true, record a single error only; otherwise one error per object with a successor
	 * @return true if an error was recorded
	 * @throws WTException if something went wrong
	 */
	protected static boolean populatedHasRevisionSuccessorException(WTCollection versionedCollection, WTCollection targetCollection, WTKeyedMap result, boolean oneBranchSingleEntry) throws WTException {
		if (versionedCollection == null) return false;
		if (versionedCollection.size() == 0) return false;

		// When the unsupported option is on, no successor query runs and this check never fails.
		if (!ALLOW_BRANCHED_VERSIONS_WITHIN_VIEW) {
			WTValuedMap successors = getVersionSuccessorsInSameView(versionedCollection, targetCollection);
			if (oneBranchSingleEntry && successors.size() > 0) {
				WTException exception = null;
				// Message 52 names the object only when exactly one was checked; otherwise message
				// 53 carries no arguments.
				if (versionedCollection.size() == 1) {
					Versioned versioned = (Versioned) versionedCollection.persistableIterator().next();
					exception = new WTException(new WTMessage(RESOURCE, "52", new Object[]{IdentityFactory.getDisplayIdentity(versioned)}));
				} else {
					exception = new WTException(new WTMessage(RESOURCE, "53", null));
				}
				// In single-entry mode the one error is keyed by the first predecessor found, not
				// necessarily every object with a successor.
				result.put(successors.wtKeySet().persistableIterator().next(), exception);
				return true;
			} else if (!oneBranchSingleEntry && successors.size() > 0) {
				Iterator iterator = successors.wtKeySet().persistableIterator();
				while (iterator.hasNext()) {
					Versioned versioned = (Versioned) iterator.next();
					result.put(versioned, new WTException(new WTMessage(RESOURCE, "52", new Object[]{IdentityFactory.getDisplayIdentity(versioned)})));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Records an error for each object whose successor in the same view has a series value beyond
	 * the next one after its own, i.e. revising it would revise into a gap.
	 *
	 * @param versionedCollection the collection of versioned objects in question
	 * @param targetCollection    the set of destination objects
	 * @param result              the map receiving the errors
	 * @return true if an error was recorded
	 * @throws WTException if something went wrong
	 */
	protected static boolean populatedAttemptToReviseToAGapException(WTCollection versionedCollection, WTCollection targetCollection, WTKeyedMap result) throws WTException {
		try {
			if (versionedCollection == null) return false;
			if (versionedCollection.size() == 0) return false;
			boolean checkGaps = false;

			WTValuedMap successors = getVersionSuccessorsInSameView(versionedCollection, targetCollection);
			RefreshSpec refSpec = new RefreshSpec();
			// Successors are loaded with access checks disabled so their version series can be
			// compared even if the caller may not read them.
			refSpec.setDisableAccess(true);
			CollectionsHelper.inflate(successors, refSpec);

			Set uncheckedEntries = successors.entrySet();
			Iterator iterator = uncheckedEntries.iterator();
			while (iterator.hasNext()) {
				WTValuedMap.WTValuedEntry anEntry = (WTValuedMap.WTValuedEntry) iterator.next();
				Versioned keyVersioned = (Versioned) anEntry.getKeyAsPersistable();
				Versioned valueVersioned = (Versioned) anEntry.getValueAsPersistable();
				Series keySeries = keyVersioned.getVersionIdentifier().getSeries();
				Series nextSeries = keyVersioned.getVersionIdentifier().getSeries();
				nextSeries.increment();

				// Each key is compared with its successor in the same view. If the value after the
				// key's sorts before the successor's, a new version from it could take a value that
				// is not at the end of the series. Example: key at the first series value and
				// successor at the third means the second value is the gap; a successor at the
				// second leaves none.
				if (nextSeries.lessThan(valueVersioned.getVersionIdentifier().getSeries())) {
					checkGaps = true;
					// The message carries the key's own series value, not the successor's.
					result.put(keyVersioned, new WTException(new WTMessage(RESOURCE, "68", new Object[]{IdentityFactory.getDisplayIdentity(keyVersioned), keySeries.getValue()})));
				}
			}
			return checkGaps;
		} catch (WTException e) {
			throw e;
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	/**
	 * Records the errors of the non-latest revise check for checked out successors.
	 *
	 * @param versionedCollection the collection of versioned objects in question
	 * @param result              the map receiving the errors
	 * @return true if an error was recorded
	 * @throws WTException if something went wrong
	 */
	protected static boolean populatedHasSuccessorCheckedOutException(WTCollection versionedCollection, WTKeyedMap result) throws WTException {
		if (versionedCollection == null) return false;
		if (versionedCollection.size() == 0) return false;

		WTKeyedMap failedChecks = NonLatestReviseValidator.validateNonLatestReviseSuccessors(versionedCollection, false);
		// All failures of the non-latest check are merged, possibly several, even when
		// report_errors is true.
		result.putAll(failedChecks);
		if (failedChecks.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records the errors of the non-latest revise check for successors checked out to a sandbox.
	 *
	 * @param collection the set of objects in question
	 * @param result     the map receiving the errors
	 * @return true if an error was recorded
	 * @throws WTException if something goes wrong
	 */
	protected static boolean populatedHasSuccessorSandoxCheckedOutException(WTCollection collection, WTKeyedMap result) throws WTException {
		if (collection == null) return false;
		if (collection.size() == 0) return false;

		WTKeyedMap failedChecks = NonLatestReviseValidator.validateNonLatestReviseSandboxSuccessors(collection, false);
		result.putAll(failedChecks);
		if (failedChecks.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records an error if the branch of the versioned object is checked out.
	 *
	 * @param versioned the versioned object to check
	 * @param result    the map receiving the error
	 * @return true if an error was recorded
	 * @throws WTException if something went wrong
	 */
	private static boolean populatedNonLatestCheckoutException(Versioned versioned, WTKeyedMap result) throws WTException {
		if (versioned instanceof Workable) {
			Workable workable = (Workable) versioned;
			// Catches a checkout anywhere on the object's branch, even when the object itself is
			// not the checked out original.
			if (WorkInProgressHelper.service.isBranchCheckedOut(workable)) {
				result.put(versioned, new WTException(new WTMessage(RESOURCE, "73", new Object[]{IdentityFactory.getDisplayIdentity(workable)})));
				return true;
			}
		}
		return false;
	}
}
