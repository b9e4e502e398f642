package wt.eff;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A range of unit values (serial numbers, lots, blocks) stored left filled, so that they sort as numbers.
 */
public class LeftFilledStringEffRange extends EffRange {
    static final long serialVersionUID = 1;

    public static final String START = "start";
    public static final String END = "end";

    String start;
    String end;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * readExternal rejects a stream carrying any other id.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 584381986640436L;

    /**
     * Start, then end, in the order readExternal reads them. Values are written as they are held;
     * leftFill is not applied here.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(start);
        output.writeObject(end);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        start = (String) input.readObject();
        end = (String) input.readObject();
    }

    /**
     * The columns hold whatever was set, so ordering them in the database relies on callers having
     * filled the values already.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(START, start);
        output.setString(END, end);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        start = input.getString(START);
        end = input.getString(END);
    }

    /** The width unit values are filled to. */
    static final int FILLED_WIDTH = 20;

    /**
     * Returns the value filled on the left with blanks to a width of 20, so that values of
     * different lengths compare as numbers do; null stays null and longer values are kept whole.
     */
    public static String leftFill(String value) {
        // Example: "42" becomes 18 blanks followed by "42", which sorts before "137" filled the
        // same way, because a blank sorts below every digit. A value of 20 characters or more is
        // returned unchanged, never cut.
        if (value == null || value.length() >= FILLED_WIDTH) {
            return value;
        }
        StringBuilder filled = new StringBuilder(FILLED_WIDTH);
        for (int i = value.length(); i < FILLED_WIDTH; i++) {
            filled.append(' ');
        }
        return filled.append(value).toString();
    }
}
