package wt.services.applicationcontext;

/**
 * The service implementation was found but could not be instantiated.
 */
public class UnableToCreateServiceException extends ApplicationContextException
{
	private static final long serialVersionUID = 1L;

	public UnableToCreateServiceException(Object subject, Object requestor, String serviceName, Throwable cause,
			String implementationName, Object source)
	{
		// The subject and source are not kept; the cause holds the failure to instantiate.
		super(cause, "Unable to create service " + serviceName + " (" + implementationName + ") for requestor " + requestor);
	}
}
