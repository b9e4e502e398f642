package wt.services;

import java.util.Arrays;

/**
 * Starts the declared managers in startup order (group, then index) and shuts them down in the
 * reverse order.
 */
class DefaultStartupHandler extends StartupHandler
{
	private final ManagerImplementation[] implementations;

	DefaultStartupHandler(ManagerImplementation[] implementations)
	{
		// The array is cloned before sorting so the caller's array keeps its order.
		this.implementations = implementations.clone();
		// Sorting relies on the natural order of ManagerImplementation. Shutdown walks this same
		// order backwards.
		Arrays.sort(this.implementations);
	}

	/**
	 * Obtains every manager first, then attaches the service and registers their events.
	 */
	protected void prepareForStartup(ManagerService service) throws ManagerException
	{
		for (int i = 0; i < implementations.length; i++)
			implementations[i].prepareForStartup(service);
		registerEvents(service);
	}

	protected void registerEvents(ManagerService service) throws ManagerException
	{
		for (int i = 0; i < implementations.length; i++)
			implementations[i].registerEvents(service);
	}

	protected void startup() throws ManagerException
	{
		for (int i = 0; i < implementations.length; i++)
			implementations[i].startup();
	}

	/**
	 * Shuts down every started manager; the first failure is thrown after all have been tried.
	 */
	protected void shutdown() throws ManagerException
	{
		ManagerException failure = null;
		// Reverse order, so managers started later are shut down first.
		for (int i = implementations.length - 1; i >= 0; i--)
		{
			try
			{
				implementations[i].shutdown();
			}
			catch (ManagerException e)
			{
				// Only the first failure is kept and the rest are dropped, so one failing manager
				// does not stop the others from shutting down.
				if (failure == null)
					failure = e;
			}
		}
		if (failure != null)
			throw failure;
	}

	protected boolean isStarted()
	{
		// With no managers this returns true, and isShutDown does the same.
		for (int i = 0; i < implementations.length; i++)
			if (!implementations[i].isStarted())
				return false;
		return true;
	}

	protected boolean isShutDown()
	{
		for (int i = 0; i < implementations.length; i++)
			if (!implementations[i].isShutDown())
				return false;
		return true;
	}
}
