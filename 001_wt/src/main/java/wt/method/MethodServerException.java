package wt.method;

import wt.util.WTRuntimeException;

/**
 * A failure of the method server itself, as opposed to one of the invoked method.
 */
public class MethodServerException extends WTRuntimeException
{
	private static final long serialVersionUID = 1L;

	public MethodServerException(String message)
	{
		super(message);
	}

	public MethodServerException(String message, Throwable t)
	{
		// The superclass takes the cause before the message.
		super(t, message);
	}
}
