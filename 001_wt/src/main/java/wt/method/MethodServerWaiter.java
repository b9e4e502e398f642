package wt.method;

/**
 * Tells whether the method server has finished starting.
 */
public final class MethodServerWaiter
{
	private MethodServerWaiter()
	{
	}

	public static boolean isMethodServerReady()
	{
		return MethodServerImpl.isReady();
	}
}
