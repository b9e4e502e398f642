package wt.team;

import java.io.Serializable;

import wt.events.KeyedEvent;

/**
 * An event of the team service (RETEAM, ADD_ROLE, REMOVE_ROLE, ...). The target is the team
 * managed object, the role-principal map or the collection that the operation touched.
 */
public class TeamServiceEvent extends KeyedEvent implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * The field is transient, so a deserialized event returns null from getSource even if a
     * service was given.
     */
    private final transient Object source;

    public TeamServiceEvent(String eventType, Object eventTarget) {
        super(eventType, eventTarget);
        this.source = null;
    }

    public TeamServiceEvent(TeamService source, String eventType, Object eventTarget) {
        super(eventType, eventTarget);
        this.source = source;
    }

    /** The service that raised the event, or null if not given. */
    public Object getSource() {
        return source;
    }

    public static String generateEventKey(String eventType) {
        // Passes this class along with the type, so the key belongs to team service events.
        return KeyedEvent.generateEventKey(TeamServiceEvent.class, eventType);
    }
}
