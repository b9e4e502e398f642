/*
 * Holds the life cycle part of a managed object's persisted data: the template it follows, its
 * current State and whether it waits at a gate. It implements ObjectMappable and Externalizable
 * directly, so its read and write methods call no superclass. newLifeCycleState is its factory.
 * The stream path checks a version number first, and both paths keep the state as text and parse
 * it back with State.toState.
 */
package wt.lifecycle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * The life cycle state of a LifeCycleManaged object: its life cycle template, its current state and whether it waits at a gate.
 */
public class LifeCycleState implements ObjectMappable, Externalizable {
    static final long serialVersionUID = 1;

    public static final String LIFE_CYCLE_ID = "lifeCycleId";
    LifeCycleTemplateReference lifeCycleId;

    public LifeCycleTemplateReference getLifeCycleId() {
        return lifeCycleId;
    }

    public void setLifeCycleId(LifeCycleTemplateReference lifeCycleId) throws WTPropertyVetoException {
        this.lifeCycleId = lifeCycleId;
    }

    public static final String STATE = "state";
    State state;

    public State getState() {
        return state;
    }

    public void setState(State state) throws WTPropertyVetoException {
        this.state = state;
    }

    public static final String AT_GATE = "atGate";
    /**
     * Defaults to false, so a new LifeCycleState is not at a gate until setAtGate(true).
     */
    boolean atGate;

    public boolean isAtGate() {
        return atGate;
    }

    public void setAtGate(boolean atGate) throws WTPropertyVetoException {
        this.atGate = atGate;
    }

    public static LifeCycleState newLifeCycleState() throws WTException {
        return new LifeCycleState();
    }

    /**
     * Written ahead of the fields; readExternal refuses a stream whose first long differs from
     * this value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3245970460119604L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(lifeCycleId);
        // The state is written as its toString text, or null, between the template reference and
        // the gate flag; readExternal must read in that same order.
        output.writeObject(state == null ? null : state.toString());
        output.writeBoolean(atGate);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        lifeCycleId = (LifeCycleTemplateReference) input.readObject();
        String _state = (String) input.readObject();
        try {
            // A null string gives a null state; a name State.toState rejects becomes an
            // IOException carrying its message.
            state = (_state == null) ? null : State.toState(_state);
        } catch (WTInvalidParameterException e) {
            throw new IOException(e.getLocalizedMessage());
        }
        atGate = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // Each value goes under its constant, and readExternal(PersistentRetrieveIfc) reads it
        // back under the same constant.
        output.writeObject(LIFE_CYCLE_ID, lifeCycleId, LifeCycleTemplateReference.class, true);
        output.setString(STATE, state == null ? null : state.toString());
        output.setBoolean(AT_GATE, atGate);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        lifeCycleId = (LifeCycleTemplateReference) input.readObject(LIFE_CYCLE_ID, lifeCycleId, LifeCycleTemplateReference.class, true);
        String _state = input.getString(STATE);
        try {
            state = (_state == null) ? null : State.toState(_state);
        } catch (WTInvalidParameterException e) {
            // On the datastore path the same parse failure becomes an SQLException.
            throw new SQLException(e.getLocalizedMessage());
        }
        atGate = input.getBoolean(AT_GATE);
    }
}
