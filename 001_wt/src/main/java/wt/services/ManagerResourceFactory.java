package wt.services;

/**
 * Looks up the manager implementations of the method server.
 */
public interface ManagerResourceFactory
{
	public Class[] getAllManagerClasses();

	/**
	 * Reflective creation errors are thrown as they are, not wrapped in ManagerException.
	 */
	public Manager getManager(Class c) throws InstantiationException, IllegalAccessException;

	/**
	 * Returns "Automatic" for a manager declared in the startup files, "Manual" for others.
	 */
	public String getManagerStartupType(Class managerClass);

	public StartupHandler getStartupHandler();
}
