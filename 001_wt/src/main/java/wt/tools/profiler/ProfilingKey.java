package wt.tools.profiler;

import java.io.Serializable;

/**
 * A profiled kind of operation; operations are reported to the profiler only while their key is
 * enabled.
 */
public abstract class ProfilingKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Volatile, so a change made on one thread is seen at once by the threads that check
	 * isEnabled.
	 */
	private volatile boolean enabled;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/** The name of the operation shown to the user. */
	public abstract String getDispName();

	/** The name of the cost the operation reports (e.g. its execution time), "-x-" for none. */
	public abstract String getCostName();

	/** The name of the data the operation reports with each occurrence, "" for none. */
	public abstract String getDataName();
}
