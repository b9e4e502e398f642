package wt.phonehome.queue;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.phonehome.PhoneHomePreferences;
import wt.phonehome.PhoneHomeUtils;
import wt.phonehome.ReportCreator;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Queue manager for generating a System Quality Agent report.
 * <p>
 * This class will try to generate a report. If that can't be done it renames the
 * report directory with a ".failed" suffix and schedules another queue entry one
 * minute later to try again. Once the attempt count exceeds 5 it gives up and logs
 * that there were too many attempts. If it succeeds then it will schedule a send
 * job to transmit the report to PTC.
 */
public final class CreateQueueManager extends AbstractPhoneHomeQueueEntry {

    /**
     * TASK_NAME is resolved once at class load from message "70" of the inherited RESOURCE bundle.
     */
    private static final Logger logger = LogR.getLogger(CreateQueueManager.class.getName());
    private static final String TASK_NAME = MBeanUtilities.formatMessage(RESOURCE.getString("70"), new Object[0]);
    /**
     * Off by default; without it set to true in wt.properties, generation does nothing.
     */
    private static final String FORCE_ENABLE_PROPERTY = "wt.phonehome.sqa.enabled";

    /**
     * Queue target for one report generation attempt. retryCount starts at 1 and each failed
     * attempt requeues with retryCount + 1. Every path except the disabled one leaves a new
     * generation entry behind, so the cycle continues.
     */
    public static void generateReportFromQueue(final Integer retryCount) throws WTException
    {
        // report generation only runs when enabled via wt.properties
        boolean enabled = false;
        try
        {
            // If the properties cannot be read, this is treated as disabled. Returning here
            // schedules nothing, so the cycle stops until something queues generation again.
            enabled = WTProperties.getLocalProperties().getProperty(FORCE_ENABLE_PROPERTY, false);
        }
        catch (IOException e)
        {
            enabled = false;
        }
        if (!enabled)
        {
            return;
        }
        
        if (logger.isDebugEnabled())
        {
            logger.debug("Attempt " + retryCount + " for "+ TASK_NAME);
        }
        final PhoneHomePreferences prefs = new PhoneHomePreferences();
        
        // When not opted in, the report is skipped but the next regular run is still scheduled, so
        // opting in later takes effect without a restart.
        if(prefs.isOptedIn())
        {
            final ReportCreator creator = new ReportCreator();
            final long startTime = System.currentTimeMillis();
            final boolean success = creator.generateReport();
            final long endTime = System.currentTimeMillis();
            // The logged duration covers only report generation, not the scheduling that follows.
            logStatus(TASK_NAME, success, new Date(startTime), endTime - startTime,  retryCount);
            if (success)
            {
                // The send job is queued before the next generation so it receives this run's time
                // path.
                scheduleSend(creator.getTimePath());
                rescheduleOnSuccess();
            }
            else
            {
                // The failed directory is renamed, not deleted, so the next attempt writes fresh
                // output and the failed output stays for inspection. The result of renameTo is
                // ignored.
                cleanUpOnFailure(creator.getTimePath());
                rescheduleOnFailure(retryCount);
            }
        }
        else
        {
            if(logger.isDebugEnabled())
            {
               logger.debug("System is not ready to send: opt in="+prefs.isOptedIn());
            }
            // Same rescheduling as after a successful run, so the regular interval is kept.
            CreateQueueManager.rescheduleOnSuccess();
        }
    }
    
    private static void cleanUpOnFailure(final String timePath)
    {
        // Same folder layout the send job is given: report root plus time path.
        final String path = PhoneHomeUtils.getPhoneHomeReportPath() + File.separator + timePath;
        final String newPath = path + ".failed";
        new File(path).renameTo(new File(newPath));
    }
    
    /**
     * Reschedule this task only if the number of attempts does not exceed the max attempts.
     * 
     * @param retryCount Current number of attempts
     * @throws WTException if schedule can't be created
     */
    private static void rescheduleOnFailure(final Integer retryCount) throws WTException {
        final int maxAttempts = 5;
        // Attempts 1 through 5 requeue, giving up to 6 attempts in total. Example: retryCount 5
        // schedules attempt 6, and attempt 6 failing logs too many attempts.
        if (retryCount <= maxAttempts) {
            if (logger.isDebugEnabled()) {
                logger.debug("Rescheduling " + TASK_NAME + " due to failure");
            }
            final long delay = 60 * 1000L;
            final long now = System.currentTimeMillis();
            final long nextRun = now + delay;
            // Entries are always created with retryCount 1 after success, so the count restarts
            // for each cycle.
            final int attempts = retryCount + 1;
            PhoneHomeQueueHelper.setUpGenerateQueue(attempts,
                    new Timestamp(nextRun));
        } else {
            logTooManyAttempts(TASK_NAME);
        }
    }
    
    /**
     * Reschedule this task after a successful run.
     * @throws WTException
     */
    private static void rescheduleOnSuccess() throws WTException {
        final PhoneHomePreferences prefs = new PhoneHomePreferences();
        final long nextRun = prefs.getNextScheduleTime();
        // A successful run resets the retry count to 1 for the next cycle.
        final int attempts = 1;
        PhoneHomeQueueHelper.setUpGenerateQueue(attempts, new Timestamp(nextRun));
    }
    
    private static void scheduleSend(final String timePath)
    {
        logger.debug("scheduling the send");
        // The send runs about 30 seconds after generation and starts with retry count 1.
        final long delay = 30 * 1000L;
        final long now = System.currentTimeMillis();
        final long nextRun = now + delay;
        PhoneHomeQueueHelper.setUpSendQueue(Integer.valueOf(1), timePath, new Timestamp(nextRun)); 
    }

    private CreateQueueManager() {}
}
