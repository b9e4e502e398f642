/*
 * Exception for a lookup that found no provider for a service.
 */
package wt.services.applicationcontext;

/**
 * No provider can supply the requested service.
 */
public class ServiceNotFoundException extends ApplicationContextException
{
	private static final long serialVersionUID = 1L;

	public ServiceNotFoundException(Object subject, Object requestor, String serviceName, Object source)
	{
		// Only serviceName and requestor appear in the message.
		super("Service not found: " + serviceName + " for requestor " + requestor);
	}
}
