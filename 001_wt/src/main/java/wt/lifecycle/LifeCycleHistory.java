/*
 * Persistable record of one life cycle action: the action's text, the state it left the object in,
 * a reference to that object and the principal who acted. Like other persistables it is saved two
 * ways. Java externalization writes a version stamp first and refuses a stream with a different
 * one. The persistent store writes columns named by the ACTION, STATE, OBJECT_REFERENCE and
 * ACTOR_REF constants. In both, the state travels as its string form and is parsed back with
 * State.toState, and a null state stays null.
 */
package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectReference;
import wt.org.WTPrincipalReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * A record in the life cycle history of an object: the action done (such as a promotion) and the state it left the object in.
 */
@GenAsPersistable
public class LifeCycleHistory extends WTObject {
    /**
     * Governs only the Serializable form; the externalized form is checked against
     * EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;

    /**
     * These name constants double as the column names used by the persistent read and write.
     */
    public static final String ACTION = "action";
    String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) throws WTPropertyVetoException {
        this.action = action;
    }

    public static final String STATE = "state";
    State state;

    public State getState() {
        return state;
    }

    public void setState(State state) throws WTPropertyVetoException {
        this.state = state;
    }

    public static final String OBJECT_REFERENCE = "objectReference";
    ObjectReference objectReference;

    /** The life cycle managed object the record is about. */
    public ObjectReference getObjectReference() {
        return objectReference;
    }

    public void setObjectReference(ObjectReference objectReference) throws WTPropertyVetoException {
        this.objectReference = objectReference;
    }

    /**
     * Stored as a principal reference rather than a principal, so only the reference goes into the
     * record.
     */
    public static final String ACTOR_REF = "actorRef";
    WTPrincipalReference actorRef;

    /** The principal who did the action. */
    public WTPrincipalReference getActorRef() {
        return actorRef;
    }

    public void setActorRef(WTPrincipalReference actorRef) throws WTPropertyVetoException {
        this.actorRef = actorRef;
    }

    /**
     * Must change whenever the externalized fields or their order change, or older streams would
     * be misread instead of rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4077467612090933L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // Written before the parent's data so readExternal can check it first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(action);
        // Null is written for a null state; otherwise its string form, which State.toState must be
        // able to parse back.
        output.writeObject(state == null ? null : state.toString());
        output.writeObject(objectReference);
        output.writeObject(actorRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // Fields are read in the write order: action, state string, object reference, actor.
        action = (String) input.readObject();
        String _state = (String) input.readObject();
        try {
            state = (_state == null) ? null : State.toState(_state);
        } catch (WTInvalidParameterException e) {
            // A state string that State.toState rejects fails the whole read with an IOException
            // carrying the parse error's message.
            throw new IOException(e.getLocalizedMessage());
        }
        objectReference = (ObjectReference) input.readObject();
        // The casts assume the stream was written by this class's writeExternal; other types raise
        // ClassCastException.
        actorRef = (WTPrincipalReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(ACTION, action);
        // The state column holds the same string form as the externalized stream.
        output.setString(STATE, state == null ? null : state.toString());
        output.writeObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
        // Both references are written through the store's object writer with their declared types,
        // and readExternal reads them back in the same order.
        output.writeObject(ACTOR_REF, actorRef, WTPrincipalReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        action = input.getString(ACTION);
        String _state = input.getString(STATE);
        try {
            state = (_state == null) ? null : State.toState(_state);
        } catch (WTInvalidParameterException e) {
            // Here the same parse failure is reported as an SQLException, the type this path
            // declares.
            throw new SQLException(e.getLocalizedMessage());
        }
        objectReference = (ObjectReference) input.readObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
        actorRef = (WTPrincipalReference) input.readObject(ACTOR_REF, actorRef, WTPrincipalReference.class, true);
    }
}
