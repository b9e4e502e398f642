/*
 * Keeps at most one scheduled run of the subclass task, on one daemon thread shared by all
 * instances. Since schedule always cancels the previous future first and every public method is
 * synchronized, start, an interval change and stop each leave one active future or none.
 */
package wt.jmx.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the task of createTask every taskIntervalSeconds while started; an interval of 0 or less
 * runs nothing. Changing the interval reschedules a started task.
 */
public abstract class PeriodicTaskSupport
{
	private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(
			new NamedThreadFactory(PeriodicTaskSupport.class.getName(), true));

	private int taskIntervalSeconds;
	private boolean started;
	private ScheduledFuture<?> future;

	protected abstract Runnable createTask();

	public synchronized int getTaskIntervalSeconds()
	{
		return taskIntervalSeconds;
	}

	public synchronized void setTaskIntervalSeconds(int seconds)
	{
		taskIntervalSeconds = seconds;
		if (started)
			schedule();
	}

	public synchronized void start()
	{
		started = true;
		schedule();
	}

	public synchronized void stop()
	{
		started = false;
		cancel();
	}

	private void schedule()
	{
		cancel();
		// The first run comes one interval after scheduling, so 30 runs at 30 s, 60 s and so on;
		// createTask is called anew each time.
		if (taskIntervalSeconds > 0)
			future = EXECUTOR.scheduleAtFixedRate(createTask(), taskIntervalSeconds, taskIntervalSeconds, TimeUnit.SECONDS);
	}

	private void cancel()
	{
		// Passing false lets a run already in progress finish.
		if (future != null)
			future.cancel(false);
		future = null;
	}
}
