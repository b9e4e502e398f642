package wt.tools.profiler;

/**
 * Management interface of the headless profiler: which operations to profile, for which user,
 * into which file, and starting and stopping it.
 */
public interface WindchillProfilerMBean
{
	public void startProfiling() throws Exception;

	public void stopProfiling() throws Exception;

	public void setProfilerUserName(String v);

	public String getProfilerUserName();

	public void setSQLProfilingEnabled(boolean v);

	public boolean getSQLProfilingEnabled();

	public void setTaskProfilingEnabled(boolean v);

	public boolean getTaskProfilingEnabled();

	/**
	 * The file the profiling results are written to.
	 */
	public void setCanonicalFileName(String v);

	public String getCanonicalFileName();

	/**
	 * True while a profile started by startProfiling is running.
	 */
	public boolean getProfilerRunning();
}
