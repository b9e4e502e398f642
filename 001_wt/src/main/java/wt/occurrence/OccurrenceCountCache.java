/*
 * Caches, per method context, how many rows of a given occurrence class point at each link, so
 * callers can ask for occurrence counts without querying again for the same parent. Counts are
 * loaded by context: the context is the link's role A object. Each time, one grouped COUNT query
 * covers every context not yet loaded. `getCounts` finds those contexts, runs the query, stores a
 * mutable `Count` per link, and only then marks the contexts as loaded. `incrementCount` and
 * `decrementCount` change counts in memory only for contexts already loaded; counts for other
 * contexts are read from the database on their first load.
 */
package wt.occurrence;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.method.MethodContext;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.util.WTException;

public class OccurrenceCountCache {
	/**
	 * Persistable class whose rows are counted; the query groups its rows by link reference and
	 * filters them by context reference.
	 */
	private Class occurrenceClass;
	/**
	 * Contexts whose counts are already loaded; for a context in this set, a link with no entry in
	 * `counts` has zero occurrences.
	 */
	private HashSet<ObjectIdentifier> contexts = new HashSet<ObjectIdentifier>();
	/**
	 * Holds mutable `Count` objects, so the increment and decrement methods can change a value in
	 * place without putting a new entry.
	 */
	private HashMap<ObjectIdentifier,Count> counts = new HashMap<ObjectIdentifier,Count>();
	/**
	 * Uses `contextId` as the key in the current `MethodContext`, so every caller in one method
	 * context that passes the same key shares one cache; `occurrenceClass` only takes effect when
	 * the cache is first created.
	 */
	public static OccurrenceCountCache getCountCache(String contextId,Class occurrenceClass) {
		OccurrenceCountCache countCache = (OccurrenceCountCache)MethodContext.getContext().get(contextId);
		if(countCache==null) {
			countCache = new OccurrenceCountCache(occurrenceClass);
			MethodContext.getContext().put(contextId,countCache);
		}
		return countCache;
	}
	public OccurrenceCountCache(Class occurrenceClass) {
		this.occurrenceClass = occurrenceClass;
	}
	/**
	 * Loads the counts for any contexts not yet cached, then maps each link to its count; every
	 * element of `links` must be an `OccurrenceableLink`, because each one is cast.
	 */
	public WTKeyedMap getCounts(WTCollection links) throws WTException {
		updateCountCache(links);
		WTKeyedMap counts = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(links.size()));
		for(Iterator iterator = links.persistableIterator(); iterator.hasNext();) {
			OccurrenceableLink link = (OccurrenceableLink)iterator.next();
			counts.put(link,Integer.valueOf(getCount(PersistenceHelper.getObjectIdentifier(link))));
		}
		return counts;
	}
	/**
	 * A link in a loaded context that has no occurrence rows gets no row from the GROUP BY query,
	 * so a missing entry means 0.
	 */
	private int getCount(ObjectIdentifier linkId) {
		Count count = counts.get(linkId);
		return count!=null?count.value:0;
	}
	private void updateCountCache(WTCollection links) throws WTException {
		WTSet contextIds = getContextIdsToUpdate(links);
		// Returns without querying when every context of these links is already loaded.
		if(contextIds.size()==0) {
			return;
		}
		WTKeyedMap linkIds = getLinkIdsToUsesOccurrenceCounts(contextIds);
		for(Iterator iterator = linkIds.entrySet().iterator(); iterator.hasNext();) {
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)iterator.next();
			// The COUNT column arrives as a `Number`, so it is narrowed to an `int` here.
			updateCountCache((ObjectIdentifier)entry.getKeyAsQueryKey(),((Number)entry.getValue()).intValue());
		}
		// Contexts are marked only after their counts are stored; if the query throws, they stay
		// unmarked and are queried again on the next call.
		updateContextCache(contextIds);
	}
	private void updateContextCache(WTSet contextIds) throws WTException {
		for(Iterator iterator = contextIds.referenceIterator(); iterator.hasNext();) {
			ObjectIdentifier contextId = (ObjectIdentifier)((ObjectReference)iterator.next()).getKey();
			contexts.add(contextId);
		}
	}
	private void updateCountCache(ObjectIdentifier id,int count) {
		updateCountCache(id,new Count(count));
	}
	private void updateCountCache(ObjectIdentifier id,Count count) {
		counts.put(id,count);
	}
	private WTSet getContextIdsToUpdate(WTCollection links) throws WTException {
		WTSet contextIds = getAllContextIds(links);
		WTSet contextIdsToUpdate = new WTHashSet();
		for(Iterator iterator = contextIds.referenceIterator(); iterator.hasNext();) {
			ObjectIdentifier contextId = (ObjectIdentifier)((ObjectReference)iterator.next()).getKey();
			if(!isCachedContext(contextId)) {
				contextIdsToUpdate.add(contextId);
			}
		}
		return contextIdsToUpdate;
	}
	private boolean isCachedContext(ObjectIdentifier contextId) {
		return contexts.contains(contextId);
	}
	private WTSet getAllContextIds(WTCollection links) throws WTException {
		WTSet contextIds = new WTHashSet(WTHashSet.getInitialCapacity(links.size()));
		// `subCollection` keeps only the `OccurrenceableLink` members, and the set removes
		// duplicates, so three links under the same parent add one context id.
		for(Iterator iterator = links.subCollection(OccurrenceableLink.class).persistableIterator(); iterator.hasNext();) {
			OccurrenceableLink l = (OccurrenceableLink)iterator.next();
			contextIds.add(getContextID(l));
		}
		return contextIds;
	}
	/**
	 * Wraps the link in a one-element set, reuses `getCounts`, and returns the only value in the
	 * result map.
	 */
	public int getCount(OccurrenceableLink link) throws WTException {
		WTCollection links = new WTHashSet(WTHashSet.getInitialCapacity(1));
		links.add(link);
		return (Integer)((WTKeyedMap.WTEntry)getCounts(links).entrySet().iterator().next()).getValue();
	}
	public void incrementCount(OccurrenceableLink link,int count) throws WTException {
		ObjectIdentifier contextId = getContextID(link);
		// If the context is not loaded, nothing changes, because its first load will read the
		// current count from the database.
		if(isCachedContext(contextId)) {
			ObjectIdentifier linkId = PersistenceHelper.getObjectIdentifier(link);
			Count _count = counts.get(linkId);
			// A link with no occurrences yet has no entry; it starts at 0, so adding 2 stores 2.
			if(_count==null) {
				_count = new Count(0);
				updateCountCache(PersistenceHelper.getObjectIdentifier(link),_count);
			}
			_count.value += count;
		}
	}
	public void decrementCount(OccurrenceableLink link,int count) throws WTException {
		decrementCount(getContextID(link),PersistenceHelper.getObjectIdentifier(link),count);
	}
	public void decrementCount(ObjectIdentifier contextId,ObjectIdentifier linkId,int count) throws WTException {
		// For a loaded context, the link must already have a `Count` entry.
		if(isCachedContext(contextId)) {
			counts.get(linkId).value -= count;
		}
	}
	/**
	 * Builds a query of the form SELECT link class name, link id, COUNT(id) FROM the occurrence
	 * class WHERE context id IN (the given ids) GROUP BY class name and id, so each row holds the
	 * class name, the id and the count.
	 */
	private WTKeyedMap getLinkIdsToUsesOccurrenceCounts(WTSet contextIds) throws WTException {
		QuerySpec queryspec = new QuerySpec();
		queryspec.setAdvancedQueryEnabled(true);
		int position = queryspec.appendClassList(occurrenceClass,false);
		int[] i = {position};
		queryspec.appendGroupBy(new ClassAttribute(occurrenceClass,"linkReference.key.classname"),i,true);
		queryspec.appendGroupBy(new ClassAttribute(occurrenceClass,"linkReference.key.id"),i,true);
		queryspec.appendSelect(SQLFunction.newSQLFunction("COUNT",new ClassAttribute(occurrenceClass,"thePersistInfo.theObjectIdentifier.id")),false);
		queryspec.appendWhere(new SearchCondition(occurrenceClass,"contextReference.key.id",contextIds.toIdArray()),i);
		QueryResult queryresult = PersistenceServerHelper.manager.query(queryspec);
		return getLinkCountMap(queryresult);
	}
	/**
	 * Turns each row into an entry from a link `ObjectIdentifier` to its count; the id comes back
	 * as a `BigDecimal`, and the count is stored unconverted.
	 */
	private WTKeyedMap getLinkCountMap(QueryResult queryresult) throws WTException {
		WTKeyedMap counts = new WTKeyedHashMap();
		while(queryresult.hasMoreElements()) {
			Object[] resultRow = (Object[])(Object[])queryresult.nextElement();
			// Skips rows whose class name is null, which come from occurrences with no link
			// reference.
			if(resultRow[0]==null) {
				continue;
			}
			String linkClassname = (String)resultRow[0];
			long linkId = ((BigDecimal)resultRow[1]).longValue();
			ObjectIdentifier linkOid;
			try {
				linkOid = ObjectIdentifier.newObjectIdentifier(Class.forName(linkClassname),linkId);
			} catch (ClassNotFoundException e) {
				throw new WTException(e);
			}
			counts.put(linkOid,resultRow[2]);
		}
		return counts;
	}
	/**
	 * The context of a link is the key of its role A object.
	 */
	protected ObjectIdentifier getContextID(OccurrenceableLink link) {
		return (ObjectIdentifier)link.getRoleAObjectRef().getKey();
	}
	protected ObjectIdentifier getLinkID(UsesOccurrence usesOccurrence) {
		return (ObjectIdentifier)usesOccurrence.getLinkReference().getKey();
	}
	/**
	 * A mutable box, so the object held in `counts` can be changed in place.
	 */
	protected class Count {
		public int value;
		public Count(int value) {
			this.value = value;
		}
		@Override
		public String toString() {
			return Integer.toString(value);
		}
	}
}
