/*
 * Sends a queued report and, if the send fails, queues the same report again with a growing delay.
 * sendReportFromQueue is the entry point for each attempt. It exits early when the site has not
 * opted in. Otherwise it times the send, logs the status and, on failure, hands off to
 * rescheduleOnFailure. That method enqueues attempt number plus one through PhoneHomeQueueHelper
 * until the cap of 5 is reached.
 */
package wt.phonehome.queue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.phonehome.PhoneHomePreferences;
import wt.phonehome.ReportSender;
import wt.util.WTException;

public final class SendQueueManager extends AbstractPhoneHomeQueueEntry {
    private static final Logger logger = LogR
            .getLogger(SendQueueManager.class.getName());

    private static final long ONE_MINUTE = 60 * 1000L;
    private static final String TASK_NAME = MBeanUtilities.formatMessage(
            SendQueueManager.RESOURCE.getString("80"), new Object[0]);

    public static void sendReportFromQueue(Integer attempt, String report)
            throws WTException {
        if (logger.isDebugEnabled())
            logger.debug("Attempt " + attempt.intValue() + " for " + TASK_NAME);
        // Without opt-in the method returns before sending, logging status or rescheduling, so the
        // queued entry is dropped, not retried.
        if (!(new PhoneHomePreferences()).isOptedIn())
            return;
        ReportSender sender = new ReportSender();
        long startTime = System.currentTimeMillis();
        // Starts as an empty map so it is non-null even when sendReport throws; success then stays
        // false.
        Map data = new HashMap();
        boolean success = false;
        try {
            data = sender.sendReport(report);
            // If the result map lacks the success key, unboxing null throws a
            // NullPointerException, which the catch below turns into a failure.
            success = ((Boolean) data.get(ReportSender.getKeySuccess()))
                    .booleanValue();
        } catch (Exception ex) {
            logger.warn("Error sending report: " + ex.getLocalizedMessage());
            if (logger.isDebugEnabled())
                logger.debug(ex.getLocalizedMessage(), ex);
        }
        long endTime = System.currentTimeMillis();
        logStatus(TASK_NAME, success, new Date(startTime),
                (endTime - startTime), attempt);
        if (!success)
            rescheduleOnFailure(attempt, report);
    }

    protected static void rescheduleOnFailure(Integer attempt, String report)
            throws WTException {
        // For example, a failed attempt 4 schedules attempt 5, while a failed attempt 5 gives 6 >
        // 5 and only logs too many attempts.
        if (attempt.intValue() + 1 <= 5) {
            // back off exponentially: 2^attempt minutes
            double minutesToWait = Math.pow(2.0D, attempt.intValue());
            if (logger.isDebugEnabled()) {
                logger.debug("Rescheduling " + TASK_NAME + " due to failure");
                logger.debug("For attempt " + (attempt.intValue() + 1)
                        + " I will try again in " + minutesToWait + " minutes");
            }
            // For example, a failed attempt 3 waits 2^3 = 8 minutes, that is 480000 ms from now,
            // before attempt 4.
            Timestamp nextAttempt = new Timestamp(System.currentTimeMillis()
                    + (long) Math.floor(ONE_MINUTE * minutesToWait));
            PhoneHomeQueueHelper.setUpSendQueue(
                    Integer.valueOf(attempt.intValue() + 1), report,
                    nextAttempt);
        } else {
            logTooManyAttempts(TASK_NAME);
        }
    }

    private SendQueueManager() {
    }

}
