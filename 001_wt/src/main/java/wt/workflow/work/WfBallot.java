/*
 * Holds one participant's ballot: the voter, whether the voter was required, when the ballot was
 * cast and the chosen events. It is persisted in two forms. Java externalization writes a version
 * stamp and then the fields in a fixed order. The datastore form keeps the event list as one
 * string, converted through UserEventVector. Each readExternal must read its fields in exactly the
 * order that the matching writeExternal wrote them.
 */
package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.workflow.definer.UserEventVector;
import wt.util.WTPropertyVetoException;

/**
 * A ballot: the events (votes) a participant chose when completing a work item, and whether the participant was required.
 */
@GenAsPersistable
public class WfBallot extends WTObject {
    static final long serialVersionUID = 1;

    public static final String VOTER = "voter";
    WTPrincipalReference voter;

    public WTPrincipalReference getVoter() {
        return voter;
    }

    public void setVoter(WTPrincipalReference voter) throws WTPropertyVetoException {
        this.voter = voter;
    }

    public static final String REQUIRED = "required";
    boolean required;

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) throws WTPropertyVetoException {
        this.required = required;
    }

    public static final String TIMESTAMP = "timestamp";
    Timestamp timestamp;

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) throws WTPropertyVetoException {
        this.timestamp = timestamp;
    }

    public static final String EVENT_LIST = "eventList";
    Vector eventList;

    public static WfBallot newWfBallot() throws WTException {
        return new WfBallot();
    }

    public Vector getEventList() {
        return eventList;
    }

    public void setEventList(Vector eventList) throws WTPropertyVetoException {
        this.eventList = eventList;
    }

    /**
     * The stream reader rejects any stream whose leading stamp differs from this value, so a
     * change to the stream layout calls for a new value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2716077413503540L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The stamp goes before the superclass data because readExternal checks it before reading
        // anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(voter);
        output.writeBoolean(required);
        output.writeObject(timestamp);
        output.writeObject(eventList);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // On a mismatch, InvalidClassException reports both stamps and the rest of the stream is
        // left unread.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        // Superclass state comes first, in the same order that writeExternal used on the write
        // side.
        super.readExternal(input);
        voter = (WTPrincipalReference) input.readObject();
        required = input.readBoolean();
        timestamp = (Timestamp) input.readObject();
        eventList = (Vector) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(VOTER, voter, WTPrincipalReference.class, true);
        output.setBoolean(REQUIRED, required);
        output.setTimestamp(TIMESTAMP, timestamp);
        // A null event list is stored as a null string. Otherwise the vector is turned into a
        // single string by UserEventVector.
        output.setString(EVENT_LIST, (eventList == null) ? null : new UserEventVector(eventList).toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        voter = (WTPrincipalReference) input.readObject(VOTER, voter, WTPrincipalReference.class, true);
        required = input.getBoolean(REQUIRED);
        timestamp = input.getTimestamp(TIMESTAMP);
        String events = input.getString(EVENT_LIST);
        // This reverses the write step: a null column gives back a null list, so null survives the
        // round trip, and any other string is parsed back into a Vector.
        eventList = (events == null) ? null : new UserEventVector(events).toVector();
    }
}
