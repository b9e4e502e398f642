package wt.util;

/**
 * A thread started by the system itself (as opposed to a thread serving a client call).
 */
public class WTThread extends Thread
{
	public WTThread(Runnable target, String name)
	{
		// Only the type differs from Thread, and it is what marks the thread as system-started.
		super(target, name);
	}
}
