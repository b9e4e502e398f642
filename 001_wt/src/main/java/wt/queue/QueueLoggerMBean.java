/*
 * Management interface that exposes a logger's name and lets its level be read and set as a
 * string.
 */
package wt.queue;

public abstract interface QueueLoggerMBean
{
  public abstract String getLoggerName();

  public abstract String getLoggerLevel();

  public abstract void setLoggerLevel(String level);
}
