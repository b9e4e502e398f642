package wt.projmgmt.monitor;

import wt.util.WTException;

/**
 * The event of a change of the execution state of a plan, activity or deliverable.
 */
public class StateChangeEvent extends _StateChangeEvent {

    static final long serialVersionUID = 1L;

    /**
     * Builds the event and calls initialize(), which the bare constructor does not.
     */
    public static StateChangeEvent newStateChangeEvent() throws WTException {
        StateChangeEvent event = new StateChangeEvent();
        event.initialize();
        return event;
    }
}
