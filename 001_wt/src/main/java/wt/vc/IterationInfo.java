package wt.vc;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectReference;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Iteration metadata of an Iterated object: identifier, branch id, latest flag, state, creator,
 * modifier, note, predecessor and derived-from references.
 */
public class IterationInfo extends _IterationInfo {
    static final long serialVersionUID = 1;

    /**
     * Returns a new iteration info whose identifier is the first value of the default iteration
     * series.
     */
    public static IterationInfo newIterationInfo() throws WTException {
        IterationInfo info = new IterationInfo();
        info.initialize();
        return info;
    }

    /** A new iteration has an identifier and no predecessor yet (an empty reference). */
    protected void initialize() throws WTException {
        // The identifier is the first value of the default iteration series.
        identifier = IterationIdentifier.newIterationIdentifier();
        predecessor = ObjectReference.newObjectReference();
    }

    /**
     * Reads the layout written before iteratedClass was added: the same fields, without it.
     */
    boolean readVersion_5181186663017957433L(ObjectInput input, long version, boolean skipSuperClasses)
        throws IOException, ClassNotFoundException {
        // Fields must be read in the order they were written. Any change to this order breaks
        // reading data stored in this layout.
        branchId = input.readLong();
        creator = (WTPrincipalReference) input.readObject();
        derivedFrom = (ObjectReference) input.readObject();
        identifier = (IterationIdentifier) input.readObject();
        latest = input.readBoolean();
        modifier = (WTPrincipalReference) input.readObject();
        note = (String) input.readObject();
        predecessor = (ObjectReference) input.readObject();
        String _state = (String) input.readObject();
        // A state that was not written reads as CONTROLLED.
        state = (_state == null) ? IterationState.CONTROLLED : IterationState.toIterationState(_state);
        return true;
    }
}
