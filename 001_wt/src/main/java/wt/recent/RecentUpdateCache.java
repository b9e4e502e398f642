/*
 * Keeps recently updated object lists in a cache, where each key maps to an ArrayList of
 * ObjectVisitedInfo with the newest entry first. Two limits come from local properties read once
 * at class load: the number of keys, reported by getDefaultSize, and the maximum number of entries
 * per list. put either pushes one RecentUpdate onto the top of its list, loading that list from
 * the database the first time its key is seen, or replaces the whole list. updateInPlace and
 * remove change a single entry, matched by oid, and store the list back. All three mutators are
 * synchronized on the cache instance.
 */
package wt.recent;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The Cache Class for Recent Update Info
 */
public class RecentUpdateCache extends CacheManager {
	private static final Logger logger = LogR.getLogger(RecentUpdateCache.class.getName());
	private static final boolean VERBOSE;
	/**
	 * Both limits are assigned in the static initializer, with defaults of 3000 keys and 25
	 * entries per list.
	 */
	private static int recentUpdateCacheKeysLimit;
	private static int recentUpdateCacheValuesLimit;

	private static final long serialVersionUID = -2829935256410285599L;

	private static final String CLASSNAME = RecentUpdateCache.class.getName();

	static {
		try {
			WTProperties props = WTProperties.getLocalProperties();
			// When verbose is on, the logger is forced to DEBUG so that the debug traces in this
			// class are written.
			VERBOSE = props.getProperty("wt.recent.RecentUpdateCache.verbose", false);
			recentUpdateCacheKeysLimit = props.getProperty("wt.recent.RecentUpdateCache.keysLimit", 3000);
			recentUpdateCacheValuesLimit = props.getProperty("wt.recent.RecentUpdateCache.valuesLimit", 25);
			if (VERBOSE) {
				if (!logger.isDebugEnabled()) {
					logger.setLevel(Level.DEBUG);
				}
			}
		}
		catch (Throwable t) {
			System.err.println("Error initializing " + CLASSNAME);
			t.printStackTrace(System.err);
			// A failure while reading properties makes class loading fail, because VERBOSE is
			// final and must be assigned.
			throw new ExceptionInInitializerError(t);
		}
	}

	public RecentUpdateCache() throws RemoteException {
		if (logger.isDebugEnabled()) {
			logger.debug("RecentUpdateCache - Constructed");
		}
	}

	/**
	 * Replaces the RecentUpdate Object passed in place in the List in Cache
	 */
	public synchronized void updateInPlace(Object key, RecentUpdate value) {

		if (logger.isDebugEnabled()) {
			logger.debug("In -> updateInPlace: " + "with key <" + key + ">, " + "value <" + value + ">");
		}

		// A null key or null value leaves the cache untouched.
		if (key == null || value == null) {
			return;
		}

		ArrayList list = null;

		try {
			list = get(key);

			if (list != null && !list.isEmpty()) {

				ObjectVisitedInfo ovi = new ObjectVisitedInfo(value);

				// indexOf uses ObjectVisitedInfo.equals, which matches on oid alone, so the entry
				// with that oid is replaced where it stands. For example, a renamed entry at index
				// 3 stays at index 3 instead of moving to the top. With no match, the list is
				// stored back unchanged.
				int idx = list.indexOf(ovi);
				if (idx >= 0) {
					list.set(idx, ovi);

					if (logger.isDebugEnabled()) {
						logger.debug("updateInPlace: updated in position <" + idx + ">");
					}
				}
			}

			// Can put null also

			super.put(key, list);
		}
		catch (WTException e) {
			e.printStackTrace();
		}

		if (logger.isTraceEnabled()) {
			for (int i = 0; list != null && i < list.size(); i++) {
				ObjectVisitedInfo ovi = (ObjectVisitedInfo) list.get(i);

				logger.debug("Updated list after updateInPlace operation: " + "i <" + i + ">" + ": ovi <"
						+ ((ovi != null) ? ovi.toString() : "null") + ">");
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Out <- updateInPlace completed successfully");
		}

		return;
	}

	@Override
	public synchronized void put(Object key, Object value) {
		if (logger.isDebugEnabled()) {
			logger.debug("In -> put: " + "with key <" + key + ">, " + "value <" + value + ">");
		}

		// get returns null when the key is absent or holds null.
		ArrayList list = get(key);

		try {
			// A RecentUpdate value is pushed onto the list; any other value, including null,
			// becomes the whole list for the key.
			if (value instanceof RecentUpdate) {
				if (logger.isDebugEnabled()) {
					logger.debug("Value parameter is of type RecentUpdate <"
							+ ((value != null) ? ((RecentUpdate) value).toString() : "null") + ">");
				}

				ObjectVisitedInfo ovi = new ObjectVisitedInfo((RecentUpdate) value);

				if (list == null) {
					// The key must be a String holding the list name before a '^', so a key such
					// as "name^rest" gives list name "name". A key without '^' makes substring
					// throw. The update's owner selects which stored rows are loaded.
					String listName = ((String) key).substring(0, ((String) key).indexOf("^"));
					list = getFromDB(listName, (ObjectIdentifier) ((RecentUpdate) value).getOwnerRef().getKey());

					if (list == null) {
						list = new ArrayList();
					}
				}

				// contains and remove match by oid, so the old entry is taken out and the new one,
				// with its current name, goes to index 0.
				if (list.contains(ovi)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Existing list contains this object already. " + "Moving this at the top");
					}

					list.remove(ovi);
					list.add(0, ovi);
				}
				else if (list.size() == recentUpdateCacheValuesLimit) {
					if (logger.isDebugEnabled()) {
						logger.debug("List is at recentUpdateCacheValuesLimit. " + "Adding object at the top and "
								+ "removing last object");
					}

					list.remove(list.size() - 1);
					list.add(0, ovi);
				}
				else {
					if (logger.isDebugEnabled()) {
						logger.debug("This object is not in the list. Adding the " + "object at the top");
					}

					list.add(0, ovi);
				}
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("Value parameter is a new list. Replacing " + "the stack entirely");
				}

				list = (ArrayList) value;
			}

			// A list longer than the limit, such as one loaded from the database or passed in
			// whole, is cut to its first recentUpdateCacheValuesLimit entries. The copy makes it a
			// separate list instead of a view of the original.
			if (list != null && list.size() > recentUpdateCacheValuesLimit) {
				list = new ArrayList(list.subList(0, recentUpdateCacheValuesLimit));
			}

			super.put(key, list);
		}
		catch (WTException e) {
			e.printStackTrace();
		}

		if (logger.isTraceEnabled()) {
			for (int i = 0; list != null && i < list.size(); i++) {
				ObjectVisitedInfo ovi = (ObjectVisitedInfo) list.get(i);

				logger.debug("Updated list after put operation: " + "i <" + i + ">" + ": ovi <"
						+ ((ovi != null) ? ovi.toString() : "null") + ">");
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Out <- put completed successfully");
		}

		return;
	}

	public synchronized void remove(Object key, RecentUpdate value) {
		try {
			ArrayList postRemoveList = null;
			ArrayList currList = get(key);
			if (currList != null) {
				// Works on a copy, so the cached list is not changed until put stores the result.
				postRemoveList = new ArrayList(currList);
				postRemoveList.remove(new ObjectVisitedInfo(value));
			}

			// An emptied list is stored as null. Both branches pass a list or null to put, so put
			// replaces the list without a database load.
			if (postRemoveList != null && postRemoveList.size() > 0) {
				put(key, postRemoveList);
			}
			else {
				put(key, null);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<ObjectVisitedInfo> get(Object key) {
		ArrayList<ObjectVisitedInfo> list = null;

		// Returns null both for an absent key and for a key stored with a null value.
		Object obj = super.get(key);
		if (obj != null) {
			list = (ArrayList) obj;
		}
		return list;
	}

	/**
	 * Prints the content of the cache.
	 */
	protected void printCache() {
		logger.info("*** Dumping " + CLASSNAME + " ***");
		// Keys are cast to String, and entries are logged at info level whatever VERBOSE says.
		for (Iterator i = getKeys(); i.hasNext();) {
			String s = (String) i.next();
			ArrayList entries = get(s);
			if (entries != null) {
				logger.info("\tKEY : " + s);
				for (ObjectVisitedInfo ovi : (ArrayList<ObjectVisitedInfo>) entries) {
					logger.info("\t\tVALUE : " + ovi.getName() + " - " + ovi.getOID());
				}
			}
		}
		logger.info("*** Finished Dumping " + CLASSNAME + " ***");
	}

	/**
	 * Returns the number of keys in the cache.
	 */
	protected long getCacheKeysSize() {
		long cacheKeysSize = 0;

		// Counts by walking the key iterator, since no size value is kept.
		for (Iterator keys = getKeys(); keys.hasNext();) {
			keys.next();
			cacheKeysSize++;
		}

		return cacheKeysSize;
	}

	/**
	 * Returns the number of values in the cache over all the keys.
	 */
	protected long getCacheValuesSize() {
		long cacheValuesSize = 0;

		for (Iterator keys = getKeys(); keys.hasNext();) {
			// Sums list sizes and skips keys whose value is null.
			ArrayList values = this.get(keys.next());
			if (values != null) {
				cacheValuesSize += values.size();
			}
		}

		return cacheValuesSize;
	}

	@Override
	public int getDefaultSize() {
		// Reports the configured key limit as the cache's default size.
		return recentUpdateCacheKeysLimit;
	}

	public int getCacheValuesSizeLimit() {
		return recentUpdateCacheValuesLimit;
	}

	private ArrayList<ObjectVisitedInfo> getFromDB(String listName, ObjectIdentifier identifier) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("In -> getFromDB: with listName <" + listName + ">");
		}

		WTArrayList coll = new WTArrayList();
		WTArrayList result = null;
		QuerySpec querySpec = new QuerySpec(RecentUpdate.class);

		int[] positions = new int[1];

		// Selects the RecentUpdate rows whose owner id and list name both match, ordered by modify
		// stamp.
		positions[0] = querySpec.getFromClause().getPosition(RecentUpdate.class);
		querySpec.appendWhere(new SearchCondition(RecentUpdate.class, "ownerRef.key.id", "=",
				identifier.getId()), positions);
		querySpec.appendAnd();
		querySpec.appendWhere(
				new SearchCondition(RecentUpdate.class, "listKeyName", "=", listName), positions);

		ClassAttribute orderAttribute = new ClassAttribute(RecentUpdate.class, "thePersistInfo.modifyStamp");
		OrderBy orderBy = new OrderBy(orderAttribute, true);
		querySpec.appendOrderBy(orderBy, positions);

		if (logger.isDebugEnabled()) {
			logger.debug("Sql generated is <" + ((querySpec != null) ? querySpec.toString() : "null") + ">");
		}

		result = (WTArrayList) PersistenceHelper.manager.find(querySpec, coll);

		if (logger.isDebugEnabled()) {
			logger.debug("Query resulted in <" + ((result != null) ? result.size() : 0) + "> objects");
		}

		ArrayList<ObjectVisitedInfo> list = new ArrayList(result.size());
		// Each row becomes an ObjectVisitedInfo in query order; put later keeps only the first
		// entries of this list, up to the limit.
		for (Iterator it = result.persistableIterator(); it.hasNext();) {
			RecentUpdate recentUpdate = (RecentUpdate) it.next();

			if (logger.isDebugEnabled()) {
				logger.debug("Adding RecentUpdate <"
						+ ((recentUpdate != null) ? recentUpdate.toString() : "null") + "> to " + "results");
			}

			list.add(new ObjectVisitedInfo(recentUpdate));
		}

		return list;
	}
}
