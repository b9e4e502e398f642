package wt.inf.team;

import java.io.Serializable;

import wt.events.KeyedEvent;
import wt.fc.collections.WTList;

/**
 * An event of the container team service on several users at once (ADD_MEMBER, REMOVE_MEMBER):
 * its target is the container team, and it carries the users added or removed (references).
 */
public class ContainerTeamServiceMultiObjectEvent extends KeyedEvent implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Kept as given; either list may be null, as the constructor checks neither.
     */
    private final WTList users;
    private final WTList removedUsers;

    public ContainerTeamServiceMultiObjectEvent(String eventType, Object team, WTList users, WTList removedUsers) {
        super(eventType, team);
        this.users = users;
        this.removedUsers = removedUsers;
    }

    /** The users the event adds. */
    public WTList getUsers() {
        return users;
    }

    /** The users the event removes. */
    public WTList getRemovedUsers() {
        return removedUsers;
    }

    public static String generateEventKey(String eventType) {
        // The class is part of the key, so it differs from ContainerTeamServiceEvent's key for the
        // same type.
        return KeyedEvent.generateEventKey(ContainerTeamServiceMultiObjectEvent.class, eventType);
    }
}
