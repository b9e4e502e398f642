/*
 * Writes an HTML performance footer for a servlet request, taken from the request's monitoring
 * bean. It shows elapsed and CPU time, output size, and call counts and times for RMI, IE, JDBC
 * and JNDI. outputAsHtmlIfApprop writes only when isEnabled finds the flag, looked up first in the
 * session, then in local properties, then in the environment. The table has two rows: the first
 * holds group headers spanning both rows, seconds values and a Settings link, and the second holds
 * CPU, units, call counts and a Help link. Values at or above a threshold get increasingly strong
 * highlighting.
 */
package wt.util.jmx;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wt.httpgw.URLFactory;
import wt.method.jmx.MSStats;
import wt.servlet.Request;
import wt.servlet.ServletRequestMonitor;
import wt.servlet.ServletState;
import wt.util.WTException;
import wt.util.WTProperties;

public final class ServletRequestStats {

	public static final String ENABLED_FLAG_NAME = ServletRequestStats.class.getName() + ".enabled";

	public static void outputAsHtmlIfApprop(final ServletRequest servletRequest, final Writer writer)
			throws WTException {
		if (isEnabled(servletRequest)) {
			outputAsHtml(servletRequest, writer);
		}
	}

	/**
	 * When either system property is true, only the request's own JNDI figures are reported and
	 * the MSStats JNDI count and time are not added.
	 */
	private static final boolean inProcessServletEngineMode = Boolean.getBoolean("wt.tomcat.embeddedMode.enable")
			|| Boolean.getBoolean("wt.appserver.mode");
	
	@SuppressWarnings("boxing")
	private static void outputAsHtml(final ServletRequest servletRequest, final Writer writer) throws WTException {
		final Request request = Request.getRequestMBean(servletRequest);
		
		// Collect data for servlet request and call to JDBC and JNDI made by servlet request and its thread
		final String idStr = request.getId();
		final double elapsedSeconds = request.getElapsedSeconds();
		final double elapsedCpuSeconds = request.getElapsedCpuSeconds();
		final long rmiCalls = request.getRMICalls();
		final double rmiElapsedSeconds = request.getRMIElapsedSeconds();
		final long IECalls = request.getIECalls();
		final double IEElapsedSeconds = request.getIEElapsedSeconds();
		final MSStats.DataForThread msStats = request.getMSStatsData();
		final long jdbcCalls = msStats.jdbcCalls;
		// MSStats keeps nanoseconds, so 2,500,000,000 ns becomes 2.5 seconds.
		final double jdbcElapsedSeconds = ((double) msStats.jdbcNanos) / 1E9;
		final long jndiCalls = request.getJNDICalls()
				+ (inProcessServletEngineMode ? 0 : msStats.jndiCalls);
		final double jndiElapsedSeconds = request.getJNDIElapsedSeconds()
				+ (inProcessServletEngineMode ? 0 : (((double) msStats.jndiNanos) / 1E9));
		
		final long uncompressedBytesOutput = request.getUncompressedBytesOutput();
		final long uncompressedCharsOutput = request.getContentCharsOutput();
		final double kbOutput;
		final String kbOutputUnits;
		final boolean kbOutputApprop;
		// Bytes take precedence over chars: 0 bytes and 3072 chars gives 3.0 "Kchar", while 2048
		// bytes gives 2.0 "KB"; with neither, the Body and Units cells are left out.
		final boolean hasBytes = uncompressedBytesOutput > 0L;
		final boolean hasChars = uncompressedCharsOutput > 0L;
		if (hasBytes) {
			kbOutput = ((double) uncompressedBytesOutput) / 1024.0D;
		}
		else if (hasChars) {
			kbOutput = ((double) uncompressedCharsOutput) / 1024.0D;
		}
		else {
			kbOutput = 0.0D;
		}
		kbOutputUnits = hasBytes ? "KB" : "Kchar";
		kbOutputApprop = hasBytes || hasChars;

		// The warning threshold comes from the servlet context's monitor, or 8 seconds when none
		// is found.
		final ServletRequestMonitor monitor = ServletRequestMonitor.getServletRequestMonitor(ServletState.getServletContext());
		final double warnThreshold;
		if (monitor != null) {
			warnThreshold = monitor.getRequestTimeWarnThreshold();
		}
		else { 
			warnThreshold = 8.0D;
		}
		final PrintWriter w = new PrintWriter(writer);
		final URLFactory urlFactory = new URLFactory();

		String portletParam = servletRequest.getParameter("portlet");
		// The "poppedup" portlet parameter adds spacing above the footer.
		if("poppedup".equals(portletParam)){
			w.println("<br /><br />");
		}
		
		// Output header
		w.println("<hr />");
		w.print("<!-- Servlet request id: ");
		w.print(idStr);
		w.println(" -->");
		w.println("<table id=\"servletRequestStats\"><tbody><tr>");
		
		// Output stats - header row
		output2RowHeader(w, "Servlet");
		// Each time value is passed as a Double, so it is shown through its DecimalFormat, for
		// example 1.234567 as "1.2346".
		outputHeaderAndValue(w, "Secs", elapsedSeconds, warnThreshold, new DecimalFormat("0.####"));
		if (kbOutputApprop) {
			// Output size uses a fixed threshold of 250, so 250 KB or more is shown in bold red.
			outputHeaderAndValue(w, "Body", kbOutput, 250.0D, new DecimalFormat("0.##"));
		}
		output2RowHeader(w, "RMI");
		outputHeaderAndValue(w, "Secs", rmiElapsedSeconds, warnThreshold, new DecimalFormat("0.####"));
		output2RowHeader(w, "IE");
		outputHeaderAndValue(w, "Secs", IEElapsedSeconds, warnThreshold, new DecimalFormat("0.####"));
		output2RowHeader(w, "JDBC");
		outputHeaderAndValue(w, "Secs", jdbcElapsedSeconds, warnThreshold, new DecimalFormat("0.####"));
		output2RowHeader(w, "JNDI");
		outputHeaderAndValue(w, "Secs", jndiElapsedSeconds, warnThreshold, new DecimalFormat("0.####"));
		
		outputHrefCell(w, urlFactory.getHREF("wtcore/jsp/jmx/settings.jsp"), "Settings");
		
		w.println("</tr><tr>");
		// CPU sits under the two-row Servlet header, and Units is written only when Body was, so
		// the second row lines up with the first.
		outputHeaderAndValue(w, "CPU", elapsedCpuSeconds, warnThreshold, new DecimalFormat("0.####"));
		
		if (kbOutputApprop) {
			outputHeaderAndValue(w, "Units", kbOutputUnits);
		}
		
		// Output stats - count row
		outputHeaderAndValue(w, "Calls", rmiCalls, 25.0D);
		outputHeaderAndValue(w, "Calls", IECalls, 25.0D);
		outputHeaderAndValue(w, "Calls", jdbcCalls, 50.0D);
		outputHeaderAndValue(w, "Calls", jndiCalls, 25.0D);
		outputHrefCell(w, urlFactory.getHREF("wtcore/jsp/jmx/help.jsp"), "Help");
		w.println("</tr></tbody></table>");
	}
	
	/**
	 * The rowspan lets one group label cover both the seconds row and the calls row.
	 */
	private static void output2RowHeader(final PrintWriter w, final String header) {
		w.print("<th rowspan='2'>");
		w.print(header);
		w.println("</th>");
	}
	
	private static void outputHrefCell(final PrintWriter w, final Object href, final String linkText) {
		// Both links open in the same named window, so repeated clicks reuse it; href is printed
		// through its string form.
		w.print("<td><a target='perfFooterWindow' href='");		
		w.print(href);
		w.print("'>");
		w.print(linkText);
		w.println("</a></td>");
	}
	
	/**
	 * With a Double.MAX_VALUE threshold, a text value such as the units label is never
	 * highlighted.
	 */
	private static void outputHeaderAndValue(final PrintWriter w, final String header, final Object value) {
		outputHeaderAndValue(w, header, value, Double.MAX_VALUE, null);
	}
	
	private static void outputHeaderAndValue(final PrintWriter w, final String header, final Object value,
			final double warnThreshold) {
		outputHeaderAndValue(w, header, value, warnThreshold, null);
	}
	
	/**
	 * Highlighting escalates with the threshold: with 8, a value of 8 is bold red, 16 also
	 * underlined, and 32 also blinking. A non-Number value counts as -1, and the tags are closed
	 * in reverse order of opening.
	 */
	private static void outputHeaderAndValue(final PrintWriter w, final String header, final Object value,
			final double warnThreshold, final DecimalFormat df) {
		final double rawValue;
		if (value instanceof Number) {
			rawValue = ((Number) value).doubleValue();
		}
		else {
			rawValue = -1.0D;
		}
		final boolean doBold = rawValue >= warnThreshold;
		final boolean doUnderline = rawValue >= 2 * warnThreshold;
		final boolean doBlink = rawValue >= 4 * warnThreshold;
		w.print("<th align='right'>");
		w.print(header);
		w.print(":</th>");
		w.print("<td>");
		if (doBold) {
			w.print("<font color='red'><b>");
			if (doUnderline) {
				w.print("<u>");
			}
			if (doBlink) {
				w.print("<blink>");
			}
		}
		// Only Double values go through the DecimalFormat; others, such as Long counts and
		// Strings, print through toString.
		if (value instanceof Double) {
			w.print(df.format(value));
		}
		else {
			w.print(value);
		}
		if (doBold) {
			if (doBlink) {
				w.print("</blink>");
			}
			if (doUnderline) {
				w.print("</u>");
			}
			w.print("</b></font>");
		}
		w.println("</td>");
	}
	
	/**
	 * A session attribute of Boolean TRUE or "true" enables output, and any other non-null
	 * attribute disables it regardless of properties. getSession(false) avoids creating a session,
	 * and with no decision there the property and then the environment variable are checked the
	 * same way.
	 */
	public static boolean isEnabled(final ServletRequest servletRequest) {
		if (servletRequest instanceof HttpServletRequest) {
			final HttpSession session = ((HttpServletRequest) servletRequest).getSession(false);
			if (session != null) {
				final Object tmp = session.getAttribute(ENABLED_FLAG_NAME);
				if (Boolean.TRUE.equals(tmp) || "true".equals(tmp)) {
					return true;
				}
				else if (tmp != null) {
					return false;
				}
			}
		}
		String tmp = getProperty(ENABLED_FLAG_NAME);
		if ("true".equals(tmp)) {
			return true;
		}
		else if (tmp != null) {
			return false;
		}
		return "true".equals(System.getenv(ENABLED_FLAG_NAME));
	}

	/**
	 * Falls back to the JVM system property when local properties cannot be loaded.
	 */
	private static String getProperty(final String name) {
		try {
			return WTProperties.getLocalProperties().getProperty(name);
		}
		catch (Exception wte) {
			return System.getProperty(name);
		}
	}

	/**
	 * Stores a Boolean that isEnabled recognizes; false is non-null, so it disables output for
	 * this session even if the property says true.
	 */
	public static void setEnabled(final HttpSession session, final boolean isEnabled) {
		session.setAttribute(ENABLED_FLAG_NAME, isEnabled);		
	}
}
