package wt.method;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The servers of the cluster this VM knows of: their remote stubs and their infos
 * (MethodServerInfo or ServerManagerInfo).
 */
public final class ClusterMonitor
{
	private static final Map<Object, Object> infos = new ConcurrentHashMap<Object, Object>();

	private ClusterMonitor()
	{
	}

	public static Map<Object, Object> getAllInfos()
	{
		// This is a snapshot: later adds and removes do not show in it, and it cannot be changed.
		return Collections.unmodifiableMap(new HashMap<Object, Object>(infos));
	}

	public static void addServer(Object stub, Object info)
	{
		// The same stub replaces its earlier info. A null stub or info throws
		// NullPointerException.
		infos.put(stub, info);
	}

	public static void removeServer(Object stub)
	{
		infos.remove(stub);
	}
}
