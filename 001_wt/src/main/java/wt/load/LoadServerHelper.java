package wt.load;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.WTException;

/**
 * Helpers for the loaders that run in the method server: the values of a load row, a cache that
 * lasts for the load (the method call), and the loader's messages.
 */
public class LoadServerHelper
{
	private static final Logger logger = LogR.getLogger(LoadServerHelper.class.getName());

	private static final String CACHE_KEY = LoadServerHelper.class.getName() + ".cache";

	/**
	 * Returns the value named in the row's attributes, else in the command-line arguments; a value
	 * "&name" stands for the command-line argument name. The required flag (0 required, 1 not) is
	 * checked by the callers; a missing value is null.
	 */
	public static String getValue(String name, Hashtable values, Hashtable cmdLineArgs, int required)
	{
		// A value in the row wins over one on the command line; a null table counts as empty.
		Object value = values != null ? values.get(name) : null;
		if (value == null && cmdLineArgs != null)
			value = cmdLineArgs.get(name);
		// Whichever table gave the value, "&name" is looked up once more among the command-line
		// arguments; there is only one level of lookup.
		if (value instanceof String && ((String) value).startsWith("&") && cmdLineArgs != null) {
			// For example "&lot" looks up the argument "lot". If there is no such argument, the
			// literal "&lot" is returned.
			Object arg = cmdLineArgs.get(((String) value).substring(1));
			if (arg != null)
				value = arg;
		}
		// A missing value is only logged, at debug. The required flag changes nothing but the log
		// text.
		if (value == null && logger.isDebugEnabled())
			logger.debug("No value for " + name + (required == 0 ? " (required)" : ""));
		return value == null ? null : value.toString();
	}

	/**
	 * Returns the container the load goes into, as named in the context under the key: a container
	 * reference, a container, or a container path; null when the context names none.
	 */
	public static WTContainerRef getTargetContainer(Hashtable context, String key) throws WTException
	{
		Object value = context != null ? context.get(key) : null;
		if (value instanceof WTContainerRef)
			return (WTContainerRef) value;
		if (value instanceof WTContainer)
			return WTContainerRef.newWTContainerRef((WTContainer) value);
		// An empty path counts as no container, so the caller gets null rather than a failed
		// lookup.
		if (value instanceof String && ((String) value).length() > 0)
			return WTContainerHelper.service.getByPath((String) value);
		return null;
	}

	/**
	 * The container the load goes into, as the row's values name it under the key, else the
	 * command-line arguments under the key, else (when useDefault) the load's own container
	 * (the arguments' "container"); null when none is named.
	 */
	public static WTContainerRef getTargetContainer(Hashtable values, Hashtable cmdLineArgs, String key, boolean useDefault) throws WTException
	{
		WTContainerRef ref = getTargetContainer(values, key);
		if (ref == null)
			ref = getTargetContainer(cmdLineArgs, key);
		// This looks under "container" in the command-line arguments only, not in the row's
		// values.
		if (ref == null && useDefault)
			ref = getTargetContainer(cmdLineArgs);
		return ref;
	}

	/** The container the load goes into, as the row's values or else the command-line arguments name it under "container". */
	public static WTContainerRef getTargetContainer(Hashtable values, Hashtable cmdLineArgs) throws WTException
	{
		return getTargetContainer(values, cmdLineArgs, "container", false);
	}

	/** The container the load goes into, as named in the context under "container". */
	public static WTContainerRef getTargetContainer(Hashtable context) throws WTException
	{
		return getTargetContainer(context, "container");
	}

	public static Object getCacheValue(Object key) throws WTException
	{
		return cache().get(key);
	}

	public static void setCacheValue(Object key, Object value)
	{
		cache().put(key, value);
	}

	public static Object removeCacheValue(Object key) throws WTException
	{
		return cache().remove(key);
	}

	/**
	 * The message goes both to standard output and to the log at info level, so the log shows it
	 * as well.
	 */
	public static void printMessage(String message)
	{
		System.out.println(message);
		logger.info(message);
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> cache()
	{
		// The cache is kept in the current method context, so each method call has its own map,
		// living as long as the context holds it.
		MethodContext context = MethodContext.getContext();
		Map<Object, Object> cache = (Map<Object, Object>) context.get(CACHE_KEY);
		// The map is created on first use. A HashMap also takes a null key or value.
		if (cache == null) {
			cache = new HashMap<Object, Object>();
			context.put(CACHE_KEY, cache);
		}
		return cache;
	}
}
