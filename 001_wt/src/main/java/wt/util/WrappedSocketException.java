package wt.util;

import java.io.IOException;

/**
 * An I/O failure on a wrapped socket; the cause is the failure of the underlying stream.
 */
public class WrappedSocketException extends IOException
{
	private static final long serialVersionUID = 1L;

	public WrappedSocketException(IOException cause)
	{
		// The underlying message becomes this exception's message; cause must not be null.
		super(cause.getMessage(), cause);
	}
}
