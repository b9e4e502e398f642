package wt.util;

import java.io.IOException;

/**
 * Tells which optional modules are installed, from the "wt.installed.<module>" properties.
 */
public final class InstalledProperties
{
	private InstalledProperties()
	{
	}

	public static boolean isInstalled(String module)
	{
		try
		{
			// A missing property means not installed; an unreadable properties file also counts as
			// not installed.
			return WTProperties.getLocalProperties().getProperty("wt.installed." + module, false);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
