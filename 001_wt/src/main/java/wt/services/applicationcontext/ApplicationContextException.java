package wt.services.applicationcontext;

import wt.util.WTRuntimeException;

/**
 * A failure to look up or create a service of an application context.
 */
public class ApplicationContextException extends WTRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so a failed lookup need not be declared by every caller.
	 */
	public ApplicationContextException(String message)
	{
		super(message);
	}

	public ApplicationContextException(Throwable t, String message)
	{
		super(t, message);
	}
}
