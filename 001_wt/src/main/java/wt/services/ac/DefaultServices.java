package wt.services.ac;

import wt.services.applicationcontext.ApplicationContextFactory;

/**
 * Looks up the service implementations registered in the default application context.
 */
public final class DefaultServices
{
	private DefaultServices()
	{
	}

	/**
	 * Returns the implementation of a service for a requestor (an object, or a class) and
	 * selector.
	 *
	 * @throws wt.services.applicationcontext.ServiceNotFoundException if none is registered
	 */
	public static Object getService(Object requestor, Class service, String selector)
	{
		// No subject is passed, so the lookup runs in the default context of this VM, built on
		// first use.
		return ApplicationContextFactory.getDefaultApplicationContextServices().getService(null, requestor, service, selector);
	}

	/**
	 * The services for the requestor's objects (a map of each requestor key to its service).
	 */
	public static java.util.Map getServiceMap(ACRequestor requestor, Class service, String selector)
	{
		// Uses the same default context; the selector applies to every requestor key of the map.
		return ApplicationContextFactory.getDefaultApplicationContextServices().getServiceMap(null, requestor, service, selector);
	}
}
