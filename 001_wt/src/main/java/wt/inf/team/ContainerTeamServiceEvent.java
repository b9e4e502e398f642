package wt.inf.team;

import java.io.Serializable;

import wt.events.KeyedEvent;
import wt.org.WTUser;

/**
 * An event of the container team service on one container or container team (such as
 * CONTAINER_LOGIN, REPLACE_MEMBER, STATE_CHANGE): the user it concerns, the user replaced and the
 * previous state of the container, where they apply.
 */
public class ContainerTeamServiceEvent extends KeyedEvent implements Serializable {

    static final long serialVersionUID = 1L;

    private final WTUser user;
    private final WTUser removedUser;
    /**
     * Null when the event is not a state change; replaceUsers passes null.
     */
    private final ContainerTeamManagedState previousState;

    public ContainerTeamServiceEvent(String eventType, Object target, WTUser user, WTUser removedUser,
            ContainerTeamManagedState previousState) {
        // The target is kept by KeyedEvent and read back through getTarget.
        super(eventType, target);
        this.user = user;
        this.removedUser = removedUser;
        this.previousState = previousState;
    }

    /** The container or container team of the event. */
    public Object getTarget() {
        return getEventTarget();
    }

    public WTUser getUser() {
        return user;
    }

    public WTUser getRemovedUser() {
        return removedUser;
    }

    public ContainerTeamManagedState getPreviousState() {
        return previousState;
    }

    public static String generateEventKey(String eventType) {
        // The key combines this class and the event type; the standard service registers
        // REPLACE_MEMBER under it.
        return KeyedEvent.generateEventKey(ContainerTeamServiceEvent.class, eventType);
    }
}
