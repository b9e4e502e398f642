package wt.scheduler;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;

import wt.queue.MethodArgument;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTStandardDateFormat;

/**
 * Helps the pages that schedule operations: the start time entered as a date and a time (in the
 * formats 20 and 21 of WTStandardDateFormat that the pages show), the arguments of a schedule
 * item, and its latest run.
 */
public class ScheduleItemUtil {

    /**
     * Set by the page before getArgs is called; getArgs passes it to the service unchecked.
     */
    private ScheduleItem scheduleItem;

    public void setScheduleItem(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    /** The arguments of the method the item runs. */
    public MethodArgument[] getArgs() throws WTException {
        return SchedulingHelper.service.getItemMethodArguments(scheduleItem);
    }

    /** Now when not scheduled, else the entered date and time. */
    public Timestamp computeStartDate(String date, String time, boolean scheduled) throws ParseException {
        if (!scheduled) {
            return new Timestamp(System.currentTimeMillis());
        }
        String pattern = pattern(20, "yyyy-MM-dd") + " " + pattern(21, "HH:mm");
        return new Timestamp(WTStandardDateFormat.parse(date.trim() + " " + time.trim(), pattern, null, null).getTime());
    }

    public static ScheduleHistory getLatestSchedHistory(ScheduleItem item) throws WTException {
        return item.getLatestSchedHistory();
    }

    /**
     * Looks up, for example, wt.util.WTStandardDateFormat.20 in the local properties, and uses the
     * default when the key is absent or the properties cannot be read.
     */
    private static String pattern(int format, String defaultPattern) {
        try {
            return WTProperties.getLocalProperties().getProperty(WTStandardDateFormat.class.getName() + "." + format, defaultPattern);
        }
        catch (IOException e) {
            return defaultPattern;
        }
    }
}
