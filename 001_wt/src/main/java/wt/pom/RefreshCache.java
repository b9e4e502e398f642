/*
 * Keeps a bounded map from ObjectIdentifier to Persistable in parallel arrays: odd slots are hash
 * homes, collisions chain through even slots via next and prev, and a second doubly linked list
 * through newer and older orders entries by use. Slot 0 never holds an entry and stands for "none"
 * in every index array. put goes through link, touch and, once count passes cacheSize, evicts the
 * least recently used slot through overflow and unlink; get and remove go through find. A
 * per-class counter lets remove(String) skip the full table scan when no key of that class is
 * held, and the inner listener turns persistence notifications into cache calls on the transaction
 * manager.
 */
package wt.pom;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PersistableList;
import wt.pds.SinglePersistableList;
import wt.util.WTException;
import wt.util.WTMessage;

public class RefreshCache {
	private static final String RESOURCE = "wt.pom.pomResource";

	private static final Logger LOGGER = LogR.getLogger("wt.pom.refreshCache");

	protected int cacheSize;

	protected int tableSize;

	protected int count = 0;

	protected Object keys[];

	protected Object values[];

	protected int hashCodes[];

	protected int hits = 0;

	protected int misses = 0;

	protected int agedOut = 0;

	private int mostRecentlyUsed = 0;

	private int leastRecentlyUsed = 0;

	/**
	 * newer and older form the use-order list from leastRecentlyUsed to mostRecentlyUsed, with 0
	 * marking either end.
	 */
	private short newer[];

	private short older[];

	/**
	 * next and prev chain the slots sharing one home slot; only even slots get a prev link, and a
	 * home slot keeps its next after its own entry is removed, so find can still reach the rest of
	 * its chain.
	 */
	private short next[];

	private short prev[];

	private RefreshCacheListener refreshCacheListener = new RefreshCacheListener();

	/**
	 * Number of cached keys per class name, kept in step by put and unlink so remove(String) can
	 * return early.
	 */
	private HashMap<String, Integer> classCounts = new HashMap<String, Integer>();

	public RefreshCache(int cacheSize) {
		// Slot indexes are stored as short, and 10922 * 3 + 1 = 32767 is the largest short, so a
		// larger size could not be addressed.
		if (cacheSize > 10922)
			throw new RuntimeException(WTMessage.getLocalizedMessage(RESOURCE, "23", null));
		this.cacheSize = cacheSize;
		// Three slots per entry keeps free even slots for chains; the | 1 forces an odd size so
		// tableSize - 1 is even, e.g. cacheSize 101 gives 304 | 1 = 305.
		tableSize = cacheSize * 3 + 1 | 1;
		keys = new Object[tableSize];
		values = new Object[tableSize];
		hashCodes = new int[tableSize];
		newer = new short[tableSize];
		older = new short[tableSize];
		next = new short[tableSize];
		prev = new short[tableSize];
	}

	public boolean containskey(ObjectIdentifier objectidentifier) {
		return find(objectidentifier) != 0;
	}

	public Object get(ObjectIdentifier objectidentifier) {
		Object obj = null;
		int i = find(objectidentifier);
		// A value found through find is touched before it is returned, so reads also protect an
		// entry from eviction; a stored null value counts as a miss.
		if (i != 0) {
			touch(i);
			obj = values[i];
		}
		if (obj == null) {
			misses++;
			if (LOGGER.isDebugEnabled())
				LOGGER.debug((new StringBuilder()).append("get() miss: ").append(objectidentifier).toString());
		} else {
			hits++;
			if (LOGGER.isDebugEnabled())
				LOGGER.debug((new StringBuilder()).append("get() hit: ").append(objectidentifier).toString());
		}
		return obj;
	}

	public void put(ObjectIdentifier key, Persistable object) {
		String classname = key.getClassname();
		Integer classcount = classCounts.get(classname);
		if (classcount == null)
			classCounts.put(classname, Integer.valueOf(1));
		else
			classCounts.put(classname, Integer.valueOf(classcount.intValue() + 1));
		// link returns the existing slot for an equal key, in which case count is unchanged and
		// only the value is replaced.
		int i = link(key);
		values[i] = object;
		touch(i);
		// Eviction runs after touch, so the new entry is the most recent and the oldest other
		// entry leaves; overflow sees its key and value before unlink clears them.
		if (count > cacheSize) {
			overflow(keys[leastRecentlyUsed], values[leastRecentlyUsed]);
			unlink(leastRecentlyUsed);
			agedOut++;
		}
		if (LOGGER.isDebugEnabled())
			LOGGER.debug((new StringBuilder()).append("put(): key=").append(key).append(" object=").append(object)
					.toString());
	}

	public void remove(ObjectIdentifier key) {
		int i = find(key);
		if (i != 0)
			unlink(i);
	}

	public void remove(String classname) {
		// A class absent from classCounts has no cached key, so the scan of every slot is skipped;
		// the count is dropped first and unlink then finds nothing to decrement.
		if (classCounts.containsKey(classname)) {
			classCounts.remove(classname);
			for (int i = 0; i < tableSize; i++)
				if (keys[i] != null)
					if (((ObjectIdentifier) keys[i]).getClassname().equals(classname))
						unlink(i);
		}
	}

	public void clear() {
		// Walks the use-order list from newest to oldest, which reaches every occupied slot since
		// put touches each one; next[prev[i]] cuts the link into an even slot, while for a home
		// slot prev is 0 and the write lands on the sentinel.
		for (int i = mostRecentlyUsed; i != 0;) {
			keys[i] = null;
			values[i] = null;
			newer[i] = 0;
			int j = older[i];
			older[i] = 0;
			next[prev[i]] = 0;
			next[i] = 0;
			prev[i] = 0;
			i = j;
		}

		mostRecentlyUsed = 0;
		leastRecentlyUsed = 0;
		count = 0;
		// hits and misses are kept across clear; only agedOut is reset.
		agedOut = 0;
		classCounts.clear();
	}

	protected int find(Object key) {
		if (key == null)
			throw new IllegalArgumentException("null cache key");
		int j = key.hashCode();
		// Maps the hash to an odd home slot in 1..tableSize - 2: with tableSize 301 and hash 1000,
		// 1000 % 300 = 100, the & clears the low bit, and + 1 gives 101.
		int i = ((j & 0x7fffffff) % (tableSize - 1) & 0x7ffffffe) + 1;
		// An empty home slot may still head a chain left by earlier removals, so the search
		// continues at its next.
		if (keys[i] == null)
			i = next[i];
		// The stored hash is compared first so equals runs only on likely matches; reaching 0 at
		// the chain end means not found.
		for (; i != 0 && (hashCodes[i] != j || !keys[i].equals(key)); i = next[i])
			;
		return i;
	}

	protected int link(Object key) {
		if (key == null)
			throw new IllegalArgumentException("null cache key");
		int j = key.hashCode();
		// home slots are odd; collisions are chained through free even slots
		int i = ((j & 0x7fffffff) % (tableSize - 1) & 0x7ffffffe) + 1;
		// A home slot that is empty and heads no chain is taken directly.
		if (keys[i] != null || next[i] != 0) {
			int k = i;
			if (keys[i] == null)
				i = next[i];
			do {
				if (hashCodes[i] == j && keys[i].equals(key))
					break;
				int l = next[i];
				if (l == 0) {
					// At the chain end an empty home slot is reused as is, since it already heads
					// the chain; otherwise a free even slot is found and appended after the last
					// chain member.
					int freeSlot = k;
					if (keys[freeSlot] != null) {
						// Scans even slots upward in steps of 2, wrapping to 2 past the table end;
						// at most cacheSize keys are held when link runs and there are (tableSize
						// - 1) / 2 even slots, so a free one exists.
						for (freeSlot++; keys[freeSlot] != null;)
							if ((freeSlot += 2) > tableSize)
								freeSlot = 2;

						next[i] = (short) freeSlot;
						prev[freeSlot] = (short) i;
					}
					i = freeSlot;
					count++;
					break;
				}
				i = l;
			} while (true);
		} else {
			count++;
		}
		// A matching entry keeps the key object it was first stored with.
		if (keys[i] == null)
			keys[i] = key;
		hashCodes[i] = j;
		return i;
	}

	protected void touch(int i) {
		if (i == mostRecentlyUsed)
			return;
		if (mostRecentlyUsed != 0) {
			// When i is the oldest entry, its newer neighbour becomes the oldest.
			if (i == leastRecentlyUsed) {
				leastRecentlyUsed = newer[i];
				older[leastRecentlyUsed] = 0;
			} else {
				// Splices i out; for a slot not yet in the list both links are 0, so these writes
				// only touch sentinel slot 0.
				older[newer[i]] = older[i];
				newer[older[i]] = newer[i];
			}
			older[i] = (short) mostRecentlyUsed;
			newer[i] = 0;
			newer[mostRecentlyUsed] = (short) i;
		} else {
			// The first entry in an empty list is both the oldest and the newest.
			leastRecentlyUsed = i;
		}
		mostRecentlyUsed = i;
	}

	private void unlink(int slot) {
		if (keys[slot] != null) {
			String classname = ((ObjectIdentifier) keys[slot]).getClassname();
			Integer classcount = classCounts.get(classname);
			if (classcount == null || classcount.intValue() == 1)
				classCounts.remove(classname);
			else
				classCounts.put(classname, Integer.valueOf(classcount.intValue() - 1));
		}
		// When slot is at either end, one of these two writes lands on sentinel slot 0.
		older[newer[slot]] = older[slot];
		newer[older[slot]] = newer[slot];
		if (slot == leastRecentlyUsed)
			leastRecentlyUsed = newer[slot];
		if (slot == mostRecentlyUsed)
			mostRecentlyUsed = older[slot];
		older[slot] = 0;
		newer[slot] = 0;
		// Only even slots are chain members reached through a predecessor; an odd home slot keeps
		// its next so entries chained behind it stay findable.
		if ((slot & 1) == 0) {
			int j = prev[slot];
			int k = next[slot];
			next[j] = (short) k;
			if (k != 0)
				prev[k] = (short) j;
			next[slot] = 0;
			prev[slot] = 0;
		}
		keys[slot] = null;
		values[slot] = null;
		count--;
	}

	public Enumeration entries() {
		return new CacheEnumerator(this);
	}

	public String toString() {
		return (new StringBuilder()).append(super.toString()).append("[size=").append(cacheSize).append(", count=")
				.append(count).append(", hits=").append(hits).append(", misses=").append(misses).append(", aged=")
				.append(agedOut).append("]").toString();
	}

	/**
	 * Hook called with the evicted key and value just before put unlinks them; does nothing here.
	 */
	protected void overflow(Object key, Object value) {
	}

	protected void print() {
		System.out.println(toString());
		System.out.println((new StringBuilder()).append("mostRecentlyUsed = ").append(mostRecentlyUsed).toString());
		System.out.println((new StringBuilder()).append("leastRecentlyUsed = ").append(leastRecentlyUsed).toString());
		for (int i = 0; i < tableSize; i++)
			System.out.println((new StringBuilder()).append("[").append(i).append("]").append(" newer = ").append(newer[i])
					.append(", older = ").append(older[i]).append(", key = ").append(keys[i]).append(", value = ")
					.append(values[i]).toString());
	}

	/**
	 * Returns the internal slot array itself, with null in empty slots and in slot 0, so writes to
	 * it change the cache.
	 */
	public Object[] getKeys() {
		return keys;
	}

	protected wt.pom.POMOperationListener getPOMOperationListener() {
		return refreshCacheListener;
	}

	/**
	 * Replaces the listener returned by getPOMOperationListener and registers the new one with
	 * PersistentObjectManager.
	 */
	protected void registerRefreshCacheListener() throws PersistenceException {
		refreshCacheListener = new RefreshCacheListener();
		PersistentObjectManager.addLocalOperationListener(refreshCacheListener);
	}

	/**
	 * Persistables are added to the transaction manager's cache on create, plain update, lock and
	 * refresh, and removed on delete or refreshing update; in create, update and delete any other
	 * argument goes to processClassNames.
	 */
	@SuppressWarnings("unchecked")
	class RefreshCacheListener extends POMOperationListenerAdapter {

		public RefreshCacheListener() {
		}

		@Override
		public void notifyCreate(Object obj) throws WTException {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug((new StringBuilder()).append("notifyCreate object=").append(obj).toString());
			TransactionManager tManager = PersistentObjectManager.getTransactionManager();
			if ((obj instanceof PersistableList) || (obj instanceof Persistable)) {
				PersistableList pList = (obj instanceof Persistable) ? new SinglePersistableList(
						(Persistable) obj, null, null) : (PersistableList) obj;
				ClassInfo info = pList.getClassInfo();
				// Nothing is cached for classes whose datastore reports a sequence column.
				if (!PersistentObjectManager.getPds(info.getBusinessClass()).containSequenceColumn(info)) {
					// For a foreign-key link the link itself is not cached; the object on the role
					// opposite the reference role is removed instead, e.g. role B when role A
					// carries the reference name.
					boolean isLink = DatabaseInfoUtilities.isForeignKeyLink(info);
					boolean isRoleA = false;
					if (isLink) {
						String rName = ((LinkInfo) info).getReferenceName();
						isRoleA = ((LinkInfo) info).getRoleA().getName().equals(rName);
					}
					int count = pList.getCount();
					for (int i = 0; i < count; i++) {
						Persistable persistable = pList.getObject(i);
						if (isLink) {
							tManager.removeEntryFromCache(isRoleA ? ((BinaryLink) persistable).getRoleBObject()
									: ((BinaryLink) persistable).getRoleAObject());
						} else {
							tManager.addEntryInCache(persistable);
						}
					}

				}
			} else {
				processClassNames(obj);
			}
		}

		@Override
		public void notifyUpdate(Object object) throws WTException {
			notifyUpdate(object, false);
		}

		@Override
		public void notifyUpdate(Object object, boolean isRefresh)
				throws WTException {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug((new StringBuilder()).append("notifyUpdate object=").append(object).toString());
			TransactionManager tManager = PersistentObjectManager.getTransactionManager();
			if (object instanceof PersistableList) {
				int count = ((PersistableList) object).getCount();
				for (int i = 0; i < count; i++) {
					// An update made as part of a refresh removes the entry instead of adding it.
					if (!isRefresh)
						tManager.addEntryInCache(((PersistableList) object).getObject(i));
					else
						tManager.removeEntryFromCache(((PersistableList) object).getObject(i));
				}

			} else if (object instanceof Persistable) {
				if (!isRefresh)
					tManager.addEntryInCache((Persistable) object);
				else
					tManager
							.removeEntryFromCache((Persistable) object);
			} else {
				processClassNames(object);
			}
		}

		@Override
		public void notifyDelete(Object object) throws WTException {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug((new StringBuilder()).append("notifyDelete object=").append(object).toString());
			TransactionManager tManager = PersistentObjectManager.getTransactionManager();
			if (object instanceof Persistable) {
				ClassInfo classinfo = DatabaseInfoUtilities.getClassInfoFor((Persistable) object);
				// A deleted link removes the object at the far role, chosen as in notifyCreate.
				if (DatabaseInfoUtilities.isForeignKeyLink(classinfo)) {
					String rName = ((LinkInfo) classinfo).getReferenceName();
					Object rObj = null;
					if (((LinkInfo) classinfo).getRoleA().getName().equals(rName))
						rObj = ((BinaryLink) object).getRoleBObject();
					else
						rObj = ((BinaryLink) object).getRoleAObject();
					tManager.removeEntryFromCache((Persistable) rObj);
				} else {
					tManager
							.removeEntryFromCache((Persistable) object);
				}
			} else {
				processClassNames(object);
			}
		}

		@Override
		public void notifyLock(Object object) throws WTException {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug((new StringBuilder()).append("notifyLock  object=").append(object).toString());
			TransactionManager tManager = PersistentObjectManager.getTransactionManager();
			// Lock adds by identifier; a Persistable is reduced to its identifier and other
			// arguments are ignored.
			if (object instanceof ObjectIdentifier)
				tManager
						.addEntryInCache((ObjectIdentifier) object);
			else if (object instanceof Persistable) {
				tManager
						.addEntryInCache(((Persistable) object)
								.getPersistInfo().getObjectIdentifier());
			}
		}

		@Override
		public void notifyRefresh(Object object) throws WTException {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug((new StringBuilder()).append("notifRefresh  object=").append(object).toString());
			TransactionManager tManager = PersistentObjectManager.getTransactionManager();
			if (object instanceof Persistable)
				tManager.addEntryInCache((Persistable) object);
		}

		private void processClassNames(Object object) throws WTException {
			// Accepts a List of class descriptors, an OperationListenerInfo's affectedClasses, or
			// a single descriptor.
			List classnames = null;
			if (object instanceof List)
				classnames = (List) object;
			else if (object instanceof PersistentObjectManager.OperationListenerInfo)
				classnames = ((PersistentObjectManager.OperationListenerInfo) object).affectedClasses;
			if (classnames == null)
				processClassName(object);
			else {
				for (Object item : classnames) {
					processClassName(item);
				}
			}
		}

		private void processClassName(Object obj) throws WTException {
			TransactionManager tManager = PersistentObjectManager.getTransactionManager();
			String classname = null;
			ClassInfo info = null;
			boolean isLink = false;
			// ClassInfo and Class set classname and clear all entries of that class; an
			// ObjectIdentifier leaves classname null and removes one entry; any other argument
			// does nothing.
			if (obj instanceof ClassInfo) {
				isLink = DatabaseInfoUtilities.isForeignKeyLink((ClassInfo) obj);
				info = (ClassInfo) obj;
				classname = ((ClassInfo) obj).getClassname();
			} else if (obj instanceof Class) {
				isLink = DatabaseInfoUtilities.isForeignKeyLink((Class) obj);
				info = WTIntrospector.getClassInfo((Class) obj);
				classname = ((Class) obj).getName();
			} else if (obj instanceof ObjectIdentifier) {
				info = WTIntrospector.getClassInfo(((ObjectIdentifier) obj).getClassname());
				isLink = DatabaseInfoUtilities.isForeignKeyLink(info);
			}
			if (classname != null) {
				// For a link class the entries cleared are those of the class on the role opposite
				// the reference role, not the link class.
				if (isLink) {
					classname = ((LinkInfo) info).getRole(
							((LinkInfo) info).getReferenceName()).getOtherRole()
							.getValidClass().getName();
				}
				tManager.removeEntriesFromCache(classname);
			} else if (obj instanceof ObjectIdentifier) {
				if (isLink) {
					// A new identifier is built from the far role's class and the original id, and
					// that entry is removed.
					ObjectIdentifier oid = new ObjectIdentifier();
					oid.setClassname(((LinkInfo) info).getRole(
							((LinkInfo) info).getReferenceName()).getOtherRole()
							.getValidClass().getName());
					oid.setId(((ObjectIdentifier) obj).getId());
					tManager.removeEntryFromCache(oid);
				} else {
					tManager.removeEntryFromCache((ObjectIdentifier) obj);
				}

			}
		}

	}

}
