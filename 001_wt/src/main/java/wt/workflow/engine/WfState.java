package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The execution state of a workflow process, activity or other execution object: open (running or not) or closed, with their sub-states.
 */
@GenAsEnumeratedType
public class WfState extends _WfState {
    static final long serialVersionUID = 1;

    /**
     * The names are hierarchical: each sub-state is its parent's name plus "_" and a suffix.
     * includes relies on this, so any new state must follow the same rule.
     */
    public static final WfState OPEN = toWfState("OPEN");

    public static final WfState CLOSED = toWfState("CLOSED");

    public static final WfState OPEN_RUNNING = toWfState("OPEN_RUNNING");

    public static final WfState OPEN_NOT_RUNNING = toWfState("OPEN_NOT_RUNNING");

    public static final WfState OPEN_NOT_RUNNING_NOT_STARTED = toWfState("OPEN_NOT_RUNNING_NOT_STARTED");

    public static final WfState OPEN_NOT_RUNNING_SUSPENDED = toWfState("OPEN_NOT_RUNNING_SUSPENDED");

    public static final WfState OPEN_NOT_RUNNING_SUSPENDED_DISABLED = toWfState("OPEN_NOT_RUNNING_SUSPENDED_DISABLED");

    public static final WfState OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED = toWfState("OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED");

    public static final WfState CLOSED_COMPLETED = toWfState("CLOSED_COMPLETED");

    public static final WfState CLOSED_COMPLETED_EXECUTED = toWfState("CLOSED_COMPLETED_EXECUTED");

    public static final WfState CLOSED_COMPLETED_NOT_EXECUTED = toWfState("CLOSED_COMPLETED_NOT_EXECUTED");

    public static final WfState CLOSED_ABORTED = toWfState("CLOSED_ABORTED");

    public static final WfState CLOSED_TERMINATED = toWfState("CLOSED_TERMINATED");

    /**
     * Returns whether the state is this state or one of its sub-states: states are named from the
     * most general to the most specific (OPEN, OPEN_NOT_RUNNING, OPEN_NOT_RUNNING_SUSPENDED...).
     */
    public boolean includes(WfState state) {
        if (state == null) {
            return false;
        }
        String name = toString();
        String other = state.toString();
        // The "_" stops a name that merely begins with another from matching. OPEN includes
        // OPEN_RUNNING, but a state named OPENED would not be included. Null is never included.
        return other.equals(name) || other.startsWith(name + "_");
    }

    /**
     * Returns the states strictly included in this state.
     */
    public Enumeration getSubstates() {
        Vector substates = new Vector();
        WfState[] all = getWfStateSet();
        for (int i = 0; i < all.length; i++) {
            // The state itself is left out, though includes accepts it. For example, CLOSED gives
            // CLOSED_COMPLETED, its two sub-states, CLOSED_ABORTED and CLOSED_TERMINATED.
            if (!all[i].equals(this) && includes(all[i])) {
                substates.addElement(all[i]);
            }
        }
        return substates.elements();
    }
}
