package wt.util;

import java.io.IOException;

/**
 * Tells how the server side is deployed.
 */
public final class WTAppServerPropertyHelper
{
	private WTAppServerPropertyHelper()
	{
	}

	/**
	 * Returns whether the method server runs inside an application server, as set by the
	 * "wt.appserver.deployment" property (false when the properties cannot be read).
	 */
	public static boolean isAppServerDeployment()
	{
		try
		{
			// An unset property or any value other than "true" (any case, trimmed) gives false.
			return WTProperties.getLocalProperties().getProperty("wt.appserver.deployment", false);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
