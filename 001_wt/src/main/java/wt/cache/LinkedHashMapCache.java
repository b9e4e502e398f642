package wt.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries, dropping the least recently used one.
 */
public class LinkedHashMapCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LinkedHashMapCache(int initialCapacity, int maxSize, float loadFactor)
	{
		// True selects access order: each get moves the entry to the end, so the eldest is the
		// least recently used.
		super(initialCapacity, loadFactor, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		// Checked after each insert: with maxSize 16, the 17th entry drops the eldest.
		return size() > maxSize;
	}
}
