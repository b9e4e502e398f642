package wt.phonehome.queue;

import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

/**
 * Base of the queue targets of the usage reports: their messages and the logging of each attempt.
 */
public abstract class AbstractPhoneHomeQueueEntry {

    private static final Logger logger = LogR.getLogger(AbstractPhoneHomeQueueEntry.class.getName());

    /**
     * The bundle is loaded once, when the class is initialized; if it cannot be found, the class
     * fails to initialize.
     */
    protected static final ResourceBundle RESOURCE = ResourceBundle.getBundle(queueResource.class.getName());

    /** Logs the outcome of one attempt of the task. */
    protected static void logStatus(String taskName, boolean success, Date start, long duration, Integer attempt) {
        String message = taskName + (success ? " succeeded" : " failed") + " (attempt " + attempt + ", started "
                + MBeanUtilities.renderAsTimestampPlusTimeZone(start) + ", " + duration + " ms)";
        // A successful attempt is logged at info and a failed one at warn. Giving up is logged at
        // error by logTooManyAttempts.
        if (success) {
            logger.info(message);
        } else {
            logger.warn(message);
        }
    }

    /** Logs that the task is given up after too many failed attempts. */
    protected static void logTooManyAttempts(String taskName) {
        logger.error(taskName + " failed too many times; no further attempt is scheduled");
    }
}
