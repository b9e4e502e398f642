package wt.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * <P>
 * A wrapper for the <code>java.sql.Date</code> class that keeps its date
 * fields in a calendar locked to a configured timezone.<P>
 *
 * The timezone id can be specified in the <I>method</I> properties file. The
 * property value is <I>wt.method.timezone</I>.<P>
 *@see java.sql.Date
 **/
public class WrappedDate
    extends java.sql.Date
{
    /** The user-specified timezone id.
     */
    private static String timezoneId = "GMT";

    static {
        // Any failure reading the timezone aborts class loading; afterwards the class cannot be
        // used in this JVM.
        try {
            timezoneId = WTProperties.getLocalProperties()
                .getProperty("wt.method.timezone",timezoneId);
        } catch (Throwable ex) {
            System.err.println("Error initializing " +
                               WrappedDate.class.getName() );
            ex.printStackTrace(System.err);
            // The default "GMT" applies only when the property is absent, never when the read
            // fails.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * The calendar holding the date in the configured timezone.
     **/
    private transient StandardCalendar cal = new StandardCalendar();

    /**
     * The standard timezone locked GregorianCalendar.
     **/
    private static class StandardCalendar
        extends GregorianCalendar
    {
        /**
         * Sets up this calendar.
         **/
        public StandardCalendar() {
            // The zone is read once per calendar, so every instance created after class loading
            // uses the same configured zone.
            super(TimeZone.getTimeZone(timezoneId));
        }

        @Override
        public long getTimeInMillis() {
            return super.getTimeInMillis();
        }

        @Override
        public void setTimeInMillis(long millis) {
            super.setTimeInMillis(millis);
        }
    }

    /**
     * New Date from year, month (0-11), day (1-31).
     * @param year
     * @param month
     * @param day
     **/
    public WrappedDate( int year, int month, int day ){
        super( year, month, day );
        // clear() zeroes the time fields and milliseconds, so the calendar holds midnight in the
        // configured zone and not the current time.
        this.cal.clear();
        //Enforce the year+1900 interpretation
        this.cal.set(1900+year,month,day);
    }

    /**
     * New Date from milliseconds since Jan 1, 1970.
     * @param d milliseconds since Jan 1, 1970.
     **/
    public WrappedDate( long d ) {
        // The superclass constructor calls setTime before cal is initialized; the null checks in
        // the accessors and setTime exist for that call.
        super(d);
        this.cal.setTimeInMillis(d);
        // Truncating to midnight in the configured zone makes two instants on the same local day
        // compare equal, e.g. 10:00 and 23:59 GMT on the same day.
        this.cal.set(Calendar.MILLISECOND,0);
        this.cal.set(Calendar.SECOND,0);
        this.cal.set(Calendar.MINUTE,0);
        this.cal.set(Calendar.HOUR_OF_DAY,0);
    }

    /**
     * Returns the year.
     * @return the year.
     **/
    @Override
    public int getYear() {
        // When cal is null the fallbacks 0, 0 and 1 correspond to 1900-01-01, which is only
        // reached while the superclass is being constructed.
        return this.cal == null ? 0 : this.cal.get(Calendar.YEAR) - 1900;
    }

    /**
     * Sets the year.
     * @param year
     **/
    @Override
    public void setYear(int year) {
        if (this.cal != null) this.cal.set(Calendar.YEAR, year + 1900);
    }

    /**
     * Gets the month.
     * @return the month.
     **/
    @Override
    public int getMonth () {
        return this.cal == null ? 0 : this.cal.get(Calendar.MONTH);
    }

    /**
     * Sets the month.
     * @param month
     **/
    @Override
    public void setMonth (int month) {
        if (this.cal != null) this.cal.set(Calendar.MONTH, month);
    }

    /**
     * Gets the date.
     * @return the date.
     **/
    @Override
    public int getDate () {
        return this.cal == null ? 1 : this.cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Sets the date.
     * @param date
     **/
    @Override
    public void setDate (int date) {
        if (this.cal != null) this.cal.set(Calendar.DAY_OF_MONTH, date);
    }

    /**
     * Gets the day of the week (0-6).
     * @return the day of the week (0-6).
     **/
    @Override
    public int getDay () {
        return this.cal == null ? 0 : this.cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Explicitly returns the milliseconds since Jan 1, 1970
     * @return the milliseconds since Jan 1, 1970
     **/
    @Override
    public long getTime() {
        return this.cal == null ? 0 : this.cal.getTimeInMillis();
    }

    /**
     * Sets the milliseconds since Jan 1, 1970
     * @param t the milliseconds
     **/
    @Override
    public void setTime( long t ) {
        if(this.cal != null) this.cal.setTimeInMillis(t);
    }

    /**
     * Returns true if the current date is before the parameter date.
     * @return true if the current date is before the parameter date
     * @param d compared date
     **/
    @Override
    public boolean before( java.util.Date d ) {
        // The argument is also truncated to midnight in the configured zone, so before and after
        // compare calendar days, not instants.
        return getTime() < (new WrappedDate(d.getTime())).getTime();
    }

    /**
     * Returns true if the current date is after the parameter date.
     * @return true if the current date is after the parameter date
     * @param d compared date
     **/
    @Override
    public boolean after( java.util.Date d ) {
        return getTime() > (new WrappedDate(d.getTime())).getTime();
    }

    /**
     * Returns true if the date parameter is the same date
     * as this instance.
     **/
    @Override
    public boolean equals( Object date ) {
        if( date == this )
            return true;
        else if( date == null || !(date instanceof java.util.Date ) )
            return false;
        // Equality accepts any java.util.Date on the same day; hashCode hashes the same midnight,
        // so equal wrapped dates hash alike (a plain Date keeps the hash of its own time).
        return getTime() == (new WrappedDate(((java.util.Date)date).getTime()))
            .getTime();
    }

    /**
     * Returns the hash code of the date truncated to midnight, as equals compares it.
     **/
    @Override
    public int hashCode() {
        return Long.hashCode((new WrappedDate(getTime())).getTime());
    }

    /**
     * Converts the string parameter to a date.
     * @param s YYYY-MM-DD
     * @return a wrapped date
     **/
    public static java.sql.Date valueOf(String s) {
        java.sql.Date d = java.sql.Date.valueOf(s);
        // Deprecated getters return a year offset from 1900 and a 0-based month, which is the form
        // the (int,int,int) constructor expects.
        return new WrappedDate(d.getYear(),d.getMonth(),d.getDate());
    }

    /**
     * Returns the date as a string.
     * @return YYYY-MM-DD
     **/
    @Override
    public String toString() {
        // The date fields come from the configured zone but are formatted through a java.sql.Date
        // in the default zone; this gives the same digits as long as no conversion happens in
        // between.
        return new Date(getYear(), getMonth(), getDate()).toString();
    }

    /**
     * Returns the timezone offset of the calendar.
     **/
    @Override
    public int getTimezoneOffset() {
        return this.cal == null
            ? 0
            : this.cal.get(Calendar.ZONE_OFFSET)+
            this.cal.get(Calendar.DST_OFFSET);
    }

    /**
     * Returns a copy with its own calendar.
     **/
    @Override
    public Object clone() {
        WrappedDate d = (WrappedDate) super.clone();
        if (this.cal != null) d.cal = (StandardCalendar) this.cal.clone();
        return d;
    }

    /**
     * Writes the time in milliseconds.
     **/
    private void writeObject( ObjectOutputStream os ) throws IOException {
        // Only the millisecond value is written; cal is transient and is rebuilt in readObject.
        os.writeLong(this.getTime());
    }

    /**
     * Restores the calendar from the serialized time in milliseconds.
     **/
    private void readObject( ObjectInputStream is )
        throws IOException, ClassNotFoundException {
        this.cal = new StandardCalendar();
        // The restored time is not truncated to midnight; the value was already truncated when the
        // stream was written.
        this.cal.setTimeInMillis(is.readLong());
    }
}
