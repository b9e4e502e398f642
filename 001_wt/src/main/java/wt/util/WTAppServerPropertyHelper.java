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
	 * "wt.appserver.deployment" property.
	 */
	public static boolean isAppServerDeployment() throws IOException
	{
		return WTProperties.getLocalProperties().getProperty("wt.appserver.deployment", false);
	}
}
