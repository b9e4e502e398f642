package wt.rmi.jmx;

import javax.management.openmbean.CompositeData;

/**
 * Management interface of the statistics of the incoming RMI calls: the data collected since
 * the last reset, overall and by called method, reset at an interval.
 */
public interface IncomingRmiStatsMonitorMBean
{
	/**
	 * Seconds between automatic resets of the data returned by getData.
	 */
	public int getAutoResetIntervalSeconds();

	public void setAutoResetIntervalSeconds(int seconds);

	public boolean isLogOnReset();

	public void setLogOnReset(boolean logOnReset);

	public String getLoggerName();

	public String getStructuredDataLoggerName();

	/**
	 * Running totals that are not cleared by a reset, unlike getData, which covers only the
	 * interval since the last reset.
	 */
	public CompositeData getRawTotals() throws javax.management.openmbean.OpenDataException;

	public CompositeData getData() throws javax.management.openmbean.OpenDataException;

	public String[] getDataAsStrings();

	public void resetData();
}
