package wt.services;

/**
 * A service of the method server, started and shut down by the manager service.
 */
public interface Manager
{
	public String getName();

	/**
	 * The factory's getManagerStartupType gives "Automatic" or "Manual" for a manager class.
	 */
	public String getStartupType();

	public int getManagerStatus();

	public ManagerService getManagerService();

	public void setManagerService(ManagerService managerService);

	public void registerEvents(ManagerService managerService);

	public void startup() throws ManagerException;

	public void shutdown() throws ManagerException;

	public void emergencyShutdown() throws ManagerException;

	public boolean isStarted();
}
