/*
 * Keeps supersede relationships, in which a SupersedeGroup owns SupersedeLinks and each link joins
 * a superseded master in role A to a superseding master in role B. At startup, persistence event
 * listeners are registered for store, modify and delete. They validate links, delete links whose
 * group or role master is being deleted, and attach one SupersedeCommitListener per transaction.
 * That listener compares each group's links from before the change with its links at the end of
 * the transaction, and stores SupersedeHistory records built from per-master change records. The
 * query methods join groups to links by group id, bucket the links by group, and fill each group's
 * superseded and superseding sets from them.
 */
package wt.supersede;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import wt.enterprise.RevisionControlled;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;

/**
 * Instances are meant to come from newStandardSupersedeService, which also sets the static
 * validators that performStartupProcess relies on.
 */
public class StandardSupersedeService extends StandardManager implements SupersedeService, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Query path of the role A master's id on a SupersedeLink, used in every role-based search
	 * condition.
	 */
	private static final String ROLE_A_OBJECT_REF_KEY_ID = "roleAObjectRef.key.id";

	/**
	 * Query path of the role B master's id on a SupersedeLink, the counterpart of the role A path.
	 */
	private static final String ROLE_B_OBJECT_REF_KEY_ID = "roleBObjectRef.key.id";

	private static final String CLASSNAME = StandardSupersedeService.class.getName();

	private static final Logger log = LogR.getLogger(CLASSNAME);

	/**
	 * Static and reassigned on every factory call, so all instances share the validator from the
	 * latest call; performStartupProcess dereferences it without a null check.
	 */
	private static SupersedeValidationDelegate supersedeWithNewValidator;

	private static SupersedeValidationDelegate supersedeWithExistingValidator;

	private static final String RESOURCE = "wt.supersede.supersedeResource";

	/**
	 * Key for the transaction's single SupersedeCommitListener in the Transaction global map; both
	 * the pre-store and the pre-delete handlers look it up so they feed the same listener.
	 */
	static final Object SUPERSEDE_COMMIT_LISTENER_KEY = new Object();
	
	/**
	 * Marker placed in the transaction global map when a RevisionControlled object is deleted;
	 * finishTransaction checks it and then writes no history at all for that transaction.
	 */
	private static final Object SUPERSEDE_ROLE_DELETED_KEY = new Object();

	/**
	 * Calls initialize() first and only then looks up the two validators by their service
	 * selectors "supersedeWithNew" and "supersedeWithExisting".
	 */
	public static StandardSupersedeService newStandardSupersedeService() throws WTException {
		final StandardSupersedeService instance = new StandardSupersedeService();
		instance.initialize();
		supersedeWithNewValidator = (SupersedeValidationDelegate) DefaultServiceProvider
				.getService(SupersedeValidationDelegate.class.getName(), "supersedeWithNew");
		supersedeWithExistingValidator = (SupersedeValidationDelegate) DefaultServiceProvider
				.getService(SupersedeValidationDelegate.class.getName(),
						"supersedeWithExisting");
		return instance;
	}

	/**
	 * Collects, over one transaction, the links being added, the links being removed, and a
	 * snapshot of the affected groups' links taken before the change. When the transaction
	 * finishes, it turns these into SupersedeHistory rows.
	 */
	public class SupersedeCommitListener implements TransactionCommitListener {
		/**
		 * Links seen in pre-store events; WTHashSet, so a link reported twice is kept once.
		 */
		private WTCollection addedSupersedeLinks;
		/**
		 * Links seen in pre-delete events.
		 */
		private WTCollection removedSupersedeLinks;
		/**
		 * Snapshot of group to its links as they were queried before the change; groups missing
		 * from it are treated as newly created.
		 */
		private WTKeyedMap originalSupersedeGroupToLinksMap;

		SupersedeCommitListener() {
			addedSupersedeLinks = new WTHashSet();
			removedSupersedeLinks = new WTHashSet();
			originalSupersedeGroupToLinksMap = new WTKeyedHashMap();
		}

		public WTCollection getAddedSupersedeLinks() {
			return addedSupersedeLinks;
		}

		/**
		 * Adds to the existing set rather than replacing it, so several pre-store events in one
		 * transaction accumulate.
		 */
		public void setAddedSupersededLinks(final WTCollection addedSupersededLinks) {
			this.addedSupersedeLinks.addAll(addedSupersededLinks);
		}

		public WTCollection getRemovedSupersedeLinks() {
			return removedSupersedeLinks;
		}

		/**
		 * Accumulates as well; each delete event adds its links.
		 */
		public void setRemovedSupersededLinks(final WTCollection removedSupersededLinks) {
			this.removedSupersedeLinks.addAll(removedSupersededLinks);
		}

		public WTKeyedMap getOriginalSupersedeGroupToLinksMap() {
			return originalSupersedeGroupToLinksMap;
		}

		/**
		 * Merges by key, so a later snapshot of the same group overwrites the earlier entry.
		 */
		public void setOriginalSupersedeGroupToLinksMap(final WTKeyedMap originalSupersedeGroupToLinksMap) {
			this.originalSupersedeGroupToLinksMap.putAll(originalSupersedeGroupToLinksMap);
		}

		@Override
		public void notifyCommit() {
			// Drops the collected links once the transaction has committed.
			clear();
		}

		@Override
		public void notifyRollback() {
			// Drops the collected links after a rollback too, since nothing was written.
			clear();
		}

		@Override
		public void finishTransaction() throws WTException {
			// A deleted revision-controlled object suppresses all history creation for the
			// transaction, including for groups that only gained links.
			if (Transaction.getGlobalMap().containsKey(SUPERSEDE_ROLE_DELETED_KEY)) {
				return;
			}
			// Creation runs first and handles groups absent from the snapshot; the update step
			// then handles the groups that are in it.
			handleCreateSupersede();
			handleUpdateSupersede();
		}

		/**
		 * Writes one creation history per group that is not in the snapshot, listing every
		 * superseded and superseding master of its added links. For example, a new group G with
		 * links A1→B1 and A2→B1 gives superseded {A1, A2} and superseding {B1}, so three
		 * CREATE_ADD records go into one history for G.
		 */
		private void handleCreateSupersede() throws WTException {
			if (addedSupersedeLinks == null || addedSupersedeLinks.isEmpty()) {
				return;
			}
			// Buckets the added links by group reference, so each group gets exactly one history.
			final Map groupRefToLinks = createSupersedeGroupRefToLinksMap(addedSupersedeLinks);
			final Iterator it = groupRefToLinks.keySet().iterator();
			final WTCollection histories = new WTHashSet();
			while (it.hasNext()) {
				final Object next = it.next();
				final ObjectReference currGroupRef = (ObjectReference) next;
				final Iterator linkIterator = ((Set) groupRefToLinks.get(next)).iterator();
				// Sets, so a master that appears on several links of the group is recorded once.
				final WTSet addedSuperseded = new WTHashSet();
				final WTSet addedSuperseding = new WTHashSet();
				while (linkIterator.hasNext()) {
					final SupersedeLink currLink = (SupersedeLink) linkIterator.next();
					addedSuperseded.add(currLink.getSuperseded());
					addedSuperseding.add(currLink.getSuperseding());
				}
				// The snapshot is keyed by group, and a group that already had links at snapshot
				// time is left to handleUpdateSupersede.
				if (!originalSupersedeGroupToLinksMap.keySet().contains(currGroupRef)) {
					histories.add(createHistory(currGroupRef, createSupersedeChangeRecords(addedSuperseded,
							addedSuperseding, true, false)));
				}
			}
			// Stores every history in one batch, and only when at least one was built.
			if (histories.size() > 0) {
				PersistenceHelper.manager.store(histories);
			}
		}

		/**
		 * Picks the event pair from the two flags: a new group gives CREATE_ADD_*; otherwise a
		 * positive difference gives UPDATE_ADD_* and a negative one UPDATE_REMOVE_*. Superseded
		 * records come before superseding ones. Each element is cast to WTPartMaster, so the sets
		 * must hold part masters, and a null or empty set adds nothing.
		 */
		private List<SupersedeChangeRecord> createSupersedeChangeRecords(final WTSet supersededObjs,
				final WTSet supersedingObjs, final boolean isSavedWithNewGroup, final boolean isPositiveDifference)
				throws WTException {
			final List list = new ArrayList();
			SupersedeChangeEvent supersededEvent = SupersedeChangeEvent.CREATE_ADD_SUPERSEDED;
			SupersedeChangeEvent supersedingEvent = SupersedeChangeEvent.CREATE_ADD_SUPERSEDING;
			if (!isSavedWithNewGroup) {
				if (isPositiveDifference) {
					supersededEvent = SupersedeChangeEvent.UPDATE_ADD_SUPERSEDED;
					supersedingEvent = SupersedeChangeEvent.UPDATE_ADD_SUPERSEDING;
				} else {
					supersededEvent = SupersedeChangeEvent.UPDATE_REMOVE_SUPERSEDED;
					supersedingEvent = SupersedeChangeEvent.UPDATE_REMOVE_SUPERSEDING;
				}
			}

			if (supersededObjs != null && !supersededObjs.isEmpty()) {
				final Iterator addedSupersededIterator = supersededObjs.persistableIterator();
				while (addedSupersededIterator.hasNext()) {
					list.add(createChangeRecord(supersededEvent, (WTPartMaster) addedSupersededIterator.next()));
				}
			}
			if (supersedingObjs != null && !supersedingObjs.isEmpty()) {
				final Iterator addedSupersedingIterator = supersedingObjs.persistableIterator();
				while (addedSupersedingIterator.hasNext()) {
					list.add(createChangeRecord(supersedingEvent, (WTPartMaster) addedSupersedingIterator.next()));
				}
			}
			return list;
		}

		/**
		 * The creator is the current session principal, wrapped as a principal reference.
		 */
		private SupersedeHistory createHistory(final ObjectReference groupRef, final List<SupersedeChangeRecord> changeRecords)
				throws WTException {
			final SupersedeHistory currHistory = new SupersedeHistory();
			try {
				currHistory.setHistoryCreatedBy(WTPrincipalReference.newWTPrincipalReference(SessionHelper.getPrincipal()));
				currHistory.setSupersedeGroupReference(groupRef);
				currHistory.setSupersedeChangeRecords(changeRecords);
			} catch (final WTPropertyVetoException e) {
				throw new WTException(e);
			}
			return currHistory;
		}

		/**
		 * Copies name and number into the record along with the reference, so the record keeps the
		 * values they had at this moment.
		 */
		private SupersedeChangeRecord createChangeRecord(final SupersedeChangeEvent event, final WTPartMaster partMaster)
				throws WTException {
			final SupersedeChangeRecord record = new SupersedeChangeRecord();
			try {
				record.setSupersedeChangeEvent(event);
				record.setSupersedeRef(ObjectReference.newObjectReference(partMaster));
				record.setSupersedeName(partMaster.getName());
				record.setSupersedeNumber(partMaster.getNumber());
			} catch (final WTPropertyVetoException e) {
				throw new WTException(e);
			}
			return record;
		}

		/**
		 * For each group in the snapshot, compares the masters on its links before and now, and
		 * records both sides of the difference. Does nothing when there is no snapshot, or when no
		 * link was added or removed.
		 */
		private void handleUpdateSupersede() throws WTException {
			if (originalSupersedeGroupToLinksMap == null || originalSupersedeGroupToLinksMap.isEmpty()) {
				return;
			}

			// Added and removed links together decide which groups must be queried again.
			final WTSet changedLinks = new WTHashSet();
			if (removedSupersedeLinks != null && !removedSupersedeLinks.isEmpty()) {
				changedLinks.addAll(removedSupersedeLinks);
			}
			if (addedSupersedeLinks != null && !addedSupersedeLinks.isEmpty()) {
				changedLinks.addAll(addedSupersedeLinks);
			}
			if (changedLinks.isEmpty()) {
				return;
			}
			final WTCollection unsavedGroupsCollection = new WTHashSet();
			final Iterator changedLinksIterator = changedLinks.persistableIterator();
			while (changedLinksIterator.hasNext()) {
				final SupersedeLink next = (SupersedeLink) changedLinksIterator.next();
				unsavedGroupsCollection.add(next.getGroup());
			}
			// Queries these groups' links as they stand now within the transaction; a group whose
			// links are all gone has no entry.
			final WTKeyedMap currentSupersedeLinksMap = getSupersedeLinksForGroups(unsavedGroupsCollection);
			final WTKeyedMap group2SupersededObjsMap = new WTKeyedHashMap();
			final WTKeyedMap group2SupersedingObjsMap = new WTKeyedHashMap();
			// Old role sets come from the snapshot, and new role sets from the fresh query.
			populateSupersedeInfo(originalSupersedeGroupToLinksMap, group2SupersededObjsMap, group2SupersedingObjsMap);

			final WTKeyedMap newGroup2SupersededObjsMap = new WTKeyedHashMap();
			final WTKeyedMap newGroup2SupersedingObjsMap = new WTKeyedHashMap();
			populateSupersedeInfo(currentSupersedeLinksMap, newGroup2SupersededObjsMap, newGroup2SupersedingObjsMap);

			final Iterator it = originalSupersedeGroupToLinksMap.wtKeySet().persistableIterator();
			final WTCollection histories = new WTHashSet();
			try {
				while (it.hasNext()) {
					List<SupersedeChangeRecord> list = null;
					final SupersedeGroup currSupersedeGroup = (SupersedeGroup) it.next();
					final WTSet oldGroupSupersededObjs = (WTSet) group2SupersededObjsMap.get(currSupersedeGroup);
					// The copy is taken before the removeAll below changes the old set, because
					// the new set must be reduced by the original old contents.
					final WTHashSet notCommittedSupersededMasters = new WTHashSet(oldGroupSupersededObjs);
					final WTSet oldGroupSupersedingObjs = (WTSet) group2SupersedingObjsMap.get(currSupersedeGroup);
					final WTHashSet notCommittedSupersedingMasters = new WTHashSet(oldGroupSupersedingObjs);
					// When the fresh query found no links for any group, this block is skipped,
					// and the whole old role set is later reported as removed.
					if (currentSupersedeLinksMap != null && !currentSupersedeLinksMap.isEmpty()) {
						final WTSet newGroupSupersededObjs = newGroup2SupersededObjsMap.get(currSupersedeGroup) == null
								? new WTHashSet() : (WTSet) newGroup2SupersededObjsMap.get(currSupersedeGroup);
						final WTHashSet newSupersededMasters = new WTHashSet(newGroupSupersededObjs);
						final WTSet newGroupSupersedingObjs = newGroup2SupersedingObjsMap.get(currSupersedeGroup) == null
								? new WTHashSet() : (WTSet) newGroup2SupersedingObjsMap.get(currSupersedeGroup);
						final WTHashSet newSupersedingMasters = new WTHashSet(newGroupSupersedingObjs);
						// Old minus new gives the removed masters; new minus old, two lines down,
						// gives the added ones. For example, old superseded {A1, A2} and new {A2,
						// A3} leave A1 as removed and A3 as added.
						oldGroupSupersededObjs.removeAll(newSupersededMasters);
						newGroupSupersededObjs.removeAll(notCommittedSupersededMasters);
						oldGroupSupersedingObjs.removeAll(newSupersedingMasters);
						newGroupSupersedingObjs.removeAll(notCommittedSupersedingMasters);
						// Added records are built first, with isPositiveDifference true.
						if ((newGroupSupersedingObjs != null && !newGroupSupersedingObjs.isEmpty())
								|| (newGroupSupersededObjs != null && !newGroupSupersededObjs.isEmpty())) {
							list = createSupersedeChangeRecords(newGroupSupersededObjs, newGroupSupersedingObjs,
									false, true);
						}
					}
					// Removed records follow, appended to the same list, so one history can hold
					// both kinds.
					if ((oldGroupSupersedingObjs != null && !oldGroupSupersedingObjs.isEmpty())
							|| (oldGroupSupersededObjs != null && !oldGroupSupersededObjs.isEmpty())) {
						if (list != null) {
							list.addAll(createSupersedeChangeRecords(oldGroupSupersededObjs, oldGroupSupersedingObjs, false,
									false));
						} else {
							list = createSupersedeChangeRecords(oldGroupSupersededObjs, oldGroupSupersedingObjs, false,
									false);
						}
					}
					// A group whose masters did not change gets no history.
					if (list == null) {
						continue;
					}
					final SupersedeHistory history = createHistory(ObjectReference.newObjectReference(currSupersedeGroup), list);
					history
							.setHistoryCreatedBy(WTPrincipalReference.newWTPrincipalReference(SessionHelper.getPrincipal()));
					history.setSupersedeGroup(currSupersedeGroup);
					history.setSupersedeChangeRecords(list);
					histories.add(history);
				}
			} catch (final WTPropertyVetoException e) {
				throw new WTException(e);
			}
			// One batched store, the same as in the creation path.
			if (histories.size() > 0) {
				PersistenceHelper.manager.store(histories);
			}
		}

		/**
		 * Fills the two output maps with group to superseded-master set and group to
		 * superseding-master set. A group whose link collection is null or empty gets no entry, so
		 * a get on it returns null.
		 */
		private void populateSupersedeInfo(final WTKeyedMap groupToLinksMap, final WTKeyedMap group2SupersededObjsMap,
				final WTKeyedMap group2SupersedingObjsMap) throws WTException {
			final Iterator it = groupToLinksMap.wtKeySet().persistableIterator();
			while (it.hasNext()) {
				final SupersedeGroup currSupersedeGroup = (SupersedeGroup) it.next();
				final WTCollection currSupersedeLinksCollection = (WTCollection) groupToLinksMap.get(currSupersedeGroup);
				if (currSupersedeLinksCollection == null || currSupersedeLinksCollection.isEmpty()) {
					continue;
				}
				final Iterator linkIterator = currSupersedeLinksCollection.persistableIterator();
				final WTSet supersededSet = new WTHashSet();
				final WTSet supersedingSet = new WTHashSet();
				while (linkIterator.hasNext()) {
					final SupersedeLink next = (SupersedeLink) linkIterator.next();
					final Mastered superseded = next.getSuperseded();
					final Mastered superseding = next.getSuperseding();
					supersededSet.add(superseded);
					supersedingSet.add(superseding);
				}
				group2SupersededObjsMap.put(currSupersedeGroup, supersededSet);
				group2SupersedingObjsMap.put(currSupersedeGroup, supersedingSet);
			}
		}

		/**
		 * No work is needed before completion; histories are written in finishTransaction.
		 */
		@Override
		public void beforeCompletion() throws WTException {
			return;
		}

		/**
		 * Nulling these makes both handle methods return early if they are reached again; the
		 * snapshot map is left as it is.
		 */
		void clear() {
			addedSupersedeLinks = null;
			removedSupersedeLinks = null;
		}
	}

	/**
	 * Returns group to WTArrayList of its links, or null for null or empty input. A group with no
	 * links gets no key. A row that is a Persistable array takes its link from position 1, and any
	 * other row type is skipped.
	 */
	public WTKeyedMap getSupersedeLinksForGroups(final WTCollection groups) throws WTException {
		final WTKeyedMap groupToLinks = new WTKeyedHashMap();
		if (groups == null || groups.isEmpty()) {
			return null;
		}
		final long[] ids = groups.toIdArray();
		try {
			final QuerySpec qs = getLinksForSupersedeGroupsQuerySpec(ids);
			final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			while (qr.hasMoreElements()) {
				Object next = qr.nextElement();
				SupersedeLink link = null;
				if (next instanceof SupersedeLink) {
					link = (SupersedeLink) next;
				} else if (next instanceof Persistable[]) {
					final Persistable[] persistables = (Persistable[]) next;
					link = (SupersedeLink) persistables[1];
				} else {
					continue;
				}
				final SupersedeGroup currGroup = link.getGroup();
				if (groupToLinks.containsKey(currGroup)) {
					final WTCollection currLinks = (WTCollection) groupToLinks.get(currGroup);
					currLinks.add(link);
				} else {
					final WTCollection linksList = new WTArrayList();
					linksList.add(link);
					groupToLinks.put(currGroup, linksList);
				}
			}
		} catch (final WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return groupToLinks;
	}

	/**
	 * Runs before links are stored. It validates them, stores any groups not yet persisted so the
	 * links can point at saved groups, snapshots the existing links of the groups, and makes sure
	 * the transaction's commit listener exists and knows about the new links.
	 */
	protected void handlePreStore(final Object event) throws WTException {
		WTCollection persistedSupersedeGroups;
		persistedSupersedeGroups = new WTHashSet();
		final WTCollection unsavedLinks = ((WTCollection) ((KeyedEvent) event).getEventTarget())
				.subCollection(SupersedeLink.class);
		// Events that carry no SupersedeLink need no supersede handling.
		if (unsavedLinks == null || unsavedLinks.isEmpty()) {
			return;
		}
		// Order of checks: self-links first, then duplicate role pairs, then administrative locks
		// on the latest role A iterations.
		validateObjectNotSupersedingItself(unsavedLinks);
		validateUniqueness(unsavedLinks);
		validateAdminLockedForLinks(unsavedLinks);
		final WTCollection unsavedGroupsCollection = new WTHashSet();
		final Iterator unsavedLinksIterator = unsavedLinks.persistableIterator();
		while (unsavedLinksIterator.hasNext()) {
			final SupersedeLink next = (SupersedeLink) unsavedLinksIterator.next();
			final SupersedeGroup group = next.getGroup();
			if (PersistenceHelper.isPersistent(group)) {
				persistedSupersedeGroups.add(group);
			} else {
				unsavedGroupsCollection.add(group);
			}
		}
		// When any group was unsaved, the set is replaced by the result of the store, not merged.
		// The snapshot below then covers the newly stored groups, which have no links yet, so they
		// later count as new groups.
		if (unsavedGroupsCollection.size() > 0) {
			final WTCollection savedUnsavedSupersedeGroups = PersistenceHelper.manager.store(unsavedGroupsCollection);
			persistedSupersedeGroups = savedUnsavedSupersedeGroups;
		}

		final WTKeyedMap currentSupersedeLinksMap = getSupersedeLinksForGroups(persistedSupersedeGroups);
		// The snapshot is recorded only when the listener is first created in this transaction
		// context; later pre-store events add links but not snapshots.
		if (!Transaction.containsKeyInContext(SUPERSEDE_COMMIT_LISTENER_KEY, true, false)) {
			final SupersedeCommitListener listener = new SupersedeCommitListener();
			listener.setOriginalSupersedeGroupToLinksMap(currentSupersedeLinksMap);
			Transaction.addTransactionListener(listener);
			Transaction.getGlobalMap().put(SUPERSEDE_COMMIT_LISTENER_KEY, listener);
		}
		((SupersedeCommitListener) Transaction.getInContext(SUPERSEDE_COMMIT_LISTENER_KEY, true, false))
				.setAddedSupersededLinks(unsavedLinks);
	}

	/**
	 * Processes the deleted objects in this order: deleted groups take their links with them,
	 * deleting a revision-controlled object disables history, deleted masters take the links in
	 * either role, and deleted links are recorded with a snapshot of their groups for history.
	 */
	private void handlePreDelete(final Object event) throws WTException {
		final WTCollection deletedObjCollection = (WTCollection) ((KeyedEvent) event).getEventTarget();
		WTCollection deletedGroupsCollection = deletedObjCollection.subCollection(SupersedeGroup.class);
		if (!deletedGroupsCollection.isEmpty()) {
			handleSupersedeGroupDeletion(deletedGroupsCollection);
		}

		// Deleting a revision-controlled object suppresses supersede history creation for this transaction
		final WTCollection rcObj = deletedObjCollection.subCollection(RevisionControlled.class);
		if (!rcObj.isEmpty()) {
			Transaction.getGlobalMap().put(SUPERSEDE_ROLE_DELETED_KEY, SUPERSEDE_ROLE_DELETED_KEY);
		}
		
		// Any Mastered object being deleted loses every link where it is role A or role B.
		final WTCollection deletedMastersCollection = deletedObjCollection.subCollection(Mastered.class);
		if (!deletedMastersCollection.isEmpty()) {
			handleSupersedeRoleDeletion(deletedMastersCollection);
		}
		WTCollection deletedSupersedeLinks = deletedObjCollection.subCollection(SupersedeLink.class);
		WTCollection linkedGroups = new WTHashSet();
		if (!deletedSupersedeLinks.isEmpty()) {
			final Iterator deletedLinksIterator = deletedSupersedeLinks.persistableIterator();
			while (deletedLinksIterator.hasNext()) {
				final SupersedeLink next = (SupersedeLink) deletedLinksIterator.next();
				linkedGroups.add(next.getGroup());
			}
			// The snapshot is taken while the deleted links still exist, so they sit in the old
			// role sets and are missing from the ones queried at finish time; that is what turns
			// them into UPDATE_REMOVE records.
			final WTKeyedMap currentSupersedeLinksMap = getSupersedeLinksForGroups(linkedGroups);
			final WTList fullGroupLinks = new WTArrayList();
			final Iterator linksIterator = currentSupersedeLinksMap.values().iterator();
			while(linksIterator.hasNext()) {
				final WTCollection groupLinks = (WTCollection) linksIterator.next();
				fullGroupLinks.addAll(groupLinks);
			}
			// Checks the lock against every link of the affected groups, not only against the
			// deleted links.
			validateAdminLockedForLinks(fullGroupLinks);
			if (!Transaction.containsKeyInContext(SUPERSEDE_COMMIT_LISTENER_KEY, true, false)) {
				final SupersedeCommitListener listener = new SupersedeCommitListener();
				Transaction.addTransactionListener(listener);
				Transaction.getGlobalMap().put(SUPERSEDE_COMMIT_LISTENER_KEY, listener);
			}
			SupersedeCommitListener inContext = ((SupersedeCommitListener) Transaction.getInContext(SUPERSEDE_COMMIT_LISTENER_KEY, true, false));
			inContext.setRemovedSupersededLinks(deletedSupersedeLinks);
			// Merges this snapshot over any earlier one, group by group.
			inContext.setOriginalSupersedeGroupToLinksMap(currentSupersedeLinksMap);
		}
	}

	/**
	 * Finds every link of the given groups by group id and deletes them in one call; a collection
	 * with no ids issues no query.
	 */
	private void handleSupersedeGroupDeletion(final WTCollection deletedSupersedeObjCollection) throws WTException {
		if (!deletedSupersedeObjCollection.isEmpty()) {
			final long[] ids = deletedSupersedeObjCollection.toIdArray();
			if (ids.length > 0) {
				try {
					final QuerySpec qs = getLinksForSupersedeGroupsQuerySpec(ids);
					final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
					final WTHashSet result = new WTHashSet(qr);
					PersistenceHelper.manager.delete(result);
				} catch (final WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}
		}
	}

	/**
	 * Looks up links where any of the masters is role A or role B, and deletes them as one set.
	 */
	private void handleSupersedeRoleDeletion(final WTCollection deletedMastersCollection) throws WTException {
		//guaranteed Mastered objects
		final WTList deletedRolesLinks = getSupersedeLinksFor(deletedMastersCollection, "ALL");
		if (deletedRolesLinks.isEmpty()) {
			return;
		}
		final WTSet deletedRolesLinksSet = new WTHashSet();
		deletedRolesLinksSet.addAll(deletedRolesLinks);
		PersistenceHelper.manager.delete(deletedRolesLinksSet);
	}

	/**
	 * Buckets links by their group's ObjectReference; a plain HashMap, so the buckets depend on
	 * how ObjectReference defines equality.
	 */
	private Map<ObjectReference, Set<SupersedeLink>> createSupersedeGroupRefToLinksMap(
			final WTCollection addedSupersedeLinks) throws WTException {
		final Map<ObjectReference, Set<SupersedeLink>> map = new HashMap<>();
		final Iterator iterator = addedSupersedeLinks.persistableIterator();
		while (iterator.hasNext()) {
			final SupersedeLink currLink = (SupersedeLink) iterator.next();
			final ObjectReference currGroupRef = currLink.getGroupReference();
			if (map.get(currGroupRef) == null) {
				final Set<SupersedeLink> hashSet = new HashSet<SupersedeLink>();
				hashSet.add(currLink);
				map.put(currGroupRef, hashSet);
			} else {
				map.get(currGroupRef).add(currLink);
			}
		}
		return map;
	}

	/**
	 * For each link, searches for a stored link with the same role A and role B ids. Any such link
	 * other than this one fails with SUPERSEDE_LINK_NOT_UNIQUE, while finding the link itself, as
	 * on modify, passes. Both role objects must already be persistent, because their ids are read.
	 */
	private void validateUniqueness(final WTCollection links) throws WTException {
		final Iterator it = links.persistableIterator();
		while (it.hasNext()) {
			final SupersedeLink link = (SupersedeLink) it.next();
			final Mastered roleAObject = (Mastered) link.getRoleAObject();
			final Mastered roleBObject = (Mastered) link.getRoleBObject();
			final SupersedeLink existingLink = getSupersedeLink(roleAObject, roleBObject);
			if (existingLink != null && !existingLink.equals(link)) {
				throw new WTException(RESOURCE, "SUPERSEDE_LINK_NOT_UNIQUE", new Object[] {
						IdentityFactory.getDisplayIdentity(roleAObject), IdentityFactory.getDisplayIdentity(roleBObject) });
			}
		}
	}

	/**
	 * A link whose role A object equals its role B object fails with
	 * CANNOT_SUPERSEDE_OBJECT_BY_ITSELF.
	 */
	private void validateObjectNotSupersedingItself(final WTCollection links) throws WTException {
		final Iterator it = links.persistableIterator();
		while (it.hasNext()) {
			final SupersedeLink link = (SupersedeLink) it.next();
			if (link.getRoleAObject().equals(link.getRoleBObject())) {
				throw new WTException(RESOURCE, "CANNOT_SUPERSEDE_OBJECT_BY_ITSELF",
						new Object[] { IdentityFactory.getDisplayIdentity(link.getRoleAObject()) });
			}
		}
	}

	/**
	 * Registers listeners for the three persistence events handled here, then one listener per
	 * event key that each validator lists after populateEventList.
	 */
	@Override
	protected synchronized void performStartupProcess() throws ManagerException {
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

			@Override
			public void notifyVetoableMultiObjectEvent(final Object event) throws WTException {
				handlePreStore(event);
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

			@Override
			public void notifyVetoableMultiObjectEvent(final Object event) throws WTException {
				handlePreDelete(event);
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE));
		// On modify, links are checked for self-reference and uniqueness, and modified groups for
		// administrative lock.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

			@Override
			public void notifyVetoableMultiObjectEvent(final Object event) throws WTException {
				final WTCollection supersedeLinks = ((WTCollection) ((KeyedEvent) event).getEventTarget())
						.subCollection(SupersedeLink.class);
				validateObjectNotSupersedingItself(supersedeLinks);
				validateUniqueness(((WTCollection) ((KeyedEvent) event).getEventTarget())
						.subCollection(SupersedeLink.class));
				validateAdminLockedForGroups(((WTCollection) ((KeyedEvent) event).getEventTarget())
						.subCollection(SupersedeGroup.class));
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_MODIFY));
		supersedeWithNewValidator.populateEventList();
		final List eventList = supersedeWithNewValidator.getEventList();
		for (final Iterator iterator = eventList.iterator(); iterator.hasNext();) {
			final String currEvent = (String) iterator.next();
			getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

				@Override
				public void notifyVetoableMultiObjectEvent(final Object event) throws WTException {
					supersedeWithNewValidator.handleEvent((KeyedEvent) event);
				}
			}, currEvent);

		}
		// Empties the list once each of its event keys has a listener.
		eventList.clear();
		supersedeWithExistingValidator.populateEventList();
		// The loop body is empty; its update expression registers a listener for the key returned
		// by iterator.next(), so there is one listener per key of the existing-validator list.
		for (Iterator<String> iterator = supersedeWithExistingValidator.getEventList().iterator(); iterator.hasNext(); getManagerService().addEventListener(
				new ServiceEventListenerAdapter(CLASSNAME) {

					@Override
					public void notifyVetoableMultiObjectEvent(final Object event) throws WTException {
						supersedeWithExistingValidator.handleEvent((KeyedEvent) event);
					}

				}, iterator.next()))
			;
	}

	/**
	 * Role "ALL" builds roleA IN ids OR roleB IN ids; "roleAObject" or "roleBObject" builds only
	 * one side. For example, ALL with ids 5 and 9 finds links where either end is 5 or 9. Any
	 * other role string, or an empty id array, adds no condition, so the method returns an empty
	 * list without querying.
	 */
	@Override
	public WTList getSupersedeLinksFor(final WTCollection allRoleObjectCollection, final String role)
			throws WTException {
		final WTList result = new WTArrayList();
		final QuerySpec querySpec = new QuerySpec();
		final int classIndex = querySpec.addClassList(SupersedeLink.class, true);
		final WTSet set = new WTHashSet(allRoleObjectCollection, 1);
		final long ids[] = set.toIdArray();
		if (ids.length > 0) {
			if ("ALL".equals(role) || "roleAObject".equals(role)) {
				querySpec.appendWhere(new SearchCondition(new ClassAttribute(SupersedeLink.class,
						ROLE_A_OBJECT_REF_KEY_ID), SearchCondition.IN, new ArrayExpression(ids)), new int[] { classIndex });
			}
			if ("ALL".equals(role)) {
				querySpec.appendOr();
			}
			if ("ALL".equals(role) || "roleBObject".equals(role)) {
				querySpec.appendWhere(new SearchCondition(new ClassAttribute(SupersedeLink.class,
						ROLE_B_OBJECT_REF_KEY_ID), SearchCondition.IN, new ArrayExpression(ids)), new int[] { classIndex });
			}
		}
		try {
			querySpec.setQuerySet(false);
		} catch (final WTPropertyVetoException e) {
			throw new WTException(e);
		}
		QueryResult qr = null;
		if (querySpec.getConditionCount() > 0) {
			qr = PersistenceHelper.manager.find((StatementSpec) querySpec);
			while (qr.hasMoreElements()) {
				result.add((SupersedeLink) qr.nextElement());
			}
		}
		return result;
	}

	/**
	 * Returns the first link whose role A and role B ids both match, or null; used by
	 * validateUniqueness.
	 */
	SupersedeLink getSupersedeLink(final Mastered roleA, final Mastered roleB) throws WTException {
		final QuerySpec querySpec = new QuerySpec();
		final int index = querySpec.appendClassList(SupersedeLink.class, true);

		querySpec.appendWhere(new SearchCondition(SupersedeLink.class, ROLE_A_OBJECT_REF_KEY_ID, SearchCondition.EQUAL,
				roleA.getPersistInfo().getObjectIdentifier().getId()), new int[] { index });
		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(SupersedeLink.class, ROLE_B_OBJECT_REF_KEY_ID, SearchCondition.EQUAL,
				roleB.getPersistInfo().getObjectIdentifier().getId()), new int[] { index });

		try {
			querySpec.setQuerySet(false);
		} catch (final WTPropertyVetoException e) {
			throw new WTException(e);
		}

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) querySpec);
		SupersedeLink link = null;
		if (qr.hasMoreElements()) {
			link = (SupersedeLink) qr.nextElement();
			if (log.isDebugEnabled()) {
				log.debug("Link has been founded");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Link not found");
			}
		}
		return link;
	}

	/**
	 * True when the master's id is on either end of some link.
	 */
	@Override
	public boolean isObjectExistInSupersedeLink(final Mastered objectBean) throws WTException, WTPropertyVetoException {
		final QuerySpec querySpec = new QuerySpec();
		final int index = querySpec.appendClassList(SupersedeLink.class, true);
		querySpec.appendWhere(new SearchCondition(SupersedeLink.class, ROLE_A_OBJECT_REF_KEY_ID, SearchCondition.EQUAL,
				objectBean.getPersistInfo().getObjectIdentifier().getId()), new int[] { index });
		querySpec.appendOr();
		querySpec.appendWhere(new SearchCondition(SupersedeLink.class, ROLE_B_OBJECT_REF_KEY_ID, SearchCondition.EQUAL,
				objectBean.getPersistInfo().getObjectIdentifier().getId()), new int[] { index });

		querySpec.setQuerySet(false);
		if (PersistenceHelper.manager.find((StatementSpec) querySpec).hasMoreElements()) {
			return true;
		}
		return false;
	}

	/**
	 * Both role sets must be non-empty. Role B is converted to masters up front, and role A is
	 * converted per element inside createSupersedeLinksForGroup. One link is made per A×B pair, so
	 * two A objects and three B objects give six links. The group, still unsaved here, is read
	 * back from the first saved link, and its role sets are filled with masters.
	 */
	@Override
	public SupersedeGroup createSupersede(final WTCollection roleASet, final WTCollection roleBSet) throws WTException {
		if (roleASet == null || roleBSet == null || roleASet.size() < 1 || roleBSet.size() < 1) {
			throw new WTException(RESOURCE, "INVALID_SUPERSEDE_ROLES", new Object[] {});
		}
		final WTCollection mastersCollection = convertToMastersCollection(roleBSet);
		final WTSet newLinks = createSupersedeLinksForGroup(new SupersedeGroup(), roleASet, mastersCollection);
		PersistenceHelper.manager.save(newLinks);
		final SupersedeGroup group = ((SupersedeLink) newLinks.persistableIterator().next()).getGroup();
		group.setSuperseded(convertToMastersCollection(roleASet));
		group.setSuperseding(mastersCollection);
		return group;
	}

	/**
	 * Iterations become their masters, masters stay as they are, and anything else raises
	 * InvalidParameterException. The result is a set, so two iterations of one master yield a
	 * single entry.
	 */
	private WTCollection convertToMastersCollection(final WTCollection collection) throws WTException {
		final WTCollection masters = new WTHashSet();
		final Iterator iterator = collection.persistableIterator();
		while (iterator.hasNext()) {
			final Object next = iterator.next();
			if (next instanceof Iterated) {
				masters.add(((Iterated) next).getMaster());
			} else if (next instanceof Mastered) {
				masters.add(next);
			} else {
				throw new InvalidParameterException();
			}
		}
		return masters;
	}

	/**
	 * Makes the group link exactly the given role A and role B objects. Links whose A or B end is
	 * no longer requested are deleted, and links for newly requested ends are created. All of it
	 * runs in one transaction that is rolled back if anything throws.
	 */
	@Override
	public SupersedeGroup editSupersede(final SupersedeGroup supersedeGroup, final WTCollection roleASet,
			final WTCollection roleBSet) throws WTException {
		final WTCollection groups = new WTArrayList(Arrays.asList(new SupersedeGroup[] { supersedeGroup }));
		final WTKeyedMap existingLinks = findSupersedeLinks(groups);
		final WTSet links = (WTSet) existingLinks.get(supersedeGroup);
		final WTKeyedMap roleAToLinkMap = new WTKeyedHashMap();
		final WTKeyedMap roleBToLinkMap = new WTKeyedHashMap();
		populateRoleToLinkMaps(links, roleAToLinkMap, roleBToLinkMap);
		// References not linked yet are new roles; the ones left in the maps point to links to be deleted
		final WTSet addedRoleA = new WTHashSet();
		// A reference already linked is removed from the map and kept; one not found is new.
		// Whatever stays in the map afterwards belongs to dropped roles. For example, existing
		// A1→B1 with requested A={A1, A2} and B={B1} gives added A {A2} and nothing to delete.
		for (final Iterator iterator = roleASet.referenceIterator(); iterator.hasNext();) {
			final WTReference aReference = (WTReference) iterator.next();
			if (roleAToLinkMap.remove(aReference) == null) {
				addedRoleA.add(aReference);
			}
		}

		final WTSet addedRoleB = new WTHashSet();
		for (final Iterator iterator = roleBSet.referenceIterator(); iterator.hasNext();) {
			final WTReference bReference = (WTReference) iterator.next();
			if (roleBToLinkMap.remove(bReference) == null) {
				addedRoleB.add(bReference);
			}
		}
		// A link is deleted when either of its ends was dropped, so the two maps' leftovers are
		// joined.
		final Collection linksToDeleteRoleASide = roleAToLinkMap.values();
		final WTSet linksToDelete = new WTHashSet();
		for (final Iterator iterator = linksToDeleteRoleASide.iterator(); iterator.hasNext();) {
			final WTSet currLinks = (WTSet) iterator.next();
			linksToDelete.addAll(currLinks);
		}

		for (final Iterator iterator = roleBToLinkMap.values().iterator(); iterator.hasNext();) {
			final WTSet currLinks = (WTSet) iterator.next();
			linksToDelete.addAll(currLinks);
		}

		Transaction transaction = null;
		transaction = new Transaction();
		try {
			transaction.start();
			PersistenceHelper.manager.delete(linksToDelete);
			// Reloads the group's role sets after the deletions, so the sets used below reflect
			// only the links that remain.
			populateSupersedeRoles(groups);
			final SupersedeGroup group = (SupersedeGroup) groups.persistableIterator().next();
			WTCollection supersedingCollection = group.getSuperseding();
			WTHashSet supersedingSet = supersedingCollection == null ? new WTHashSet() : new WTHashSet(
					supersedingCollection);
			supersedingSet.addAll(addedRoleB);
			WTCollection supersededCollection = group.getSuperseded();
			WTHashSet supersededSet = supersededCollection == null ? new WTHashSet() : new WTHashSet(supersededCollection);
			supersededSet.addAll(addedRoleA);
			WTCollection linksToCreate = new WTHashSet();
			// When the group has no role sets left, the full cross product of the requested roles
			// is built.
			if (supersedingCollection == null && supersededCollection == null) {
				linksToCreate = createSupersedeLinksForGroup(group, roleASet, roleBSet);
			} else {
				// Each new A is paired with all B, the kept ones and the new ones.
				for (final Iterator addedSupersededIterator = addedRoleA.persistableIterator(); addedSupersededIterator.hasNext();) {
					final Mastered current = (Mastered) addedSupersededIterator.next();
					for (final Iterator supersedingIterator = supersedingSet.persistableIterator(); supersedingIterator.hasNext();) {
						linksToCreate.add(SupersedeLink.newSupersedeLink(current, (Mastered) supersedingIterator.next(), group));
					}
				}

				// Each new B is paired only with the A set as it was before new A objects were
				// added, so each new A to new B pair is made once, by the loop above. For example,
				// existing A1→B1 plus new A2 and B2 creates A2→B1, A2→B2 and A1→B2.
				for (final Iterator addedSupersedingIterator = addedRoleB.persistableIterator(); addedSupersedingIterator.hasNext();) {
					final Mastered currentMaster = (Mastered) addedSupersedingIterator.next();
					for (final Iterator supersededIterator = supersededCollection.persistableIterator(); supersededIterator.hasNext();) {
						linksToCreate.add(SupersedeLink.newSupersedeLink((Mastered) supersededIterator.next(), currentMaster,
								group));
					}
				}

			}
			PersistenceHelper.manager.save(linksToCreate);
			// Reloads the role sets so the returned group shows the links as saved.
			populateSupersedeRoles(groups);
			transaction.commit();
			// Clearing the reference after commit stops the finally block from rolling back.
			transaction = null;
			return (SupersedeGroup) groups.persistableIterator().next();
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
	}

	/**
	 * Builds two multimaps from link end reference to the set of links with that end; one master
	 * can sit on several links of the group.
	 */
	private void populateRoleToLinkMaps(final WTSet links, final WTKeyedMap roleAToLinkMap,
			final WTKeyedMap roleBToLinkMap) throws WTException {
		for (final Iterator iterator = links.persistableIterator(); iterator.hasNext();) {
			final SupersedeLink currLink = (SupersedeLink) iterator.next();
			final WTReference aRef = currLink.getRoleAObjectRef();
			final WTSet currLinksSetA = (WTSet) roleAToLinkMap.get(aRef);
			if (currLinksSetA == null) {
				final WTSet newLinksSetA = new WTHashSet();
				newLinksSetA.add(currLink);
				roleAToLinkMap.put(aRef, newLinksSetA);
			} else {
				currLinksSetA.add(currLink);
			}
			final WTReference bRef = currLink.getRoleBObjectRef();
			final WTSet currLinksSetB = (WTSet) roleBToLinkMap.get(bRef);
			if (currLinksSetB == null) {
				final WTSet newLinksSetB = new WTHashSet();
				newLinksSetB.add(currLink);
				roleBToLinkMap.put(bRef, newLinksSetB);
			} else {
				currLinksSetB.add(currLink);
			}
		}
	}

	/**
	 * Only SupersedeGroup members of the collection count; their links are deleted, and the group
	 * objects themselves are not deleted here.
	 */
	@Override
	public void removeSupersede(final WTCollection roleObjectCollection) throws WTException {
		final long[] ids = roleObjectCollection.subCollection(SupersedeGroup.class).toIdArray();
		if (ids.length > 0) {
			final QuerySpec qs;
			try {
				qs = getLinksForSupersedeGroupsQuerySpec(ids);
				final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
				final WTHashSet linksToDelete = new WTHashSet(qr);
				PersistenceHelper.manager.delete(linksToDelete);
			} catch (final WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
	}

	/**
	 * A null master raises IllegalArgumentException. Groups are found through any link with the
	 * master in the given role, and each returned group has its full role sets filled.
	 */
	@Override
	public WTSet findSupersede(final Mastered masterObject, final String role) throws WTException,
			WTPropertyVetoException {
		if (masterObject == null) {
			throw new IllegalArgumentException();
		}
		final QuerySpec qs = getSupersedeGroupsQuerySpec(
				new long[] { masterObject.getPersistInfo().getObjectIdentifier().getId() }, role);
		final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		return populateRolesOfSupersedeGroups(qr);
	}

	@Override
	public WTSet findSupersede(final Mastered masterObject) throws WTException, WTPropertyVetoException {
		return findSupersede(masterObject, "ALL");
	}

	/**
	 * Copies each group's two role sets into fresh WTHashSets on the group object and collects the
	 * groups.
	 */
	private WTSet populateRolesOfSupersedeGroups(final QueryResult qr) {
		final Map groupToRoles = createSupersedeGroupMap(qr);
		if (log.isDebugEnabled()) {
			logSupersedeGroupMap(groupToRoles);
		}
		final WTSet result = new WTHashSet();
		final int supersededIndex = 0;
		final int supersedingIndex = 1;
		for (final Iterator it = groupToRoles.entrySet().iterator(); it.hasNext();) {
			final Map.Entry entry = (java.util.Map.Entry) it.next();
			final SupersedeGroup group = (SupersedeGroup) entry.getKey();
			final List roles = (List) entry.getValue();
			group.setSuperseded(new WTHashSet((Collection) roles.get(supersededIndex)));
			group.setSuperseding(new WTHashSet((Collection) roles.get(supersedingIndex)));
			result.add(group);
		}
		return result;
	}

	/**
	 * Maps each group to a two-element list: index 0 holds the superseded masters and index 1 the
	 * superseding masters of its links. Rows that are arrays come from the group-and-link query,
	 * which puts the link at position 1.
	 */
	private Map<SupersedeGroup, List<Set<Mastered>>> createSupersedeGroupMap(final QueryResult qr) {
		final Map groupToRoles = new HashMap();
		final int supersededIndex = 0;
		final int supersedingIndex = 1;
		while (qr.hasMoreElements()) {
			Object next = qr.nextElement();
			SupersedeLink link = null;
			if (next instanceof SupersedeLink) {
				link = (SupersedeLink) next;
			} else if (next instanceof Persistable[]) {
				final Persistable[] persistables = (Persistable[]) next;
				link = (SupersedeLink) persistables[1];
			} else {
				continue;
			}
			List roles = (List) groupToRoles.get(link.getGroup());
			if (roles == null) {
				roles = new ArrayList();
				final Set superseded = new HashSet();
				final Set superseding = new HashSet();
				superseded.add(link.getSuperseded());
				superseding.add(link.getSuperseding());
				roles.add(superseded);
				roles.add(superseding);
				groupToRoles.put(link.getGroup(), roles);
			} else {
				final Set superseded = (Set) roles.get(supersededIndex);
				final Set superseding = (Set) roles.get(supersedingIndex);
				superseded.add(link.getSuperseded());
				superseding.add(link.getSuperseding());
			}
		}
		return groupToRoles;
	}

	/**
	 * The query uses roleAObject unless the role is roleBObject or ALL. filterResult then keeps
	 * only groups whose role set equals the collection exactly. For example, masters {M1, M2} as
	 * roleAObject keep a group superseding {M1, M2} but drop one superseding {M1, M2, M3}.
	 */
	@Override
	public WTSet findSupersede(final WTCollection collection, final String role) throws WTException {
		final long[] ids = collection.toIdArray();
		String qRole = "roleAObject";
		if ("roleBObject".equals(role) || "ALL".equals(role)) {
			qRole = role;
		}
		QuerySpec qs;
		try {
			qs = getSupersedeGroupsQuerySpec(ids, qRole);
		} catch (final WTPropertyVetoException e) {
			throw new WTException(e);
		}
		final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		return filterResult(qr, collection, role);

	}

	/**
	 * An empty collection raises IllegalArgumentException. Each row is read as class name and id
	 * and turned into an ObjectReference without loading the group, and the set collapses groups
	 * found through several links.
	 */
	@Override
	public WTSet findSupersedeRef(WTCollection collection) throws WTException {
		if (collection.isEmpty()) {
			throw new IllegalArgumentException();
		}
		final long[] ids = collection.toIdArray();
		QuerySpec qs;
		try {
			qs = getSupersedeGroupsRefQuerySpec(ids, "ALL", true);
		} catch (final WTPropertyVetoException e) {
			throw new WTException(e);
		}
		final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		WTHashSet result = new WTHashSet();
		while (qr.hasMoreElements()) {
			Object[] objAry = (Object[]) qr.nextElement();
			Class<?> clazz;
			try {
				clazz = Class.forName((String) objAry[0]);
			} catch (ClassNotFoundException cnfe) {
				throw new WTException(cnfe);
			}
			ObjectIdentifier oid = new ObjectIdentifier(clazz, ((Number) objAry[1]).longValue());
			ObjectReference ref = ObjectReference.newObjectReference(oid);
			result.add(ref);
		}
		return result;
	}

	/**
	 * Compares role B sets only when role is "roleBObject"; ALL and every other value compare role
	 * A sets. The comparison is CollectionUtils.isEqualCollection, which needs the same elements
	 * with the same counts.
	 */
	private WTSet filterResult(final QueryResult qr, final WTCollection collection, final String role) {
		final int supersededIndex = 0;
		final int supersedingIndex = 1;
		final Map groupToRoles = createSupersedeGroupMap(qr);
		if (log.isDebugEnabled()) {
			logSupersedeGroupMap(groupToRoles);
		}
		final WTSet result = new WTHashSet();
		for (final Iterator it = groupToRoles.entrySet().iterator(); it.hasNext();) {
			final Map.Entry entry = (java.util.Map.Entry) it.next();
			final SupersedeGroup currGroup = (SupersedeGroup) entry.getKey();
			final List currSupersedeInfo = (List) entry.getValue();
			int index = supersededIndex;
			if ("roleBObject".equals(role)) {
				index = supersedingIndex;
			}
			final boolean equalCollection = CollectionUtils.isEqualCollection((Set) currSupersedeInfo.get(index),
					collection.persistableCollection());
			if (!equalCollection) {
				continue;
			}
			currGroup.setSuperseded(new WTHashSet((Collection) currSupersedeInfo.get(supersededIndex)));
			currGroup.setSuperseding(new WTHashSet((Collection) currSupersedeInfo.get(supersedingIndex)));
			result.add(currGroup);
		}

		return result;
	}

	private QuerySpec getSupersedeGroupsRefQuerySpec(final long[] ids, final String role) throws WTException,
			WTPropertyVetoException {
		return getSupersedeGroupsRefQuerySpec(ids, role, false);
	}

	/**
	 * Selects the ids of groups that have a link with an end in the id list; with withClassName
	 * the class name is selected first, giving the two columns read by findSupersedeRef. The role
	 * conditions sit in parentheses so the OR used for ALL cannot escape the join condition.
	 */
	private QuerySpec getSupersedeGroupsRefQuerySpec(final long[] ids, final String role, boolean withClassName)
			throws WTException, WTPropertyVetoException {
		final QuerySpec ref_qs = new QuerySpec();
		final int groupsIdx = ref_qs.appendClassList(SupersedeGroup.class, false);
		final int linksIdx = ref_qs.appendClassList(SupersedeLink.class, false);
		if (withClassName) {
			ref_qs.appendSelect(
					new ClassAttribute(SupersedeGroup.class, "thePersistInfo.theObjectIdentifier.classname"),
					new int[] { groupsIdx }, false);
		}
		ref_qs.appendSelect(new ClassAttribute(SupersedeGroup.class, "thePersistInfo.theObjectIdentifier.id"),
				new int[] { groupsIdx }, false);
		ref_qs.appendWhere(new SearchCondition(new ClassAttribute(SupersedeGroup.class,
				"thePersistInfo.theObjectIdentifier.id"), SearchCondition.EQUAL, new ClassAttribute(SupersedeLink.class,
				"groupReference.key.id")), new int[] { groupsIdx, linksIdx });
		ref_qs.appendAnd();
		ref_qs.appendOpenParen();
		if ("ALL".equals(role) || "roleAObject".equals(role)) {
			ref_qs.appendWhere(
					new SearchCondition(new ClassAttribute(SupersedeLink.class, "roleAObjectRef.key.id"),
							SearchCondition.IN, new ArrayExpression(ids)), new int[] { linksIdx });
		}
		if ("ALL".equals(role)) {
			ref_qs.appendOr();
		}
		if ("ALL".equals(role) || "roleBObject".equals(role)) {
			ref_qs.appendWhere(
					new SearchCondition(new ClassAttribute(SupersedeLink.class, "roleBObjectRef.key.id"),
							SearchCondition.IN, new ArrayExpression(ids)), new int[] { linksIdx });
		}
		ref_qs.appendCloseParen();
		return ref_qs;
	}

	/**
	 * The outer query selects group and link together, joined by group id, for groups whose id is
	 * in the subselect. It therefore returns every link of each matching group, not only the
	 * matching links, which is why the role sets it produces are complete.
	 */
	private QuerySpec getSupersedeGroupsQuerySpec(final long[] ids, final String role) throws WTException,
			WTPropertyVetoException {
		final QuerySpec ref_qs = getSupersedeGroupsRefQuerySpec(ids, role);
		final QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		final int index = qs.appendClassList(SupersedeGroup.class, true);
		final int linksIdx = qs.appendClassList(SupersedeLink.class, true);
		qs.appendWhere(new SearchCondition(new ClassAttribute(SupersedeGroup.class,
				"thePersistInfo.theObjectIdentifier.id"), SearchCondition.EQUAL, new ClassAttribute(SupersedeLink.class,
				"groupReference.key.id")), new int[] { index, linksIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(new ClassAttribute(SupersedeGroup.class,
				"thePersistInfo.theObjectIdentifier.id"), SearchCondition.IN, new SubSelectExpression(ref_qs)),
				new int[] { index });
		return qs;
	}

	/**
	 * Selects only the links whose group id is in the array; the group class is joined for the id
	 * condition and not selected.
	 */
	private QuerySpec getLinksForSupersedeGroupsQuerySpec(final long groupIds[]) throws WTException,
			WTPropertyVetoException {
		final QuerySpec qs = new QuerySpec();
		final int index = qs.appendClassList(SupersedeLink.class, true);
		final int supersedeGroupIndex = qs.appendClassList(SupersedeGroup.class, false);
		qs.appendWhere(new SearchCondition(new ClassAttribute(SupersedeGroup.class,
				"thePersistInfo.theObjectIdentifier.id"), SearchCondition.EQUAL, new ClassAttribute(SupersedeLink.class,
				"groupReference.key.id")), new int[] { supersedeGroupIndex, index });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(new ClassAttribute(SupersedeGroup.class,
				"thePersistInfo.theObjectIdentifier.id"), SearchCondition.IN, new ArrayExpression(groupIds)),
				new int[] { supersedeGroupIndex });
		qs.setQuerySet(false);
		return qs;
	}

	/**
	 * Debug output: each group, then the names of its superseded and superseding masters (part
	 * masters by name, other masters by their string form).
	 */
	private void logSupersedeGroupMap(final Map<SupersedeGroup, List<Set<Mastered>>> map) {
		for (final Map.Entry<SupersedeGroup, List<Set<Mastered>>> entry : map.entrySet()) {
			final SupersedeGroup group = entry.getKey();
			log.debug(group);
			final List<Set<Mastered>> roles = entry.getValue();
			final Set<Mastered> superseded = roles.get(0);
			final Set<Mastered> superseding = roles.get(1);
			log.debug("RoleA superseded objects");
			for (final Mastered masterObject : superseded) {
				if (masterObject instanceof WTPartMaster) {
					final WTPartMaster currPartMaster = (WTPartMaster) masterObject;
					log.debug("\t" + currPartMaster.getName());
				} else {
					log.debug("\t" + masterObject);
				}
			}
			log.debug("RoleB superseding objects");
			for (final Mastered masterObject : superseding) {
				if (masterObject instanceof WTPartMaster) {
					final WTPartMaster currPartMaster = (WTPartMaster) masterObject;
					log.debug("\t" + currPartMaster.getName());
				} else {
					log.debug("\t" + masterObject);
				}
			}
		}

	}

	/**
	 * Sets role sets on the caller's own group objects, matched by object id, using one query for
	 * all of them. Groups with no links get no new sets and keep whatever they had.
	 */
	@Override
	public void populateSupersedeRoles(final WTCollection supersedeGroups) throws WTException {
		if (supersedeGroups == null || supersedeGroups.isEmpty()) {
			return;
		}
		supersedeGroups.deflate();
		final long[] ids = supersedeGroups.toIdArray();
		if (ids.length > 0) {
			final QuerySpec qs;
			try {
				qs = getLinksForSupersedeGroupsQuerySpec(ids);
				final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
				final Map groupToRoles = createSupersedeGroupMap(qr);
				if (log.isDebugEnabled()) {
					logSupersedeGroupMap(groupToRoles);
				}
				final int supersededIndex = 0;
				final int supersedingIndex = 1;
				for (final Iterator it = groupToRoles.entrySet().iterator(); it.hasNext();) {
					final Map.Entry entry = (java.util.Map.Entry) it.next();
					final SupersedeGroup currGroup = (SupersedeGroup) entry.getKey();
					final SupersedeGroup persistedSupersedeGroup = findSupersedeGroupByObjectId(supersedeGroups,
							currGroup.getPersistInfo().getObjectIdentifier().getId());
					if (persistedSupersedeGroup == null) {
						continue;
					}
					final List currSupersedeInfo = (List) entry.getValue();
					persistedSupersedeGroup
							.setSuperseded(new WTHashSet((Collection) currSupersedeInfo.get(supersededIndex)));
					persistedSupersedeGroup
							.setSuperseding(new WTHashSet((Collection) currSupersedeInfo.get(supersedingIndex)));
				}

			} catch (final WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
	}

	/**
	 * Linear search by object id; returns null when no group matches.
	 */
	private SupersedeGroup findSupersedeGroupByObjectId(final WTCollection allSupersedeGroups,
			final long supersedeGroupObjectId) throws WTException {
		final Iterator iterator = allSupersedeGroups.persistableIterator();
		SupersedeGroup result = null;
		do {
			if (!iterator.hasNext()) {
				break;
			}
			final SupersedeGroup currGroup = (SupersedeGroup) iterator.next();
			if (supersedeGroupObjectId == currGroup.getPersistInfo().getObjectIdentifier().getId()) {
				result = currGroup;
				break;
			}
		} while (true);
		return result;
	}

	/**
	 * Returns group to WTHashSet of its links; a group without links has no key, so a get on it
	 * returns null.
	 */
	@Override
	public WTKeyedMap findSupersedeLinks(final WTCollection supersedeGroups) throws WTException {
		final long[] ids = supersedeGroups.toIdArray();
		final QuerySpec qs;
		try {
			qs = getLinksForSupersedeGroupsQuerySpec(ids);
		} catch (final WTPropertyVetoException e) {
			throw new WTException(e);
		}
		final QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		final WTKeyedMap linksMap = new WTKeyedHashMap();
		while (qr.hasMoreElements()) {
			Object next = qr.nextElement();
			SupersedeLink link = null;
			if (next instanceof SupersedeLink) {
				link = (SupersedeLink) next;
			} else if (next instanceof Persistable[]) {
				final Persistable[] persistables = (Persistable[]) next;
				link = (SupersedeLink) persistables[1];
			} else {
				continue;
			}
			final WTSet currLinks = (WTSet) linksMap.get(link.getGroup());
			if (currLinks == null) {
				final WTSet newLinks = new WTHashSet();
				newLinks.add(link);
				linksMap.put(link.getGroup(), newLinks);
			} else {
				currLinks.add(link);
			}
		}

		return linksMap;
	}

	/**
	 * Builds one unsaved link per A×B pair, converting an iterated role A object to its master.
	 * Each role B element is cast to Mastered. Three A objects and two B objects give six links.
	 */
	@Override
	public WTSet createSupersedeLinksForGroup(final SupersedeGroup group, final WTCollection roleASet,
			final WTCollection roleBSet) throws WTException {
		final WTSet newLinks = new WTHashSet();
		for (final Iterator iterator = roleASet.persistableIterator(); iterator.hasNext();) {
			final Object aObject = iterator.next();
			for (final Iterator it = roleBSet.persistableIterator(); it.hasNext();) {
				Mastered aMaster = null;
				final Mastered bMaster = (Mastered) it.next();
				if (aObject instanceof Iterated) {
					aMaster = ((Iterated) aObject).getMaster();
				} else if (aObject instanceof Mastered) {
					aMaster = (Mastered) aObject;
				}
				newLinks.add(SupersedeLink.newSupersedeLink(aMaster, bMaster, group));
			}

		}

		return newLinks;
	}

	/**
	 * Returns null for null or empty input. Otherwise it navigates the supersedeHistories role of
	 * SupersedeGroupSupersedeHistories, returning each group mapped to its histories.
	 */
	@Override
	public WTKeyedMap getSupersedeHistory(WTCollection groups) throws WTException {
		if (groups == null || groups.size() == 0) {
			return null;
		}
		final NavigateSpec nav = PersistenceHelper.buildNavigateSpec(groups, "supersedeHistories",
				SupersedeGroupSupersedeHistories.class, false);
		final SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(groups, "supersedeHistories",
				SupersedeGroupSupersedeHistories.class);
		try {
			processor.setTargetMap(new WTKeyedHashMap(groups.size()));
		} catch (final WTPropertyVetoException e) {
			throw new WTException(e);
		}
		PersistenceHelper.manager.find(nav, processor);
		return (WTKeyedMap) processor.getTargetMap();
	}

	/**
	 * Gathers every link of the given groups and returns the latest iteration of each link's role
	 * A master.
	 */
	@Override
	public QueryResult getLatestIterationsOfRoleA(final WTCollection supersedeGroupsCollection) throws WTException {
		final WTKeyedMap linksMap = findSupersedeLinks(supersedeGroupsCollection);
		final WTList result = new WTArrayList();
		for (WTCollection links : (Collection<WTCollection>) (Collection) linksMap.values()) {
			result.addAll(links);
		}
		return getLatestIterationsOfRoleAForLinks(result);
	}

	/**
	 * Adds one entry per link, so a master on several links appears several times, then filters
	 * through LatestConfigSpec to the latest iterations.
	 */
	private QueryResult getLatestIterationsOfRoleAForLinks(final WTCollection linkCollection) throws WTException {
		final ObjectVector objectVector = new ObjectVector();
		for (final Iterator iterator = linkCollection.persistableIterator(); iterator.hasNext();) {
			final SupersedeLink currLink = (SupersedeLink) iterator.next();
			objectVector.addElement(currLink.getRoleAObject());
		}
		final QueryResult qr = new QueryResult();
		qr.append(objectVector);
		return ConfigHelper.service.filteredIterationsOf(qr, new LatestConfigSpec());
	}

	/**
	 * Fails on the first latest role A iteration that carries the PRODUCT_DESIGN_PACKAGE
	 * administrative lock; results that are not lockable are skipped.
	 */
	private void validateAdminLockedForLinks(WTCollection links) throws WTException {
		// Do not validate administrative lock if it is not enforced.
		if (!SessionServerHelper.manager.isAdministrativeLockEnforced(AdministrativeLockType.PRODUCT_DESIGN_PACKAGE)) {
			return;
		}
		final QueryResult result = getLatestIterationsOfRoleAForLinks(links);
		while (result.hasMoreElements()) {
			Object next = result.nextElement();
			if (!(next instanceof AdministrativelyLockable)) {
				continue;
			}
			final AdministrativelyLockable lockable = (AdministrativelyLockable) next;
			if (lockable != null) {
				if (AdministrativeLockType.PRODUCT_DESIGN_PACKAGE.equals(AdministrativeLockHelper
						.getAdministrativeLock(lockable))) {
					throw new WTException(RESOURCE, "OBJECT_ADMIN_LOCKED", new Object[] {
							IdentityFactory.getDisplayIdentity(lockable), });
				}
			}
		}
	}

	/**
	 * Returns before checking enforcement when there are no groups, then applies the same lock
	 * rule to the groups' latest role A iterations.
	 */
	private void validateAdminLockedForGroups(WTCollection supersedeGroups) throws WTException {
		if (supersedeGroups.size() == 0) {
			return;
		}
		if (!SessionServerHelper.manager.isAdministrativeLockEnforced(AdministrativeLockType.PRODUCT_DESIGN_PACKAGE)) {
			return;
		}
		final QueryResult result = getLatestIterationsOfRoleA(supersedeGroups);
		while (result.hasMoreElements()) {
			final AdministrativelyLockable lockable = (AdministrativelyLockable) result.nextElement();
			if (AdministrativeLockType.PRODUCT_DESIGN_PACKAGE.equals(AdministrativeLockHelper
					.getAdministrativeLock(lockable))) {
				throw new WTException(RESOURCE, "OBJECT_ADMIN_LOCKED", new Object[] {
						IdentityFactory.getDisplayIdentity(lockable), });
			}
		}
	}
}
