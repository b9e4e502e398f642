package wt.log4j;

import org.apache.log4j.Logger;

/**
 * Logging for classes loaded early or on clients, through a small facade over log4j.
 */
public final class LoggingFacade
{
	private LoggingFacade()
	{
	}

	public static LoggerFacade getLogger(String name)
	{
		// Each call gives a new facade, but facades with the same name share one log4j logger and
		// its level.
		return new LoggerFacade(LogR.getLogger(name));
	}

	/**
	 * A logger of the facade.
	 */
	public static final class LoggerFacade
	{
		/** The levels a facade logger can be set to. */
		public enum Level
		{
			/**
			 * Each facade level maps one to one to a log4j level; TRACE and FATAL are not offered.
			 */
			OFF(org.apache.log4j.Level.OFF), ERROR(org.apache.log4j.Level.ERROR), WARN(org.apache.log4j.Level.WARN),
			INFO(org.apache.log4j.Level.INFO), DEBUG(org.apache.log4j.Level.DEBUG), ALL(org.apache.log4j.Level.ALL);

			private final org.apache.log4j.Level level;

			private Level(org.apache.log4j.Level level)
			{
				this.level = level;
			}
		}

		private final Logger logger;

		private LoggerFacade(Logger logger)
		{
			this.logger = logger;
		}

		public void setLevel(Level level)
		{
			// A null level throws a NullPointerException.
			logger.setLevel(level.level);
		}

		public void debug(Object message)
		{
			logger.debug(message);
		}

		public void error(Object message, Throwable t)
		{
			logger.error(message, t);
		}
	}
}
