package wt.util;

/**
 * A timed operation for try-with-resources: open() adds the begin entry and close() the end
 * entry through TraceTimingHelper.
 */
public class TraceTimingResource implements AutoCloseable
{
	private final String className;
	private final String operation;

	public TraceTimingResource(String className, String operation)
	{
		this.className = className;
		this.operation = operation;
	}

	public TraceTimingResource open(Object info)
	{
		TraceTimingHelper.addBeginEntry(className, operation, info);
		return new TraceTimingResource(className, operation);
	}

	public TraceTimingResource open(String sql, Object bindParameters, Object bindParameterDisplay)
	{
		Object info = (bindParameters == null) ? sql : sql + " " + (bindParameterDisplay != null ? bindParameterDisplay : bindParameters);
		return open(info);
	}

	@Override
	public void close()
	{
		TraceTimingHelper.addEndEntry(className, operation, null);
	}
}
