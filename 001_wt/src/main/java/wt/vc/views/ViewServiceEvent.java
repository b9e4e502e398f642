package wt.vc.views;

import java.io.Serializable;

import wt.events.KeyedEvent;

/**
 * The events of the view service: before and after versions are reassigned to another view; the
 * target is the collection of versions.
 */
public class ViewServiceEvent extends KeyedEvent implements Serializable {

    static final long serialVersionUID = 1;

    public static final String PRE_REASSIGN_VIEW = "PRE_REASSIGN_VIEW";
    public static final String POST_REASSIGN_VIEW = "POST_REASSIGN_VIEW";

    public ViewServiceEvent(String eventType, Object eventTarget) {
        super(eventType, eventTarget);
    }

    public static String generateEventKey(String eventType) {
        // The key joins this class's name with the event type. The same type string used with
        // another event class gives a different key.
        return KeyedEvent.generateEventKey(ViewServiceEvent.class.getName(), eventType);
    }
}
