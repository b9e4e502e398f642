/*
 * Persistable record of one named criterion: whether it is satisfied, the state it applies in and
 * a reference to the object it concerns. It is saved in two ways: Java externalization, stamped
 * with a version number that is checked on read, and the persistent store, which writes columns
 * keyed by the NAME, SATISFIED, STATE and OBJECT_REFERENCE constants. In both paths the state is
 * stored as its string form and rebuilt with State.toState, so a string it cannot parse fails the
 * read.
 */
package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * A criterion that a life cycle managed object must meet in its current phase before it is
 * promoted (a review point checked off on the promotion form): its name and whether it is
 * satisfied.
 */
@GenAsPersistable
public class Criterion extends WTObject {
    /**
     * Tied to the Serializable form; the external form is guarded separately by
     * EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;

    /**
     * Each of these constants is also the column name used by the persistent writeExternal and
     * readExternal.
     */
    public static final String NAME = "name";
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public static final String SATISFIED = "satisfied";
    boolean satisfied;

    public boolean isSatisfied() {
        return satisfied;
    }

    public void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }

    public static final String STATE = "state";
    State state;

    /** The state (phase) of the object the criterion applies in. */
    public State getState() {
        return state;
    }

    public void setState(State state) throws WTPropertyVetoException {
        this.state = state;
    }

    public static final String OBJECT_REFERENCE = "objectReference";
    ObjectReference objectReference;

    /** The life cycle managed object the criterion is about. */
    public ObjectReference getObjectReference() {
        return objectReference;
    }

    public void setObjectReference(ObjectReference objectReference) throws WTPropertyVetoException {
        this.objectReference = objectReference;
    }

    /**
     * Written first on every externalized write; readExternal rejects any other value, so changing
     * the fields or their order needs a new number.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2960183375512467L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The stamp comes before the parent's data so a reader can reject the stream before
        // reading anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeBoolean(satisfied);
        // A null state is written as null and read back as null, without calling State.toState.
        output.writeObject(state == null ? null : state.toString());
        output.writeObject(objectReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // Reads must mirror the write order exactly: name, satisfied, state string, reference.
        name = (String) input.readObject();
        satisfied = input.readBoolean();
        String _state = (String) input.readObject();
        try {
            state = (_state == null) ? null : State.toState(_state);
        } catch (wt.util.WTInvalidParameterException e) {
            // An unknown state string surfaces as an IOException carrying the parse error's
            // message.
            throw new IOException(e.getLocalizedMessage());
        }
        objectReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // The parent's columns are written before this class's, and readExternal reads them in the
        // same order.
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setBoolean(SATISFIED, satisfied);
        // No version stamp on this path; columns are matched by name rather than by position.
        output.setString(STATE, state == null ? null : state.toString());
        output.writeObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        satisfied = input.getBoolean(SATISFIED);
        String _state = input.getString(STATE);
        try {
            state = (_state == null) ? null : State.toState(_state);
        } catch (wt.util.WTInvalidParameterException e) {
            // Here the same parse failure becomes an SQLException, the type this path declares.
            throw new SQLException(e.getLocalizedMessage());
        }
        objectReference = (ObjectReference) input.readObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
    }
}
