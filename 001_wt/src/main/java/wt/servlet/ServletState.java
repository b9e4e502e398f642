package wt.servlet;

import javax.servlet.ServletContext;

/**
 * The servlet context of the web application in this VM, set by the servlet engine's start of the
 * application; null when no web application runs here.
 */
public final class ServletState
{
	/**
	 * Volatile, so the context set at application start is seen by every request thread.
	 */
	private static volatile ServletContext servletContext;

	private ServletState()
	{
	}

	public static ServletContext getServletContext()
	{
		return servletContext;
	}

	/**
	 * Null means no web application runs here.
	 */
	public static void setServletContext(ServletContext context)
	{
		servletContext = context;
	}
}
