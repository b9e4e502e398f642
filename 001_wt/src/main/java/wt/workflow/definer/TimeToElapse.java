package wt.workflow.definer;

import java.io.Serializable;

/**
 * A span of time, in milliseconds, such as the duration of an activity or the delay before it
 * starts; 0 means no time.
 */
public class TimeToElapse extends Number implements Serializable {
    static final long serialVersionUID = 1;

    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    private long timeToElapse;

    public TimeToElapse() {
    }

    public TimeToElapse(long timeToElapse) {
        this.timeToElapse = timeToElapse;
    }

    /**
     * Returns the span in milliseconds.
     */
    public long getTimeToElapse() {
        return timeToElapse;
    }

    public void setTimeToElapse(long timeToElapse) {
        this.timeToElapse = timeToElapse;
    }

    /**
     * Sets the span from days, hours, minutes and seconds.
     */
    public void setTimeToElapse(int days, int hours, int minutes, int seconds) {
        // The int parts are widened to long before multiplying, so large spans do not overflow
        // int. Example: 1 day 2 h 3 min 4 s = 86400000 + 7384000 = 93784000 ms.
        this.timeToElapse = days * MILLIS_PER_DAY + ((hours * 60L + minutes) * 60L + seconds) * 1000L;
    }

    /**
     * Returns the whole number of days in the span.
     */
    public int getDays() {
        // Truncates toward zero, so 93784000 ms gives 1 day.
        return (int) (timeToElapse / MILLIS_PER_DAY);
    }

    public int intValue() {
        // Keeps only the low 32 bits. Spans above 2147483647 ms (about 24.8 days) come out wrong.
        return (int) timeToElapse;
    }

    public long longValue() {
        return timeToElapse;
    }

    public float floatValue() {
        return timeToElapse;
    }

    public double doubleValue() {
        return timeToElapse;
    }

    public boolean equals(Object other) {
        return (other instanceof TimeToElapse) && ((TimeToElapse) other).timeToElapse == timeToElapse;
    }

    public int hashCode() {
        return (int) (timeToElapse ^ (timeToElapse >>> 32));
    }

    public String toString() {
        return String.valueOf(timeToElapse);
    }
}
