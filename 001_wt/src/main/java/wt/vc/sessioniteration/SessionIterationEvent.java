package wt.vc.sessioniteration;

import java.io.Serializable;

import wt.events.KeyedEvent;

/**
 * The events of the session iteration service, before and after a session iteration is created,
 * committed or deleted; the target is the session iteration (or the committed iteration).
 */
public class SessionIterationEvent extends KeyedEvent implements Serializable
{
    static final long serialVersionUID = 1;

    /**
     * Each operation has a PRE and a POST type; listeners register under the key that
     * generateEventKey builds from one of these strings.
     */
    public static final String PRE_CREATE_SESSION_ITERATION = "PRE_CREATE_SESSION_ITERATION";
    public static final String POST_CREATE_SESSION_ITERATION = "POST_CREATE_SESSION_ITERATION";
    public static final String PRE_COMMIT_SESSION_ITERATION = "PRE_COMMIT_SESSION_ITERATION";
    public static final String POST_COMMIT_SESSION_ITERATION = "POST_COMMIT_SESSION_ITERATION";
    public static final String PRE_DELETE_SESSION_ITERATION = "PRE_DELETE_SESSION_ITERATION";
    public static final String POST_DELETE_SESSION_ITERATION = "POST_DELETE_SESSION_ITERATION";

    public SessionIterationEvent(String eventType, Object eventTarget)
    {
        super(eventType, eventTarget);
    }

    /** The target of a multi-object event. */
    public wt.fc.collections.WTCollection getTargetCollection()
    {
        // Casts the target, so it throws ClassCastException when the event was raised for a single
        // object rather than a WTCollection.
        return (wt.fc.collections.WTCollection) getEventTarget();
    }

    /** The key that listeners of this event type register under. */
    public static String generateEventKey(String eventType)
    {
        // The key joins this class's name with the type; renaming or moving the class changes
        // every key listeners use.
        return KeyedEvent.generateEventKey(SessionIterationEvent.class.getName(), eventType);
    }
}
