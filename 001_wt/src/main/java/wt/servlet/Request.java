package wt.servlet;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;

import wt.method.jmx.MSStats;

/**
 * The statistics of one servlet request, kept as an attribute of the request from its first use
 * (getRequestMBean): elapsed and CPU time, and the remote (RMI), task engine (IE) and directory
 * (JNDI) calls and the output that the code serving it records.
 */
public final class Request
{
	private static final String ATTRIBUTE = Request.class.getName();
	/**
	 * Shared by all requests, so ids are unique within this VM and start at "1".
	 */
	private static final AtomicLong ids = new AtomicLong();
	private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	private final String id = Long.toString(ids.incrementAndGet());
	private final long startNanos = System.nanoTime();
	/**
	 * Zero when the VM cannot measure thread CPU time, so getElapsedCpuSeconds then reads zero.
	 */
	private final long startCpuNanos = cpuNanos();
	private final MSStats.DataForThread startMSStats = MSStats.getDataForThread();
	private final AtomicLong rmiCalls = new AtomicLong();
	private final AtomicLong rmiNanos = new AtomicLong();
	private final AtomicLong ieCalls = new AtomicLong();
	private final AtomicLong ieNanos = new AtomicLong();
	private final AtomicLong jndiCalls = new AtomicLong();
	private final AtomicLong jndiNanos = new AtomicLong();
	private final AtomicLong bytesOutput = new AtomicLong();
	private final AtomicLong charsOutput = new AtomicLong();

	private Request()
	{
	}

	/** The statistics of the request, started now if this is their first use. */
	public static Request getRequestMBean(ServletRequest servletRequest)
	{
		// Keyed by this class's name, so every caller on one request gets the same statistics.
		Request request = (Request) servletRequest.getAttribute(ATTRIBUTE);
		if (request == null)
		{
			request = new Request();
			// The clock starts here, at the first call, and not when the request arrived.
			servletRequest.setAttribute(ATTRIBUTE, request);
		}
		return request;
	}

	private static long cpuNanos()
	{
		return threads.isCurrentThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() : 0L;
	}

	public String getId()
	{
		return id;
	}

	public double getElapsedSeconds()
	{
		// nanoTime gives elapsed time only; 1,500,000,000 ns reads as 1.5 seconds.
		return (System.nanoTime() - startNanos) / 1E9;
	}

	/** CPU seconds of the serving thread since the start (when read on that thread). */
	public double getElapsedCpuSeconds()
	{
		return (cpuNanos() - startCpuNanos) / 1E9;
	}

	public void recordRMICall(long nanos)
	{
		// Atomic counters, so calls recorded from several threads all add up.
		rmiCalls.incrementAndGet();
		rmiNanos.addAndGet(nanos);
	}

	public long getRMICalls()
	{
		return rmiCalls.get();
	}

	public double getRMIElapsedSeconds()
	{
		return rmiNanos.get() / 1E9;
	}

	public void recordIECall(long nanos)
	{
		ieCalls.incrementAndGet();
		ieNanos.addAndGet(nanos);
	}

	public long getIECalls()
	{
		return ieCalls.get();
	}

	public double getIEElapsedSeconds()
	{
		return ieNanos.get() / 1E9;
	}

	public void recordJNDICall(long nanos)
	{
		jndiCalls.incrementAndGet();
		jndiNanos.addAndGet(nanos);
	}

	public long getJNDICalls()
	{
		return jndiCalls.get();
	}

	public double getJNDIElapsedSeconds()
	{
		return jndiNanos.get() / 1E9;
	}

	public void recordOutput(long bytes, long chars)
	{
		// Bytes and characters are added separately; a caller may record only one of them by
		// passing zero for the other.
		bytesOutput.addAndGet(bytes);
		charsOutput.addAndGet(chars);
	}

	public long getUncompressedBytesOutput()
	{
		return bytesOutput.get();
	}

	public long getContentCharsOutput()
	{
		return charsOutput.get();
	}

	/** The method server statistics of the serving thread since the start. */
	public MSStats.DataForThread getMSStatsData()
	{
		return MSStats.getDataForThread().minus(startMSStats);
	}
}
