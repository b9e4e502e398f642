package wt.queue;

/**
 * Management interface of the queue monitor: the logger it writes to and its level.
 */
public interface StandardQueueMonitorMBean {

	public String getLoggerName();

	public String getLoggerLevel();

	/**
	 * The level name applies to the logger named by getLoggerName.
	 */
	public void setLoggerLevel(String level);
}
