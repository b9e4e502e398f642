package wt.clients.windchill;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import wt.util.version.WindchillVersion;

/**
 * What the system tells of itself: the releases of its installed assemblies.
 */
public final class AboutWindchill
{
	private AboutWindchill()
	{
	}

	/**
	 * Returns the display labels of the installed assemblies' releases, separated by ", "; empty
	 * when the installation registry cannot be read.
	 */
	public static String getSystemLevel()
	{
		StringBuilder level = new StringBuilder();
		try
		{
			for (ReleaseId releaseId : WindchillVersion.getInstalledAssemblyReleaseIds())
			{
				if (level.length() > 0)
					level.append(", ");
				level.append(WindchillVersion.getDisplayLabelFor(releaseId));
			}
		}
		catch (ReleaseIdException e)
		{
			// A failure part way through drops the labels gathered so far, so callers get the full
			// list or an empty string, never a partial one.
			level.setLength(0);
		}
		return level.toString();
	}
}
