package wt.series;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Keeps the sort ids of the series values (SeriesSortValue rows): strings of the letters a-z that
 * sort as the values of their series do. A value without one gets one between the sort ids of
 * its neighbours, stored as a new row.
 */
public class SeriesSortCache
{
	/** The cache of the method server. */
	public static final class Singleton
	{
		public static final SeriesSortCache instance = new SeriesSortCache();
	}

	/** unique series name -> value -> sort id */
	private final Map<String, Map<String, String>> sortIds = new HashMap<String, Map<String, String>>();

	/** Sets the series' sort id (from the cache, the table, or a new row). */
	public synchronized void ensureSortIdFor(MultilevelSeries series) throws WTException
	{
		String value = series.getValue();
		if (value == null)
			return;
		String name = series.getUniqueSeriesName();
		Map<String, String> values = sortIds.get(name);
		String sortId = values != null ? values.get(value) : null;
		// On a miss the series is reloaded from the table, which picks up rows stored since it was
		// cached before a new one is made.
		if (sortId == null) {
			values = load(name);
			sortIds.put(name, values);
			sortId = values.get(value);
			if (sortId == null) {
				// newSortId works from the reloaded map, so the new id falls between ids already
				// stored.
				sortId = newSortId(series, values);
				PersistenceServerHelper.manager.insert(SeriesSortValue.newSeriesSortValue(name, value, sortId));
				values.put(value, sortId);
				// Without an active transaction there is nothing to roll back, so no listener is
				// added.
				if (Transaction.isTransactionActive())
					Transaction.addTransactionListener(new RollbackListener(name));
			}
		}
		series.setSortId(sortId);
	}

	/** Forgets a series' sort ids when the transaction that gave it a new one rolls back (its row is gone). */
	private final class RollbackListener implements TransactionListener
	{
		private final String name;

		RollbackListener(String name)
		{
			this.name = name;
		}

		public void notifyCommit()
		{
		}

		public void notifyRollback()
		{
			synchronized (SeriesSortCache.this) {
				// The whole series is dropped, not just the one value. The next lookup reloads it
				// from the table.
				sortIds.remove(name);
			}
		}
	}

	private Map<String, String> load(String name) throws WTException
	{
		QuerySpec qs = new QuerySpec(SeriesSortValue.class);
		qs.appendWhere(new SearchCondition(SeriesSortValue.class, SeriesSortValue.SERIES_NAME_JOIN_COLUMN,
				SearchCondition.EQUAL, name), new int[] { 0 });
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		Map<String, String> values = new HashMap<String, String>();
		while (qr.hasMoreElements()) {
			SeriesSortValue row = (SeriesSortValue) qr.nextElement();
			values.put(row.getValue(), row.getSortId());
		}
		return values;
	}

	/** A sort id between those of the values just below and just above the series' value. */
	@SuppressWarnings("unchecked")
	private static String newSortId(MultilevelSeries series, Map<String, String> values) throws WTException
	{
		String name = series.getUniqueSeriesName();
		List<MultilevelSeries> others = new ArrayList<MultilevelSeries>();
		for (String v : values.keySet())
			others.add(MultilevelSeries.newMultilevelSeries(name, v));
		Collections.sort(others, MultilevelSeries.getMulitlevelSeriesComparator());
		// Empty low means no lower bound, because between reads missing characters as 'a'.
		String low = "";
		String high = null;
		for (MultilevelSeries other : others) {
			// others is sorted ascending, so low ends as the nearest value below and high as the
			// first value above.
			if (other.lessThan(series))
				low = values.get(other.getValue());
			else if (high == null)
				high = values.get(other.getValue());
		}
		return between(low, high);
	}

	/** A string of a-z, not ending in 'a', that sorts after low and before high (null: no bound). */
	static String between(String low, String high)
	{
		StringBuilder prefix = new StringBuilder();
		for (int i = 0;; i++) {
			int dl = i < low.length() ? low.charAt(i) - 'a' : 0;
			int dh = high != null && i < high.length() ? high.charAt(i) - 'a' : 26;
			// A gap of two or more leaves room for a letter. Its midpoint is above dl, which is at
			// least 0, so it is never 'a'.
			if (dh - dl > 1)
				return prefix.append((char) ('a' + (dl + dh) / 2)).toString();
			prefix.append((char) ('a' + dl));
			// Once the prefix falls below high, any later letters keep it below, so high no longer
			// bounds the result.
			if (dh > dl)
				high = null;
		}
	}
}
