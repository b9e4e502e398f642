package wt.manager;

import java.io.IOException;

import wt.util.WTProperties;

/**
 * Decides which server manager of a cluster holds the master caches.
 */
public final class CacheMasterNegotiator
{
	private CacheMasterNegotiator()
	{
	}

	/**
	 * Returns whether the mastership of the caches moves between the server managers of a highly
	 * available cluster ("wt.cache.master.slaveHosts" set), rather than being fixed on one host.
	 */
	public static boolean isHAClusterMastershipEnabled()
	{
		try
		{
			String slaves = WTProperties.getLocalProperties().getProperty("wt.cache.master.slaveHosts");
			// A value of only blanks counts as unset, so the mastership stays fixed on one host.
			return slaves != null && slaves.trim().length() > 0;
		}
		catch (IOException e)
		{
			// Unreadable local properties are treated as no slave hosts, which means fixed
			// mastership.
			return false;
		}
	}
}
