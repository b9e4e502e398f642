package wt.util;

import java.lang.management.ManagementFactory;

/**
 * Identifies this Java VM.
 */
public final class JvmIdUtils
{
	private static final int JVM_ID;
	static
	{
		// The runtime name has the form "<pid>@<host>".
		String name = ManagementFactory.getRuntimeMXBean().getName();
		int at = name.indexOf('@');
		int id;
		try
		{
			// "12345@host" gives 12345. at > 0 rules out an empty part before the '@'.
			id = Integer.parseInt(at > 0 ? name.substring(0, at) : name);
		}
		catch (NumberFormatException e)
		{
			// When the name has no numeric part, its hash code is used: stable for the run but not
			// a process id.
			id = name.hashCode();
		}
		JVM_ID = id;
	}

	private JvmIdUtils()
	{
	}

	/**
	 * Returns the id of this VM: its process id.
	 */
	public static int getJvmId()
	{
		return JVM_ID;
	}
}
