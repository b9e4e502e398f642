package wt.session;

import wt.method.MethodContext;

/**
 * A thread that runs its task in a method context of its own, with the given session context.
 */
public class SessionThread extends Thread
{
	private final Runnable task;
	private final SessionContext sessionContext;

	public SessionThread(Runnable task, SessionContext sessionContext)
	{
		this.task = task;
		this.sessionContext = sessionContext;
	}

	@Override
	public void run()
	{
		// Each thread gets its own method context, bound to the given session before the task
		// runs.
		MethodContext mc = new MethodContext(null, null);
		try
		{
			mc.setSessionContext(sessionContext);
			task.run();
		}
		finally
		{
			// In finally, so the context is unregistered even when the task throws.
			mc.unregister();
		}
	}
}
