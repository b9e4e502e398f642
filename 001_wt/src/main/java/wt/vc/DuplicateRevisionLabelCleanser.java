package wt.vc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import wt.enterprise.RevisionControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.series.MultilevelSeries;
import wt.series.SeriesHelper;
import wt.series.SeriesIncrementInvalidException;
import wt.series.SeriesServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;

/*************************************************************************
 *************************************************************************
 * <b> NOT SUPPORTED IN THIS RELEASE
 *
 * <p>This class is a tool for finding, reporting and optionally fixing the duplicate revision labels for versioned
 * objects. It uses information in a configuration file, wt/vc/DuplicateRevisionLabelCleanser.txt, to
 * find out which tables  need to be checked for  duplicates. Along with the tables, the configuration file also maps
 * database columns as unique composite values that makes it a unique index.
 *
 * <p> The tool makes the following assumptions.
 *  1) For a given Master, the iterations are linked correctly by predecessors.
 *  2) For a Master, the version identifier of an iteration is the same as that of the Control branch the iteration belongs to.
 *
 * <br> Examples:
 * a) If an object has the following revisions, A, B, C, C, D, E, the tool will fix the object to have
 * revisions A, B, C, D, E, F (the last 3 revisions are bumped up)
 * b) If an objects has the following revisions A, B, C, C, E, F, the tool will fix the object to have
 * revisions A, B, C, D, E, F (the second 'C' is changed to 'D' and rest of the revisions are not touched).
 * c) If an object has the following revisions, A, B, C, C, D, E, E, E, F, the tool will fix the object to have
 * revisions A, B, C, D, E, F, G, H, I (relabeled starting from the second 'C')
 *
 * <p> Note that duplicate iterations are not detected or reported by this tool.
 *
 *************************************************************************
 *************************************************************************
 */
@SuppressWarnings("resource")
public class DuplicateRevisionLabelCleanser extends VersionControlCleanser {
	private static final long serialVersionUID = -5365623968135487341L;
	private static final boolean supportedInThisRelase = false;
	protected static final String configurationFilePath = "wt/vc/DuplicateRevisionLabelCleanser.txt";

	private Map<String, Set<ClassInfo>> tableToClassInfoMap = null;

	// Expressions to ignore while analyzing the tables for duplicates
	private static ArrayList<String> expressionsToIgnore;

	// The expression for ViewManageable View Identifier
	private static String viewIdExpression;

	// The followign 2 variable hold the SQL expressions to exclude certain rows from the duplicate search for certain types of objects
	// For instance we don't consider variations and one-off versions as indicated in the expressions
	private static String sqlAppendClauseToIgnorePartOneOffVersions;
	private static String sqlAppendClauseToIgnorePartViews;

	// Other constants used for fixing the corrupted masters
	private static final String TABLE_NAME = "#TN#";
	private static final String CONTROLBRANCH_VERSION_ID_VALUE = "#CBVIV#";
	private static final String VERSIONED_VERSION_ID_VALUE = "#VVIV#";
	private static final String PERSISTABLE_OBJECT_ID_VALUE = "#POIV#";
	private static final String ITERATED_BRANCH_ID_VALUE = "#IBIV#";
	private static final String VERSIONED_VERSION_SORT_ID_VALUE = "#VVSIV#";
	private static final String UPDATE_CONTROLBRANCH_VERSION_ID_TEMPLATE;
	private static final String UPDATE_VERSIONED_VERSION_ID_TEMPLATE;

	private boolean analyseDroppedLinksForDuplicates = true;

	static {
		expressionsToIgnore = new ArrayList<String>();
		expressionsToIgnore.add("?" + VersionControlCleanser.ONEOFFVERSIONED_VERSION_ID);
		expressionsToIgnore.add("?" + VersionControlCleanser.VERSIONED_VERSION_LEVEL);
		expressionsToIgnore.add("?" + VersionControlCleanser.VIEWMANAGEABLE_VARIATION1);
		expressionsToIgnore.add("?" + VersionControlCleanser.VIEWMANAGEABLE_VARIATION2);
		viewIdExpression = "?" + VersionControlCleanser.VIEWMANAGEABLE_VIEW_ID;

		sqlAppendClauseToIgnorePartOneOffVersions =
				"(t1." + VersionControlCleanser.ONEOFFVERSIONED_VERSION_ID + " IS NULL AND t2." + VersionControlCleanser.ONEOFFVERSIONED_VERSION_ID + " IS NULL)";

		sqlAppendClauseToIgnorePartViews =
				"(t1." + VersionControlCleanser.VERSIONED_VERSION_LEVEL + "=1 AND t2." + VersionControlCleanser.VERSIONED_VERSION_LEVEL + "=1) AND " +
						"(t1." + VersionControlCleanser.VIEWMANAGEABLE_VARIATION1 + " IS NULL AND t2." + VersionControlCleanser.VIEWMANAGEABLE_VARIATION1 + " IS NULL) AND " +
						"(t1." + VersionControlCleanser.VIEWMANAGEABLE_VARIATION2 + " IS NULL AND t2." + VersionControlCleanser.VIEWMANAGEABLE_VARIATION2 + " IS NULL)";

		UPDATE_CONTROLBRANCH_VERSION_ID_TEMPLATE =
				"UPDATE " + VersionControlCleanser.CONTROLBRANCH + " SET " + VersionControlCleanser.CONTROLBRANCH_VERSION_ID + " = '"
						+ CONTROLBRANCH_VERSION_ID_VALUE + "' WHERE " + PERSISTABLE_OBJECT_ID + " = " + PERSISTABLE_OBJECT_ID_VALUE;

		UPDATE_VERSIONED_VERSION_ID_TEMPLATE =
				"UPDATE " + TABLE_NAME + " SET " + VERSIONED_VERSION_ID + " = '" + VERSIONED_VERSION_ID_VALUE
						+ "', " + VERSIONED_VERSION_SORT_ID + " = '" + VERSIONED_VERSION_SORT_ID_VALUE + "'" + " WHERE "
						+ VersionControlCleanser.ITERATED_BRANCH_ID + " = " + ITERATED_BRANCH_ID_VALUE;
	}

	/**
	 * A little class for holding information about an index that needs to be cleansed
	 */
	private class IndexToCheck implements Comparable<IndexToCheck> {
		// The expressions of the index include '?' to indicate where the table alias belongs
		// in an expression.
		String tableName;
		List<String> expressions;
		Class persistableClass;
		String bufferedToString = null;

		IndexToCheck(String tableName, Class persistableClass, List<String> expressions) {
			this.tableName = tableName.trim();
			this.expressions = expressions;
			this.persistableClass = persistableClass;
		}

		public Class getPersistableClass() {
			return persistableClass;
		}

		public int compareTo(IndexToCheck o) {
			if (this == o) return 0;
			return this.toString().compareToIgnoreCase(o.toString());
		}

		public String toString() {
			if (bufferedToString == null) {
				StringBuffer bufferedString = new StringBuffer(tableName);
				bufferedString.append('(');
				for (int i = 0; i < expressions.size(); i++) {
					if (i > 0) bufferedString.append(',');
					bufferedString.append(expressions.get(i).replaceAll("\\?", ""));
				}
				bufferedString.append(')');
				bufferedToString = bufferedString.toString();
			}
			return bufferedToString;
		}
	}

	/**
	 * The tool's entry point
	 */
	protected void cleanse() {

		ObjectReference originalIterationRef = null;
		ObjectReference duplicateIterationRef = null;

		List<MasterContext> corruptedMasters;
		Connection dbConn;

		try {
			// Get the details of the indices that need to be checked for duplicates
			// from the configuration file on the classpath.
			List<IndexToCheck> indices = readConfigurationFile();

			if (indices == null || indices.isEmpty()) {
				println("\n\nThere are no indices to be checked. Is the configuration file complete?");
				return;
			}

			// Get the database connection
			WTConnection conn = (WTConnection) MethodContext.getContext().getConnection();
			dbConn = conn.getConnection();

			// Check the indices, one at a time, for duplicates
			corruptedMasters = checkIndices(indices, dbConn);

			if (corruptedMasters.isEmpty()) {
				println("\n\nThe specified indices do not have any duplicate data");
				return;
			}
		} catch (Throwable ex) {
			if (ex.getCause() == null) {
				println(ex.getLocalizedMessage());
			} else {
				println(ex);
			}
			return;
		}

		println("\n\nFound " + corruptedMasters.size() + " master(s) with duplicate data");

		// Plan the fixes
		analyzeMastersForDataCorruption(corruptedMasters);

		printAnalysisReport(corruptedMasters);

		// If we are not asked to fix the data, then we are done
		if (getUpdate()) {
			// First, filter out the masters that are not fixable by this tool
			removeMastersThatAreNotFixable(corruptedMasters);

			// Process and fix each of the corrupted masters
			int fixedMastersCount = fixCorruptedMasters(corruptedMasters, dbConn);

			println(fixedMastersCount + " case(s) of masters with duplicate labels fixed.");
		}
	}

	private void removeMastersThatAreNotFixable(List<MasterContext> corruptedMasters) {
		Iterator<MasterContext> itr = corruptedMasters.iterator();
		while (itr.hasNext()) {
			MasterContext mctx = itr.next();
			if (!mctx.isFixableByThisTool()) {
				itr.remove();
			}
		}
	}

	/**
	 * Check whether the data stored in the specified indices has any duplicates
	 *
	 * @param indices The indices to check
	 * @param dbConn  The JDBC database connection
	 * @throws Throwable
	 */
	private List<MasterContext> checkIndices(List<IndexToCheck> indices, Connection dbConn)
			throws Throwable {
		List<MasterContext> corruptedMastersList = new ArrayList<MasterContext>();
		List<ObjectReference> mastersWithCorruptionList = new ArrayList<ObjectReference>();

		Statement stmt = dbConn.createStatement();
		try {
			String idCol = DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.theObjectIdentifier.id");
			String createStampCol = DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.createStamp");
			String modifyStampCol = DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.modifyStamp");
			String updateCountCol = DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.updateStamp");
			String markedForDeleteCol = DatabaseInfoUtilities.getPersistableColumnName(Persistable.class, "thePersistInfo.markForDelete");

			for (IndexToCheck itc : indices) {
				String table = itc.tableName;
				println("\n\nChecking index " + itc.toString());

				// form the SQL to be executed
				StringBuffer sql = new StringBuffer();

				sql.append("SELECT t1." + idCol + ", t2." + idCol);
				sql.append(", t1." + createStampCol + ", t2." + createStampCol);
				sql.append(", t1." + modifyStampCol + ", t2." + modifyStampCol);
				sql.append(", t1." + updateCountCol + ", t2." + updateCountCol);
				sql.append(", t1." + markedForDeleteCol + ", t2." + markedForDeleteCol);
				sql.append(", t1." + ITERATED_MASTER_CLASS);
				sql.append(", t1." + ITERATED_MASTER_ID);
				for (String idxCol : itc.expressions) {
					sql.append("," + idxCol.replaceAll("\\?", "t1."));
				}
				sql.append(" FROM " + table + " t1, " + table + " t2 WHERE ");

				for (String idxCol : itc.expressions) {
					// The self-join pairs distinct rows of the same table that agree on every
					// expression, with two nulls counted as equal. Each duplicate pair therefore
					// shows up twice, once with the ids in each order.
					String col1 = idxCol.replaceAll("\\?", "t1.");
					String col2 = idxCol.replaceAll("\\?", "t2.");
					sql.append("(").append(col1).append("=").append(col2);
					sql.append(" OR (").append(col1).append(" IS NULL AND ").append(col2).append(" IS NULL)) AND ");
				}

				// If this is a OneOffVersioned class then ignore the one-off versions.
				if (OneOffVersioned.class.isAssignableFrom(itc.getPersistableClass())) {
					sql.append(sqlAppendClauseToIgnorePartOneOffVersions).append(" AND ");
				}

				// For a ViewManageable class, rows must also belong to the same view (unless the index
				// already compares the view) and only top level rows without variations are considered.
				if (ViewManageable.class.isAssignableFrom(itc.getPersistableClass())) {
					// The view column is added only when the index does not already compare it, so
					// the same condition is not appended twice.
					if (!itc.expressions.contains(viewIdExpression)) {
						String col1 = viewIdExpression.replaceAll("\\?", "t1.");
						String col2 = viewIdExpression.replaceAll("\\?", "t2.");
						sql.append("(").append(col1).append("=").append(col2);
						sql.append(" OR (").append(col1).append(" IS NULL AND ").append(col2).append(" IS NULL)) AND ");
					}
					sql.append(sqlAppendClauseToIgnorePartViews).append(" AND ");
				}

				// A row is never paired with itself, so only real duplicates are returned.
				sql.append("t1.").append(idCol).append(" <> t2.").append(idCol);
				sql.append(" ORDER BY t1.").append(idCol);

				String sqlToExecute = sql.toString();

				if (getVerbose()) {
					println("\nSQL=" + sqlToExecute);
				}

				// execute the SQL
				ResultSet rswithDups = null;
				long duplicateCount = 0;
				rswithDups = stmt.executeQuery(sqlToExecute);
				if (rswithDups != null) {
					while (rswithDups.next()) {
						if (getVerbose()) {
							printDuplicates(itc, rswithDups);
						}

						// The master id and class are read by column name, so the selected columns
						// must keep these unqualified names in the result set.
						String masterIdStr = rswithDups.getString(ITERATED_MASTER_ID);
						Class<?> linkedMasterClass = Class.forName(rswithDups.getString(ITERATED_MASTER_CLASS));
						long masterId = Long.valueOf(masterIdStr).longValue();
						ObjectReference masterRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(linkedMasterClass, masterId));

						// A master is kept once across all indices; the table recorded is the one
						// where its duplicate was found first. A list contains check makes this
						// quadratic in the number of masters.
						if (!mastersWithCorruptionList.contains(masterRef)) {
							mastersWithCorruptionList.add(masterRef);

							duplicateCount++;

							MasterContext mctx = new MasterContext(masterRef);
							mctx.setTableName(itc.tableName);

							corruptedMastersList.add(mctx);
						}

					}
					// close the ResultSet
					rswithDups.close();
				}
				if (duplicateCount == 0) {
					println("\nNo duplicates were found for index expression " + itc);
				} else {
					println("\nDuplicate rows found for index expression " + itc + " (" + duplicateCount + " of them)");
				}
			}
			stmt.close();

			stmt = null;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqe) {
					println(sqe);
				}
			}
		}

		return corruptedMastersList;
	}

	/**
	 * Print details about the duplicate rows
	 */
	private void printDuplicates(IndexToCheck itc, ResultSet rswithDups) {
		try {
			ObjectReference refA = ObjectReference.newObjectReference(
					ObjectIdentifier.newObjectIdentifier(itc.getPersistableClass(),
							Long.valueOf(rswithDups.getString(1)).longValue()));

			ObjectReference refB = ObjectReference.newObjectReference(
					ObjectIdentifier.newObjectIdentifier(itc.getPersistableClass(),
							Long.valueOf(rswithDups.getString(2)).longValue()));

			println("\nDuplicate ids: " + IdentityFactory.getDisplayIdentity(refA.getObject())
					+ " [" + refA.toString() + "],"
					+ IdentityFactory.getDisplayIdentity(refB.getObject())
					+ " [" + refB.toString() + "]");
		} catch (Exception wtex) {
			println(wtex);
		}
	}

	/************************************************************************
	 *
	 * A helper class for holding information about Control Branches, their iterations
	 * and relationship between them. It is also used for holding information about
	 * Control Branch and its iterations once duplicate labels are fixed for a
	 * Control Branch.
	 *
	 ************************************************************************/
	public class ControlBranchContext {
		private ObjectReference controlBranchRef;
		private LinkedList<ObjectReference> iterationsRefs;
		private boolean iterationsLinkedByPredecessors;

		String newVersionId;
		String oldVersionId;

		String oldVersionSortId;
		String newVersionSortId;

		private boolean preRequisitesVerified = true;
		private String preRequisitesVerficationErrorText = null;

		public ControlBranchContext(long controlBranchId) throws WTException {
			iterationsRefs = new LinkedList<ObjectReference>();
			iterationsLinkedByPredecessors = false;
			newVersionId = null;
			oldVersionId = null;
			oldVersionSortId = null;
			newVersionSortId = null;

			ObjectIdentifier controlBranchObjectIdentifier = ObjectIdentifier.newObjectIdentifier(ControlBranch.class, controlBranchId);
			controlBranchRef = ObjectReference.newObjectReference(controlBranchObjectIdentifier);
		}

		public ObjectReference getControlBranchRef() throws WTException {
			return controlBranchRef;
		}

		public ControlBranch getControlBranch() throws WTException {
			return (ControlBranch) controlBranchRef.getObject();
		}

		public void addIteration(RevisionControlled iteration) throws WTException {
			iterationsRefs.add(ObjectReference.newObjectReference(iteration));
		}

		public LinkedList<ObjectReference> getIterationsRefs() throws WTException {
			return iterationsRefs;
		}

		public String getNewVersionId() {
			return newVersionId;
		}

		public void setNewVersionId(String newVersionId) {
			this.newVersionId = newVersionId;
		}

		public String getOldVersionId() {
			return oldVersionId;
		}

		public void setOldVersionId(String oldVersionId) {
			this.oldVersionId = oldVersionId;
		}

		public String getOldVersionSortId() {
			return oldVersionSortId;
		}

		public void setOldVersionSortId(String oldVersionSortId) {
			this.oldVersionSortId = oldVersionSortId;
		}

		public String getNewVersionSortId() {
			return newVersionSortId;
		}

		public void setNewVersionSortId(String newVersionSortId) {
			this.newVersionSortId = newVersionSortId;
		}

		public boolean isPreRequisitesVerified() {
			return preRequisitesVerified;
		}

		public void setPreRequisitesVerified(boolean preRequisitesVerified) {
			this.preRequisitesVerified = preRequisitesVerified;
		}

		public String getPreRequisitesVerficationErrorText() {
			return preRequisitesVerficationErrorText;
		}

		public void setPreRequisitesVerficationErrorText(String preRequisitesVerficationErrorText) {
			this.preRequisitesVerficationErrorText = preRequisitesVerficationErrorText;
			setPreRequisitesVerified(false);
		}

		private ObjectReference getFirstIteration() throws WTException {
			linkIterationsByPredecessors();
			return iterationsRefs.isEmpty() ? null : iterationsRefs.getFirst();
		}

		private ObjectReference getLastIteration() throws WTException {
			linkIterationsByPredecessors();
			return iterationsRefs.isEmpty() ? null : iterationsRefs.getLast();
		}

		public boolean verifyPrerequisites() throws WTRuntimeException, WTException {
			return verifyPredecessorsChain() && verifyVersionIds();
		}

		public void deflate() throws WTException {
			controlBranchRef.deflate();
			for (ObjectReference iteration : iterationsRefs) {
				iteration.deflate();
			}
		}

		public void setNewVersionIdentifier(VersionIdentifier versionIdentifier)
				throws SeriesIncrementInvalidException, VersionControlException, WTPropertyVetoException, WTRuntimeException, WTException {

			// Make sure the new version is a valid value that can fit in the allotted space
			SeriesHelper.validateInSeriesRange(versionIdentifier.getSeries());

			// The old values are captured before the new ones are stored, so the undo statements
			// in fixCorruptedMaster can restore them.
			this.oldVersionId = getControlBranch().getVersionId();

			RevisionControlled firstIteration = (RevisionControlled) getFirstIteration().getObject();
			// The sort id is taken from the first iteration because, per verifyVersionIds, all
			// iterations of the branch carry the same version.
			this.oldVersionSortId = firstIteration.getVersionIdentifier().getVersionSortId();

			this.newVersionSortId = SeriesServerHelper.getSeriesSortId(versionIdentifier.getSeries());
			this.newVersionId = versionIdentifier.getVersionId();
		}

		private boolean verifyPredecessorsChain() throws WTRuntimeException, WTException {
			// This is is the earlytime we can link objects by their predecessors.
			linkIterationsByPredecessors();

			ObjectReference predecessor = null;

			// Now, make sure each iteration's predecessor is the one before it
			for (ObjectReference iterationRef : iterationsRefs) {
				if (predecessor != null) {
					RevisionControlled iteration = (RevisionControlled) iterationRef.getObject();

					ObjectReference actualPredecessorRef = iteration.getIterationInfo().getPredecessor();
					if (actualPredecessorRef == null || !actualPredecessorRef.equals(predecessor)) {
						setPreRequisitesVerficationErrorText("Iterations not linked correctly by predecessor");
						return false;
					}
				}
				predecessor = iterationRef;
			}
			return true;
		}

		// Arranges the iterations of the Control Branch in the order given by their
		// predecessor links. If the iterations cannot all be arranged into one chain,
		// an exception is thrown.
		private void linkIterationsByPredecessors() throws WTException {
			if (iterationsLinkedByPredecessors) return;

			LinkedList<ObjectReference> newList = new LinkedList<ObjectReference>();

			int originalListSize = this.iterationsRefs.size();

			// Iterations are taken out of the original list as they are placed in the new one
			LinkedList<ObjectReference> localIterRefs = this.iterationsRefs;

			ObjectReference currentIterationRef = null;
			int index = 0;
			// Walks backwards from a picked iteration through its predecessors, inserting each one
			// just before the element placed last. For example, with refs [3, 1, 2] where 2's
			// predecessor is 1 and 3's is 2: 3 is placed first, then 2 at index 0, then 1 at index
			// 0, giving [1, 2, 3].
			while (localIterRefs.size() > 0 || currentIterationRef != null) {
				if (currentIterationRef != null) {
					// index is the position just after the element that was added first, so index
					// - 1 puts each predecessor in front of the run built so far within the
					// current chain.
					newList.add(index - 1, currentIterationRef);

				} else {
					currentIterationRef = localIterRefs.remove();
					newList.add(currentIterationRef);
					index = newList.size();
				}

				// The loop stops as soon as the source list is empty, even if the current
				// iteration's predecessor is not yet placed; that predecessor lies outside this
				// branch's iterations.
				if (localIterRefs.isEmpty()) {
					break;
				}

				// Move on the the prredecessor
				RevisionControlled iteration = (RevisionControlled) currentIterationRef.getObject();

				ObjectReference predecessor = iteration.getIterationInfo().getPredecessor();
				// An iteration with no predecessor ends the current chain, and the next pass
				// starts a new one from the head of the remaining list.
				if (predecessor == null || predecessor.getObjectId() == null) {
					currentIterationRef = null;
					continue;
				}

				int predecessorIndex = findIterationIndex(localIterRefs, predecessor.getObjectId().getId());

				if (predecessorIndex != -1) {
					currentIterationRef = localIterRefs.remove(predecessorIndex);
				} else {
					currentIterationRef = null;
				}
			}

			// A second chain leaves elements unplaced only if the loop breaks early, so in
			// practice the size check below is what catches a mismatch.
			if (!localIterRefs.isEmpty()) {
				throw new WTException("Unable to arrange iterations by predecessors. Iterations are likely not linked correctly by predecessor for control branch "
						+ controlBranchRef.toString());
			}

			// When several separate chains exist, each is placed at its own start index, so the
			// result can still contain every element while not forming one chain;
			// verifyPredecessorsChain detects that case afterwards.
			if (newList.size() != originalListSize) {
				throw new WTException("Unable to arrange iterations by predecessors. Iterations are likely not linked correctly by predecessor for control branch "
						+ controlBranchRef.toString());
			}

			iterationsLinkedByPredecessors = true;
			this.iterationsRefs = newList;
		}

		// Verifies that the version Id of Iterations is the same as that of the Control Branch
		private boolean verifyVersionIds() throws WTException {
			String controlBranchVersionId = getControlBranch().getVersionId();

			if (controlBranchVersionId == null || controlBranchVersionId.trim().length() == 0) {
				throw new WTException("Version Id of the Control branch " + getControlBranch().toString() + " is null or empty");
			}

			for (ObjectReference objRef : iterationsRefs) {
				String versionId = ((RevisionControlled) objRef.getObject()).getVersionIdentifier().getVersionId();
				if (versionId == null || versionId.trim().length() == 0) {
					setPreRequisitesVerficationErrorText("Version Id of the object " + IdentityFactory.getDisplayIdentity(objRef.getObject()) + " is null or empty");
					return false;
				}
				if (!versionId.equals(controlBranchVersionId)) {
					setPreRequisitesVerficationErrorText("Version Id of " + IdentityFactory.getDisplayIdentity(objRef.getObject()) + " is not the same as in the Control branch "
							+ getControlBranch().toString() + ". Control branch Version Id is " + controlBranchVersionId);
					return false;
				}
			}
			return true;
		}

		private int findIterationIndex(LinkedList<ObjectReference> iterationsRefs, long id) {
			int index = 0;
			for (ObjectReference objRef : iterationsRefs) {
				if (objRef.getObjectId().getId() == id) {
					return index;
				}
				index++;
			}
			return -1;
		}
	}

	/************************************************************************
	 *
	 * A helper class for holding a Master object and the ControlBranches that belong to it.
	 *
	 ************************************************************************/
	public class MasterContext {
		private String tableName;
		private final ObjectReference masterReference;
		private Map<Long, ControlBranchContext> branchIdToControlBranchContextMap = new HashMap<Long, ControlBranchContext>();
		private LinkedList<ControlBranchContext> controlBranchContexts = null;
		private String masterIdentityString = null;

		private boolean duplicateRevisionHasBeenFurtherRevised = false;
		private boolean duplicateRevisionHasBeenIterated = false;

		private List<String> versionList = null;

		private ObjectReference originalIteration;
		private ObjectReference duplicateIteration;
		private ObjectReference derivedFromIteration;

		private String originalIterationIdentityString = null;
		private String duplicateIterationIdentityString = null;
		private String derivedFromIterationIdentityString = null;

		private long originalId;
		private long duplicateId;
		private long derivedFromId;

		private boolean originalIterationHasLinks = false;

		private boolean preRequisitesVerified = true;
		private String preRequisitesVerficationErrorText = null;

		public boolean isDuplicateRevisionHasBeenFurtherRevised() {
			return duplicateRevisionHasBeenFurtherRevised;
		}

		public void setDuplicateRevisionHasBeenFurtherRevised(boolean duplicateRevisionHasBeenFurtherRevised) {
			this.duplicateRevisionHasBeenFurtherRevised = duplicateRevisionHasBeenFurtherRevised;
		}

		public boolean isDuplicateRevisionHasBeenIterated() {
			return duplicateRevisionHasBeenIterated;
		}

		public void setDuplicateRevisionHasBeenIterated(boolean duplicateRevisionHasBeenIterated) {
			this.duplicateRevisionHasBeenIterated = duplicateRevisionHasBeenIterated;
		}

		public List<String> getVersionList() {
			return (versionList == null) ? new ArrayList<String>() : versionList;
		}

		public void setVersionList(List<String> versionList) {
			this.versionList = versionList;
		}

		public ObjectReference getOriginalIteration() {
			return originalIteration;
		}

		public void setOriginalIteration(ObjectReference originalIteration) {
			this.originalIteration = originalIteration;
			// Appending "" turns a null display identity into the string "null" instead of a null
			// field.
			originalIterationIdentityString = IdentityFactory.getDisplayIdentity(originalIteration.getObject()) + "";
			originalId = originalIteration.getObjectId().getId();
		}

		public ObjectReference getDuplicateIteration() {
			return duplicateIteration;
		}

		public void setDuplicateIteration(ObjectReference duplicateIteration) {
			this.duplicateIteration = duplicateIteration;
			duplicateIterationIdentityString = IdentityFactory.getDisplayIdentity(duplicateIteration.getObject()) + "";
			duplicateId = duplicateIteration.getObjectId().getId();

			if (duplicateIteration.getObject() instanceof Workable) {
				// The derived-from iteration is recorded only for Workable objects.
				setDerivedFromIteration(VersionControlHelper.getDerivedFrom((Iterated) duplicateIteration.getObject()));
			}
		}

		public ObjectReference getDerivedFromIteration() {
			return derivedFromIteration;
		}

		public void setDerivedFromIteration(ObjectReference derivedFromIteration) {
			this.derivedFromIteration = derivedFromIteration;
			derivedFromIterationIdentityString = IdentityFactory.getDisplayIdentity(derivedFromIteration.getObject()) + "";
			derivedFromId = derivedFromIteration.getObjectId().getId();
		}

		public long getOriginalId() {
			return originalId;
		}

		public long getDuplicateId() {
			return duplicateId;
		}

		public long getDerivedFromId() {
			return derivedFromId;
		}

		public String getOriginalIterationIdentityString() {
			return originalIterationIdentityString;
		}

		public String getDuplicateIterationIdentityString() {
			return duplicateIterationIdentityString;
		}

		public String getDerivedFromIterationIdentityString() {
			return derivedFromIterationIdentityString;
		}

		public String getMasterIdentityString() {
			return (masterIdentityString == null) ? "" : masterIdentityString;
		}

		public boolean isOriginalIterationHasLinks() {
			return originalIterationHasLinks;
		}

		public void setOriginalIterationHasLinks(boolean originalIterationHasLinks) {
			this.originalIterationHasLinks = originalIterationHasLinks;
		}

		public boolean isPreRequisitesVerified() {
			return preRequisitesVerified;
		}

		public void setPreRequisitesVerified(boolean preRequisitesVerified) {
			this.preRequisitesVerified = preRequisitesVerified;
		}

		public String getPreRequisitesVerficationErrorText() {
			return preRequisitesVerficationErrorText;
		}

		public void setPreRequisitesVerficationErrorText(String preRequisitesVerficationErrorText) {
			this.preRequisitesVerficationErrorText = preRequisitesVerficationErrorText;
			setPreRequisitesVerified(false);
		}

		public boolean isFixableByThisTool() {
			// Currently the tool does not handle objects that have links to their original iterations
			if (originalIterationHasLinks) {
				return false;
			}

			// If the pre requisites are not verified then it is not fixable by this tool
			if (!isPreRequisitesVerified()) {
				return false;
			}

			return true;
		}

		public MasterContext(ObjectReference masterRef) {
			this.masterReference = masterRef;
		}

		public ObjectReference getMasterReference() {
			return masterReference;
		}

		public Mastered getMaster() {
			Mastered master = (Mastered) masterReference.getObject();
			if (masterIdentityString == null) {
				masterIdentityString = IdentityFactory.getDisplayIdentity(master) + "";
			}
			return master;
		}

		public ControlBranchContext getControlBranchContext(long controlBranchId) {
			return branchIdToControlBranchContextMap.get(controlBranchId);
		}

		public ControlBranchContext getControlBranchContext(Long controlBranchId) {
			return branchIdToControlBranchContextMap.get(controlBranchId);
		}

		public LinkedList<ControlBranchContext> getControlBranchContexts() throws WTException {
			linkControlBranchesByPredecessors();
			return controlBranchContexts;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getTableName() {
			return tableName;
		}

		public void addIteration(RevisionControlled iteration) throws WTException {
			long controlBranchId = iteration.getBranchIdentifier();
			ControlBranchContext ctxt = getControlBranchContext(controlBranchId);
			if (ctxt == null) {
				ctxt = new ControlBranchContext(controlBranchId);
				branchIdToControlBranchContextMap.put(controlBranchId, ctxt);
			}
			ctxt.addIteration(iteration);
		}

		public boolean verifyPrerequisites() throws WTRuntimeException, WTException {
			if (!verifyPredecessorsChain()) {
				return false;
			}

			// controlBranchContexts is set because verifyPredecessorsChain linked the branches
			// just before this loop.
			for (ControlBranchContext cbCtxt : controlBranchContexts) {
				boolean result = cbCtxt.verifyPrerequisites();
				if (!result) {
					this.setPreRequisitesVerficationErrorText(cbCtxt.getPreRequisitesVerficationErrorText());
					return false;
				}
			}
			return verifyVersionsAreValidAndIncreasing();
		}

		public void deflate() throws WTException {
			masterReference.deflate();
			if (controlBranchContexts != null) {
				for (ControlBranchContext cbCtxt : controlBranchContexts) {
					cbCtxt.deflate();
				}
			}
			if (originalIteration != null) originalIteration.deflate();
			if (duplicateIteration != null) duplicateIteration.deflate();
			if (derivedFromIteration != null) derivedFromIteration.deflate();
		}

		private boolean verifyPredecessorsChain() throws WTRuntimeException, WTException {
			// This is the earliest time we can link objects by predecessors
			linkControlBranchesByPredecessors();

			ControlBranch predecessor = null;

			for (ControlBranchContext ctxt : controlBranchContexts) {
				if (predecessor == null) {
					if (ctxt.getControlBranch().getPredecessor() != null) {
						setPreRequisitesVerficationErrorText("Control branch " + ctxt.getControlBranch().getVersionId() + " predecessor should be null but it is not");
						return false;
					}
				} else {
					if (ctxt.getControlBranch().getPredecessor() == null || !ctxt.getControlBranch().getPredecessor().equals(predecessor)) {
						setPreRequisitesVerficationErrorText("Possible fork in the control branch chain. Control branch " + ctxt.getControlBranch().getPersistInfo().getObjectIdentifier().getId()
								+ " for " + ctxt.getControlBranch().getVersionId() + " predecessor should be " + predecessor.getPersistInfo().getObjectIdentifier().getId() + " but it is not");
						return false;
					}
				}
				predecessor = ctxt.getControlBranch();
			}
			return true;
		}

		// Rearrange the Control Branches such that they linked by predecessors. The
		// new list is tracked maintained by the "controlBranchContexts"
		private void linkControlBranchesByPredecessors() throws WTException {
			// The ordering is computed once and cached. Iterations added after the first call do
			// not change the branch list, so all addIteration calls must happen before the first
			// call.
			if (controlBranchContexts != null) return;

			LinkedList<ControlBranchContext> controlBranchesToRearrange = new LinkedList<ControlBranchContext>(branchIdToControlBranchContextMap.values());

			LinkedList<ControlBranchContext> newList = new LinkedList<ControlBranchContext>();

			ControlBranchContext currentBranch = null;
			int index = 0;
			// This mirrors linkIterationsByPredecessors but works at the branch level. The
			// branches come from a HashMap, so the starting branch depends on hash order; a single
			// proper chain still ends up ordered oldest first.
			while (controlBranchesToRearrange.size() > 0 || currentBranch != null) {
				if (currentBranch != null) {
					newList.add(index - 1, currentBranch);

				} else {
					currentBranch = controlBranchesToRearrange.remove();
					newList.add(currentBranch);
					index = newList.size();
				}
				if (controlBranchesToRearrange.isEmpty()) {
					break;
				}
				// Move on the the prredecessor
				ControlBranch cb = currentBranch.getControlBranch();
				ControlBranch pred = cb.getPredecessor();
				if (pred == null) {
					currentBranch = null;
					continue;
				}
				int predIndex = findControlBranchIndex(controlBranchesToRearrange, pred.getPersistInfo().getObjectIdentifier().getId());
				if (predIndex != -1) {
					currentBranch = controlBranchesToRearrange.remove(predIndex);
				} else {
					currentBranch = null;
				}
			}

			if (!controlBranchesToRearrange.isEmpty()) {
				throw new WTException("Unable to arrange the control branches by predecessors. The branches are likely not linked correctly by predecessor.");
			}

			if (newList.size() != branchIdToControlBranchContextMap.size()) {
				throw new WTException("Unable to arrange the control branches by predecessors. The branches are likely not linked correctly by predecessor.");
			}

			controlBranchContexts = newList;
		}

		private boolean verifyVersionsAreValidAndIncreasing() throws WTRuntimeException, WTException {
			VersionIdentifier lastIdentifier = null;
			for (ControlBranchContext ctxt : controlBranchContexts) {
				RevisionControlled firstIteration = (RevisionControlled) ctxt.getFirstIteration().getObject();

				// Make sure the current version is a valid value that can fit in the allotted space
				VersionIdentifier currentIdentifier = firstIteration.getVersionIdentifier();
				SeriesHelper.validateInSeriesRange(currentIdentifier.getSeries());

				if (lastIdentifier != null) {
					// Make sure the current version is not lower than the previous
					if (lastIdentifier.getSeries().greaterThan(currentIdentifier.getSeries())) {
						setPreRequisitesVerficationErrorText("The versions are not in the increasing order. Version '" + lastIdentifier.getSeries().getValue() + "' precedes version '"
								+ currentIdentifier.getSeries().getValue() + "'");
						return false;
					}
				}

				lastIdentifier = currentIdentifier;
			}

			return true;
		}

		private int findControlBranchIndex(LinkedList<ControlBranchContext> controlBranchesToRearrange, long id) throws WTException {
			int index = 0;
			for (ControlBranchContext ctxt : controlBranchesToRearrange) {
				if (ctxt.getControlBranch().getPersistInfo().getObjectIdentifier().getId() == id) {
					return index;
				}
				index++;
			}
			return -1;
		}
	}

	/**
	 * Plans the data changes that need to be made to each of corrupted masters
	 *
	 * @param corruptedMasters
	 */
	private void analyzeMastersForDataCorruption(List<MasterContext> corruptedMasters) {
		Iterator<MasterContext> itr = corruptedMasters.iterator();
		while (itr.hasNext()) {
			MasterContext mctx = itr.next();

			if (getVerbose()) {
				println("\n\nRetrieving and analyzing data for master " + IdentityFactory.getDisplayIdentity(mctx.getMaster())
						+ " [" + mctx.getMasterReference() + "]\n");
			}

			try {

				QueryResult qr = VersionControlHelper.service.allIterationsOf(mctx.getMaster(), true);
				while (qr.hasMoreElements()) {
					RevisionControlled revisioned = (RevisionControlled) qr.nextElement();

					// Ignore one-off versions
					if (revisioned instanceof OneOffVersioned) {
						OneOffVersioned ofv = (OneOffVersioned) revisioned;
						// One-off versions are skipped so that only the main revision line is
						// checked; this matches the exclusion used in the SQL.
						if (ofv.getOneOffVersionIdentifier() != null && ofv.getOneOffVersionIdentifier().getValue() != null) {
							continue;
						}
					}

					// Ignore other variations
					if (revisioned.getVersionInfo().getIdentifier().getVersionLevel().intValue() > 1) {
						continue;
					}

					mctx.addIteration(revisioned);
				}

				// A master that fails the prerequisites keeps its error text and stays in the
				// list. It is reported as not fixable and removed before any update.
				if (!mctx.verifyPrerequisites()) {
					continue;
				}

				analyzeMasterForDataCorruption(mctx);

			} catch (Exception e) {
				// A master whose analysis throws is dropped entirely, so it appears in neither
				// report.
				itr.remove();
				println("Ignoring the master: " + mctx.getMasterReference().toString() + " due to the following:");
				println(e);
			} finally {
				try {
					mctx.deflate();
				} catch (WTException e) {
					println("Unable to deflate the master context" + IdentityFactory.getDisplayIdentity(mctx.getMaster()) + " [" + mctx.getMasterReference() + "]", e);
				}
			}
		}

		if (analyseDroppedLinksForDuplicates) {
			println("");
			List<String> objectIds = getObjectIdsToAnalyseForFroppedLinks(corruptedMasters);
			// Link analysis runs once, after all masters are analysed, over the original and
			// duplicate ids gathered from them; an id of 0 means none was recorded.
			Set<Long> objectIdsLinkedToOthers = getObjectIdsOfRoleAObjects((new QueryIteratedLinks()).processObjectIds(objectIds, getLogWriter()));
			for (MasterContext mctx : corruptedMasters) {
				if (objectIdsLinkedToOthers.contains(mctx.getOriginalId())) {
					mctx.setOriginalIterationHasLinks(true);
				}
			}
		}
	}

	private void printAnalysisReport(List<MasterContext> corruptedMasters) {
		if (corruptedMasters.size() <= 0) {
			return;
		}
		println("\n\nMasters that can be fixed by this tool");
		println("Master Identity\tMaster Reference\tVersion List\tOriginal Iteration Id\tDuplicate Iteration Id\tDuplicate Iteration Identity\tOriginal Iteration Has Links\tDuplicate Revised\tDuplicate Iterated\tOther Errors");

		Iterator<MasterContext> itr = corruptedMasters.iterator();
		while (itr.hasNext()) {
			MasterContext mctx = itr.next();
			if (mctx.isFixableByThisTool()) {
				println(mctx.getMasterIdentityString()
						+ "\t" + mctx.getMasterReference()
						+ "\t" + mctx.getVersionList()
						+ "\t" + mctx.getOriginalId()
						+ "\t" + mctx.getDuplicateId()
						+ "\t" + mctx.getDuplicateIterationIdentityString()
						+ "\t" + (mctx.isOriginalIterationHasLinks() ? "Yes" : "No")
						+ "\t" + (mctx.isDuplicateRevisionHasBeenFurtherRevised() ? "Yes" : "No")
						+ "\t" + (mctx.isDuplicateRevisionHasBeenIterated() ? "Yes" : "No")
						+ "\t" + (mctx.isPreRequisitesVerified() ? "" : mctx.getPreRequisitesVerficationErrorText()));
			}
		}

		println("\n\nMasters that can *not* be fixed by this tool");
		println("Master Identity\tMaster Reference\tVersion List\tOriginal Iteration Id\tDuplicate Iteration Id\tDuplicate Iteration Identity\tOriginal Iteration Has Links\tDuplicate Revised\tDuplicate Iterated\tOther Errors");

		itr = corruptedMasters.iterator();
		while (itr.hasNext()) {
			MasterContext mctx = itr.next();
			if (!mctx.isFixableByThisTool()) {
				println(mctx.getMasterIdentityString()
						+ "\t" + mctx.getMasterReference()
						+ "\t" + mctx.getVersionList()
						+ "\t" + mctx.getOriginalId()
						+ "\t" + mctx.getDuplicateId()
						+ "\t" + mctx.getDuplicateIterationIdentityString()
						+ "\t" + (mctx.isOriginalIterationHasLinks() ? "Yes" : "No")
						+ "\t" + (mctx.isDuplicateRevisionHasBeenFurtherRevised() ? "Yes" : "No")
						+ "\t" + (mctx.isDuplicateRevisionHasBeenIterated() ? "Yes" : "No")
						+ "\t" + (mctx.isPreRequisitesVerified() ? "" : mctx.getPreRequisitesVerficationErrorText()));
			}
		}
	}

	private Set<Long> getObjectIdsOfRoleAObjects(Map<ObjectReference, List<ObjectReference>> objectIdsLinkedToOthers) {
		Set<Long> linkedObjectids = new HashSet<Long>();
		if (objectIdsLinkedToOthers != null) {
			for (ObjectReference linkedToId : objectIdsLinkedToOthers.keySet()) {
				linkedObjectids.add(linkedToId.getObjectId().getId());
			}
		}
		return linkedObjectids;
	}

	private List<String> getObjectIdsToAnalyseForFroppedLinks(List<MasterContext> corruptedMasters) {
		Set<String> droppedLinkObjectIds = new HashSet<String>();
		for (MasterContext mctx : corruptedMasters) {
			// Zero marks an id that was never set, because the fields default to 0 in Java.
			if (mctx.getOriginalId() != 0) {
				droppedLinkObjectIds.add(mctx.getOriginalId() + "");
			}
			if (mctx.getDuplicateId() != 0) {
				droppedLinkObjectIds.add(mctx.getDuplicateId() + "");
			}
		}
		return new ArrayList<String>(droppedLinkObjectIds);
	}


	private void analyzeMasterForDataCorruption(MasterContext mctx) throws WTException, WTPropertyVetoException {
		analyzeMasterForDataCorruption(mctx, 0);
	}

	/**
	 * Determine the changes needed to the iterations of a Master for fixing the duplicate labels
	 *
	 * The Control Branches of the Master are walked from the given index until a version value
	 * is met a second time. Starting from that duplicate branch, each branch is given the version
	 * that follows the previous one. When that new version would not exceed the version a branch
	 * already has, the analysis starts over from that branch.
	 *
	 * @param mctx
	 * @param startBranchIndex
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	private void analyzeMasterForDataCorruption(MasterContext mctx, int startBranchIndex) throws WTException, WTPropertyVetoException {

		// Get the list of Branches (and iterations) in the order of their versions
		LinkedList<ControlBranchContext> ctxtList = mctx.getControlBranchContexts();

		List<String> versionList = new ArrayList<String>();

		// The last branch with a version that had not been seen before
		ControlBranchContext currentCtxt = null;

		// This gets set to the start index of the duplicate branch
		int i = -1;

		//
		// Go through the branches of the master in the increasing order of version
		// Find out whether there are any duplicate values
		//

		for (int branchIndex = startBranchIndex; branchIndex < ctxtList.size(); branchIndex++) {
			ControlBranchContext branchCtxt = ctxtList.get(branchIndex);
			String versionId = branchCtxt.getControlBranch().getVersionId();

			// The version ids in versionList are compared as strings, so the first repeated id
			// marks the duplicate branch. currentCtxt stays on the last branch whose id was new,
			// and its series is the base for renumbering.
			if (!versionList.contains(versionId)) {
				versionList.add(versionId);
				currentCtxt = branchCtxt;
				continue;
			} else {
				i = branchIndex;
				if (getVerbose()) {
					println(IdentityFactory.getDisplayIdentity(mctx.getMaster()) + " [" + mctx.getMasterReference() + "] has at least 2 branches with version '" + versionId + "'");
				}
				break;
			}
		}

		// The version list, flags and original/duplicate iterations are recorded only on the
		// top-level call, so the recursive restarts do not overwrite them with a partial view.
		if (startBranchIndex == 0) {
			mctx.setVersionList(getVersionsAsStrings(mctx));

			// Does the duplicate version iteration have any further revisions
			// or has been iterated
			if (i != -1) {
				// Any branch after the duplicate means the duplicate revision has been revised
				// further; the duplicate is checked for extra iterations only when it is the last
				// branch.
				if (ctxtList.size() - 1 > i) {
					mctx.setDuplicateRevisionHasBeenFurtherRevised(true);
				} else {
					ControlBranchContext duplicateBranchCtxt = ctxtList.get(i);
					if (duplicateBranchCtxt.getIterationsRefs().size() > 1) {
						mctx.setDuplicateRevisionHasBeenIterated(true);
					}
				}
			}

			if (analyseDroppedLinksForDuplicates && (i != -1)) {
				// currentCtxt is the branch just before the duplicate. It is the original only
				// when the repeat is adjacent, as in A, B, C, C.
				mctx.setOriginalIteration(currentCtxt.getFirstIteration());
				mctx.setDuplicateIteration(ctxtList.get(i).getFirstIteration());
			}
		}

		// If we are asked to fix things
		if (i != -1 && getUpdate()) {
			// Get the base series to be used for incrementing
			RevisionControlled firstIteration = (RevisionControlled) currentCtxt.getFirstIteration().getObject();
			// The series object is incremented in place. Whether that changes the iteration's own
			// identifier depends on whether getSeries returns a shared object.
			MultilevelSeries series = firstIteration.getVersionIdentifier().getSeries();

			// Increment the versions
			for (int j = i; j < ctxtList.size(); j++) {
				ControlBranchContext ctxt = ctxtList.get(j);

				// Increment the series value
				series.increment();

				// Check to make sure we haven't exceeded the version value that already exists in
				// the system. If the next logical versions value already exists then we need to
				// move beyond this point and recursvely number correct the versions that follow
				RevisionControlled currentFirstIteration = (RevisionControlled) ctxt.getFirstIteration().getObject();
				VersionIdentifier vid = currentFirstIteration.getVersionIdentifier();
				// Recursing at j restarts duplicate detection from that branch with an empty
				// versionList, so versions before j are not seen again in the restarted pass.
				if (!series.greaterThan(vid.getSeries())) {
					// Recursively call the method with the next branch to be examined
					analyzeMasterForDataCorruption(mctx, j);
					return;
				}

				// A branch is given new values only here; branches without a new version id are
				// skipped in fixCorruptedMaster.
				ctxt.setNewVersionIdentifier(VersionIdentifier.newVersionIdentifier(series));
			}
		}
	}

	private List<String> getVersionsAsStrings(MasterContext mctx) throws WTException {
		List<String> versionList = new ArrayList<String>();
		LinkedList<ControlBranchContext> ctxtList = mctx.getControlBranchContexts();

		for (int i = 0; i < ctxtList.size(); i++) {
			ControlBranchContext currentCtxt = ctxtList.get(i);

			LinkedList<ObjectReference> iterationList = currentCtxt.getIterationsRefs();

			for (int j = 0; j < iterationList.size(); j++) {
				ObjectReference ref = iterationList.get(j);
				RevisionControlled iteration = (RevisionControlled) ref.getObject();
				IterationIdentifier vid = iteration.getIterationIdentifier();

				String version = currentCtxt.getControlBranch().getVersionId() + "." + vid.getValue();
				versionList.add(version);
			}
		}

		return versionList;
	}

	/**
	 * Fixes the data corruption of each master, committing the changes per master
	 * and writing the statements that undo them to the undo file
	 *
	 * @param corruptedMasters
	 * @param dbConn
	 * @return int the number of masters fixed
	 */
	private int fixCorruptedMasters(List<MasterContext> corruptedMasters, Connection dbConn) {
		// Perform the update
		int count = 0;
		for (MasterContext mctx : corruptedMasters) {
			try {
				Collection<String> undoSqls = new ArrayList<String>();

				if (getVerbose()) {
					// The not-fixable check runs only in verbose mode. Otherwise nothing here
					// filters masters, so callers must remove unfixable masters beforehand, as
					// cleanse does.
					if (!mctx.isFixableByThisTool()) {
						println("\n\nNot fixing master" + IdentityFactory.getDisplayIdentifier(mctx.getMaster()) + "because it is not fixable by this tool\n");
						continue;
					} else {
						println("\n\nFixing revision labels for master " + IdentityFactory.getDisplayIdentifier(mctx.getMaster()) + "\n");
					}
				}
				fixCorruptedMaster(mctx, dbConn, undoSqls);

				undoSqls.add("COMMIT");
				if (getUndoWriter() != null) {
					for (String undoSql : undoSqls) {
						getUndoWriter().println(undoSql);
					}
				}
				// Each master is committed on its own, so a failure later in the list leaves
				// earlier masters changed. Their undo lines are already written at that point.
				dbConn.commit();
				count++;
			} catch (Exception ex) {
				println(ex);
				try {
					// The rollback discards only the current master's statements, because every
					// earlier master has already been committed.
					dbConn.rollback();
					println("No changes made for master " + IdentityFactory.getDisplayIdentifier(mctx.getMaster()));
				} catch (Throwable thr) {
					println("Unable to rollback the changes made for master " + IdentityFactory.getDisplayIdentifier(mctx.getMaster()), thr);
				}
			}
		}
		return count;
	}

	/**
	 * Corrects the duplicate labels for a Master
	 *
	 * @param mctx
	 * @param dbConn
	 * @param undoSqls collects the statements that undo the changes
	 * @throws WTException
	 * @throws SQLException
	 */
	private void fixCorruptedMaster(MasterContext mctx, Connection dbConn, Collection<String> undoSqls) throws WTException, SQLException {
		undoSqls.add("-- " + IdentityFactory.getDisplayIdentifier(mctx.getMaster()) + " --");

		for (ControlBranchContext cctxt : mctx.getControlBranchContexts()) {
			if (cctxt.getNewVersionId() == null) {
				continue;
			}

			String rid = "" + cctxt.getControlBranchRef().getObjectId().getId();

			// replaceFirst treats its replacement as a regex replacement, so a '$' or '\' in a
			// version id would be interpreted as a group reference or escape.
			String redoSql = UPDATE_CONTROLBRANCH_VERSION_ID_TEMPLATE.replaceFirst(PERSISTABLE_OBJECT_ID_VALUE, rid);
			String tmp = redoSql.replaceFirst(CONTROLBRANCH_VERSION_ID_VALUE, cctxt.getNewVersionId());
			String controlBranchUndoSql = redoSql.replaceFirst(CONTROLBRANCH_VERSION_ID_VALUE, cctxt.getOldVersionId());
			String controlBranchRedoSql = tmp;

			if (getVerbose()) {
				println(controlBranchRedoSql);
			}

			// The updates are applied to the master's table as recorded in checkIndices, which is
			// the table of the index where the duplicate was found first.
			redoSql = UPDATE_VERSIONED_VERSION_ID_TEMPLATE.replaceFirst(TABLE_NAME, mctx.getTableName()).replaceFirst(ITERATED_BRANCH_ID_VALUE, rid);
			tmp = redoSql.replaceFirst(VERSIONED_VERSION_ID_VALUE, cctxt.getNewVersionId());
			tmp = tmp.replaceFirst(VERSIONED_VERSION_SORT_ID_VALUE, cctxt.getNewVersionSortId());

			// The undo statements are built from the template with the old values. They are
			// written only after the master's updates succeed, and with a trailing COMMIT.
			String iterationsUndoSql = redoSql.replaceFirst(VERSIONED_VERSION_ID_VALUE, cctxt.getOldVersionId());
			iterationsUndoSql = iterationsUndoSql.replaceFirst(VERSIONED_VERSION_SORT_ID_VALUE, cctxt.getOldVersionSortId());

			redoSql = tmp;

			if (getVerbose()) {
				println(redoSql);
			}

			PreparedStatement pstmt;

			// fix Control branch object
			pstmt = dbConn.prepareStatement(controlBranchRedoSql);
			pstmt.executeUpdate();
			pstmt.close();
			undoSqls.add(controlBranchUndoSql);

			// fix Iterations of the Control branch
			pstmt = dbConn.prepareStatement(redoSql);
			pstmt.executeUpdate();
			pstmt.close();
			undoSqls.add(iterationsUndoSql);
		}
	}

	/**
	 * Read the contents of the configuration file on the classpath. Each
	 * line has the format TableName(:Expression)+, where a '?' in an
	 * expression marks where the table belongs in the expression.
	 *
	 * @throws WTException
	 */
	private List<IndexToCheck> readConfigurationFile() throws IOException, WTException {
		String configFile = getConfigurationFilePath();
		if (getVerbose()) {
			println("Reading configuration from file with path '" + configFile + "'");
		}
		InputStream is = (WTContext.getContext()).getResourceAsStream(configFile);
		if (is == null) {
			throw new WTException("Unable to locate the configuration file '" + configFile + "' on the classpath.");
		}

		// line-based reading
		BufferedReader bReader = new BufferedReader(new InputStreamReader(is));

		List<IndexToCheck> cleansers = new ArrayList<IndexToCheck>();

		String line = bReader.readLine();
		if (line != null) {
			line = line.trim();
		}
		String[] fields;
		int lineNumber = 1;
		while (line != null) {

			if (line.equals("") || line.startsWith("#") || line.startsWith("//")) {
				line = bReader.readLine();
				lineNumber = lineNumber + 1;
				continue;
			}

			// An empty line segment, such as "T::?a", survives the split as an empty string and is
			// kept as an expression, which then fails the '?' check below.
			fields = line.split(":");

			// Putting the values into array list makes it easy to remove any columns that must be ignored
			ArrayList<String> fieldNames = new ArrayList<String>();
			for (String fld : fields) {
				if (fld != null) {
					fieldNames.add(fld);
				}
			}

			if (fieldNames.size() < 2) {
				throw new WTException("Line #" + lineNumber + " does not match expected format of TableName(:Expression)+");
			}

			String tableName = fieldNames.remove(0);
			ArrayList<String> columnNames = fieldNames;

			// Now remove any columns that should be ignored in the analysis
			columnNames.removeAll(expressionsToIgnore);

			// The remaining columns are the composite that makes up the unique index.
			// An expression here must include '?' to indicate where the table should be added in the
			// expression.
			for (String colName : columnNames) {
				// An expression without '?' is unchanged by the replacement, so this equality
				// detects a missing table alias marker; such an expression would compare a column
				// with itself or fail in the self-join.
				if (colName.equals(colName.replaceAll("\\?", "t1."))) {
					throw new WTException("Line #" + lineNumber + ".  Expression '" + colName + "' on table '" + tableName
							+ "' does not include '?' to indicate where the table belongs in the expression.");
				}
			}

			Class<?> persistableClass = mapTableToPersistableClass(tableName);
			if (persistableClass == null) {
				throw new WTException("Table with the name " + tableName + " does not map to any persistable class. Is the table name in the configuration file correct? ");
			}

			if (!RevisionControlled.class.isAssignableFrom(persistableClass)) {
				throw new WTException(tableName + " maps to class " + persistableClass.getName() + " that is not RevisionControlled");
			}

			IndexToCheck itc = new IndexToCheck(tableName, persistableClass, columnNames);

			// IndexToCheck does not override equals, so this contains check compares identity and
			// never matches a freshly created instance; lines that repeat a table and expressions
			// are each kept.
			if (!cleansers.contains(itc)) {
				cleansers.add(itc);
			}

			line = bReader.readLine();
			lineNumber = lineNumber + 1;
		}
		return cleansers;
	}

	private String getConfigurationFilePath() {
		return configurationFilePath;
	}

	private Class mapTableToPersistableClass(String tableName) throws WTException {
		Map<String, Set<ClassInfo>> map = getTableToClassInfoMap();
		Set<ClassInfo> cis = map.get(tableName);
		if (cis == null || cis.isEmpty()) {
			throw new WTException("Table " + tableName + " does not map to any persistable class. Is the table name correct?");
		}

		Class cls = null;
		ClassInfo ci = null;
		for (ClassInfo classInfo : cis) {
			// Link classes are skipped because several of them can share a base table; only
			// non-link classes count toward the single-class rule.
			if (classInfo instanceof LinkInfo) continue;
			if (ci == null) {
				ci = classInfo;
			} else {
				throw new WTException(tableName + " maps to more than one persistable classes");
			}
		}

		// The table maps only to link classes
		if (ci == null) {
			return null;
		}

		try {
			cls = Class.forName(ci.getClassname());
		} catch (ClassNotFoundException cnfe) {
			throw new WTException(cnfe, "Unable to map the table " + tableName + " to a persistable class");
		}

		return cls;
	}


	private Map<String, Set<ClassInfo>> getTableToClassInfoMap() throws WTIntrospectionException, PersistenceException {
		if (tableToClassInfoMap == null) {
			if (getVerbose()) {
				println("Determing which tables map to which modeled classes.");
			}

			// The case-insensitive keys let configuration table names match regardless of case.
			// The map is built once per tool instance.
			tableToClassInfoMap = new TreeMap(CaseInsensitiveStringComparator.INSTANCE);
			ClassInfo rootPersistable = WTIntrospector.getClassInfo(Persistable.class.getName());

			ClassInfo[] persistables = rootPersistable.getDescendentInfos();

			for (ClassInfo persistable : persistables) {
				if (isConcretePersistable(persistable)) {
					String baseTableName = DatabaseInfoUtilities.getBaseTableName(persistable);
					if (baseTableName != null) {
						Set<ClassInfo> cis = tableToClassInfoMap.get(baseTableName);
						if (cis == null) {
							cis = new HashSet<ClassInfo>();
							tableToClassInfoMap.put(baseTableName, cis);
						}
						cis.add(persistable);
					}
				}
			}
		}

		return tableToClassInfoMap;
	}

	private boolean isConcretePersistable(ClassInfo ci) {
		return (ci.isConcrete() && ci.isPersistable());
	}

	/**
	 * A Case-insenstive String comparator
	 */
	private static class CaseInsensitiveStringComparator implements Comparator<String> {
		static CaseInsensitiveStringComparator INSTANCE = new CaseInsensitiveStringComparator();

		public int compare(String s1, String s2) {
			if (s1 == null || s2 == null) {
				throw new NullPointerException("This comparator cannot be used on collections containing null references.");
			}
			return s1.compareToIgnoreCase(s2);
		}
	}

	/**
	 * Prints help information
	 */
	@Override
	protected void printHelp() {
		printlnNoLog("\nThis tool is not supported on this release");
	}

	/**
	 * @see wt.vc.VersionControlCleanser#printCleanserSpecificDescription()
	 */
	@Override
	protected void printCleanserSpecificDescription() {
		printlnNoLog("\nA tool for finding, reporting and optionally fixing the duplicate revision labels for versioned ");
		printlnNoLog("objects. It uses an input configuration file, wt/vc/DuplicateRevisionLabelcleanser.txt, that");
		printlnNoLog("specifies the database tables (of versioned objects) that need to be checked for duplicate rows.");
		printlnNoLog("Along with the tables, the input file also includes, for each table, the set of columns that uniquely");
		printlnNoLog("identify a table row.");

		printlnNoLog("\nThe tool makes the following assumptions.");
		printlnNoLog("\n1) For a given Master, the iterations are linked correctly by the predecessor links.");
		printlnNoLog("2) For a given Master, the version identifier of an iteration is the same as that of the");
		printlnNoLog("control branch that the iteration belongs to.");
		printlnNoLog("\nIn case any of the above assumptions are not true for a ");
		printlnNoLog("given master, the tool displays a warning and ignores that master.");

		printlnNoLog("\nExamples:");
		printlnNoLog("\na) If an object has the following revisions, A, B, C, C, D, E, the tool will fix the object to have ");
		printlnNoLog("revisions A, B, C, D, E, F (the last 3 revisions are bumped up)");
		printlnNoLog("b) If an objects has the following revisions A, B, C, C, E, F, the tool will fix the object to have ");
		printlnNoLog("revisions A, B, C, D, E, F (the second 'C' is changed to 'D' and rest of the revisions are not touched).");
		printlnNoLog("c) If an object has the following revisions, A, B, C, C, D, E, E, E, F, the tool will fix the object to have ");
		printlnNoLog("revisions A, B, C, D, E, F, G, H, I (relabeled starting from the second 'C')");

		printlnNoLog("\nNote that duplicate iterations are not detected or reported by this tool.");

		printlnNoLog("\nIt is recommended that this tool be executed with the -verbose flag first.  Any");
		printlnNoLog("objects listed in the output should then be investigated to make sure they");
		printlnNoLog("are the correct objects you intend to fix and then run the tool again");
		printlnNoLog("with the -update flag to perform the updates.\n");

		printlnNoLog("\nAt a high level, the tool can be used in 3 ways");
		printlnNoLog("\n  - to analyse and report the data corruption as below.");
		printlnNoLog("\n    java wt.vc.DuplicateRevisionLabelCleanser        ");
		printlnNoLog("\n  - to analyse, report and fix the data corruption as below.");
		printlnNoLog("    In this case the tool will generate an undo file that can be used, if needed, to undo the changes done by the tool.");
		printlnNoLog("\n    java wt.vc.DuplicateRevisionLabelCleanser - update");
		printlnNoLog("\n  - to undo the chnages done by the tool when it was executed in the update mode, as below.");
		printlnNoLog("\n    java wt.vc.DuplicateRevisionLabelCleanser -undo -undoFile <path to the undo file created when the tool was executed with -update flag earlier>");
		printlnNoLog("\nSee the usage information below for other command line options (-help, -logFile, verbose) supported by the tool");
		printlnNoLog("\n");
	}

	/**
	 * Prints common help information
	 */
	@Override
	protected void printCommonFlags() {
		printlnNoLog("       -help         : Show this help and terminate.\n");

		if (getVerboseValid())
			printlnNoLog("       -verbose      : Display detailed information about objects.\n");

		if (getUpdateValid()) {
			printlnNoLog("       -update       : Performs the updates as described above. In this case, the tool will generate ");
			printlnNoLog("                       an undo file that can be used later, if needed, to undo the update performed by the tool. ");
			printlnNoLog("                       The undo file is created in the directory $WT_HOME/logs.\n");

			printlnNoLog("                       This argument cannot be used in conjunction with -undo argument.\n");
		}

		if (getUndoValid()) {
			printlnNoLog("       -undo         : Undo a previous update. Requires -undoFile argument.");
			printlnNoLog("                       This argument cannot be used in conjunction with -update argument.\n");
		}

		printlnNoLog("       -logFile      : Specify the path and name of a file to log this tool's");
		printlnNoLog("                       output text.  If not given, a default log file will be created in directory $WT_HOME/logs.\n");

		if (getUndoValid()) {
			printlnNoLog("       -undoFile     : Specify the path and name of the file that has the information for undoing");
			printlnNoLog("                       changes made by this tool. The tool will read information from this file");
			printlnNoLog("                       to undo a previous update. The file name (full path) must be provided in this case\n");
			printlnNoLog("                       This argument should be used in conjunction with -undo argument.\n");
		}

		if (getOrgValid()) {
			printlnNoLog("       -org          : Specify the name of the organization container that");
			printlnNoLog("                       contains the objects that are to be considered by the");
			printlnNoLog("                       tool. If not specified then objects in all");
			printlnNoLog("                       organization containers will be considered.\n");
		}
	}

	@Override
	protected boolean getOrgValid() {
		return false;
	}

	/**
	 * Entry point for this tool. It reports that the tool is not supported
	 * in this release and exits.
	 *
	 * @param args the command line options
	 */
	public static void main(String... args) {
		// The tool exits here, so the code after this call never runs.
		System.out.println("This tool is not supported in this release");
		System.exit(1);
		try {
			DuplicateRevisionLabelCleanser tool = new DuplicateRevisionLabelCleanser();
			if (tool.localMain(args)) {
				System.exit(1);
			}
		} catch (Throwable e) {
			System.out.println(e.getLocalizedMessage());
			System.exit(1);
		}
		System.exit(0);
	}
}
