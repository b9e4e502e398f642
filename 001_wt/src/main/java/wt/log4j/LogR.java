package wt.log4j;

import org.apache.log4j.Logger;

/**
 * Entry point for the log4j loggers of the system.
 */
public final class LogR
{
	private LogR()
	{
	}

	/**
	 * Returns the log4j logger of the given name, usually a class name.
	 */
	public static Logger getLogger(String name)
	{
		// Log4j returns the same logger for the same name, so a level set on it applies to every
		// user of that name.
		return Logger.getLogger(name);
	}
}
