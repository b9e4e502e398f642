package wt.services;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.ServicesHandlerIfc;
import wt.util.WTMessage;

public class StandardServicesHandler implements ServicesHandlerIfc
{
	private final static String versionID = "$Header: /WTI/SourceCode/wt1.0/services/StandardServicesHandler.java 3     1/08/98 1:48p Jdoe $";

	/**
	 * starts the services and makes their ManagerService the default
	 * @exception Exception thrown if there is an error at startup
	 */
	public void start() throws Exception
	{
		ManagerService factory = getFactory();
		// The default is set before startup, so managers that look up the default service while
		// starting find this instance.
		ManagerServiceFactory.setDefault(factory);
		factory.startup();

		Logger logger = LogR.getLogger("wt.method.server.startup");
		String info = null;
		if (logger.isInfoEnabled())
		{
			info = WTMessage.getLocalizedMessage("wt.services.servicesResource", "20", null);
			logger.info(info);
		}
	}

	// get the ManagerService for this handler
	protected ManagerService getFactory() throws Exception
	{
		return StandardManagerService.newStandardManagerService();
	}

	/** shutdown the system.  Should *never* throw an exception.
	 */
	public void stop()
	{
		try
		{
			// stop() must not throw: a missing default is skipped, and a ManagerException from
			// shutdown is discarded.
			ManagerService factory = ManagerServiceFactory.getDefault();

			if (factory != null)
			{
				factory.shutdown();
			}
		}
		catch (ManagerException me) { }
	}
}
