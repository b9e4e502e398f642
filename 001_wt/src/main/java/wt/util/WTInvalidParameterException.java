package wt.util;

/**
 * Thrown when a parameter value is not valid for the call it is given to. It is unchecked: the
 * enumerated types convert their constants with methods that declare it, in static initializers.
 */
public class WTInvalidParameterException extends WTRuntimeException
{
	private static final long serialVersionUID = 1L;

	public WTInvalidParameterException(String resource, String key, Object[] inserts)
	{
		super(resource, key, inserts);
	}

	/**
	 * @param objs additional messages; a runtime exception carries only the main message, so they
	 *             are not kept (the callers give none)
	 */
	public WTInvalidParameterException(Object[] objs, String resource, String key, Object[] inserts)
	{
		// objs reaches neither the message nor the cause; this behaves as the three-argument form.
		super(resource, key, inserts);
	}

	public WTInvalidParameterException(Throwable t, String resource, String key, Object[] inserts)
	{
		// t is passed on as the cause.
		super(t, resource, key, inserts);
	}
}
