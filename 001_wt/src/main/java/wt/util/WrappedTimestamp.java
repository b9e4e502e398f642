/*
 * Holds a timestamp whose value may arrive as a datastore date string plus a separate nanosecond
 * count, and parses that string only when the value is first read or changed. Every inherited
 * accessor and comparison first calls init, which parses the string with the shared formats and
 * writes the resulting millis and nanos into the superclass fields. Setters also discard the
 * string once parsed, and setTime replaces it outright, so the string stays only while it still
 * matches the value. Serialization sends the held string when present, and a deserialized copy
 * starts unparsed again. The static formats are shared and stateful, so they are only used inside
 * static synchronized methods.
 */
package wt.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import wt.dataservice.Datastore;

/**
 * Subclass of java.sql.Timestamp whose value may be held as a datastore date string
 * and is only parsed when first needed.
 */
public class WrappedTimestamp extends java.sql.Timestamp
    implements Externalizable, Cloneable {

    private static final long serialVersionUID = -2745221921651612797L;
    private static final org.apache.log4j.Logger logger = wt.log4j.LogR.getLogger(WrappedTimestamp.class.getName());
    /**
     * dateFormat holds the local datastore pattern; otherDatastoreDateFormats holds one pattern
     * per other datastore, followed by a plain timestamp pattern as its final entry.
     */
    private static final SimpleDateFormat dateFormat, otherDatastoreDateFormats[];

    static {
        try {

            //build the date formats of the local datastore and of any other datastores
            final java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone(wt.util.WTProperties.getLocalProperties().getProperty("wt.method.timezone", "GMT"));
            // Both formats use the zone from the wt.method.timezone property, defaulting to GMT,
            // so parsing and formatting agree on the offset.
            final wt.dataservice.DataServiceFactory dataServiceFactory = wt.dataservice.DataServiceFactory.getDefault();
            dateFormat = new SimpleDateFormat(dataServiceFactory.getDatastore().getDateFormat());
            dateFormat.getCalendar().setTimeZone(timeZone);
            final Datastore otherDatastores[] = dataServiceFactory.getOtherDatastores();
            // The other datastores may be null or empty; the last format is that of a timestamp
            // column read as plain text rather than through TO_CHAR: 2026-12-12 20:25:03[.fraction]
            final int count = (otherDatastores == null) ? 0 : otherDatastores.length;
            // The extra slot guarantees at least one fallback even with no other datastores, and
            // toText depends on the plain pattern sitting in the last slot.
            otherDatastoreDateFormats = new SimpleDateFormat[count + 1];
            for (int i = 0; i < count; i++) {
                    otherDatastoreDateFormats[i] = new SimpleDateFormat(otherDatastores[i].getDateFormat());
                    otherDatastoreDateFormats[i].setTimeZone(timeZone);
            }
            // SimpleDateFormat.parse(String) does not need to consume the whole text, so a
            // trailing ".fraction" is ignored here and the fraction comes from the nanos field
            // instead.
            otherDatastoreDateFormats[count] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            otherDatastoreDateFormats[count].setTimeZone(timeZone);
        } catch (Throwable t) {
            logger.error("Error initializing " + WrappedTimestamp.class.getName(), t);
            // Any setup failure leaves the class unusable, because every parse and format depends
            // on these arrays.
            throw new ExceptionInInitializerError(t);
        }
    }

    private boolean initialized = false; //has the value been set or parsed from time?
    private String time = null; //a string representation of the date
    /**
     * The nanosecond part supplied with the string, applied after parsing because
     * Timestamp.setTime derives nanos from the millis.
     */
    private int nanos;

    /**
     * The superclass starts at the epoch; the real value is set from s on first use. For example,
     * nanos 500000000 reads back as half a second past the parsed second.
     */
    public WrappedTimestamp(String s, int nanos) {
        super(0);
        time = s;
        this.nanos = nanos;
    }

    /**
     * Public no-arg form required by Externalizable; readExternal then supplies the string.
     */
    public WrappedTimestamp() {
        super(0);
    }

    /**
     * Tries the local pattern first, then each fallback in order, and returns the first non-null
     * result. If all of them fail, it logs and rethrows the exception from the local pattern, not
     * one from a fallback.
     */
    private static synchronized Date toDate(String dateString) throws ParseException {
        Date date = null;
        try {
            date = dateFormat.parse(dateString); //local datastore format
        } catch (Exception e) {
            //attempt other datastore formats, if any
            final int count = (otherDatastoreDateFormats == null) ? 0 : otherDatastoreDateFormats.length;
            for (int i = 0; i < count; i++) {
                try {
                    date = otherDatastoreDateFormats[i].parse(dateString);
                    if (date != null) {
                        break;
                    }
                } catch (Exception e2) {
                    //try the next one
                }
            }
            if (date == null) {
                logger.error("Bad WrappedTimestamp, date string=" + dateString + ", date format string = " + dateFormat.toPattern());
                logger.error("Exception " + e);
                if (e instanceof ParseException) {
                    throw (ParseException) e;
                } else {
                    throw (RuntimeException) e;
                }
            }
        }
        return date;
    }

    /**
     * Parses at most once per held string. If parsing fails, initialized stays false, so the next
     * access retries and fails again. With clear set, the string is dropped because a setter is
     * about to make it stale.
     */
    private void init(boolean clear) {
        if (!initialized && time != null) {
            try {
                final Date date = toDate(time);
                // The overridden setTime nulls time, so the text is saved and restored here to
                // keep it available for writeExternal.
                final String savedTime = time;
                setTime(date.getTime());
                time = savedTime;
            } catch (ParseException pe) {
                logger.error("Bad timestamp - " + time);
                throw new RuntimeException(pe.toString());
            }
            // Calls super.setNanos rather than this.setNanos, because the override would call
            // init(true) and drop the string.
            super.setNanos(this.nanos);
            initialized = true;
        }
        if (clear) {
            time = null;
        }
    }

    public int getNanos() {
        init(false);
        return super.getNanos();
    }

    public void setNanos(int n) {
        init(true);
        super.setNanos(n);
    }

    /**
     * The other operand is parsed too, because the inherited comparison can read its superclass
     * fields, which stay at the epoch until it is parsed.
     */
    public boolean equals(Timestamp ts) {
        if (ts instanceof WrappedTimestamp) {
            ((WrappedTimestamp) ts).init(false);
        }
        init(false);
        return super.equals(ts);
    }

    public boolean before(Timestamp ts) {
        if (ts instanceof WrappedTimestamp) {
            ((WrappedTimestamp) ts).init(false);
        }
        init(false);
        return super.before(ts);
    }

    public boolean after(Timestamp ts) {
        if (ts instanceof WrappedTimestamp) {
            ((WrappedTimestamp) ts).init(false);
        }
        init(false);
        return super.after(ts);
    }

    public int compareTo(java.util.Date o) {
        if (o instanceof WrappedTimestamp) {
            ((WrappedTimestamp) o).init(false);
        }
        init(false);
        return super.compareTo(o);
    }

    public int compareTo(Timestamp o) {
        if (o instanceof WrappedTimestamp) {
            ((WrappedTimestamp) o).init(false);
        }
        init(false);
        return super.compareTo(o);
    }

    public int getYear() {
        init(false);
        return super.getYear();
    }

    /**
     * Parsing first lets the fields that are not being set keep their parsed values, and only then
     * is the string discarded.
     */
    public void setYear(int n) {
        init(true);
        super.setYear(n);
    }

    public int getMonth() {
        init(false);
        return super.getMonth();
    }

    public void setMonth(int n) {
        init(true);
        super.setMonth(n);
    }

    public int getDate() {
        init(false);
        return super.getDate();
    }

    public void setDate(int n) {
        init(true);
        super.setDate(n);
    }

    public int getDay() {
        init(false);
        return super.getDay();
    }

    public int getHours() {
        init(false);
        return super.getHours();
    }

    public void setHours(int n) {
        init(true);
        super.setHours(n);
    }

    public int getMinutes() {
        init(false);
        return super.getMinutes();
    }

    public void setMinutes(int n) {
        init(true);
        super.setMinutes(n);
    }

    public int getSeconds() {
        init(false);
        return super.getSeconds();
    }

    public void setSeconds(int n) {
        init(true);
        super.setSeconds(n);
    }

    public long getTime() {
        init(false);
        return super.getTime();
    }

    /**
     * An explicit millis value replaces any held string without parsing it.
     */
    public void setTime(long l) {
        initialized = true;
        time = null;
        super.setTime(l);
    }

    public boolean before(java.util.Date when) {
        if (when instanceof WrappedTimestamp) {
            ((WrappedTimestamp) when).init(false);
        }
        init(false);
        return super.before(when);
    }

    public boolean after(java.util.Date when) {
        if (when instanceof WrappedTimestamp) {
            ((WrappedTimestamp) when).init(false);
        }
        init(false);
        return super.after(when);
    }

    public boolean equals(Object obj) {
        if (obj instanceof WrappedTimestamp) {
            ((WrappedTimestamp) obj).init(false);
        }
        init(false);
        return super.equals(obj);
    }

    public int hashCode() {
        init(false);
        return super.hashCode();
    }

    public String toString() {
        init(false);
        return super.toString();
    }

    public String toLocaleString() {
        init(false);
        return super.toLocaleString();
    }

    public String toGMTString() {
        init(false);
        return super.toGMTString();
    }

    public int getTimezoneOffset() {
        init(false);
        return super.getTimezoneOffset();
    }

    /**
     * The shallow copy carries time, initialized and nanos, so cloning an unparsed instance yields
     * another unparsed one.
     */
    public Object clone() {
        return super.clone();
    }

    public void writeExternal(ObjectOutput o) throws IOException {
        //write the unparsed string if there is one, otherwise the GMT string
        String tmp = time;
        if (tmp == null) {
            // Falls back to the plain timestamp form when no text is held, which readExternal can
            // parse back to the second.
            tmp = toText(this);
        }
        // The receiving side stores this text unparsed and parses it on first access, using the
        // same chain of formats.
        o.writeUTF(tmp);
    }

    /**
     * Synchronized on the same lock as toDate because the shared SimpleDateFormat keeps state.
     */
    private static synchronized String toText(Date date) {
        // The final entry is always the plain pattern that the fallback parsing in toDate accepts.
        return otherDatastoreDateFormats[otherDatastoreDateFormats.length - 1].format(date);
    }

    /**
     * The incoming text replaces the current value and parsing is deferred. The nanos field is not
     * read here, so it keeps its existing value, which is zero after the no-arg constructor.
     */
    public void readExternal(ObjectInput o) throws IOException {
        time = o.readUTF();
        initialized = false;
    }
}
