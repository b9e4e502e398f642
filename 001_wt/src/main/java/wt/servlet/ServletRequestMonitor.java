package wt.servlet;

import javax.servlet.ServletContext;

import wt.jmx.core.MBeanUtilities;

/**
 * The monitor of the servlet requests of a web application, kept as an attribute of its servlet
 * context.
 */
public final class ServletRequestMonitor
{
	/**
	 * The class name as attribute key keeps one monitor per servlet context.
	 */
	private static final String ATTRIBUTE = ServletRequestMonitor.class.getName();

	/**
	 * Volatile, so a threshold set by one thread is seen by request threads without locking.
	 */
	private volatile double requestTimeWarnThreshold;

	private ServletRequestMonitor()
	{
		// Read once per monitor and defaults to 8 seconds. A property that is not a number makes
		// creation fail with NumberFormatException.
		requestTimeWarnThreshold = Double.parseDouble(MBeanUtilities.getProperties().getProperty(
				"wt.servlet.requestTimeWarnThreshold", "8.0"));
	}

	/** The monitor of the web application, made on first use; null without a servlet context. */
	public static ServletRequestMonitor getServletRequestMonitor(ServletContext context)
	{
		if (context == null)
			return null;
		// Locking the context makes the check and the set atomic, so concurrent first calls share
		// one monitor.
		synchronized (context)
		{
			ServletRequestMonitor monitor = (ServletRequestMonitor) context.getAttribute(ATTRIBUTE);
			if (monitor == null)
			{
				monitor = new ServletRequestMonitor();
				context.setAttribute(ATTRIBUTE, monitor);
			}
			return monitor;
		}
	}

	/** Seconds above which a request is reported as slow. */
	public double getRequestTimeWarnThreshold()
	{
		return requestTimeWarnThreshold;
	}

	/**
	 * Takes any value; no range is checked.
	 */
	public void setRequestTimeWarnThreshold(double seconds)
	{
		requestTimeWarnThreshold = seconds;
	}
}
