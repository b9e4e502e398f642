package wt.log4j;

/**
 * Base class of the system's log4j appenders: log4j's own appender skeleton (filters, threshold,
 * error handler), whose subclasses implement append, close and requiresLayout.
 */
public abstract class AppenderSkeleton extends org.apache.log4j.AppenderSkeleton
{
}
