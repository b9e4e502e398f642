package wt.tools.profiler;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of strings; used both ways, name to id (addValueWithId gives each new name the next id)
 * and id to name.
 */
public class StringIdMap extends HashMap<String, String>
{
	private static final long serialVersionUID = 1L;

	private int lastId = 0;

	/** The id of the name, given the next free id if it has none yet. */
	public synchronized int addValueWithId(String value)
	{
		String id = get(value);
		if (id == null)
		{
			// Ids start at 1 and are stored as strings; the first new name gets "1", the next "2".
			id = String.valueOf(++lastId);
			put(value, id);
		}
		return Integer.parseInt(id);
	}

	public synchronized void clear()
	{
		super.clear();
		// The counter is reset as well, so ids restart at 1 after clearing.
		lastId = 0;
	}

	/** Prints the entries under the title, for diagnosis. */
	public void printMap2(String title)
	{
		System.out.println(title + ":");
		for (Map.Entry<String, String> entry : entrySet())
			System.out.println("  " + entry.getKey() + " = " + entry.getValue());
	}
}
