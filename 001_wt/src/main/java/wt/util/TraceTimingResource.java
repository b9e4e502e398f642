package wt.util;

import wt.fc.profiling.SQLProfilingKey;
import wt.tools.profiler.ProfilerServerHelper;

/**
 * A timed operation for try-with-resources: open() adds the begin entry and close() the end
 * entry through TraceTimingHelper. While the profiler profiles SQL, close() also reports the
 * operation ("DB SELECT: <statement>"), its time and its bind parameters to the profiler.
 */
public class TraceTimingResource implements AutoCloseable
{
	private final String className;
	private final String operation;
	private final Object statement;
	private final Object parameters;
	private final long start;

	public TraceTimingResource(String className, String operation)
	{
		this(className, operation, null, null);
	}

	private TraceTimingResource(String className, String operation, Object statement, Object parameters)
	{
		this.className = className;
		this.operation = operation;
		this.statement = statement;
		this.parameters = parameters;
		// Every instance takes a start time, and close reports the one taken when open created it.
		this.start = System.currentTimeMillis();
	}

	public TraceTimingResource open(Object info)
	{
		return open(info, null);
	}

	public TraceTimingResource open(String sql, Object bindParameters, Object bindParameterDisplay)
	{
		// The display form of the bind parameters, when given, is what gets logged and reported.
		return open(sql, bindParameterDisplay != null ? bindParameterDisplay : bindParameters);
	}

	private TraceTimingResource open(Object statement, Object parameters)
	{
		// The begin entry carries the statement and parameters; the end entry carries neither.
		TraceTimingHelper.addBeginEntry(className, operation, (parameters == null) ? statement : statement + " " + parameters);
		// A new resource per open holds the statement and start time, so one template instance can
		// serve many operations.
		return new TraceTimingResource(className, operation, statement, parameters);
	}

	@Override
	public void close()
	{
		TraceTimingHelper.addEndEntry(className, operation, null);
		SQLProfilingKey key = SQLProfilingKey.getInstance();
		// A resource without a statement, such as the template itself, only adds the end entry.
		// Nothing is reported while SQL profiling is off.
		if (statement != null && key.isEnabled())
			ProfilerServerHelper.service.reportOpData(key, operation + ": " + statement, (int) (System.currentTimeMillis() - start), parameters);
	}
}
