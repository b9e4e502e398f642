package wt.projmgmt;

import java.sql.Timestamp;

import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.ExecObjectEventNotificationDelegate;
import wt.events.eventNotificationDelegates.ProjectEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.Persistable;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ExecutionObject;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTRuntimeException;

/**
 * An event of the project management services, on a plan, an activity or a deliverable: its type
 * is a ProjectEventType, it records when it happened, who emitted it and the value the change
 * replaced.
 */
public class ProjMgmtServiceEvent extends KeyedEvent implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final Object eventData;
    /**
     * Set from the clock when the event object is built, not when it is delivered, and never
     * changed after.
     */
    private final Timestamp eventTime = new Timestamp(System.currentTimeMillis());
    /**
     * The emitter and the old value start as null; neither constructor sets them, so callers must
     * use the setters.
     */
    private Object emitter;
    private Object oldValue;

    /**
     * Same as passing null event data.
     */
    public ProjMgmtServiceEvent(String eventType, Object eventTarget) {
        this(eventType, eventTarget, null);
    }

    public ProjMgmtServiceEvent(String eventType, Object eventTarget, Object eventData) {
        super(eventType, eventTarget);
        this.eventData = eventData;
    }

    /** Data that goes with the event (for example the old value of a changed attribute). */
    public Object getEventData() {
        return eventData;
    }

    /** When the event was made. */
    public Timestamp getEventTime() {
        return eventTime;
    }

    /** The object (a service or a client) that emitted the event. */
    public Object getEmitter() {
        return emitter;
    }

    public void setEmitter(Object emitter) {
        this.emitter = emitter;
    }

    /** The value the change replaced, if any. */
    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    /** Fails unless the type names a ProjectEventType. */
    /**
     * A project or an execution object is told of with its project attributes; any other target
     * as the keyed event tells of it.
     */
    @Override
    public StandardEventNotificationDelegate getEventNotificationDelegate(Persistable target,
            StandardEventNotificationDelegate.DelegateInitializeOperation operation) {
        try {
            // ExecutionObject is tested before Project2, so a target that is both gets the
            // execution-object delegate.
            if (target instanceof ExecutionObject)
                return new ExecObjectEventNotificationDelegate(this, (ExecutionObject) target, operation);
            if (target instanceof Project2)
                return new ProjectEventNotificationDelegate(this, (Project2) target, operation);
        }
        catch (WTException e) {
            // The overridden method declares no checked exception, so a failure to build a
            // delegate is rethrown unchecked.
            throw new WTRuntimeException(e);
        }
        return super.getEventNotificationDelegate(target, operation);
    }

    /**
     * Used only for its exception: the looked-up type is thrown away.
     */
    public static void checkEventType(String eventType) throws WTException {
        try {
            wt.projmgmt.monitor.ProjectEventType.toProjectEventType(eventType);
        }
        catch (WTInvalidParameterException e) {
            // The invalid-parameter failure is rethrown as a checked WTException wrapping it.
            throw new WTException(e);
        }
    }

    /**
     * Gives the same key as the string form, so a listener may register with either.
     */
    public static String generateEventKey(wt.projmgmt.monitor.ProjectEventType eventType) {
        return generateEventKey(eventType.toString());
    }

    public static String generateEventKey(String eventType) {
        // The key combines this class with the type name.
        return KeyedEvent.generateEventKey(ProjMgmtServiceEvent.class, eventType);
    }
}
