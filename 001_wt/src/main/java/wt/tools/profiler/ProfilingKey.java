package wt.tools.profiler;

import java.io.Serializable;

/**
 * A profiled kind of operation; operations are reported to the profiler only while their key is
 * enabled.
 */
public abstract class ProfilingKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	private volatile boolean enabled;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
