package wt.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Helpers for handling throwables caught from reflective calls.
 */
public final class ThrowableUtils
{
	private ThrowableUtils()
	{
	}

	/**
	 * Unwraps InvocationTargetException and UndeclaredThrowableException down to the real cause;
	 * a VirtualMachineError found on the way is rethrown, anything else is returned.
	 */
	public static Throwable unwrapAndRethrowVirtualMachineErrors(Throwable t)
	{
		Throwable cause = t;
		while (true)
		{
			// This is checked at every level before unwrapping, so an OutOfMemoryError inside an
			// InvocationTargetException is thrown, not returned.
			if (cause instanceof VirtualMachineError)
				throw (VirtualMachineError) cause;
			Throwable next = null;
			if (cause instanceof InvocationTargetException)
				next = ((InvocationTargetException) cause).getTargetException();
			else if (cause instanceof UndeclaredThrowableException)
				next = ((UndeclaredThrowableException) cause).getUndeclaredThrowable();
			// A non-wrapper ends the loop, and so does a wrapper with no cause, which is returned
			// itself.
			if (next == null)
				return cause;
			cause = next;
		}
	}
}
