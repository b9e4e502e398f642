package wt.services;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Holds the default manager service of this VM, set by the services handler at startup.
 */
public final class ManagerServiceFactory
{
	private static final Logger logger = LogR.getLogger("wt.services");

	/** Set with -Dwt.services.verbose=true for a trace of manager construction and events. */
	public static final boolean VERBOSE = Boolean.getBoolean("wt.services.verbose");
	/**
	 * Both flags are read once when the class loads; setting the system property later has no
	 * effect.
	 */
	public static final boolean VERBOSE_EVENTS = Boolean.getBoolean("wt.services.verboseEvents");

	/**
	 * volatile so a service set by one thread at startup is seen by other threads without locking.
	 */
	private static volatile ManagerService defaultService;

	private ManagerServiceFactory()
	{
	}

	/**
	 * Returns the default manager service, or null before the services are started.
	 */
	public static ManagerService getDefault()
	{
		return defaultService;
	}

	public static void setDefault(ManagerService service)
	{
		defaultService = service;
	}

	public static void printLog(String message)
	{
		logger.info(message);
	}

	public static void printErr(String message)
	{
		logger.error(message);
	}

	public static void printErr(String message, Throwable t)
	{
		logger.error(message, t);
	}
}
