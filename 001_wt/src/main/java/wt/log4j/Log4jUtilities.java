package wt.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Small helpers around log4j loggers and the mapped diagnostic context.
 */
public final class Log4jUtilities
{
	private Log4jUtilities()
	{
	}

	/**
	 * Puts a string value in the log4j MDC, or removes the key when the value is null.
	 */
	public static void putStringInMDC(String key, String value)
	{
		// Removing the key stops an earlier value on this thread from showing in later log lines.
		if (value == null)
			MDC.remove(key);
		else
			MDC.put(key, value);
	}

	/**
	 * Returns the level set on the logger itself, or null if it inherits its level.
	 */
	public static String getLevelAsString(Logger logger)
	{
		// A null result means the level is inherited, not that logging is off.
		Level level = logger.getLevel();
		return (level == null) ? null : level.toString();
	}

	/**
	 * Sets the logger level by name; a null or empty name makes the logger inherit its level.
	 */
	public static void setLoggerLevel(Logger logger, String level)
	{
		if (level == null || level.trim().length() == 0)
			logger.setLevel(null);
		else
			logger.setLevel(Level.toLevel(level.trim(), logger.getLevel()));
	}
}
