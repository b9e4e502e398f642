package wt.method;

/**
 * Starts and stops the services of the method server.
 */
public interface ServicesHandlerIfc
{
	/**
	 * Starts the services; unlike stop, it may throw any exception.
	 */
	public void start() throws Exception;

	/**
	 * Shuts the services down; never throws.
	 */
	public void stop();
}
