package wt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads classes by name, keeping those already loaded.
 */
public final class ClassCache
{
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
}
