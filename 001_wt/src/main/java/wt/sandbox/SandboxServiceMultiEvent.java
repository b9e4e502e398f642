package wt.sandbox;

import java.io.Serializable;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;

/**
 * An event of the sandbox service whose target is a collection of objects (working copies,
 * originals or checked in copies, depending on the event).
 */
public abstract class SandboxServiceMultiEvent extends KeyedEvent implements Serializable {
    static final long serialVersionUID = 1;

    /**
     * The target must be a WTCollection, which getEventTargets relies on.
     */
    protected SandboxServiceMultiEvent(String eventType, WTCollection targets) {
        super(eventType, targets);
    }

    /**
     * Returns the collection the event is about.
     */
    public WTCollection getEventTargets() {
        // The cast holds because the constructor only accepts a WTCollection as the target.
        return (WTCollection) getEventTarget();
    }
}
