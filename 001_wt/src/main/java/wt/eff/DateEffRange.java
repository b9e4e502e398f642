/*
 * An effectivity range of two timestamps, saved either to an object stream led by a checked
 * version number or to the START and END columns of the persistent store. The setters store values
 * as given, null included, and nothing here orders start before end.
 */
package wt.eff;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A range of dates.
 */
public class DateEffRange extends EffRange {
    static final long serialVersionUID = 1;

    public static final String START = "start";
    public static final String END = "end";

    Timestamp start;
    Timestamp end;

    public Timestamp getStart() {
        return start;
    }

    public void setStart(Timestamp start) {
        this.start = start;
    }

    public Timestamp getEnd() {
        return end;
    }

    public void setEnd(Timestamp end) {
        this.end = end;
    }

    /**
     * Written first to the stream and compared on read, so a stream with a different layout is
     * refused.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3781938536649268L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Only the version, start and end go into the stream, with no superclass state, and
        // readExternal reads them back in this order.
        output.writeObject(start);
        output.writeObject(end);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A differing version throws InvalidClassException before either timestamp is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        start = (Timestamp) input.readObject();
        end = (Timestamp) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // The column names come from the START and END constants that readExternal also uses.
        output.setTimestamp(START, start);
        output.setTimestamp(END, end);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        start = input.getTimestamp(START);
        end = input.getTimestamp(END);
    }
}
