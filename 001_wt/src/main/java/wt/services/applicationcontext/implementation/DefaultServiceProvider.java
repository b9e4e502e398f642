package wt.services.applicationcontext.implementation;

import wt.services.applicationcontext.ApplicationContextFactory;

/**
 * Looks up the service implementations registered in the default application context.
 */
public final class DefaultServiceProvider
{
	private DefaultServiceProvider()
	{
	}

	/**
	 * Returns the implementation of a service for a selector, whatever the requestor.
	 *
	 * @throws wt.services.applicationcontext.ServiceNotFoundException if none is registered
	 */
	public static Object getService(Class service, String selector)
	{
		// With no requestor, the selector alone picks the implementation.
		return getService(service, selector, null);
	}

	/**
	 * Returns the implementation of the service, named by its class name, for a selector.
	 *
	 * @throws wt.util.WTRuntimeException if the service class is not found
	 */
	public static Object getService(String serviceClassName, String selector)
	{
		try {
			// Class.forName uses the loader of this class, so the service interface must be
			// visible to it.
			return getService(Class.forName(serviceClassName), selector, null);
		}
		catch (ClassNotFoundException e) {
			throw new wt.util.WTRuntimeException(e);
		}
	}

	/**
	 * Returns the implementation of a service for a selector and a requestor object (its class is
	 * the requestor).
	 *
	 * @throws wt.services.applicationcontext.ServiceNotFoundException if none is registered
	 */
	public static Object getService(Class service, String selector, Object requestor)
	{
		// The requestor is passed as the qualification, with no subject.
		return ApplicationContextFactory.getDefaultApplicationContextServices().getService(null, requestor, service, selector);
	}
}
