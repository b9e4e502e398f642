package wt.method.jmx;

/**
 * Per-thread statistics of the method server's calls to the database (JDBC) and the directory
 * (JNDI): the code that makes such a call records it with recordJdbcCall or recordJndiCall, and a
 * monitor reads the counts of its thread through getDataForThread.
 */
public final class MSStats
{
	/** The counts of one thread. */
	public static final class DataForThread implements Cloneable
	{
		public long jdbcCalls;
		public long jdbcNanos;
		public long jndiCalls;
		public long jndiNanos;

		@Override
		public DataForThread clone()
		{
			try
			{
				return (DataForThread) super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				// This cannot happen, since the class is Cloneable.
				throw new AssertionError(e);
			}
		}

		/** The counts of this minus those of the earlier snapshot. */
		public DataForThread minus(DataForThread earlier)
		{
			DataForThread d = clone();
			d.jdbcCalls -= earlier.jdbcCalls;
			d.jdbcNanos -= earlier.jdbcNanos;
			d.jndiCalls -= earlier.jndiCalls;
			d.jndiNanos -= earlier.jndiNanos;
			return d;
		}
	}

	/**
	 * Each thread has its own counts, so recording needs no locking, and a thread's snapshot never
	 * includes another thread's calls.
	 */
	private static final ThreadLocal<DataForThread> DATA = ThreadLocal.withInitial(DataForThread::new);

	private MSStats()
	{
	}

	/** A snapshot of the counts of the current thread. */
	public static DataForThread getDataForThread()
	{
		// This is a copy, so later calls on this thread leave it unchanged. Subtracting two
		// snapshots with minus gives the calls made between them.
		return DATA.get().clone();
	}

	public static void recordJdbcCall(long nanos)
	{
		DataForThread d = DATA.get();
		d.jdbcCalls++;
		d.jdbcNanos += nanos;
	}

	public static void recordJndiCall(long nanos)
	{
		DataForThread d = DATA.get();
		d.jndiCalls++;
		d.jndiNanos += nanos;
	}
}
