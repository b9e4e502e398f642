package wt.tools.profiler;

import wt.method.MethodContext;

/**
 * Server side API of the profiler: the profiling mechanisms report their operations here.
 */
public interface ProfilerServiceSvr
{
	public void reportOpData(ProfilingKey key, Object occurrenceKey, int cost, Object occurrenceData);

	/**
	 * Same report, also carrying the reporting thread's name, method context and call stack.
	 */
	public void reportOpData(ProfilingKey key, Object occurrenceKey, int cost, Object occurrenceData, String threadName,
			MethodContext mcIn, StackTraceElement[] stack);
}
