package wt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads classes by name, keeping those already loaded.
 */
public final class ClassCache
{
	/**
	 * ConcurrentHashMap lets lookups run unlocked. Two threads may both load a missing name, and
	 * the later put wins. A null name throws NullPointerException.
	 */
	private static final Map<String, Class> classes = new ConcurrentHashMap<String, Class>();

	private ClassCache()
	{
	}

	public static Class getClass(String name) throws ClassNotFoundException
	{
		Class c = classes.get(name);
		if (c == null)
		{
			c = Class.forName(name);
			classes.put(name, c);
		}
		return c;
	}

	/** Whether a class of the name can be loaded. */
	public static boolean isValidClass(String name)
	{
		// LinkageError is caught too, so a class that is found but fails to link or initialize
		// also counts as not loadable.
		try
		{
			getClass(name);
			return true;
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			return false;
		}
	}
}
