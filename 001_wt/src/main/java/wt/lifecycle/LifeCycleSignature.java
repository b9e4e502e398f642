/*
 * Holds one principal's signature on a life cycle managed object: who signed, the comments, the
 * role, the vote, the state and a reference to the object. There are two save/load paths:
 * writeExternal/readExternal on ObjectOutput/ObjectInput for streams, and on
 * PersistentStoreIfc/PersistentRetrieveIfc for the datastore, where each field goes under its
 * string constant. On both paths Role and State are kept as their toString() text and parsed back
 * with Role.toRole and State.toState, so a stored name that no longer parses makes the read fail.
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
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * The signature of a principal on a life cycle managed object in one of its states: the role he
 * signed in, his vote (approved or not) and his comments.
 */
@GenAsPersistable
public class LifeCycleSignature extends WTObject {
    static final long serialVersionUID = 1;

    public static final String SIGNER = "signer";
    WTPrincipalReference signer;

    public WTPrincipalReference getSigner() {
        return signer;
    }

    public void setSigner(WTPrincipalReference signer) throws WTPropertyVetoException {
        this.signer = signer;
    }

    public static final String COMMENTS = "comments";
    String comments;

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) throws WTPropertyVetoException {
        this.comments = comments;
    }

    public static final String ROLE = "role";
    Role role;

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) throws WTPropertyVetoException {
        this.role = role;
    }

    public static final String VOTE = "vote";
    /**
     * Defaults to false, so a signature whose vote is never set reads as not approved.
     */
    boolean vote;

    /** True for an approval. */
    public boolean isVote() {
        return vote;
    }

    public void setVote(boolean vote) throws WTPropertyVetoException {
        this.vote = vote;
    }

    public static final String STATE = "state";
    State state;

    /** The state the object was in when signed. */
    public State getState() {
        return state;
    }

    public void setState(State state) throws WTPropertyVetoException {
        this.state = state;
    }

    public static final String OBJECT_REFERENCE = "objectReference";
    ObjectReference objectReference;

    /** The life cycle managed object signed. */
    public ObjectReference getObjectReference() {
        return objectReference;
    }

    public void setObjectReference(ObjectReference objectReference) throws WTPropertyVetoException {
        this.objectReference = objectReference;
    }

    /**
     * Written as the first long of the stream form; readExternal rejects any stream whose first
     * long differs, so the stream layout and this number have to change together.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7340861254408211L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version goes out before the superclass state because readExternal checks it before
        // reading anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(signer);
        output.writeObject(comments);
        // The role is sent as its text, or null, and rebuilt on read with Role.toRole.
        output.writeObject(role == null ? null : role.toString());
        output.writeBoolean(vote);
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
        signer = (WTPrincipalReference) input.readObject();
        comments = (String) input.readObject();
        // Role and state are held as raw strings until vote is read, because the stream order is
        // role, vote, state, and parsing is done together afterwards.
        String _role = (String) input.readObject();
        vote = input.readBoolean();
        String _state = (String) input.readObject();
        // A null string stays a null field; a name that toRole or toState rejects becomes an
        // IOException with the same message.
        try {
            role = (_role == null) ? null : Role.toRole(_role);
            state = (_state == null) ? null : State.toState(_state);
        } catch (WTInvalidParameterException e) {
            throw new IOException(e.getLocalizedMessage());
        }
        objectReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Values are read back by these same constants, so readExternal may take them in another
        // order (it reads vote after role and state).
        output.writeObject(SIGNER, signer, WTPrincipalReference.class, true);
        output.setString(COMMENTS, comments);
        output.setString(ROLE, role == null ? null : role.toString());
        output.setBoolean(VOTE, vote);
        output.setString(STATE, state == null ? null : state.toString());
        output.writeObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        signer = (WTPrincipalReference) input.readObject(SIGNER, signer, WTPrincipalReference.class, true);
        comments = input.getString(COMMENTS);
        String _role = input.getString(ROLE);
        String _state = input.getString(STATE);
        try {
            role = (_role == null) ? null : Role.toRole(_role);
            state = (_state == null) ? null : State.toState(_state);
        } catch (WTInvalidParameterException e) {
            // On this path the parse failure is reported as an SQLException instead of an
            // IOException.
            throw new SQLException(e.getLocalizedMessage());
        }
        vote = input.getBoolean(VOTE);
        objectReference = (ObjectReference) input.readObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
    }
}
