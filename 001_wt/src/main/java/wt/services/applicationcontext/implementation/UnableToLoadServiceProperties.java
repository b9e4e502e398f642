package wt.services.applicationcontext.implementation;

import wt.services.applicationcontext.ApplicationContextException;

/**
 * The service properties files (the registrations of the application context services) could
 * not be read.
 */
public class UnableToLoadServiceProperties extends ApplicationContextException
{
	private static final long serialVersionUID = 1L;

	public UnableToLoadServiceProperties(String files)
	{
		// The file list goes into the message as it was configured.
		super("Unable to load the service properties " + files);
	}
}
