/*
 * Gives the elements of another enumeration in the order of the collation keys a factory assigns
 * them. The constructor drains the source at once, pairs each element with its key, sorts the
 * pairs and keeps an iterator over the result.
 */
package wt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Enumerates the elements of another enumeration sorted by their collation keys.
 */
public class SortedEnumeration implements Enumeration
{
	private final Iterator elements;

	private final int size;

	public SortedEnumeration(Enumeration e, final CollationKeyFactory keys)
	{
		List list = Collections.list(e);
		List sorted = new ArrayList(list.size());
		List<Object[]> keyed = new ArrayList<Object[]>(list.size());
		// Each key is computed once per element rather than on every comparison.
		for (Object o : list)
			keyed.add(new Object[] {keys.getCollationKey(o), o});
		// List.sort is stable, so elements whose keys compare equal keep their source order.
		keyed.sort((a, b) -> ((java.text.CollationKey) a[0]).compareTo((java.text.CollationKey) b[0]));
		for (Object[] k : keyed)
			sorted.add(k[1]);
		elements = sorted.iterator();
		size = sorted.size();
	}

	/** The number of elements, enumerated or not. */
	public int size()
	{
		return size;
	}

	public boolean hasMoreElements()
	{
		return elements.hasNext();
	}

	public Object nextElement()
	{
		return elements.next();
	}
}
