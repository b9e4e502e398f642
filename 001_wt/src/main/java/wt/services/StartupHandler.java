package wt.services;

/**
 * Prepares, starts and shuts down managers for the manager service.
 */
public abstract class StartupHandler
{
	/**
	 * Obtains the managers, without starting them.
	 */
	protected abstract void prepareForStartup(ManagerService service) throws ManagerException;

	protected abstract void registerEvents(ManagerService service) throws ManagerException;

	/**
	 * Starts the managers that prepareForStartup obtained; failures surface as a ManagerException.
	 */
	protected abstract void startup() throws ManagerException;

	protected abstract void shutdown() throws ManagerException;

	protected abstract boolean isStarted();

	protected abstract boolean isShutDown();
}
