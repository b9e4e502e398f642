package wt.projmgmt.monitor;

import wt.util.WTException;

/**
 * The event of the deletion of a plan, activity or deliverable.
 */
public class ObjectDeletionEvent extends _ObjectDeletionEvent {

    static final long serialVersionUID = 1L;

    /**
     * Builds the event and calls initialize(), which the bare constructor does not.
     */
    public static ObjectDeletionEvent newObjectDeletionEvent() throws WTException {
        ObjectDeletionEvent event = new ObjectDeletionEvent();
        event.initialize();
        return event;
    }
}
