package wt.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A properties file whose keys may have several values: each line "key=value" adds the value to
 * the key's collection, in the order read. Lines starting with '#' or '!' are comments.
 */
public class PropertiesMap
{
	/**
	 * TreeMap keeps the keys sorted, so save writes them in natural order. Keys must be mutually
	 * comparable: a null key or keys of unrelated types fail on put.
	 */
	private final Map<Object, Collection<Object>> map = new TreeMap<Object, Collection<Object>>();

	public int size()
	{
		return map.size();
	}

	/** The values of the key (a Collection), or null. */
	public Object get(Object key)
	{
		return map.get(key);
	}

	public Collection getCollection(Object key)
	{
		// This is the live collection, so changes to it change the map. Emptying it leaves the key
		// in place, unlike removeValue.
		return map.get(key);
	}

	public Object getFirstElement(Object key)
	{
		Collection<Object> values = map.get(key);
		// An empty collection can only come from changing one returned by get or getCollection. It
		// gives null, as an unknown key does.
		return (values == null || values.isEmpty()) ? null : values.iterator().next();
	}

	/** A copy of the values of the key, to iterate while the map changes. */
	public Iterator clonedValues(Object key)
	{
		Collection<Object> values = map.get(key);
		return (values == null) ? new ArrayList<Object>().iterator() : new ArrayList<Object>(values).iterator();
	}

	public boolean containsValue(Object key, Object value)
	{
		Collection<Object> values = map.get(key);
		return values != null && values.contains(value);
	}

	/** The value collections of all keys. */
	public Collection values()
	{
		return map.values();
	}

	/** The values of the key, in the order read (none for an unknown key). */
	public java.util.Enumeration values(Object key)
	{
		Collection<Object> values = map.get(key);
		return java.util.Collections.enumeration((values == null) ? new ArrayList<Object>() : values);
	}

	public Set keySet()
	{
		return map.keySet();
	}

	/** Adds the value to those of the key. */
	public void put(Object key, Object value)
	{
		Collection<Object> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<Object>();
			map.put(key, values);
		}
		values.add(value);
	}

	/** Removes the key; returns its values, or null. */
	public Object remove(Object key)
	{
		return map.remove(key);
	}

	/** Removes one occurrence of the value from those of the key (and the key with its last value). */
	public void removeValue(Object key, Object value)
	{
		Collection<Object> values = map.get(key);
		if (values != null)
		{
			// Collection.remove drops only the first equal value, so a value put twice is still
			// present once.
			values.remove(value);
			if (values.isEmpty())
				map.remove(key);
		}
	}

	/** Adds the "key=value" lines read. */
	public void load(BufferedReader reader) throws IOException
	{
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("!"))
				continue;
			// Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". A line without
			// '=' becomes a key with an empty value. Escapes and ':' separators are not
			// recognised.
			int eq = line.indexOf('=');
			if (eq < 0)
				put(line, "");
			else
				put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	/** Writes the description as a comment, then one "key=value" line per value. */
	public void save(PrintWriter writer, String description)
	{
		if (description != null)
			writer.println("# " + description);
		// Keys come out in sorted order and values in the order added. A value containing '='
		// reads back whole, since load splits at the first '='.
		for (Map.Entry<Object, Collection<Object>> entry : map.entrySet())
		{
			for (Object value : entry.getValue())
				writer.println(entry.getKey() + "=" + value);
		}
		writer.flush();
	}
}
