package wt.cache;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Makes the internal maps of a cache: bounded maps that drop the least recently used entry. The
 * setting named by the factory property may name a subclass to use instead.
 */
public class CacheFactory<K, V>
{
	private String name;

	/**
	 * @param properties the settings
	 * @param factoryProperty the setting that may name a CacheFactory subclass
	 * @param name the name of the caches made
	 * @param displayName their name in messages
	 */
	public static <K, V> CacheFactory<K, V> newCacheFactory(Properties properties, String factoryProperty, String name, String displayName)
		throws ReflectiveOperationException
	{
		String className = properties.getProperty(factoryProperty);
		// A named class needs a no-argument constructor that can be called from here; the name is
		// trimmed of surrounding spaces first.
		CacheFactory<K, V> factory = (className == null) ? new CacheFactory<K, V>()
				: (CacheFactory<K, V>) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		// The name is set after construction, so a subclass constructor cannot see it.
		factory.name = name;
		return factory;
	}

	public String getName()
	{
		return name;
	}

	/** A thread-safe map holding at most size entries. */
	public Map<K, V> newCacheMap(int size)
	{
		// Access order makes get change the map, so even reads need the lock. Sizes under 16 are
		// raised: a size of 5 holds 16 entries.
		return Collections.synchronizedMap(new LinkedHashMapCache<K, V>(16, Math.max(16, size), 0.75f));
	}

	/**
	 * Goes through newCacheMap so that a subclass's override is used.
	 */
	public static <K, V> Map<K, V> createCacheMap(CacheFactory<K, V> factory, int size)
	{
		return factory.newCacheMap(size);
	}
}
