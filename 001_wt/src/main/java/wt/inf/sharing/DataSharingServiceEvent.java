package wt.inf.sharing;

import java.io.Serializable;

import wt.events.KeyedEvent;

/**
 * An event of the data sharing service (such as REMOVE_SHARE); its target is the list of the
 * SharedContainerMap objects concerned.
 */
public class DataSharingServiceEvent extends KeyedEvent implements Serializable {

    static final long serialVersionUID = 1L;

    public DataSharingServiceEvent(String eventType, java.util.List sharedContainerMaps) {
        // The target is the list of maps itself, so listeners cast the event target to a List.
        super(eventType, sharedContainerMaps);
    }

    public static String generateEventKey(String eventType) {
        // Listeners must subscribe with a key built from this class and the event type.
        return KeyedEvent.generateEventKey(DataSharingServiceEvent.class, eventType);
    }
}
