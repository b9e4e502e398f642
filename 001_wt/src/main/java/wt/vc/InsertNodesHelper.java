/*
 * Inserts a batch of not-yet-stored iterations into their version histories, each paired with the
 * ufid of the node it should branch from. insertNodes validates the input, then works inside one
 * transaction with version checks switched off. prepareInput gives every iteration, and any
 * unstored master, a fresh identifier, clears its branch links and groups the iterations by
 * master. For each master a NodesInserterPerMaster wraps the existing branches, arranges all
 * branches under a dummy root by view and series, and slots each iteration into its branch in
 * series order. It then repairs folders, latest flags, branch points and predecessors, and passes
 * new and changed objects to a shared PersistablesAccumulator, which writes them before commit.
 */
package wt.vc;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbHndCommonHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.pds.AbstractPersistableList;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.View;
import wt.vc.views.ViewException;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

/**
 * The two stamp-map fields are instance state that prepareInput overwrites on each call, so
 * separate insertNodes calls on one instance share them.
 */
public class InsertNodesHelper {

	/**
	 * Resource bundle name passed as the first argument of every VersionControlException thrown
	 * here; the second argument is the message key.
	 */
	private static final String RESOURCE = "wt.vc.vcResource";

	private static final Logger logger = LogR.getLogger(InsertNodesHelper.class
			.getName());

	/**
	 * Both maps are read from the current transaction's context in prepareInput and are keyed by
	 * persistable. initializePersistInfo reads them only when the object carries no stamp of its
	 * own; while they are null that fallback is skipped.
	 */
	Map createTimeStampMap = null;
	Map modifyTimeStampMap = null;

	/**
	 * Inserts the specified iterations, mapped to their branch point ufids,
	 * into their respective branches.
	 * 
	 * @param iterationsToUfidsMap
	 *            map of Iterated persistable objects to branch point ufids.
	 * @throws VersionControlException
	 */
	void insertNodes(WTKeyedMap iterationsToUfidsMap) throws WTException,
			VersionControlException {
		// A null or empty map returns before any transaction is started or the skip mode is
		// touched.
		if (iterationsToUfidsMap == null || iterationsToUfidsMap.isEmpty()) {
			return;
		}
		
		// The keyed map is copied into a plain HashMap keyed by the iteration objects, so the rest
		// of the code can use ordinary Map iteration and grouping.
		Map<Iterated, Ufid> iterations = new HashMap<Iterated, Ufid>();

		for (Iterator iterIter = iterationsToUfidsMap.wtKeySet()
				.persistableIterator(); iterIter.hasNext();) {
			Iterated anIteration = (Iterated) iterIter.next();

			iterations.put(anIteration, (Ufid) iterationsToUfidsMap.get(anIteration));

		}
		
		// Validation runs before the transaction starts and before the skip mode is set, so bad
		// input throws with nothing to roll back or reset.
		validateInput(iterations.keySet());
		
		// Version checks are switched off for the whole insert and switched back on when it
		// ends.
		StandardVersionControlService.setSkipVersionChecksMode(true);

		// One accumulator is shared by all per-master inserters, so their new and updated objects
		// pass through the same pending collections.
		PersistablesAccumulator persistablesAccumulator = new PersistablesAccumulator();

		Transaction transaction = new Transaction();
		try {
			transaction.start();

			// prepareInput reads the stamp maps from the transaction context, so it has to run
			// after transaction.start().
			Map<ObjectReference, Map<Iterated, Ufid>> iterationsPerMaster = prepareInput(iterations);

			for (Iterator masterIter = iterationsPerMaster.entrySet().iterator(); masterIter
					.hasNext();) {
				Map.Entry masterEntry = (Map.Entry) masterIter.next();

				ObjectReference masterReference = (ObjectReference) masterEntry
						.getKey();
				Map<Iterated, Ufid> iterationsForMaster = (Map<Iterated, Ufid>) masterEntry
						.getValue();

				// The constructor already queries the existing versions of a persistent master and
				// builds its branch tree, so each master is processed completely before the next
				// one.
				NodesInserterPerMaster nodesInserter = new NodesInserterPerMaster(
						masterReference, iterationsForMaster,
						persistablesAccumulator);
				nodesInserter.insertNodes();
				nodesInserter.logResults();
			}

			// Each inserter calls addObjectsToPersist with flush=true, which writes and resets the
			// collections, so here they are normally empty and nothing more is stored.
			persistablesAccumulator.flush();
			
			// Reloads the caller's original key objects, so the map passed in reflects the state
			// that was just stored.
			CollectionsHelper.manager.refresh(iterationsToUfidsMap.wtKeySet());
			
			transaction.commit();
			// Setting the transaction to null marks success: the finally block rolls back only
			// when an exception left it non-null.
			transaction = null;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// The original exception is logged and rethrown unchanged; the compiler allows this
			// because the try body only throws the declared WTException types.
			throw ex;
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
			// The skip mode is reset on every exit path, success or failure.
			StandardVersionControlService.setSkipVersionChecksMode(false);
		}

	}

	/**
	 * Mutates every iteration in place (new identifier, no control branch, latest=false, empty
	 * predecessor and derived-from). It then groups the iterations by master reference and, for
	 * unstored masters, assigns an identifier and a series. The result maps each master reference
	 * to the iterations of that master with their ufids.
	 */
	private Map<ObjectReference, Map<Iterated, Ufid>> prepareInput(
			Map<Iterated, Ufid> iterationsMap) throws WTException {

		// An empty reference is set as predecessor on all objects; the
		// predecessor is evaluated when the object is inserted in a control
		// branch.
		ObjectReference defaultBaseline = ObjectReference.newObjectReference();

		WTSet objectsToInflate = new WTHashSet();
		
		// The third argument presumably lets the map be created when it is absent. The cast
		// assumes each context entry is a HashMap.
		createTimeStampMap = (HashMap) Transaction.getInContext(AbstractPersistableList.CREATE_STAMP_MAP_KEY,
				true, true);
		modifyTimeStampMap = (HashMap) Transaction.getInContext(AbstractPersistableList.MODIFY_STAMP_MAP_KEY,
				true, true);

		for (Iterated iteration : iterationsMap.keySet()) {
			// we need to create and assign an object identifier for the object
			// we persist
			initializePersistInfo(iteration);

			// Masters are collected in a set, so a master shared by many iterations is inflated
			// only once in the bulk inflate below.
			objectsToInflate.add(iteration.getMasterReference());

			try {
				// we need to clear existing control branch references
				iteration.setControlBranch(null);

				// Every incoming iteration starts as not latest; BranchWrapper.fixLatestFlag later
				// sets true only on the last node of each branch.
				iteration.getIterationInfo().setLatest(false);

				VersionControlHelper
						.setPredecessor(iteration, defaultBaseline);
				VersionControlHelper
						.setDerivedFrom(iteration, defaultBaseline);

			} catch (WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}

		}
		
		// inflate the masters of all iterations
		CollectionsHelper.inflate(objectsToInflate);

		// Iterations whose master references compare equal end up in the same inner map and are
		// therefore handled by the same NodesInserterPerMaster.
		Map<ObjectReference, Map<Iterated, Ufid>> iterationsPerMaster = new HashMap<ObjectReference, Map<Iterated, Ufid>>();

		for (Iterator iter = iterationsMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();

			Iterated iteration = (Iterated) entry.getKey();
			ObjectReference masterRef = iteration.getMasterReference();

			Map<Iterated, Ufid> masterIterations = iterationsPerMaster.get(masterRef);
			if (masterIterations == null) {
				masterIterations = new HashMap<Iterated, Ufid>();
				iterationsPerMaster.put(masterRef, masterIterations);
			}
			masterIterations.put(iteration, (Ufid) entry.getValue());
		}

		// Initialize iteration's master before persistence. If any of the iterations's master is not persited 
		// resolve its series from the available iterations.
		for ( Map.Entry<ObjectReference, Map<Iterated, Ufid>> item : iterationsPerMaster.entrySet() ) {

			// The master objects were inflated above, so getObject returns them without another
			// query per reference.
			Mastered master = (Mastered) item.getKey().getObject();
			if (!PersistenceHelper.isPersistent(master)) {
				// Only a master that is not yet stored gets a new identifier. Stored masters keep
				// theirs, and their existing versions are loaded later by the per-master inserter.
				initializePersistInfo(master);

				// The series is read from whichever iteration the HashMap yields first, so all
				// iterations of one new master are expected to share a series type.
				Iterated iteration = item.getValue().entrySet().iterator().next().getKey();
				if ( iteration instanceof Versioned ) {
					String seriesType = VersionControlHelper.getSeriesType((Versioned)iteration);
					try {
						// A null series type falls back to the HarvardSeries class name. A master
						// whose iteration is not Versioned gets no series set here.
						if ( seriesType!=null ) {
							master.setSeries(seriesType);
						}
						else master.setSeries("wt.series.HarvardSeries");
					} catch (WTPropertyVetoException e) {
						logger.error("Unable to set the series on master for "
								+ IdentityFactory.getDisplayIdentity(iteration), e);
						throw new WTException(e);
					}
				}
			}

		}

		return iterationsPerMaster;

	}

	/**
	 * Gives the object a new identifier, not yet marked as stored, while carrying over any existing
	 * create, modify and update stamps and the update count. Missing create or modify stamps fall
	 * back to the transaction maps.
	 */
	private void initializePersistInfo(Persistable persistable)
			throws WTException {
		// The identifier comes from PersistentObjectManager.newId(). prepareNewObjectsToPersist
		// later collects it under the OID_REUSE key of the transaction's local map.
		ObjectIdentifier oid = new ObjectIdentifier(persistable.getClass(),
				PersistentObjectManager.newId());
		PersistInfo persistInfo = persistable.getPersistInfo();
		// A brand-new PersistInfo is built, so only the four fields copied below survive from the
		// old one.
		PersistInfo newPersistInfo = new PersistInfo();
		newPersistInfo.setObjectIdentifier(oid);

		if (persistInfo != null) {
			newPersistInfo.setCreateStamp(persistInfo.getCreateStamp());
			newPersistInfo.setModifyStamp(persistInfo.getModifyStamp());
			newPersistInfo.setUpdateStamp(persistInfo.getUpdateStamp());
			newPersistInfo.setUpdateCount(persistInfo.getUpdateCount());
		}
		// The fallback lookup is keyed by the persistable itself. A missing entry leaves the stamp
		// null, and prepareNewObjectsToPersist later fills it with the current time rounded down
		// to the second.
		if (newPersistInfo.getCreateStamp() == null && createTimeStampMap != null) {
			newPersistInfo.setCreateStamp((Timestamp)
					createTimeStampMap.get(persistable));
		}
		if (newPersistInfo.getModifyStamp() == null && modifyTimeStampMap != null) {
			newPersistInfo.setModifyStamp((Timestamp)
					modifyTimeStampMap.get(persistable));
		}

		persistable.setPersistInfo(newPersistInfo);
	}

	/**
	 * Throws a VersionControlException on the first bad element: not Iterated, already persistent,
	 * no master, missing iteration info or identifier, or a Versioned object missing version info
	 * or identifier.
	 */
	private void validateInput(Collection iterations) throws WTException {
		// Validation - all objects should be non-persistent iterations with a
		// master and the needed iteration and version cookies
		WTCollection iterationsCollection = new WTArrayList(iterations);
		// Any non-Iterated element makes the filtered count smaller than the total; for example 2
		// Iterated out of 3 elements gives 2 < 3 and the call fails.
		Collection iteratedObjects = iterationsCollection.subCollection(Iterated.class);

		if (iteratedObjects.size() < iterationsCollection.size()) {
			throw new VersionControlException(RESOURCE,
					"INSERT_NODES_ILLEGAL_ARGUMENT_NOT_ITERATED", null);
		}

		WTCollection masters = new WTHashSet();

		for (Iterator iter = iterationsCollection.persistableIterator(); iter.hasNext();) {
			Iterated iteration = (Iterated) iter.next();

			// verify that iteration doesn't have an already set identifier
			if (PersistenceHelper.isPersistent(iteration)) {
				throw new VersionControlException(RESOURCE,
						"INSERT_NODES_ILLEGAL_ARGUMENT_ALREADY_PERSISTED_OBJECT",
						null);
			}

			if (iteration.getMaster() == null) {
				throw new VersionControlException(RESOURCE,
						"INSERT_NODES_ILLEGAL_ARGUMENT_NO_MASTER",
						null);
			}
			masters.add(iteration.getMaster());

			if (iteration.getIterationInfo() == null
					|| iteration.getIterationIdentifier() == null) {
				throw new VersionControlException(RESOURCE,
						"INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_ITERATION_COOKIE",
						null);
			}
			if (iteration instanceof Versioned) {
				Versioned versioned = (Versioned) iteration;
				if (versioned.getVersionInfo() == null
						|| versioned.getVersionIdentifier() == null) {
					throw new VersionControlException(
							RESOURCE,
							"INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_VERSION_COOKIE",
							null);
				}
			}

		}
	}

	/**
	 * class NodesInserterPerMaster: Helper class used to aggregate the
	 * insertNodes call chain for all objects belonging to one master.
	 */
	class NodesInserterPerMaster {
		private final ObjectReference masterReference;

		/**
		 * Iteration-to-branch-point-ufid map holding only the iterations of this master.
		 */
		private Map nodesToInsert;

		private PersistablesAccumulator persistablesAccumulator;

		/**
		 * Dummy root created by the first branch insertion; every real branch hangs below it
		 * through predecessor and successor links. It is never added to branches.
		 */
		private BranchWrapper rootBranch = null;

		/**
		 * Flat list of every real BranchWrapper of this master, in insertion order. The tree shape
		 * lives in each wrapper's predecessor and successor fields.
		 */
		private Collection branches = new ArrayList();

		/**
		 * Cached by isMasterPersistent on first call; null means not yet computed.
		 */
		private Boolean masterIsPersistent = null;

		public NodesInserterPerMaster(ObjectReference aMasterReference,
				Map iterationsToInsert,
				PersistablesAccumulator persistablesAccumulator)
				throws WTException {
			this.masterReference = aMasterReference;
			this.nodesToInsert = iterationsToInsert;
			this.persistablesAccumulator = persistablesAccumulator;

			// For a stored master, each object returned by allVersionsOf becomes a BranchWrapper
			// whose initial node is that object. Because such a branch is persistent, its node
			// list is reloaded from the database on first use.
			if (isMasterPersistent()) {
				QueryResult qr = VersionControlHelper.service
						.allVersionsOf(getMaster());
				WTArrayList existingAllVersions = new WTArrayList(qr);

				// get/cache branches, predecessor branch, objects
				Map<Iterated, ObjectReference> existingFinestVersionsBranchMap = getLatestIterationToControlBranchMap(existingAllVersions);

				for (Iterator anExistingBranch = existingAllVersions
						.persistableIterator(); anExistingBranch.hasNext();) {
					Iterated existingIteration = (Iterated) anExistingBranch
							.next();
					ObjectReference branchRef = existingFinestVersionsBranchMap
							.get(existingIteration);

					MultilevelSeries series = null;
					View view = null;
					Series oneOffSeriesToUse = null;

					if (existingIteration instanceof Versioned) {
						series = ((Versioned) existingIteration)
								.getVersionIdentifier().getSeries();
					}
					if (existingIteration instanceof ViewManageable) {
						view = ViewHelper
								.getView((ViewManageable) existingIteration);
					}
					if (existingIteration instanceof OneOffVersioned
							&& ((OneOffVersioned) existingIteration)
									.getOneOffVersionIdentifier() != null) {
						oneOffSeriesToUse = ((OneOffVersioned) existingIteration)
								.getOneOffVersionIdentifier().getSeries();
					}
					// Passing false keeps the stored predecessor references of existing branches
					// while the tree is rebuilt in memory. Branches created later for new
					// iterations pass true.
					insertBranch(new BranchWrapper(branchRef, series, view,
							oneOffSeriesToUse, existingIteration), false);
				}
			}

		}

		/**
		 * Deflates the master reference and every branch wrapper's references; the dummy root is
		 * not in branches, so it is not visited.
		 */
		public void deflate() throws WTException {
			masterReference.deflate();
			if (branches != null) {
				for (Iterator iter = branches.iterator(); iter.hasNext();) {
					BranchWrapper branchWrapper = (BranchWrapper) iter.next();

					branchWrapper.deflate();
				}
			}
		}

		/**
		 * Linear scan over the real branches in insertion order; the first branch whose
		 * identifiers match wins.
		 */
		private BranchWrapper findBranch(Iterated iteration)
				throws WTException {
			if (branches == null)
				return null;
			for (Iterator iter = branches.iterator(); iter.hasNext();) {
				BranchWrapper branch = (BranchWrapper) iter.next();

				if (branch.doesControlBranchMatch(iteration)) {
					return branch;
				}
			}
			return null;
		}

		/**
		 * The pairing is positional: the i-th iteration receives the i-th reference from
		 * controlBranches. The two iterators must therefore run in the same order and length, and
		 * an empty result leaves every branch reference null.
		 */
		private Map<Iterated, ObjectReference> getLatestIterationToControlBranchMap(
				WTArrayList existingAllVersions) throws WTException {
			Map<Iterated, ObjectReference> result = new HashMap<Iterated, ObjectReference>();
			if (existingAllVersions == null || existingAllVersions.isEmpty()) {
				return result;
			}

			WTCollection controlBranches = VersionControlServerHelper
					.getControlBranches(existingAllVersions);
			if (controlBranches == null || controlBranches.isEmpty()) {
				return result;
			}
			controlBranches.inflate();

			Iterator itersIter = existingAllVersions.persistableIterator();
			Iterator branchesRefIter = controlBranches.referenceIterator();
			while (itersIter.hasNext()) {
				Iterated iteration = (Iterated) itersIter.next();
				ObjectReference branchRef = (ObjectReference) branchesRefIter
						.next();

				result.put(iteration, branchRef);
			}
			return result;
		}

		public ObjectReference getMasterReference() {
			return masterReference;
		}

		public Mastered getMaster() {
			return (Mastered) masterReference.getObject();
		}

		/**
		 * The first answer is cached. The master is only stored later at flush, so the cached
		 * value holds for the whole life of this inserter.
		 */
		public boolean isMasterPersistent() {
			if (masterIsPersistent == null) {
				masterIsPersistent = Boolean
						.valueOf(PersistenceHelper.isPersistent(getMaster()));
			}
			return masterIsPersistent.booleanValue();
		}

		/**
		 * Order matters. Nodes are placed first, then each branch's folder and latest flags are
		 * fixed on the final node order. Branch points are set from nodes of this batch, then
		 * remaining ufids are resolved through the federation service, and persistObjects runs
		 * last. Branches finalized in the branch-point step are skipped by the ufid lookup.
		 */
		public void insertNodes() throws WTException {
			for (Iterator iter = nodesToInsert.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				insertNode((Iterated) entry.getKey(), (Ufid)entry.getValue());
			}
			if (branches != null) {
				HashMap ufidNodeMap = createUfidToNodeMap();

				for (Iterator bIter = branches.iterator(); bIter.hasNext();) {
					BranchWrapper branch = (BranchWrapper) bIter.next();
					branch.fixFolderInfo();
					branch.fixLatestFlag();

					fixBranchPoint(branch, ufidNodeMap);
				}
			}

			resolveBranchPointUfids();
			persistObjects();
		}

		/**
		 * Three cases, in order. A finalized branch point is left alone. A branch-point ufid
		 * matching a node of this batch makes that node the branch point and the first node's
		 * predecessor, and finalizes the branch. Otherwise the last node of the predecessor branch
		 * is used: always for a new branch, and for a stored branch only when that node is new.
		 * The dummy root has no last node, so branches directly under it are unchanged.
		 */
		private void fixBranchPoint(BranchWrapper branch, Map ufidNodeMap)
				throws WTException {
			try {
				String branchPointUfid = branch.getControlBranch().getBranchPointUfid();
				if ("$$FINALIZED$$".equals(branchPointUfid))
					return;

				if (ufidNodeMap != null && !ufidNodeMap.isEmpty()
						&& branchPointUfid != null
						&& branchPointUfid.length() > 0
						&& !branchPointUfid.equals("$$FINALIZED$$")) {
					// ufidNodeMap holds each ufid both as printed and with spaces removed, so a
					// branch-point string in either form finds its node.
					Iterated modifiedNode = (Iterated) ufidNodeMap.get(branchPointUfid);
					if (modifiedNode != null) {
						ObjectReference modifiedNodeRef = ObjectReference
								.newObjectReference(modifiedNode);
						branch.setBranchPoint(modifiedNodeRef, true);
						branch.getFirstNode().setPredecessor(modifiedNodeRef, true);
						return;
					}
				}

				if (!branch.isBranchPersistent()) {
					if (branch.getPredecessor() != null
							&& branch.getPredecessor().getLastNode() != null) {
						
						ObjectReference branchPoint = branch.getPredecessor()
								.getLastNode().getNodeReference();

						// Not finalized here, so the stored ufid string stays and
						// resolveBranchPointUfids can still replace this choice with the object it
						// names.
						branch.setBranchPoint(branchPoint, false);

						branch.getFirstNode().setPredecessor(branchPoint, true);

					}
				} else {
					if (branch.getPredecessor() != null
							&& branch.getPredecessor().getLastNode() != null
							&& !branch.getPredecessor().getLastNode()
									.isNodePersistent()) {

						ObjectReference branchPoint = branch.getPredecessor()
								.getLastNode().getNodeReference();

						branch.setBranchPoint(branchPoint, false);
						branch.getFirstNode().setPredecessor(branchPoint, true);
					}
				}

			} catch (WTPropertyVetoException wtpve) {
				logger.error("Unable to set the branch point", wtpve);
				throw new WTException(wtpve);
			}
		}

		/**
		 * Collects the ufid of every non-finalized branch, resolves all of them in one
		 * findCorrespondingObjectSet call, and for each branch whose ufid maps to a Versioned
		 * object sets that object as branch point (finalized) and as predecessor of the branch's
		 * first node. Unresolved or non-Versioned results leave the branch unchanged.
		 */
		public void resolveBranchPointUfids() throws WTException {
			Map branchToDesiredUfidMap = createBranchToDesiredUfidMap();
			if (branchToDesiredUfidMap.isEmpty()) {
				return;
			}

			Collection ufidsCollection = branchToDesiredUfidMap.values();

			if (ufidsCollection.isEmpty()) {
				return;
			}

			Vector ufids = new Vector(ufidsCollection);

			HashMap nodes = FederatableServerHelper.service
					.findCorrespondingObjectSet(ufids);
			if (nodes.isEmpty()) {
				return;
			}

			for (Iterator branchIter = branches.iterator(); branchIter.hasNext();) {
				BranchWrapper branch = (BranchWrapper) branchIter.next();

				// A branch missing from branchToDesiredUfidMap looks up null; the null check
				// covers both that case and ufids the service could not resolve.
				Federatable tmp = (Federatable) nodes
						.get(branchToDesiredUfidMap.get(branch));
				if (tmp != null && tmp instanceof Versioned) {
					ObjectReference targetFinest = ObjectReference
							.newObjectReference(tmp);

					try {
						if (logger.isTraceEnabled()) {
							logger.trace("Setting branch point for " + branch + " to " + IdentityFactory.getDisplayIdentifier(tmp));
						}
						branch.setBranchPoint(targetFinest, true);
					} catch (WTPropertyVetoException wtpve) {
						throw new WTException(wtpve);
					}
					branch.getFirstNode().setPredecessor(targetFinest, true);
				}
			}
		}

		/**
		 * Creates a map between existing branch wrappers and the their branch
		 * point ufids.
		 */
		private Map createBranchToDesiredUfidMap() throws WTException {
			// Branches with no ufid string or the finalized marker are skipped, as are strings
			// that getUfidOfUfidXmlImage turns into null.
			Map branchToDesiredUfidMap = new HashMap();

			if (this.branches != null) {
				for (Iterator bIter = this.branches.iterator(); bIter.hasNext();) {
					BranchWrapper branch = (BranchWrapper) bIter.next();

					if (branch.getControlBranch().getBranchPointUfid() != null
							&& !"$$FINALIZED$$".equals(branch.getControlBranch()
									.getBranchPointUfid())) {
						Ufid desiredBranchPointUfid = IxbHndCommonHelper
								.getUfidOfUfidXmlImage(branch.getControlBranch()
										.getBranchPointUfid());
						if (desiredBranchPointUfid != null) {
							branchToDesiredUfidMap.put(branch,
									desiredBranchPointUfid);
						}
					}
				}
			}

			return branchToDesiredUfidMap;
		}

		/**
		 * Finds or creates the matching branch and slots the iteration into it in series order. If
		 * the node is now last, the first node of each successor branch takes it as predecessor.
		 * If it is first, it takes the last node of the predecessor branch. A one-node branch is
		 * both first and last, so both links are set.
		 */
		private void insertNode(Iterated iteration, Ufid branchPointUfid)
				throws WTException {
			// Find matching branch
			BranchWrapper branchWrapper = findBranch(iteration);
			if (branchWrapper == null) { // no matching branch found:
				branchWrapper = insertBranch(iteration);
			}

			NodeWrapper nodeWrapper = branchWrapper.insertNode(iteration, branchPointUfid);

			boolean setSuccessorsPredecessor = true;
			// 4. Relations to predecessor and successor branches are set as
			// last iteration relationship
			if (branchWrapper.lastNodeMatches(iteration)) {
				// getFirstNode on a stored successor branch triggers its one-time load from the
				// database, so the predecessor is set on the real first iteration.
				for (Iterator iter = branchWrapper.getSuccessors().iterator(); iter.hasNext();) {
					BranchWrapper succBranchWrapper = (BranchWrapper) iter.next();

					if (succBranchWrapper != null) {
						NodeWrapper succNodeWrapper = succBranchWrapper
								.getFirstNode();
						if (succNodeWrapper != null) {
							succNodeWrapper.setPredecessor(nodeWrapper);
						}
					}
				}
				// With more than one node the new last node cannot also be first, so the
				// first-node linking below is skipped.
				if (branchWrapper.getNumberOfNodes() > 1) {
					// do not need to set first node's predecessor to branch's
					// predecessor
					setSuccessorsPredecessor = false;
				}
			}
			// 5. Relations to predecessor and successor branches are set as
			// first iteration relationship
			if (setSuccessorsPredecessor
					&& branchWrapper.firstNodeMatches(iteration)) {
				if (branchWrapper.getPredecessor() != null) {
					NodeWrapper predLastNode = branchWrapper.getPredecessor()
							.getLastNode();
					if (predLastNode != null) {
						nodeWrapper.setPredecessor(predLastNode);
					}
				}
			}
		}

		/**
		 * Creates a branchwrapper and a branch instance
		 * 
		 * @param iteration
		 *            used to extract the branch identifier from
		 */
		BranchWrapper createBranch(Iterated iteration) throws WTException {
			// The new ControlBranch gets a fresh identifier like the iterations. Its series, view
			// and one-off series are read from the iteration that caused the branch.
			ControlBranch branch = ControlBranch.newControlBranch(iteration);

			ObjectReference branchRef = ObjectReference
					.newObjectReference(branch);
			initializePersistInfo(branch);

			MultilevelSeries series = null;
			View view = null;
			Series oneOffSeriesToUse = null;

			if (iteration instanceof Versioned) {
				series = ((Versioned) iteration).getVersionIdentifier()
						.getSeries();
			}
			if (iteration instanceof ViewManageable) {
				view = ViewHelper.getView((ViewManageable) iteration);
			}
			if (iteration instanceof OneOffVersioned
					&& ((OneOffVersioned) iteration)
							.getOneOffVersionIdentifier() != null) {
				oneOffSeriesToUse = ((OneOffVersioned) iteration)
						.getOneOffVersionIdentifier().getSeries();
			}
			// No initial node is passed, and because the branch is not stored the wrapper never
			// queries the database for nodes.
			return new BranchWrapper(branchRef, series, view, oneOffSeriesToUse);
		}

		/**
		 * Creates a BranchWrapper object for a new branch of the given
		 * iteration and inserts it in the chain of branches. If the chain is
		 * empty, the branch is set as the successor of the root branch.
		 * 
		 * @param iteration
		 *            The iteration the branch is created for
		 * @throws WTException
		 */
		private BranchWrapper insertBranch(Iterated iteration)
				throws WTException {
			// The first branch of a master goes straight under a new dummy root. Later branches
			// are placed by the tree search with updateControlBranach=true, so their stored
			// predecessor references are written.
			BranchWrapper branchWrapper = createBranch(iteration);
			// if empty branches list (chain is empty), then set the branch as
			// successor of dummy branch - done (chain is ready)
			if (branches.isEmpty()) {
				branches.add(branchWrapper);
				rootBranch = createRootBranch();
				// set relation between wrapper branch and dummy branch
				rootBranch.addSuccessor(branchWrapper);
				branchWrapper.setPredecessor(rootBranch, false);
				return branchWrapper;
			}
			// if the chain is not empty
			insertBranch(branchWrapper, true);
			// chain is complete - return created branch
			return branchWrapper;
		}

		/**
		 * Adds the branch to the flat list, creates the root if needed, then places the branch in
		 * the tree by searching down from the root and logs the tree at trace level.
		 */
		private void insertBranch(BranchWrapper newBranch,
				boolean updateControlBranach) throws ViewException,
				WTException {

			if (logger.isTraceEnabled()) {
				logger.trace("Inserting branch " + newBranch.getBranchStr());			
			}
			branches.add(newBranch);
			if (rootBranch == null) {
				rootBranch = createRootBranch();
				rootBranch.addSuccessor(newBranch);
				newBranch.setPredecessor(rootBranch, false);
			} else {
				_insertBranch(newBranch, rootBranch, updateControlBranach);
				if (newBranch.equals(rootBranch.getPredecessor())) {
					rootBranch = newBranch;
				}
			}
			logBranches(rootBranch, 0);
		}

		/**
		 * Places newBranch relative to currentBranch. If newBranch is an ancestor of currentBranch
		 * it is spliced in above it. If currentBranch has no successors newBranch becomes its
		 * child. Otherwise the search moves into the first successor that is an ancestor of
		 * newBranch. Failing that, newBranch becomes a child of currentBranch and adopts every
		 * successor it is an ancestor of. Example: root then A, inserting B where A is an ancestor
		 * of B: at root the search descends into A, and since A has no successors B becomes its
		 * child.
		 */
		private void _insertBranch(BranchWrapper newBranch,
				BranchWrapper currentBranch, boolean updatePersistent)
				throws ViewException, WTException {
			if (isAncestorOf(newBranch, currentBranch)) {
				// 1.1
				BranchWrapper saveNextBranch = currentBranch.getPredecessor();

				// When currentBranch is the root, isAncestorOf(newBranch, root) is false unless
				// newBranch is the root itself, so this splice only happens deeper in the tree.
				newBranch.addSuccessor(currentBranch);
				currentBranch.setPredecessor(newBranch, updatePersistent);

				if (saveNextBranch != null) {
					saveNextBranch.addSuccessor(newBranch);
					saveNextBranch.removeSuccessor(currentBranch);
				}
				return;
			} else if (currentBranch.getSuccessors().isEmpty()) {
				// 1.2
				currentBranch.addSuccessor(newBranch);
				newBranch.setPredecessor(currentBranch, updatePersistent);
				return;
			} else {
				// 1.3
				// if newBranch is "after" any existing branch, recursively call
				// _insertBranch for that
				for (Iterator sIter = currentBranch.getSuccessors().iterator(); sIter
						.hasNext();) {
					BranchWrapper successor = (BranchWrapper) sIter.next();
					if (isAncestorOf(successor, newBranch)) {
						_insertBranch(newBranch, successor, updatePersistent);
						return;
					}
				}
				// otherwise
				// set newBranch to be after currentBranch
				// successors that newBranch is an ancestor of become
				// successors of newBranch
				Collection toRemove = new ArrayList();
				for (Iterator sIter = currentBranch.getSuccessors().iterator(); sIter
						.hasNext();) {
					BranchWrapper successor = (BranchWrapper) sIter.next();
					if (isAncestorOf(newBranch, successor)) {
						newBranch.addSuccessor(successor);
						toRemove.add(successor);
						successor.setPredecessor(newBranch, updatePersistent);
					}
				}
				// remove those that should no longer be successors of
				// currentBranch
				for (Iterator tIter = toRemove.iterator(); tIter.hasNext();) {
					currentBranch.removeSuccessor((BranchWrapper) tIter.next());
				}
				// now that we've set all the necessary successors of newBranch,
				// add it as successor of currentBranch
				newBranch.setPredecessor(currentBranch, updatePersistent);
				currentBranch.addSuccessor(newBranch);
				return;
			}
		}

		/**
		 * Creates a dummy branch wrapper used to encapsulate the first branch
		 * in the chain in order to process all branches cohearently.
		 */
		private BranchWrapper createRootBranch() {
			// The dummy answers null or false to every branch query and does nothing on updates.
			// It does keep the inherited successor list and add/remove methods, which carry the
			// top level of the tree. Its controlBranchRef is null, which is why links to it are
			// made with persist=false.
			return new BranchWrapper() {
				public String getBranchStr() {
					return "dummyRootBranch";
				}

				public void deflate() throws WTException {
				}

				public boolean doesControlBranchMatch(Iterated aNode)
						throws WTException {
					return false;
				}

				public boolean firstNodeMatches(Iterated aNode)
						throws WTException {
					return false;
				}

				public void fixLatestFlag() throws WTException {
				}

				public ControlBranch getControlBranch() throws WTException {
					return null;
				}

				public NodeWrapper getFirstNode() throws WTException {
					return null;
				}

				public NodeWrapper getLastNode() throws WTException {
					return null;
				}

				public WTCollection getNewNodesToPersist() {
					return null;
				}

				public WTCollection getNodesToUpdate() {
					return null;
				}

				public BranchWrapper getPredecessor() {
					return null;
				}

				public NodeWrapper insertNode(Iterated iteration,
						Ufid branchPointUfid) throws WTException {
					return null;
				}

				public boolean isBranchPersistent() throws WTException {
					return false;
				}

				public boolean isUpdated() {
					return false;
				}

				public boolean lastNodeMatches(Iterated iteration) {
					return false;
				}

				public void logResults() {
				}

				public void resetUpdatedFlag() {
				}

				public void retrieveExistingNodesFromDataStore()
						throws WTException {
				}

				public void setPredecessor(BranchWrapper newPredBranchWrapper)
						throws WTException {
				}

				public void setPredecessor(BranchWrapper newPredBranchWrapper,
						boolean updatePersistent) throws WTException {
				}

			};
		}

		/**
		 * Ordering rules, checked in this sequence. The root is an ancestor of every other branch,
		 * and no branch is an ancestor of the root or of itself. A one-off branch is never an
		 * ancestor of a regular branch. A one-off descendant needs equal series and equal non-null
		 * views. A branch without a view precedes one with a view. Branches with views are ordered
		 * by the view hierarchy and multi-level series. Otherwise the series comparison decides.
		 */
		boolean isAncestorOf(BranchWrapper ancestorBranch,
				BranchWrapper descendantBranch) throws ViewException,
				WTException {
			// A one-off branch is never the ancestor of a regular branch. A
			// one-off branch descends from a branch with the same series and
			// view. Otherwise branches are ordered by view and by series.
			boolean result = false;

			// In some methods of this class we pass for ancestorBranch or
			// descendantBranch the dummy branch wrapper. We deem it
			// to be the ancestor of any branch
			if (ancestorBranch == rootBranch) {
				return true;
			} else if (descendantBranch == rootBranch) {
				return false;
			}

			// if ancestor branch is the same with the descendant branch - not
			// the ancestor
			if (ancestorBranch.equals(descendantBranch)) {
				return false;
			}

			// A one-off series counts only when it carries a value; a series object with a null
			// value is treated as no one-off.
			Series ancestorOneOffSeries = ((ancestorBranch.oneOffBranchSeries != null) && (ancestorBranch.oneOffBranchSeries
					.getValue() != null)) ? ancestorBranch.oneOffBranchSeries
					: null;
			Series descendantOneOffSeries = ((descendantBranch.oneOffBranchSeries != null) && (descendantBranch.oneOffBranchSeries
					.getValue() != null)) ? descendantBranch.oneOffBranchSeries
					: null;

			// if we are inserting a one-off branch point
			if (ancestorOneOffSeries != null && descendantOneOffSeries == null) {
				return false;
			}

			View ancestorView = ancestorBranch.branchView;
			View descendantView = descendantBranch.getBranchView();

			// if we are inserting an one off under another one off
			if (descendantOneOffSeries != null) {
				if (ancestorBranch.getBranchSeries().equals(
						descendantBranch.getBranchSeries())
						&& ancestorView != null
						&& descendantView != null
						&& ancestorView.equals(descendantView)) {
					result = true;
				} else {
					result = false;
				}
				return result;
			}

			// Example: ancestor without a view and descendant with a view gives true; the reverse
			// gives false.
			if (ancestorView == null && descendantView != null) {
				return true;
			}
			if (ancestorView != null && descendantView == null) {
				return false;
			}

			if (ancestorView != null && descendantView != null) {
				// The descendant's series has more than one level, so the parent and sibling
				// checks rule out unrelated views before the series levels are compared.
				if (descendantBranch.getBranchVersionLevel().intValue() > 1) {
					// comparing a view branch with a deeper level view branch
					if (ViewHelper.service.isParentOf(ancestorView,
							descendantView)) {
						return false;
					}
					if (!ancestorView.equals(descendantView)
							&& ViewHelper.service.isSiblingOf(ancestorView,
									descendantView)) {
						return false;
					}
					// order is given by series levels if it is
					// multi-level series
					if (ancestorBranch.branchSeries instanceof MultilevelSeries
							&& descendantBranch.branchSeries instanceof MultilevelSeries) {
						// check ordering between branches
						int ancestorSeriesLevel = ((MultilevelSeries) ancestorBranch.branchSeries)
								.getLevel().intValue();
						int descendantSeriesLevel = ((MultilevelSeries) descendantBranch.branchSeries)
								.getLevel().intValue();
						// An ancestor at a deeper level than the descendant cannot precede it; for
						// example levels 2 and 1 fail here.
						if (ancestorSeriesLevel > descendantSeriesLevel) {
							// the series levels are ordered
							// backwards, fail assert
							return false;
						}
						// bring both series to the same level
						int diffLevels = descendantSeriesLevel
								- ancestorSeriesLevel;

						MultilevelSeries cAncestorSeries = null;
						MultilevelSeries cDescendantSeries = null;
						// Clones are used because toLeft changes the series object, and the
						// branch's own series must stay as it is.
						try {
							cAncestorSeries = (MultilevelSeries) ((MultilevelSeries) ancestorBranch.branchSeries)
									.clone();
							cDescendantSeries = (MultilevelSeries) ((MultilevelSeries) descendantBranch.branchSeries)
									.clone();
						} catch (CloneNotSupportedException cnse) {
							throw new WTException(cnse);
						}

						// Each toLeft call moves the descendant copy one level down, so after
						// diffLevels calls both copies sit at the same level. Example: levels 1
						// and 3 give two calls.
						for (int i = 0; i < diffLevels; i++) {
							try {
								cDescendantSeries.toLeft();
							} catch (WTPropertyVetoException wtpve) {
								throw new WTException(wtpve);
							}
						}

						// At level 1 the ancestor precedes the descendant when its series is less
						// than or equal to the descendant's.
						if (cDescendantSeries.getLevel().intValue() == 1) {
							if (cAncestorSeries
									.lessThan(cDescendantSeries)
									|| cAncestorSeries
											.equals(cDescendantSeries)) {
								result = true;
							} else {
								result = false;
							}
							return result;
						}
						if (cAncestorSeries
								.equals(cDescendantSeries)) {
							return true;
						}
						if (cAncestorSeries
								.lessThan(cDescendantSeries)) {
							// One more level down on both copies; equal parents mean the ancestor
							// lies on the descendant's line. A veto here means the ancestor cannot
							// go further, which counts as not an ancestor.
							try {
								cAncestorSeries.toLeft();
								cDescendantSeries.toLeft();
							} catch (WTPropertyVetoException wtpve) {
								// we reached the bucket size
								// of ancestor
								return false;
							}
							if (cAncestorSeries
									.equals(cDescendantSeries)) {
								return true;
							}
						}
					}
					return false;
				}

				// For single-level series, isChildOf decides first. A parent view is never an
				// ancestor, and different sibling views are unrelated, so both return false.
				if (ViewHelper.service.isChildOf(ancestorView,
						descendantView)) {
					return true;
				}
				if (ViewHelper.service.isParentOf(
						ancestorView, descendantView)) {
					return false;
				}
				if (!descendantView.equals(ancestorView)
						&& ViewHelper.service.isSiblingOf(
								descendantView, ancestorView)) {
					return false;
				}
			}

			// default rule.
			if (ancestorBranch.branchSeries.lessThan(descendantBranch.branchSeries)) {
				result = true;
			} else {
				result = false;
			}
			return result;

		}

		/**
		 * Depth-first dump of the tree, four spaces per level; it returns at once unless trace
		 * logging is on, so no strings are built otherwise.
		 */
		private void logBranches(BranchWrapper currentBranch, int tabLevel) {
			if (!logger.isTraceEnabled())
				return;

			String tabs = "";

			for (int i = 0; i < tabLevel; i++) {
				tabs = tabs + "    ";
			}

			logger.trace(tabs + currentBranch.getBranchStr());

			tabLevel++;

			for (Iterator sIter = currentBranch.getSuccessors().iterator(); sIter
					.hasNext();) {
				BranchWrapper successor = (BranchWrapper) sIter.next();
				logBranches(successor, tabLevel);
			}
		}

		// ---- NODES INSERT MANAGEMENT METHODS ----
		public void logResults() {
			// Each branch checks the trace level itself before logging its nodes and their
			// predecessors.
			for (Iterator iter = branches.iterator(); iter.hasNext();) {
				BranchWrapper branch = (BranchWrapper) iter.next();
				branch.logResults();
			}
		}

		/**
		 * Sorts this master's objects into new ones to store and stored ones to update. A branch
		 * not yet stored counts as new, and a stored branch counts as updated only when its
		 * updated flag is set. Every branch's new nodes and updated stored nodes are added as
		 * well. flush=true writes them at once.
		 */
		private void persistObjects() throws WTException {
			Mastered newMaster = null;
			WTCollection newControlBranches = new WTArrayList();
			WTCollection newNodes = new WTArrayList();
			WTCollection updatedControlBranches = new WTArrayList();
			WTCollection updatedNodes = new WTArrayList();

			if (!isMasterPersistent()) {
				newMaster = getMaster();
			}

			if (branches != null) {
				for (Iterator bIter = branches.iterator(); bIter.hasNext();) {
					BranchWrapper branch = (BranchWrapper) bIter.next();
					if (!branch.isBranchPersistent()) {
						newControlBranches.add(branch.getControlBranchRef());
					} else if (branch.isUpdated()) {
						updatedControlBranches.add(branch
								.getControlBranchRef());
					}

					newNodes.addAll(branch.getNewNodesToPersist());
					updatedNodes.addAll(branch.getNodesToUpdate());
				}
			}

			persistablesAccumulator.addObjectsToPersist(newMaster,
					newControlBranches, newNodes, updatedControlBranches,
					updatedNodes, true);
		}

		/**
		 * Keys are built only from nodes of this batch that are Federatable and carry a ufid. Each
		 * node is entered twice, under the ufid text and under the same text with all spaces
		 * removed, so fixBranchPoint matches either spelling.
		 */
		private HashMap createUfidToNodeMap() throws WTException {
			HashMap ufidNodeMap = new HashMap();

			for (Iterator iter = nodesToInsert.keySet().iterator(); iter.hasNext();) {
				Iterated node = (Iterated) iter.next();

				if (node instanceof Federatable) {
					Ufid ufid = null;
					FederatableInfo fedInfo = ((Federatable) node)
							.getFederatableInfo();
					if (fedInfo != null) {
						ufid = fedInfo.getUfid();
					}
					if (ufid != null) {
						ufidNodeMap.put(ufid.toString(), node);
						ufidNodeMap.put(ufid.toString().replace(" ", ""), node);
					}
				}
			}

			return ufidNodeMap;
		}

	}

	class BranchWrapper {
		/**
		 * Null only for the dummy root; every real branch holds a reference to its ControlBranch.
		 */
		private ObjectReference controlBranchRef;

		/**
		 * Version series of the iteration that created the branch; it is null when that iteration
		 * is not Versioned.
		 */
		private Series branchSeries;

		/**
		 * Series of the branch's one-off identifier; null for regular branches.
		 */
		private Series oneOffBranchSeries;

		private View branchView;

		/**
		 * Nodes of the branch; insertNode keeps them in ascending iteration-series order, earliest
		 * first.
		 */
		private LinkedList<NodeWrapper> nodeWrappers = new LinkedList<NodeWrapper>();

		/**
		 * Cached by isBranchPersistent on first call; null means not yet computed.
		 */
		private Boolean branchIsPersistent = null;

		/**
		 * Set when the branch point or the stored predecessor reference changes; persistObjects
		 * uses it to pick stored branches that need an update.
		 */
		private boolean updated = false;

		private BranchWrapper predecessor = null;

		private List<BranchWrapper> successors = new ArrayList<BranchWrapper>();

		/**
		 * True from the start for new branches. For stored ones it flips after the first lazy
		 * load, so the database is queried at most once per wrapper.
		 */
		private boolean existingNodesRetrievedFromDataStore = false;

		public BranchWrapper(ObjectReference controlBranchRef,
				Series childSeries, View newView, Series oneOffSeriesToUse)
				throws WTException {
			this(controlBranchRef, childSeries, newView, oneOffSeriesToUse,
					null);
		}

		public String toString() {
			return getBranchStr();
		}

		public String getBranchStr() {
			return getBranchStr(true);
		}

		/**
		 * Produces text such as "[series-oneOffId viewName, pred=..., succ=...]". Neighbours are
		 * printed with recurse=false, because each branch names the other as predecessor or
		 * successor and full recursion would never end. Control-branch lookup errors are swallowed
		 * so logging cannot fail.
		 */
		public String getBranchStr(boolean recurse) {
			String result = "[" + branchSeries;

			try {
				if (getControlBranch() != null
						&& getControlBranch().getOneOffVersionId() != null) {
					result = result + "-"
							+ getControlBranch().getOneOffVersionId();
				}
			} catch (WTException e) {
				// ignore
			}

			if (branchView != null) {
				result = result + " " + branchView.getName();
			}

			if (recurse) {
				if (predecessor != null) {
					result = result + ", pred=" + predecessor.getBranchStr(false);
				}
				for (BranchWrapper succ : successors) {
					result = result + ", succ=" + succ.getBranchStr(false);
				}
			}

			return result + "]";
		}

		/**
		 * The two boolean flags are initialized to false.
		 */
		public BranchWrapper() {
		}

		/**
		 * isBranchPersistent uses only controlBranchRef, which is why that field is set first.
		 */
		public BranchWrapper(ObjectReference controlBranchRef,
				Series branchSeries, View branchView,
				Series oneOffBranchSeries, Iterated iteration)
				throws WTException {
			this.controlBranchRef = controlBranchRef;
			if (!isBranchPersistent()) {
				existingNodesRetrievedFromDataStore = true;
			}

			this.branchSeries = branchSeries;
			this.branchView = branchView;
			this.oneOffBranchSeries = oneOffBranchSeries;

			if (iteration != null) {
				nodeWrappers.add(new NodeWrapper(iteration));
			}
		}

		public void deflate() throws WTException {
			controlBranchRef.deflate();

			for (NodeWrapper nodeWrapper : nodeWrappers) {
				nodeWrapper.deflate();
			}
		}

		/**
		 * An iteration matches only when every applicable identifier agrees with the branch:
		 * version id, one-off id, view id and ad-hoc string. Checks for interfaces the iteration
		 * does not implement are skipped.
		 */
		public boolean doesControlBranchMatch(Iterated aNode)
				throws WTException {
			// The version id of the iteration is matched
			// agains the version id of the control branch
			// The version ids should be either null or have
			// match up both nulls and version identifier values

			ControlBranch existingBranch = getControlBranch();

			if (aNode instanceof Versioned) {
				String newVId = ((Versioned) aNode).getVersionIdentifier()
						.getVersionId();
				String existingVId = existingBranch.getVersionId();
				if (newVId != null && existingVId == null) {
					return false;
				} else if (newVId == null && existingVId != null) {
					return false;
				} else if (!newVId.equals(existingVId)) {
					return false;
				}
			}

			if (aNode instanceof OneOffVersioned) {
				String newOneOffVersionStr = null;
				String existingOneOffVersionStr = existingBranch
						.getOneOffVersionId();
				// It is possible to have a null OneOffVersionId
				if (((OneOffVersioned) aNode).getOneOffVersionIdentifier() != null) {
					newOneOffVersionStr = ((OneOffVersioned) aNode)
							.getOneOffVersionIdentifier().getValue();
				}
				if (newOneOffVersionStr != null
						&& existingOneOffVersionStr == null) {
					return false;
				} else if (newOneOffVersionStr == null
						&& existingOneOffVersionStr != null) {
					return false;
				} else if (newOneOffVersionStr != null
						&& existingOneOffVersionStr != null) {
					if (!newOneOffVersionStr.equals(existingOneOffVersionStr)) {
						return false;
					}
				} // if newOneOffVersionId == null and existingOneOffVersionStr
				// == null, one off version is not applicable, similarly as vId
			}

			if (aNode instanceof ViewManageable) {
				ViewManageable viewable = (ViewManageable) aNode;
				// The branch view id must match the iteration's view id
				long aViewId = 0;
				if (viewable.getView() != null
						&& viewable.getView().getKey() != null) {
					aViewId = ((ObjectIdentifier) viewable.getView()
							.getKey()).getId();
				}
				final long branchViewId = existingBranch.getViewId();

				if (branchViewId != aViewId) {
					return false;
				}
			}

			if (aNode instanceof AdHocStringVersioned) {
				String aAdHocStrIdentifier = ((AdHocStringVersioned) aNode)
						.getAdHocStringIdentifier();

				// A branch without an ad-hoc string matches only an iteration without one; a
				// branch with one needs an equal string.
				if (existingBranch.getAdHocStringIdentifier() == null
						&& aAdHocStrIdentifier != null) {
					return false;
				} else if (existingBranch.getAdHocStringIdentifier() != null
						&& !existingBranch.getAdHocStringIdentifier().equals(
								aAdHocStrIdentifier)) {
					return false;
				}
			}

			return true;
		}

		public boolean firstNodeMatches(Iterated iteration) throws WTException {
			if (iteration == null) {
				return false;
			}

			NodeWrapper firstNodeWrapper = getFirstNode();
			if (firstNodeWrapper == null) {
				return false;
			}

			return iteration.equals(firstNodeWrapper.getNode());
		}

		/**
		 * Example with three nodes: latest flags become false, false, true. setLatest marks a node
		 * updated only when its flag actually changes.
		 */
		public void fixLatestFlag() throws WTException {
			if (nodeWrappers == null) {
				return;
			}

			for (Iterator iter = nodeWrappers.iterator(); iter.hasNext();) {
				NodeWrapper nodeWrapper = (NodeWrapper) iter.next();

				if (iter.hasNext()) {
					nodeWrapper.setLatest(false);
				} else {
					nodeWrapper.setLatest(true);
				}
			}
		}

		/**
		 * The first loop walks newest to oldest and keeps overwriting, so it ends with the folder
		 * of the earliest stored FolderEntry node. Without one, the second loop takes the folder
		 * of the earliest new FolderEntry node. Every new FolderEntry node of the branch is then
		 * assigned to that folder.
		 */
		public void fixFolderInfo() throws WTException {
			if (nodeWrappers == null) {
				return;
			}

			Folder defaultFolder = null;
			for (Iterator iter = nodeWrappers.descendingIterator(); iter.hasNext();) {
				Iterated node = ((NodeWrapper) iter.next()).getNode();
				if (node instanceof FolderEntry
						&& PersistenceHelper.isPersistent(node)) {
					defaultFolder = FolderHelper.getFolder((FolderEntry) node);
				}
			}
			for (Iterator iter = nodeWrappers.iterator(); iter.hasNext()
					&& defaultFolder == null;) {
				Iterated node = ((NodeWrapper) iter.next()).getNode();
				if (node instanceof FolderEntry
						&& !PersistenceHelper.isPersistent(node)) {
					defaultFolder = FolderHelper.getFolder((FolderEntry) node);
				}
			}

			WTCollection folderedEntries = new WTArrayList();
			if (defaultFolder != null) {
				for (NodeWrapper nodeWrapper : nodeWrappers) {
					Iterated node = nodeWrapper.getNode();
					if (node instanceof FolderEntry
							&& !PersistenceHelper.isPersistent(node)) {
						folderedEntries.add(node);
					}
				}
			}

			if (folderedEntries != null && !folderedEntries.isEmpty()) {
				FolderHelper.assignLocation(folderedEntries, defaultFolder);
			}

		}

		public Series getBranchSeries() {
			return branchSeries;
		}

		public View getBranchView() {
			return branchView;
		}

		/**
		 * Null or single-level series count as level 1.
		 */
		public Integer getBranchVersionLevel() {
			if (branchSeries == null
					|| !(branchSeries instanceof MultilevelSeries)) {
				return Integer.valueOf(1);
			} else {
				return ((MultilevelSeries) branchSeries).getLevel();
			}
		}

		public ControlBranch getControlBranch() throws WTException {
			return (ControlBranch) controlBranchRef.getObject();
		}

		public ObjectReference getControlBranchRef() throws WTException {
			return controlBranchRef;
		}

		/**
		 * Triggers the one-time load for stored branches so the first node is the real first
		 * iteration.
		 */
		public NodeWrapper getFirstNode() throws WTException {
			retrieveExistingNodesFromDataStore();

			if (nodeWrappers.isEmpty()) {
				return null;
			}
			return nodeWrappers.getFirst();
		}

		/**
		 * Unlike getFirstNode it does not load from the database. On a stored branch not yet
		 * loaded it returns the node given to the constructor.
		 */
		public NodeWrapper getLastNode() throws WTException {
			if (nodeWrappers.isEmpty()) {
				return null;
			}
			return nodeWrappers.getLast();
		}

		/**
		 * Nodes not yet stored go to the store; getNodesToUpdate returns stored nodes whose
		 * updated flag is set.
		 */
		public WTCollection getNewNodesToPersist() {
			WTCollection branchNodes = new WTArrayList();
			for (NodeWrapper nodeWrapper : nodeWrappers) {
				if (!nodeWrapper.isNodePersistent()) {
					branchNodes.add(nodeWrapper.getNodeReference());
				}
			}
			return branchNodes;
		}

		public WTCollection getNodesToUpdate() {
			WTCollection updatedNodes = new WTArrayList();
			for (NodeWrapper nodeWrapper : nodeWrappers) {
				if (nodeWrapper.isUpdated() && nodeWrapper.isNodePersistent()) {
					updatedNodes.add(nodeWrapper.getNodeReference());
				}
			}
			return updatedNodes;
		}

		public BranchWrapper getPredecessor() {
			return predecessor;
		}

		public Collection<BranchWrapper> getSuccessors() {
			return successors;
		}

		/**
		 * Loads existing nodes, points the iteration at this branch and records its branch-point
		 * ufid unless the branch is finalized. It then inserts the node in series order and
		 * relinks its neighbours. Example with series 1, 2, 4 and new 3: insertAt starts at 3, 4
		 * is not less so insertAt becomes 2, 2 is less so the search stops. The list becomes 1, 2,
		 * 3, 4, with 3's predecessor 2 and 4's predecessor 3.
		 */
		public NodeWrapper insertNode(Iterated iteration, Ufid branchPointUfid)
				throws WTException {
			retrieveExistingNodesFromDataStore();

			ControlBranch branch = getControlBranch();
			// sets control branch but does not do any predecessor or validity
			// checks
			NodeWrapper newNode = new NodeWrapper(iteration);
			newNode.setControlBranch(branch);
			// Each node inserted into a non-finalized branch with a ufid overwrites the branch's
			// stored ufid string with its own.
			if (!"$$FINALIZED$$".equals(branch.getBranchPointUfid()) && branchPointUfid != null) {
				try {
					branch.setBranchPointUfid(IxbHndCommonHelper.getUfidXmlImage(branchPointUfid));
				} catch (WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}
			}

			// if no vector of iterations exists, just create it
			if (nodeWrappers.isEmpty()) {
				nodeWrappers.add(newNode);
				return newNode;
			}

			// insert point var
			int insertAt = nodeWrappers.size();
			boolean lookForPoint = true;
			// this shared series object is used for all iter objects tested
			// in the loop
			// series type is not relevant since here we are just testing
			// ordering
			Series compareSeries = VersionControlHelper.getIterationIdentifier(
					iteration).getSeries();

			// Scans from the newest node backwards; an equal series throws message key 24, since
			// two nodes of one branch cannot share an iteration series.
			Iterator iter = nodeWrappers.descendingIterator();
			while (lookForPoint && iter.hasNext()) {
				NodeWrapper nwTest = (NodeWrapper) iter.next();
				if (VersionControlHelper.getIterationIdentifier(
						nwTest.getNode()).getSeries().equals(compareSeries)) {
					Object[] msgParams = new Object[] { compareSeries
							.toString() };
					throw new VersionControlException(RESOURCE, "24", msgParams);
				}
				if (VersionControlHelper.getIterationIdentifier(
						nwTest.getNode()).getSeries().lessThan(compareSeries)) {
					// found point
					lookForPoint = false;
				} else {
					// move point
					insertAt--;
				}
			}
			NodeWrapper nwPrev = null;
			NodeWrapper nwNext = null;
			// Neighbours are read before the insert, while insertAt still points at the node that
			// will follow the new one.
			if (insertAt > 0) {
				nwPrev = nodeWrappers.get(insertAt - 1);
			}
			if (insertAt < nodeWrappers.size()) {
				nwNext = nodeWrappers.get(insertAt);
			}
			nodeWrappers.add(insertAt, newNode);
			if (nwPrev != null) {
				newNode.setPredecessor(nwPrev);
			}
			if (nwNext != null) {
				nwNext.setPredecessor(newNode);
			}

			return newNode;
		}

		public boolean isBranchPersistent() throws WTException {
			if (branchIsPersistent == null) {
				branchIsPersistent = Boolean
						.valueOf(PersistenceHelper
								.isPersistent(getControlBranch()));
			}
			return branchIsPersistent.booleanValue();
		}

		public boolean isUpdated() {
			return updated;
		}

		public boolean lastNodeMatches(Iterated aNode) {
			if (aNode == null || nodeWrappers.isEmpty()) {
				return false;
			}

			return aNode.equals(nodeWrappers.getLast().getNode());
		}

		public void logResults() {
			if (!logger.isTraceEnabled())
				return;
			for (Iterator anIter = nodeWrappers.iterator(); anIter.hasNext();) {
				NodeWrapper currentNodeWrapper = (NodeWrapper) anIter
						.next();

				NodeWrapper predecessor = currentNodeWrapper.getPredecessor();
				logger.trace(""
						+ IdentityFactory.getDisplayIdentity(currentNodeWrapper
								.getNode()));
				logger.trace("Predecessor: "
						+ (predecessor == null ? "NULL" : IdentityFactory
								.getDisplayIdentity(predecessor.getNode())));

			}
		}

		public void resetUpdatedFlag() {
			this.setUpdated(false);
			for (Iterator anIter = nodeWrappers.iterator(); anIter.hasNext();) {
				NodeWrapper currentNodeWrapper = (NodeWrapper) anIter
						.next();
				currentNodeWrapper.setUpdated(false);
			}
		}

		/**
		 * Clearing drops the constructor's initial node before the full list is rebuilt. addFirst
		 * reverses the query's order, so the result is ascending only if the query returns newest
		 * first.
		 */
		public void retrieveExistingNodesFromDataStore() throws WTException {
			if (!existingNodesRetrievedFromDataStore) {
				if (isBranchPersistent()) {
					// only a persistent branch can have existing nodes

					nodeWrappers.clear();
					if (logger.isTraceEnabled()) {
						logger.trace("Retrieving existing nodes for branch " + this.toString() + " from database");
					}

					QueryResult qr = VersionControlHelper.service
							.iterationsOf(
									getControlBranch()
											.getBranchIdentifier(),
									Iterated.class);
					while (qr.hasMoreElements()) {
						Iterated iteration = (Iterated) qr.nextElement();
						NodeWrapper newNodeWrapper = new NodeWrapper(iteration);
						nodeWrappers.addFirst(newNodeWrapper);
					}
					if (logger.isTraceEnabled()) {
						logger.trace("Retrieved " + nodeWrappers.size() + " nodes for branch " + this.toString() + " from database");
					}
				}
				existingNodesRetrievedFromDataStore = true;
			}
		}

		/**
		 * Does nothing when the reference is already the branch point. Otherwise it sets the
		 * point, writes the finalized marker when asked, and flags the branch for update.
		 */
		private void setBranchPoint(ObjectReference newBranchPointRef,
				boolean finalize) throws WTException, WTPropertyVetoException {
			if (!newBranchPointRef.equals(getControlBranch().getBranchPoint())) {
				getControlBranch().setBranchPoint(newBranchPointRef);
				
				if ( finalize ) {
					getControlBranch().setBranchPointUfid("$$FINALIZED$$");
				}
					
				this.setUpdated(true);
			}
		}

		private void setBranchPoint(ObjectReference newBranchPointRef)
				throws WTException, WTPropertyVetoException {
			setBranchPoint(newBranchPointRef, false);
		}

		public void setPredecessor(BranchWrapper branch) throws WTException {
			setPredecessor(branch, true);
		}

		/**
		 * The in-memory link is always set. The stored predecessor reference is written, and the
		 * branch flagged, only when persist is true and the reference differs.
		 */
		public void setPredecessor(BranchWrapper newPredecessor,
				boolean persist) throws WTException {
			try {
				this.predecessor = newPredecessor;
				if (persist) {
					ObjectReference oldPredecessorRef = getControlBranch()
							.getPredecessorReference();
					if (oldPredecessorRef == null
							|| !oldPredecessorRef.equals(newPredecessor
									.getControlBranchRef())) {
						getControlBranch().setPredecessorReference(
								newPredecessor.getControlBranchRef());
						this.setUpdated(true);
					}
				}
			} catch (WTPropertyVetoException wtpve) {
				logger.error(wtpve.getMessage(), wtpve);
				throw new WTException(wtpve);
			}
		}

		public void addSuccessor(BranchWrapper branch) throws WTException {
			successors.add(branch);
		}

		public void removeSuccessor(BranchWrapper branch) throws WTException {
			successors.remove(branch);
		}

		// Property updated flag
		public void setUpdated(boolean aState) {
			updated = aState;
		}

		public int getNumberOfNodes() {
			return nodeWrappers == null ? 0 : nodeWrappers.size();
		}

	}

	class NodeWrapper {
		private ObjectReference nodeReference;

		private boolean updated = false;

		/**
		 * Cached on first call, so a node stored later by a flush still reports its first answer.
		 */
		private Boolean nodeIsPersistent = null;

		private NodeWrapper predecessor;

		public NodeWrapper(ObjectReference nodeReference) {
			this.nodeReference = nodeReference;
		}

		public NodeWrapper(Iterated node) throws WTException {
			this.nodeReference = ObjectReference.newObjectReference(node);
		}

		public ObjectReference getNodeReference() {
			return nodeReference;
		}

		public Iterated getNode() {
			return (Iterated) nodeReference.getObject();
		}

		public boolean isNodePersistent() {
			if (nodeIsPersistent == null) {
				nodeIsPersistent = Boolean
						.valueOf(PersistenceHelper.isPersistent(getNode()));
			}
			return nodeIsPersistent.booleanValue();
		}

		public VersionIdentifier getVersionIdentifier() {
			Iterated node = getNode();
			return node instanceof Versioned ? ((Versioned) node)
					.getVersionIdentifier() : null;
		}

		public IterationIdentifier getIterationIdentifier() {
			return getNode().getIterationIdentifier();
		}

		public View getView() {
			Iterated node = getNode();
			return node instanceof ViewManageable ? ViewHelper
					.getView((ViewManageable) node) : null;
		}

		public OneOffVersionIdentifier getOneOffVersionIdentifier() {
			Iterated node = getNode();
			return node instanceof OneOffVersioned ? ((OneOffVersioned) node)
					.getOneOffVersionIdentifier() : null;
		}

		public Series getOneOffSeries() throws VersionControlException {
			OneOffVersionIdentifier oneOffId = getOneOffVersionIdentifier();

			if (oneOffId != null) {
				return oneOffId.getSeries();
			}
			return null;
		}

		public void setPredecessor(NodeWrapper branch) throws WTException {
			setPredecessor(branch, true);
		}

		/**
		 * The predecessor is always set, and derived-from only when persist is true. The node is
		 * flagged updated even when the value did not change.
		 */
		public void setPredecessor(NodeWrapper newPredecessor,
				boolean persist) throws WTException {
			this.predecessor = newPredecessor;
			VersionControlHelper.setPredecessor(getNode(),
					newPredecessor.getNodeReference());
			if (persist) {
				VersionControlHelper.setDerivedFrom(getNode(),
						newPredecessor.getNodeReference());
			}
			this.setUpdated(true);
		}

		public void setPredecessor(ObjectReference newPredecessorRef,
				boolean persist) throws WTException {
			VersionControlHelper.setPredecessor(getNode(), newPredecessorRef);

			if (persist) {
				VersionControlHelper.setDerivedFrom(getNode(),
						newPredecessorRef);
			}
			this.setUpdated(true);
		}

		public NodeWrapper getPredecessor() {
			return predecessor;
		}

		public void setDerivedFrom(NodeWrapper newDerivedFrom)
				throws WTException {
			VersionControlHelper.setDerivedFrom(getNode(), newDerivedFrom
					.getNodeReference());
			this.setUpdated(true);
		}

		/**
		 * The node is flagged only when the flag actually changes, so unchanged stored nodes are
		 * not rewritten.
		 */
		public void setLatest(boolean aState) throws WTException {
			try {
				if (getNode().getIterationInfo().isLatest() != aState) {
					getNode().getIterationInfo().setLatest(aState);
					this.setUpdated(true);
				}
			} catch (WTPropertyVetoException wtpve) {
				logger.error("Unable to set the latest iteration attribute for "
						+ IdentityFactory.getDisplayIdentity(getNode()), wtpve);
				throw new WTException(wtpve);
			}
		}

		public void setControlBranch(ControlBranch aBranch) throws WTException {
			// Besides the branch link, the branch identifier is copied into the iteration info so
			// the two stay consistent.
			if (!aBranch.equals(getNode().getControlBranch())) {
				try {
					getNode().setControlBranch(aBranch);
					getNode().getIterationInfo().setBranchId(
							aBranch.getBranchIdentifier());
					this.setUpdated(true);
				} catch (WTPropertyVetoException wtpve) {
					logger.error("Unable to set the control branch on "
							+ IdentityFactory
									.getDisplayIdentifier(getNode()), wtpve);
					throw new WTException(wtpve);
				}
			}
		}

		public boolean isUpdated() {
			return updated;
		}

		public void setUpdated(boolean aState) {
			updated = aState;
		}

		public void deflate() throws WTException {
			nodeReference.deflate();
		}

	}

	class PersistablesAccumulator {
		WTCollection newMastersToPersist = new WTArrayList();

		WTCollection newControlBranchesToPersist = new WTArrayList();

		WTCollection newNodesToPersist = new WTArrayList();

		WTCollection controlBranchesToUpdate = new WTArrayList();

		WTCollection nodesToUpdate = new WTArrayList();

		/**
		 * With a batch size of 1, any pending object triggers a write even without a flush.
		 */
		private int batchSize = 1;

		public PersistablesAccumulator() {
			reset();
		}

		/**
		 * Passes flush=false, so writing happens only when the pending count reaches batchSize.
		 */
		public void addObjectsToPersist(Mastered newMaster,
				WTCollection newControlBranches, WTCollection newNodes,
				WTCollection updatedControlBranches, WTCollection updatedNodes)
				throws WTException {
			addObjectsToPersist(newMaster, newControlBranches, newNodes,
					updatedControlBranches, updatedNodes, false);
		}

		public void addObjectsToPersist(Mastered newMaster,
				WTCollection newControlBranches, WTCollection newNodes,
				WTCollection updatedControlBranches, WTCollection updatedNodes,
				boolean flush) throws WTException {
			if (newMaster != null) {
				newMastersToPersist.add(newMaster);
			}
			newControlBranchesToPersist.addAll(newControlBranches);
			newNodesToPersist.addAll(newNodes);

			controlBranchesToUpdate.addAll(updatedControlBranches);
			nodesToUpdate.addAll(updatedNodes);

			persistObjects(flush);
		}

		public void flush() throws WTException {
			persistObjects(true);
		}

		/**
		 * New masters, branches and nodes get stamps and reuse identifiers, then the Iterated
		 * subset is stored. Pending updates are written next, and all collections are reset.
		 */
		private void persistObjects(boolean flushPendingObjects)
				throws WTException {
			// When flushing, the count is skipped and everything pending is written.
			int currentBatchSize = 0;
			if (!flushPendingObjects) {
				currentBatchSize = newMastersToPersist.size()
						+ newControlBranchesToPersist.size()
						+ newNodesToPersist.size()
						+ controlBranchesToUpdate.size()
						+ nodesToUpdate.size();
			}

			if (flushPendingObjects || currentBatchSize >= batchSize) {
				WTCollection persistableObjects = new WTArrayList();

				persistableObjects.addAll(newMastersToPersist);
				persistableObjects.addAll(newControlBranchesToPersist);
				persistableObjects.addAll(newNodesToPersist);

				if (!persistableObjects.isEmpty()) {
					prepareNewObjectsToPersist(persistableObjects);

					// Only Iterated objects are passed to store; the version control service's
					// PRE_STORE listener stores their new masters and control branches first, under
					// the identifiers registered here.
					PersistenceHelper.manager.store(persistableObjects
							.subCollection(Iterated.class));

					persistableObjects.clear();
				}

				persistableObjects.addAll(controlBranchesToUpdate);
				persistableObjects.addAll(nodesToUpdate);

				if (!persistableObjects.isEmpty()) {
					PersistenceServerHelper.manager.update(persistableObjects,
							false);
				}

				reset();
			}
		}

		/**
		 * One timestamp is shared by all objects in the call and truncated to whole seconds; for
		 * example 1234567 ms becomes 1234000 ms.
		 */
		private void prepareNewObjectsToPersist(
				WTCollection persistableObjects) throws WTException {
			WTSet allOids = new WTHashSet();
			Timestamp now = null;
			for (Iterator pIter = persistableObjects.persistableIterator(); pIter
					.hasNext();) {
				Persistable objectToPersist = (Persistable) pIter.next();
				PersistInfo persistInfo = objectToPersist.getPersistInfo();
				allOids.add(persistInfo.getObjectIdentifier());

				if (persistInfo.getCreateStamp() == null) {
					if (now == null) {
						now = new Timestamp((System.currentTimeMillis() / 1000) * 1000);
					}
					persistInfo.setCreateStamp(now);
				}
				if (persistInfo.getModifyStamp() == null) {
					if (now == null) {
						now = new Timestamp((System.currentTimeMillis() / 1000) * 1000);
					}
					persistInfo.setModifyStamp(now);
				}
			}

			addToPOMReInsertMap(allOids);
		}

		/**
		 * The OID_REUSE entry may be absent, a single identifier or a Set. A single identifier is
		 * turned into a Set holding it plus the new identifiers. Values of any other type are left
		 * untouched.
		 */
		private void addToPOMReInsertMap(Set aOidsToReuse) throws WTException {
			Map localMap = Transaction.getCurrentTransaction().getLocalMap();
			Object existingObject = localMap
					.get(PersistentObjectManager.OID_REUSE);

			if (existingObject == null) {
				// if no value, add it
				localMap.put(PersistentObjectManager.OID_REUSE, aOidsToReuse);
			} else if (existingObject instanceof ObjectIdentifier) {
				localMap.remove(PersistentObjectManager.OID_REUSE);
				Set newObjectIds = new HashSet();
				newObjectIds.add(existingObject);
				newObjectIds.addAll(aOidsToReuse);
				localMap.put(PersistentObjectManager.OID_REUSE, newObjectIds);
			} else if (existingObject instanceof Set) {
				// if already a Set, just add our objects
				((Set) localMap.get(PersistentObjectManager.OID_REUSE))
						.addAll(aOidsToReuse);
			}
		}

		/**
		 * Each collection is deflated and then emptied, ready for the next batch.
		 */
		private void reset() {
			newMastersToPersist.deflate();
			newMastersToPersist.clear();
			newControlBranchesToPersist.deflate();
			newControlBranchesToPersist.clear();
			newNodesToPersist.deflate();
			newNodesToPersist.clear();

			controlBranchesToUpdate.deflate();
			controlBranchesToUpdate.clear();
			nodesToUpdate.deflate();
			nodesToUpdate.clear();
		}

	}

}
