package wt.method;

/**
 * What a method context is running, for monitoring: the call, whether it came from a remote
 * client, when it started, and how often it was redirected to another server (this server redirects none).
 */
public class MethodContextMBean
{
	private final String id;
	private final boolean rmiCall;
	private final String call;
	private final long startTime = System.currentTimeMillis();
	/**
	 * Nothing here increments this, so getRedirects always returns 0.
	 */
	private int redirects;
	private final MethodContext context;
	private final java.util.concurrent.atomic.AtomicLong jdbcElapsedNanos = new java.util.concurrent.atomic.AtomicLong();

	MethodContextMBean(String id, boolean rmiCall, String call, MethodContext context)
	{
		this.context = context;
		this.id = id;
		this.rmiCall = rmiCall;
		this.call = call;
	}

	public String getId()
	{
		return id;
	}

	public boolean isRMICall()
	{
		return rmiCall;
	}

	public String getCall()
	{
		return call;
	}

	public java.util.Date getStartTime()
	{
		// A new Date on each call, so a caller changing it leaves the start time intact.
		return new java.util.Date(startTime);
	}

	/** The name of the user the call runs for. */
	public String getUserName()
	{
		return context.getUserName();
	}

	/** Adds time spent in JDBC calls made by this context. */
	public void addJdbcElapsedNanos(long nanos)
	{
		// Atomic so that adds from concurrent calls are never lost.
		jdbcElapsedNanos.addAndGet(nanos);
	}

	/** The time spent so far in JDBC calls made by this context, in seconds. */
	public double getElapsedJDBCSeconds()
	{
		// For example, 2,500,000,000 nanoseconds reads as 2.5 seconds.
		return jdbcElapsedNanos.get() / 1.0e9;
	}

	public int getRedirects()
	{
		return redirects;
	}
}
