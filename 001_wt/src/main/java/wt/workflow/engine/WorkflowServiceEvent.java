package wt.workflow.engine;

import wt.events.KeyedEvent;
import wt.util.WTException;
import wt.workflow.robots.WfInternalMethod;

/**
 * An event of the check point service: a process reached a check point (an internal method robot)
 * about a business object, the event's target.
 */
public class WorkflowServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    /**
     * Transient. If the event is serialized, the source is not written and reads back as null.
     */
    private final transient Object source;
    private final WfInternalMethod checkPoint;

    public WorkflowServiceEvent(Object source, String eventType, WfInternalMethod checkPoint, Object target) {
        super(eventType, target);
        this.source = source;
        this.checkPoint = checkPoint;
    }

    /**
     * Returns the service that sent the event.
     */
    public Object getSource() {
        return source;
    }

    public WfInternalMethod getCheckPoint() {
        return checkPoint;
    }

    /**
     * Returns the process of the check point.
     */
    public WfExecutionObject getProcess() throws WTException {
        // An event without a check point yields a null process instead of throwing.
        return checkPoint == null ? null : checkPoint.getParentProcess();
    }

    public static String generateEventKey(String eventType) {
        // The key combines this class's name with eventType.
        return generateEventKey(WorkflowServiceEvent.class.getName(), eventType);
    }
}
