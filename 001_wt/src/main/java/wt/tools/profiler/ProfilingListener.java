package wt.tools.profiler;

/**
 * Told when the profiling of an operation it registered is switched on or off.
 */
public interface ProfilingListener
{
	/**
	 * enabled is the key's new state, true when profiling of it is switched on.
	 */
	public void profilingChanged(ProfilingKey key, boolean enabled);
}
